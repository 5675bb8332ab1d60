/*
 * Declares the devops operations for timer registration, message job sync records and repairing
 * process instances. create() looks up the registered implementation. If the lookup throws, it
 * returns an instance whose methods do nothing, so callers always get a usable object.
 */
package kd.bos.workflow.engine;

import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 流程运维动态对象查询服务
 * 
 */
public interface WorkflowDevopsService {

	static WorkflowDevopsService create() {
		try {
			return ServiceFactory.getService(WorkflowDevopsService.class);
		} catch (Exception e) {
			return new WorkflowDevopsService() {

				@Override
				public void updateMsgJobToMqData(Long jobId, String state, String error, String errinfo) {
					// nothing to do
				}

				@Override
				public void repairSysErrorProcessInstance() {
					// nothing to do
				}

				@Override
				public void registToScheduleCheck(Boolean isSuccess, String exception) {
					// nothing to do
				}

				@Override
				public void finishTestingMsgJobToMq(Long jobId) {
					// nothing to do
				}
			};
		}
	}

	/**
	 * 将计时器向运维平台注册
	 */
	void registToScheduleCheck(Boolean isSuccess, String exception);
	
	/**
	 * 更新同步机制记录表的消息数据信息
	 */
	void updateMsgJobToMqData(Long jobId, String state, String error, String errinfo);
	/**
	 * 修复流程正常结束但是结束节点为System_Error_End之类的流程实例
	 */
	void repairSysErrorProcessInstance();
	/*
	 * 回退事务消息
	 */
	void finishTestingMsgJobToMq(Long jobId);
}
