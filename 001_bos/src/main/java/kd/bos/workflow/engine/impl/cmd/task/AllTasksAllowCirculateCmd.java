/*
 * Decides whether every task in a batch may be circulated. execute checks preloaded TaskInfo
 * objects when they are given, and otherwise loads each id from historic task records. Both paths
 * stop at the first refusal, and an empty batch yields true. For each task, a JSON control string
 * on the task overrides the process model. Without that string, only tasks from source "wf" with
 * category UserTask, AuditTask or YunzhijiaTask are checked against the node's circulate settings.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CirculateModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * 
 * 判断所有任务是否允许传阅
 */
public class AllTasksAllowCirculateCmd implements Command<Boolean> {

	private List<Long> taskIds;

	/**
	 * When this list is non-empty it takes precedence and taskIds is ignored; otherwise taskIds
	 * must not be null.
	 */
	private List<TaskInfo> tasks;

	public AllTasksAllowCirculateCmd(List<Long> taskIds) {
		super();
		this.taskIds = taskIds;
	}

	public AllTasksAllowCirculateCmd(List<Long> taskIds, List<TaskInfo> tasks) {
		super();
		this.taskIds = taskIds;
		this.tasks = tasks;
	}

	@Override
	public Boolean execute(CommandContext commandContext) {
		if(tasks != null && !tasks.isEmpty()){
			return isAllTasksAllowCirculate(commandContext);
		}else{
			return isAllTasksAllowCirculate(commandContext, taskIds);
		}
		
	}
	
    private Boolean isAllTasksAllowCirculate(CommandContext commandContext) {
    	boolean isTaskAllowCirculate = true;
		for(TaskInfo task : tasks){
			if(!isTaskAllowCirculate(commandContext, null, task)){
				isTaskAllowCirculate = false;
				break;
			}
		}
		return isTaskAllowCirculate;
	}

	public boolean isAllTasksAllowCirculate(CommandContext commandContext, List<Long> taskIds) {
		boolean isTaskAllowCirculate = true;
		for(Long taskId:taskIds){
			if(!isTaskAllowCirculate(commandContext, taskId)){
				isTaskAllowCirculate = false;
				break;
			}
		}
		return isTaskAllowCirculate;
	}
	public static boolean isTaskAllowCirculate(CommandContext commandContext, Long taskId) {
		return isTaskAllowCirculate(commandContext, taskId, null);
	}

	/**
	 * Tasks are read from historic records, fetching only the fields this check uses. A null id
	 * with no task, or an id with no record, gives false.
	 */
	private static boolean isTaskAllowCirculate(CommandContext commandContext, Long taskId, TaskInfo taskEntity) {
		if(taskEntity == null && taskId != null){
			taskEntity = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId,String.format("%s,%s,%s,%s,%s,%s,%s","id","taskDefinitionKey","processInstanceId","processDefinitionId","category","source","control"));
		}
		boolean isTaskAllowCirculate = false;
		if(taskEntity != null){
			String control = taskEntity.getControl();
			//任务上有控制信息时优先使用
			if(StringUtils.isNotBlank(control)){ 
				Map<String, Object> map = (Map<String, Object>)SerializationUtils.fromJsonString(control, Map.class);
				Object circulate = map.get("circulate");
				// The circulate value must be a JSON string. {"circulate":"true"} gives true (the
				// text is matched ignoring case), while a missing key gives false.
				return circulate != null && Boolean.parseBoolean((String)circulate);
			}
			
			String taskSource = taskEntity.getSource();
			// Tasks whose source is not "wf" (ignoring case) are refused.
			if(!taskSource.equalsIgnoreCase("wf")){
				return isTaskAllowCirculate;
			}
			Long processInstanceId = taskEntity.getProcessInstanceId();
			BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(taskEntity.getProcessDefinitionId(),processInstanceId);
	 		String currentActivityId = taskEntity.getTaskDefinitionKey();
	 		String category = taskEntity.getCategory();
			FlowElement flowElement = bpmnModel.getFlowElement(currentActivityId);
			// Any other category keeps the default of false.
			switch (category) {
		 		case "UserTask":
		 		case "AuditTask":
		 		case "YunzhijiaTask":
		 			isTaskAllowCirculate = isAllowCirculate((UserTask)flowElement);
		 			break;
		 		default:
			}
		 }
		 return isTaskAllowCirculate;
	}
	

	/**
	 * A node without a circulate model allows circulation; when a model exists, its
	 * circulateWhenMatch flag decides.
	 */
	private static boolean isAllowCirculate(UserTask userTask){
		boolean isTaskAllowCirculate = false;
		CirculateModel circulateModel = userTask.getCirculateModel();
		if (circulateModel != null) {
			isTaskAllowCirculate = circulateModel.isCirculateWhenMatch();
		}
		else {
			isTaskAllowCirculate = true;
		}
		return isTaskAllowCirculate;
	}
	
}
