/*
 * Cleans up after a task completes. notify deletes the to-do messages of the task's candidates,
 * except the assignee. It then deletes expire timer jobs for the task and, when allowed, for its
 * parent. Last, it closes out open coordinate identity links and their to-dos. onEvent separately
 * adjusts the message quantity summary for TASK_COMPLETED. A transient "deleteReason" of
 * "multiInstance delete" narrows the to-do and timer cleanup to this single task and skips all
 * parent-level handling. All reads and deletes go through the current command context.
 */
package kd.bos.workflow.engine.task.center;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.TaskListener;
import kd.bos.workflow.engine.delegate.event.ActivitiEntityEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventListener;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryUtils;

/**
 * 任务完成监听器，用于删除待办、超期定时任务及协调数据
 *
 */
public class TaskCompleteListener implements TaskListener,ActivitiEventListener {

	private Log logger = LogFactory.getLog(getClass());

	private static final long serialVersionUID = 1252361324507445939L;

	@Override
	public void notify(AgentTask entity) {
		if(entity instanceof TaskEntity){
			TaskEntity task = (TaskEntity) entity;

			// A task with no id is only logged, with its bill number and node key, and nothing is
			// deleted.
			if (WfUtils.isEmpty(task.getId())) {
				logger.info(String.format("[%s]在节点[%s]创建的任务为空",task.getBillNo(),task.getTaskDefinitionKey()));
				return;
			}
			
			//是否多实例会签节点删除引起的单独执行删除，默认为false
			String deleteReason = (String) task.getTransientVariableLocal("deleteReason");
			// The match ignores case. A missing or different reason gives false, which leaves
			// parent-level to-do and timer cleanup enabled.
			boolean onlyRemoveSignleExecution = WfUtils.isNotEmpty(deleteReason) && "multiInstance delete".equalsIgnoreCase(deleteReason);
			
			//删除所有代办
			deleteTaskToDo(task, onlyRemoveSignleExecution);
			//删除所有超期定时器任务
			deleteExpireTimerJob(task, onlyRemoveSignleExecution);
			//删除所有协调数据
			deleteCooperateData(task);
		}
	}

	/**
	 * 完成协调待办
	 * @param task   
	 */
	private void deleteCooperateData(TaskEntity task) {
        CommandContext commandContext =Context.getCommandContext();
        Long taskId = task.getId();
        Long parentTaskId = task.getParentTaskId();
        // Only identity links of type "coordinate" on this task are looked up.
        QFilter taskFilter = new QFilter("taskid", "=", taskId);
        QFilter typeFilter = new QFilter("type", "=", "coordinate");
        QFilter[] qFilters = new QFilter[]{taskFilter,typeFilter};
        // For "YunzhijiaTask" tasks the lookup widens to taskid = this id OR taskid = parent id,
        // so open coordinations on the parent are found too.
        if("YunzhijiaTask".equals(task.getCategory())){
        	QFilter partenTaskFilter = new QFilter("taskid", "=", parentTaskId);
        	qFilters= new QFilter[]{taskFilter.or(partenTaskFilter),typeFilter};
        }
        List<HistoricIdentityLinkEntity> historicIdentityLinkEntities = commandContext.getHistoricIdentityLinkEntityManager().findByQueryFilters(qFilters);
        if(CollectionUtil.isNotEmpty(historicIdentityLinkEntities)) {
        	List<Long> userIds = new ArrayList<>();
        	Map<Long,List<Long>> userIdsByTaskId = new HashMap<>(5);
        	for(HistoricIdentityLinkEntity entity : historicIdentityLinkEntities) {
        		// Only links with an empty end time (coordinations still open) are collected.
        		// userIds keeps every such user, and userIdsByTaskId groups them by task. Links
        		// (task 10, user 1) and (parent 5, user 2) give the map {10:[1], 5:[2]}.
        		if(WfUtils.isEmptyString(entity.getEndTime())) {
        			Long userId = entity.getUserId();
        			userIds.add(userId);
        			Long tId= entity.getTaskId();
        			if(userIdsByTaskId.get(tId)==null) {
        				List<Long> userIdList = new ArrayList<>();
        				userIdList.add(userId);
        				userIdsByTaskId.put(tId, userIdList);
        			}else {
        				userIdsByTaskId.get(tId).add(userId);
        			}
        		}
        	}
        	if(!userIds.isEmpty()&&!userIdsByTaskId.isEmpty()) {
        		// To-dos are deleted only for the users grouped under this task's own id.
        		if(userIdsByTaskId.get(taskId)!=null&&!userIdsByTaskId.get(taskId).isEmpty()) {
        			commandContext.getMessageService().deleteToDo(taskId, userIdsByTaskId.get(taskId));
        		}
        		//同时删除父任务的待办
        		if("YunzhijiaTask".equals(task.getCategory())&& WfUtils.isNotEmpty(parentTaskId)&&userIdsByTaskId.get(parentTaskId)!=null&&!userIdsByTaskId.get(parentTaskId).isEmpty()) {
        			commandContext.getMessageService().deleteToDo(parentTaskId, userIdsByTaskId.get(parentTaskId));
        		}
        	}
        	if(!userIds.isEmpty()) {
        		 // The deletes below use taskFilter rather than the parent-inclusive filter.
        		 // Identity links, historic links and rule-task relations are therefore removed
        		 // only for this task, even when the parent's to-dos were cleared above.
        		 QFilter userFilter = new QFilter("userid", "in", userIds);
     			//删除协调人相关的所有身份数据
     			commandContext.getIdentityLinkEntityManager().deleteByFilters(new QFilter[]{taskFilter, typeFilter, userFilter});
     			commandContext.getHistoricIdentityLinkEntityManager().deleteByFilters(new QFilter[]{taskFilter, typeFilter, userFilter});
     			//删除协调人相关的规则任务信息
    			userFilter = new QFilter("userid", "in", userIds);
    	        // Rule-task relations mark coordination in a "ruletype" column, so they need their
    	        // own filter beside the user filter.
    	        QFilter ruleTypeFilter = new QFilter("ruletype", "=", "coordinate");
    	        commandContext.getRuleTaskRelationEntityManager().deleteByFilters(new QFilter[]{taskFilter,ruleTypeFilter, userFilter});
        	}
        }
	}

	/**
	 * 删除超期定时任务
	 * @param task
	 */
	private void deleteExpireTimerJob(TaskEntity task, boolean onlyRemoveSignleExecution) {
		Long parentTaskId= task.getParentTaskId();

		QFilter handlerTypeFilter = new QFilter("jobHandlerType", "=", "expireModelJobHandler");
		// Jobs are matched by a LIKE on the serialized handler configuration; for task 42 the
		// pattern is %"taskId":42%.
		QFilter taskIdFilter = new QFilter("jobHandlerConfiguration", "like", "%\"taskId\":"+task.getId()+"%");
		Context.getCommandContext().getTimerJobEntityManager().deleteByFilters(new QFilter[]{handlerTypeFilter, taskIdFilter});

		// When only one multi-instance execution is removed, the parent's timers are kept.
		if (!onlyRemoveSignleExecution) {
			if (WfUtils.isNotEmpty(parentTaskId)) {
				taskIdFilter = new QFilter("jobHandlerConfiguration", "like", "%\"taskId\":"+parentTaskId+"%");
				Context.getCommandContext().getTimerJobEntityManager().deleteByFilters(new QFilter[]{handlerTypeFilter, taskIdFilter});
			}
		}
	}

	/**
	 * 删除任务相关人员（及其委托人）的待办，协调类型的除外。
	 * @param task
	 */
	private void deleteTaskToDo(TaskEntity task, boolean onlyRemoveSignleExecution) {
		// 由自动任务产生的TASK的执行类型为"byAuto"，不处理待办
		if("byAuto".equalsIgnoreCase(task.getExecutionType())) {
			return;
		}
		List<Long> ups = new ArrayList<>();
		HistoricTaskInstanceEntityManager manager = Context.getCommandContext().getHistoricTaskInstanceEntityManager();
		Long parentTaskId = null;
		// The parent id is read from the historic task record. If the task has no parent but some
		// historic task names it as parent, the task itself becomes the parent, so its child
		// tasks' to-dos are cleared as well. In single-execution mode the parent stays null, and
		// only this task's runtime links are used.
		if (!onlyRemoveSignleExecution) {
			HistoricTaskInstanceEntity taskEntity = manager.findById(task.getId());
			if (taskEntity != null) {
				parentTaskId = taskEntity.getParentTaskId();
				if (WfUtils.isEmpty(parentTaskId)) {
					long count = manager.countByFilter("id",
							new QFilter[] { new QFilter("parenttaskid", "=", task.getId()) }, false);
					if (count > 0) {
						parentTaskId = task.getId();
					}
				}
			}
		}
		// Parent branch: the parent's historic identity links are handled one by one. Each
		// deleteToDo targets that link's own task, and ups is cleared after each call so ids do
		// not carry over.
		if (WfUtils.isNotEmpty(parentTaskId)) {
			HistoricTaskInstanceEntity t = null;
			List<HistoricIdentityLinkEntity> lentitys = Context.getCommandContext()
					.getHistoricIdentityLinkEntityManager().findHistoricIdentityLinksByParentTaskId(parentTaskId);
			for (HistoricIdentityLinkEntity l : lentitys) {
				t = manager.findById(l.getTaskId());
				// When the link's task has a historic record, coordinate links and that task's
				// assignee are skipped. When no record is found, the link is processed without
				// those two checks.
				if (t != null) {
					if (!"coordinate".equals(l.getType()) && l.getUserId() != null && !l.getUserId().equals(t.getAssigneeId())
							&& WfUtils.isNotEmpty(l.getUserId()) && -1 != l.getUserId()) {
						ups.add(l.getUserId());
						if (l.getOwnerId() != null && WfUtils.isNotEmpty(l.getOwnerId()) && -1 != l.getOwnerId()) {
							ups.add(l.getOwnerId());
						}
						Context.getCommandContext().getMessageService().deleteToDo(l.getTaskId(), ups, false);
						ups.clear();
					}
				} else {
					if (l.getUserId() != null && WfUtils.isNotEmpty(l.getUserId()) && -1 != l.getUserId()) {
						ups.add(l.getUserId());
						if (l.getOwnerId() != null && WfUtils.isNotEmpty(l.getOwnerId()) && -1 != l.getOwnerId()) {
							ups.add(l.getOwnerId());
						}
						Context.getCommandContext().getMessageService().deleteToDo(l.getTaskId(), ups, false);
						ups.clear();
					}
				}

			}
		} else {
			// No-parent branch: qualifying ids from the runtime task's identity links are
			// collected, then sent in one deleteToDo call for this task.
			List<IdentityLinkEntity> users = task.getIdentityLinks();
			if (users != null && users.size() > 0) {
				for (IdentityLinkEntity user : users) {
					// Once a link passes the type and assignee check, its owner is added even if
					// the user id itself is empty or -1.
					if (!"coordinate".equals(user.getType())&&user.getUserId() != null && !user.getUserId().equals(task.getAssigneeId())) {
						if (user.getUserId() != null && WfUtils.isNotEmpty(user.getUserId())
								&& -1 != user.getUserId()) {
							ups.add(user.getUserId());
						}
						if (user.getOwnerId() != null && WfUtils.isNotEmpty(user.getOwnerId())
								&& -1 != user.getOwnerId()) {
							ups.add(user.getOwnerId());
						}
					}
				}
			}
			if (ups.size() > 0) {
				// This branch reaches the message service through the engine configuration, while
				// the parent branch uses the command context's service.
				Context.getCommandContext().getProcessEngineConfiguration().getMessageService()
						.deleteToDo(task.getId(), ups, false);
			}
		}
	}

	@Override
	public void onEvent(ActivitiEvent event) {
		if (event instanceof ActivitiEntityEvent) {
			ActivitiEntityEvent activitiEvent = (ActivitiEntityEvent) event;
			Object entity = activitiEvent.getEntity();
			if (entity instanceof TaskEntity) {
				updateTaskQuantitySummary((TaskEntity) entity);
			}
		}
	}
	
	/**
	 * 任务完成时，更新消息数量汇总
	 * 
	 * @param taskEntity
	 */
	private void updateTaskQuantitySummary(TaskEntity taskEntity) {
		// The same summary routine as task deletion, told apart only by the TASK_COMPLETED event
		// type.
		MessageQuantitySummaryUtils.updateTaskQuantitySummaryWhenDeal(taskEntity, ActivitiEventType.TASK_COMPLETED);		
	}
	
	@Override
	public boolean isFailOnException() {
		// With false, a failure in to-do or summary cleanup is not meant to fail the completing
		// command.
		return false;
	}

}
