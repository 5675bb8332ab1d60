/*
 * Decides whether every task in a batch may be transferred to another handler. execute checks
 * preloaded TaskInfo objects when that list is non-empty, and otherwise loads each id from runtime
 * task records. Both loops stop at the first refusal, so an empty batch yields true. For each
 * task, a JSON control string overrides the model. Without that string, the node for the task's
 * category in the process's BpmnModel supplies the allow-transfer flag.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.task.TaskInfo;

public class AllTasksAllowTransferCmd implements Command<Boolean> {
	
	private List<Long> taskIds;

	private List<TaskInfo> tasks;

	public AllTasksAllowTransferCmd(List<Long> taskIds) {
		super();
		this.taskIds = taskIds;
	}

	/**
	 * When tasks is non-empty it takes precedence and taskIds is not read.
	 */
	public AllTasksAllowTransferCmd(List<Long> taskIds, List<TaskInfo> tasks) {
		super();
		this.taskIds = taskIds;
		this.tasks = tasks;
	}

	@Override
	public Boolean execute(CommandContext commandContext) {
		if(tasks != null && !tasks.isEmpty()){
			return isAllTasksAllowTransfer(commandContext, tasks);
		}else{
			return isAllTasksAllowTransfer(commandContext);
		}
	}

	/**
	 * taskIds must be non-null here. Each id is loaded separately, so a batch costs one lookup per
	 * task until the first refusal.
	 */
	public boolean isAllTasksAllowTransfer(CommandContext commandContext) {
		boolean isAllTasksAllowTransfer = true;
		for(Long taskId:taskIds){
			if(!isAllowTransfer(commandContext, taskId)){
				isAllTasksAllowTransfer = false;
				break;
			}
		}
		return isAllTasksAllowTransfer;
	}
	
    private Boolean isAllTasksAllowTransfer(CommandContext commandContext, List<TaskInfo> tasks) {
		boolean isAllTasksAllowTransfer = true;
		for(TaskInfo task : tasks){
			if(!isAllowTransfer(commandContext, null, task)){
				isAllTasksAllowTransfer = false;
				break;
			}
		}
		return isAllTasksAllowTransfer;
	}

	public static boolean isAllowTransfer(CommandContext commandContext, Long taskId){
		return isAllowTransfer(commandContext, taskId, null);
	}

	/**
	 * Loads from the runtime task manager, fetching only the fields needed. A null id with no
	 * task, or an id with no running task, gives false.
	 */
	private static boolean isAllowTransfer(CommandContext commandContext, Long taskId, TaskInfo taskEntity){
		if(taskEntity == null && taskId != null){
			taskEntity = commandContext.getTaskEntityManager().findById(taskId,String.format("%s,%s,%s,%s,%s,%s","id","taskDefinitionKey","processInstanceId","processDefinitionId","category","control"));
		}
		boolean isAllowTransfer = false;
		if(taskEntity != null){
			String control = taskEntity.getControl();
			if(StringUtils.isNotBlank(control)){
				Map<String, Object> map = (Map<String, Object>)SerializationUtils.fromJsonString(control, Map.class);
				Object transfer = map.get("transfer");
				// Here the value must be a JSON boolean: {"transfer":true} gives true, and an
				// absent key gives false.
				return transfer != null && (Boolean) transfer;
			}
			
			Long processInstanceId = taskEntity.getProcessInstanceId();
			BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(taskEntity.getProcessDefinitionId(), processInstanceId);
			String currentActivityId = taskEntity.getTaskDefinitionKey();
			String category = taskEntity.getCategory();
			
			// Each of the four handled categories casts the node to its own model class and reads
			// isAllowTransfer. Any other category keeps false.
			switch (category) {
	 		    case "UserTask":
	 		    	UserTask userTask = (UserTask)bpmnModel.getFlowElement(currentActivityId);
	 		        isAllowTransfer = userTask.isAllowTransfer();
	 		        break;
	 		    case "AuditTask":
	 		    	AuditTask auditTask = (AuditTask)bpmnModel.getFlowElement(currentActivityId);
	 		        isAllowTransfer = auditTask.isAllowTransfer();
	 		        break;
	 		    case "YunzhijiaTask":
	 		    	YunzhijiaTask yunzhijiaTask = (YunzhijiaTask)bpmnModel.getFlowElement(currentActivityId);
	 		        isAllowTransfer = yunzhijiaTask.isAllowTransfer();
	 		        break;
	 		    case "BillTask":
	 		    	BillTask billTask = (BillTask)bpmnModel.getFlowElement(currentActivityId);
	 		        isAllowTransfer = billTask.isAllowTransfer();
	 		        break;
	 		    default:
			}
		 }
		 return isAllowTransfer;
	 }
}
