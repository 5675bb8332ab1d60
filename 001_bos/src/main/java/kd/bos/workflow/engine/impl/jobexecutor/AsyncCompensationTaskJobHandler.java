/*
 * Completes or deletes a workflow task when a serialized job fires after business data has moved
 * on. restoreContext turns the JSON configuration into a payload map and applies the saved request
 * language. execute then picks a completion command from the taskSource variable and, for engine
 * tasks, from whether the execution still exists. Any text a command returns is stored on the job
 * as its exception message rather than thrown.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.BatchComplateConvertTasks;
import kd.bos.workflow.engine.impl.cmd.task.BatchComplateCustomTasksCmd;
import kd.bos.workflow.engine.impl.cmd.task.BatchCompleteTask;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 异步自动完成任务的处理器。
 *
 */
public class AsyncCompensationTaskJobHandler extends AbstractJobHandler {
	
	public static final String TYPE = "async-compensationTaskJob";

	public static final String TASKID = "taskId";
	/**
	 * The payload is looked up by this exact spelling, so a configuration written under any other
	 * key yields null variables.
	 */
	public static final String VARIABLES = "varaibles";
	public static final String CONVERTTASK = "convertTask";
	
	protected static Log logger = LogFactory.getLog(AsyncCompensationTaskJobHandler.class);

	@Override
	public String getType() {		
		return TYPE;
	}

	@Override
	public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
		Map<String, Object> payload = restoreContext(configuration);
		Long taskId = (Long) payload.get(TASKID);
		
		Map<String, Object> variables = (Map<String, Object>) payload.get(VARIABLES);
		String taskSource = null;
		if(variables != null){
			taskSource = (String) variables.get("taskSource");
		}
		
		// Only a non-null source other than wf, compared ignoring case, takes the custom-task
		// path; null, "wf" and "WF" all go to the engine branch.
		if(taskSource != null && !taskSource.equalsIgnoreCase("wf")){//自定义任务处理单据数据流转后自动完成之前的任务
			if(taskId != null){
				Long userId = null;
				Object obj = WfUtils.pop(variables, "auditUserId");
				if(obj != null){
					// Any value whose text is a number is accepted, so a String "1001" or an
					// Integer 1001 both give 1001L; other text throws NumberFormatException.
					userId = Long.valueOf(obj.toString());
				}
				
				String ret = null;
				ret = new BatchComplateCustomTasksCmd(new Long[]{taskId}, userId, true, variables).execute(commandContext);
				
				// A non-empty return is treated as a failure text and kept on the job instead of
				// aborting the command context.
				if(WfUtils.isNotEmpty(ret)){
					job.setExceptionMessage(ret);
				}
			}else{
				logger.info("job[%s] don't have taskid.");
			}
			
			return;
		}else{//占位任务、异步任务、spi任务等数据流转后自动完成之前的任务
			// When the execution is gone this branch is skipped, and control falls through to the
			// task deletion at the end instead of completing the task.
			if(executionExist(execution, job)){
				if(taskId != null){
					Long userId = null;
					// 指定的处理人
					Object obj = WfUtils.pop(variables, "auditUserId");
					if(obj != null){
						userId = Long.valueOf(obj.toString());
					}

					String ret = null;
					Boolean convertTask = (Boolean) payload.get(CONVERTTASK);
					// A null flag counts as false, so only an explicit true picks the convert-task
					// command, which takes neither the user nor the variables.
					if(convertTask!=null && convertTask){//转换任务
						ret = new BatchComplateConvertTasks(taskId, true).execute(commandContext);
					} else {
						ret = new BatchCompleteTask(new Long[]{taskId}, userId, true, variables).execute(commandContext);
					}
					
					if(WfUtils.isNotEmpty(ret)){
						job.setExceptionMessage(ret);
					}
				}else{
					logger.info("job[%s] don't have taskid.");
				}
				return;
			}
		}		
		
		// Reached only by engine-sourced jobs whose execution no longer exists; the task is
		// removed without being completed.
		if(WfUtils.isNotEmpty(taskId)){
			commandContext.getTaskHelper().deleteTask(taskId, "yunzhijiaTask completed", false);
		}
	}

	@Override
	protected Map<String, Object> restoreContext(String configuration) {
		Map<String, Object> payload = SerializationUtils.fromJsonString(configuration, Map.class);
		// When deserialization gives null, an empty map is returned so callers' get calls return
		// null instead of throwing.
		if (payload == null) {
			payload = new HashMap<>();
		} else {
			// 从configuration 恢复Lang
			Map<String, Object> context = (Map<String, Object>) payload.get("_requestContext_");
			if (context != null) {
				String lang = (String) context.get("lang");
				// An empty or missing lang leaves the current request language unchanged.
				if (WfUtils.isNotEmpty(lang)) {
					RequestContext requestContext = RequestContext.get();
					requestContext.setLang(Lang.from(lang));
				}
				// The context entry is removed after use so callers see only job data, e.g.
				// {taskId, _requestContext_} comes back as {taskId}.
				payload.remove("_requestContext_");
			}
		}
		return payload;
	}
}
