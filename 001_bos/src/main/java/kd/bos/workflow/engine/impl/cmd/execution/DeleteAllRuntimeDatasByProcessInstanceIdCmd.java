/*
 * Synchronously removes what is stored for one process instance, then does the same for every
 * child instance whose superProcessInstanceId points at it. The data removed covers the running
 * instance and its history, several kinds of jobs, feedback, dynamic resources, tasks with their
 * handle logs, comments, condition data, identity links, historic variables and messages. The
 * command holds only the id, so each child is handled by a new instance of the same command that
 * runs in the same command context.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * 删除指定流程实例ID的流程实例数据(同步方式)
 */
public class DeleteAllRuntimeDatasByProcessInstanceIdCmd implements Command<Void>, Serializable {

	private static final long serialVersionUID = 6176482478301997488L;
	protected Long processInstanceId;

	public DeleteAllRuntimeDatasByProcessInstanceIdCmd(Long processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		if (processInstanceId == null) {
			throw new WFIllegalArgumentException("processInstanceId is null");
		}
		
		// The parent is cleared first; children are then found through their historic instance
		// records, so a child whose runtime row is already gone is still visited.
		deleteProcessInstanceDatas(commandContext);
		QFilter[] filters = { new QFilter("superProcessInstanceId", "=", processInstanceId) };	
		List<HistoricProcessInstanceEntity> children = commandContext.getHistoricProcessInstanceEntityManager().findByQueryFilters(filters);
		if(null != children && !children.isEmpty()){	
			for(HistoricProcessInstanceEntity child : children){
				// Each level recurses through execute, so a deep chain of sub-processes nests
				// calls to the same depth.
				new DeleteAllRuntimeDatasByProcessInstanceIdCmd(child.getId()).execute(commandContext);
			}
		}
		return null;
	}

	private void deleteProcessInstanceDatas(CommandContext commandContext) {
		// 删除执行中的流程实例记录
		ExecutionEntity processInstance = commandContext.getExecutionEntityManager().findProcessInstanceById(processInstanceId);
		// The runtime delete is skipped when no running instance exists; the history and the other
		// rows below are still cleared.
		if (processInstance != null) {			
			commandContext.getExecutionEntityManager().deleteProcessInstance(processInstanceId, ResManager.loadKDString("流程删除", "DeleteAllRuntimeDatasByProcessInstanceIdCmd_1", "bos-wf-engine", new Object[0]), true);
		}
		// 删除历史流程实例
		HistoricProcessInstanceEntity historicProcessInstanceEntity = commandContext.getHistoricProcessInstanceEntityManager().findById(processInstanceId);
		if (historicProcessInstanceEntity != null) {
			commandContext.getHistoricProcessInstanceEntityManager().delete(historicProcessInstanceEntity);
			// Event logs are deleted by business key, which only the history record supplies, so
			// they stay when that record is missing.
			commandContext.getEventLogEntryEntityManager().deleteLogsByBusinessKey(
					historicProcessInstanceEntity.getBusinessKey());
		}
		commandContext.getDeadLetterJobEntityManager().deleteByFilters(new QFilter[] {
				new QFilter("processInstanceId", "=", processInstanceId)});
		commandContext.getDynamicResourceEntityManager().deleteByFilters(new QFilter[] {
				new QFilter("processInstanceId", "=", processInstanceId) });
		commandContext.getFeedbackEntityManager().deleteByFilters(new QFilter[] {
				new QFilter("processInstanceId", "=", processInstanceId) });
		commandContext.getHistoricFeedbackEntityManager().deleteByFilters(new QFilter[] {
				new QFilter("processInstanceId", "=", processInstanceId) });
		commandContext.getJobEntityManager().deleteByFilters(new QFilter[] {
				new QFilter("processInstanceId", "=", processInstanceId) });

		commandContext.getHistoricActivityInstanceEntityManager().deleteByFilters(new QFilter[] {
				new QFilter("processInstanceId", "=", processInstanceId)});
		
		// 删除待办
		List<TaskEntity> tasks = commandContext.getTaskEntityManager().findTasksByProcessInstanceId(processInstanceId);
		// Each task goes through the task helper with the same reason text, and its handle logs
		// are deleted by task id, one delete per task.
		for(TaskEntity taskEntity : tasks){
			commandContext.getTaskHelper().deleteTask(taskEntity.getId(), 
					ResManager.loadKDString("流程删除", "DeleteAllRuntimeDatasByProcessInstanceIdCmd_1", "bos-wf-engine", new Object[0]),true);
			commandContext.getTaskHandleLogEntityManager().deleteByFilters(new QFilter[]{new QFilter("taskId","=",taskEntity.getId())});
		}
		// 删除与流程实例关联的所有历史Task
		commandContext.getHistoricTaskInstanceEntityManager().deleteHistoricTaskInstancesByProcessInstanceId(processInstanceId);
		// 删除评论
		commandContext.getCommentEntityManager().deleteCommentsByProcessInstanceId(processInstanceId);
		// 条件数据
		QFilter	conditionFilters = new QFilter("processInstanceId", "=", processInstanceId);
		// The condition filter is built once into a variable but used only for this delete; the
		// next calls build their own filters.
		commandContext.getHistoricConditionRuleInstanceEntityManager().deleteByFilters(new QFilter[]{conditionFilters});
		commandContext.getHistoricDynamicResourceEntityManager().deleteByFilters(new QFilter[] {
				new QFilter("processInstanceId", "=", processInstanceId)
		});
		//参与人
		commandContext.getIdentityLinkEntityManager().deleteIdentityLinksByProcessInstanceId(processInstanceId);
		commandContext.getHistoricIdentityLinkEntityManager().deleteHistoricIdentityLinksByProcInstance(processInstanceId);
		//历史节点实例变量删除
		commandContext.getHistoricVariableInstanceEntityManager().deleteHistoricVariableInstanceByProcessInstanceId(processInstanceId);
		//计时器删除		
		commandContext.getTimerJobEntityManager().deleteByFilters(new QFilter[]{
				new QFilter("processInstanceId", "=", processInstanceId)
		});
		// 自动代办删除
		commandContext.getHiUserActInstEntityManager().deleteByProinstId(processInstanceId);
		
		// Suspended jobs are cleared last among the jobs. After this an operation log entry is
		// written and the message service is told to drop the instance's messages.
		commandContext.getSuspendedJobEntityManager().deleteByFilters(new QFilter[]{
				new QFilter("processInstanceId", "=", processInstanceId)
		});
		
		// 添加操作日志
		WfUtils.addLog("wf_execution", ResManager.loadKDString("删除流程", "DeleteAllRuntimeDatasByProcessInstanceIdCmd_2", "bos-wf-engine", new Object[0]),
				String.format("proInstanceId:[%s]", processInstanceId));
		// 执行删除消息
		commandContext.getMessageService().deleteProcessIntacne(processInstanceId);
	}

}
