/*
 * Declares form operations for viewing a process flowchart and reading the historic process
 * instances of a bill, plus form and parameter key constants. create() returns whatever
 * ServiceFactory resolves, with no fallback if the lookup fails.
 */
package kd.bos.workflow.engine;

import java.util.List;

import kd.bos.form.OpenStyle;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.service.impl.ServiceFactory;

public interface WorkflowFormService {
	
	static WorkflowFormService create() {
		return ServiceFactory.getService(WorkflowFormService.class);
	}

	/**
	 * Interface fields are implicitly public static final, so these act as shared form identifiers
	 * and parameter keys.
	 */
	String VIEWFLOWCHART_FORMID = "wf_viewflowchart";
	String HOMEPAGE_FORMID = "pc_main_console";
	String BILLID = "billId";
	String PROCINSTID = "procInstId";
	String TARGETKEY = "_submaintab_";
	String BUSINESSVIEWFLOWCHART_FORMID = "bpm_viewflowchart";
	
	/**
	 * 查看流程图
	 * @param view 页面
	 * @param entityNum 单据标识 
	 * @param billId 单据ID 
	 * @param openStyle 打开流程图的样式 
	 * @param procInstId 使用流程ID查看流程图的时候，设置此参数
	 */
	void viewFlowchart(Object view, String entityNum, String billId, OpenStyle openStyle, Long procInstId);
	
	List<HistoricProcessInstanceEntity> getHiProcInstInfos(String entityNumber, String billId,String procDefId, boolean containDeletedProc);
}
