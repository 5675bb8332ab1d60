/*
 * Batch-completes custom tasks using helpers inherited from BatchComplateMCTasks. In compensation
 * mode it loads the tasks and passes them to handleTaskWhenCompensation. In normal mode it checks
 * the tasks, builds variables, and lets setTaskComplate split out the completable tasks and
 * counts. TaskHelper then completes them, updates the node summaries, plans the compensation job
 * and writes operation logs. Finally the task cache sign is released and a formatted result
 * summary is returned.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import com.alibaba.fastjson.JSONArray;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.TaskHelper;

/**
 * 批量完成自定义任务
 *  
 */
public class BatchComplateCustomTasksCmd extends BatchComplateMCTasks implements Command<String> {

	private Log logger = LogFactory.getLog(getClass());

	private Long[] taskids;
	private Long userId;
	private ILocaleString opinion;
	private Map<String, Object> variables;
	private boolean verify = false;
	private boolean compensation = false;

	public BatchComplateCustomTasksCmd(List<Long> taskIds, Long userId, ILocaleString opinion, boolean verify,
                                       Map<String, Object> variables) {
		// A null or empty list leaves taskids null.
		if (taskIds != null && taskIds.size() > 0) {
			this.taskids = new Long[taskIds.size()];
			for (int i = 0; i < taskIds.size(); i++) {
				this.taskids[i] = taskIds.get(i);
			}
		}
		this.userId = userId;
		this.opinion = opinion;
		this.verify = verify;
		this.variables = variables;
	}
	
	/**
	 * 补偿批量完成任务
	 * @param taskids 任务id
	 * @param compensation 是否是补偿流程
	 * @param variables 流程变量
	 * @param userId 指定完成人id
	 */
	public BatchComplateCustomTasksCmd(Long[] taskids, Long userId, boolean compensation, Map<String, Object> variables) {
		this.taskids = taskids;
		this.compensation = compensation;
		this.variables = variables;
		this.userId = userId;
	}
	
	@Override
	public String execute(CommandContext commandContext) {

		//新结果参数
		JSONArray successIds = new JSONArray();
		//处理失败计数
		int failedCount = 0;
		//处理成功计数
		int successCount = 0;
		int taskBalance = 0;
		//任务错误信息
		StringBuilder failedBillnos = new StringBuilder();
		List<TaskEntity> tasks = null;

		if (this.compensation) { // 补偿流程
			tasks = super.getTaskEntityList(commandContext, this.compensation, null, this.taskids);
			
			if(tasks == null || tasks.isEmpty()) {
				// The message names only the first task id.
				return String.format(ResManager.loadKDString("任务[%s]已经被处理", "BatchCompleteTask_6", "bos-wf-engine", new Object[0]),
						this.taskids[0]);
			}
			
			super.handleTaskWhenCompensation(commandContext, tasks, this.variables, this.userId);
			
			return null;
		}

		// 校验任务是否符合处理条件
		if (!super.checkTasks(this.taskids, null)) {
			// This return comes before the try block, so removeTaskCacheSign does not run on this
			// path.
			return null;
		}

		try {
			// 获取待处理的任务
			tasks = super.getTaskEntityList(commandContext, this.compensation, null, this.taskids);
			
			int resultSize = tasks.size();
			//未查到的任务数
			taskBalance = this.taskids.length - resultSize;
			
			// variables is replaced by the map that getVariables returns, and the later put calls
			// write into that map.
			this.variables = super.getVariables(commandContext, this.variables, this.opinion, this.userId);
			Map<String,Object> map=super.setTaskComplate(commandContext, tasks, this.verify, this.variables, failedBillnos, successIds);
			// These casts expect setTaskComplate to supply failedCount, successCount,
			// handleTaskNotice and taskEntityList.
			failedCount+=(int) map.get("failedCount");
			successCount+=(int) map.get("successCount");
			StringBuilder handleTaskNotice =(StringBuilder)map.get("handleTaskNotice");
			List<TaskEntity> taskEntityList=(List<TaskEntity>)map.get("taskEntityList");
			try {
				TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();

				//大于1条才异步处理
				boolean async = tasks.size() > 1;
				taskHelper.quickBatchCompleteTask(taskEntityList,super.getUserId(this.userId), async);
				
				//批量更新任务审批节点统计信息
				taskHelper.updateTaskCompleteQuantitySummary(taskEntityList,super.getUserId(this.userId));
				// These flags travel in variables to planBatchCompensationTaskJob and
				// addOperationLogForTasks.
				this.variables.put("updateQuantitySummaryDone", Boolean.TRUE);
				this.variables.put("savedLogMark", "true");
				taskHelper.planBatchCompensationTaskJob(taskEntityList, this.variables);
				taskHelper.addOperationLogForTasks(commandContext, taskEntityList, this.variables, this.userId);
			} catch (Exception e) {
				// Any exception in this block adds exactly one to failedCount, however many tasks
				// were involved, and appends its message to the notice.
				failedCount ++;
				handleTaskNotice.append(String.format(ResManager.loadKDString("系统异常：%s", "BatchCompleteTask_9", "bos-wf-engine", new Object[0]),
						e.getMessage()));
				logger.error(String.format("批量处理任务失败，原因：%s", WfUtils.getExceptionStacktrace(e)));
			}

			// 记录消息
			if (handleTaskNotice.length() > 0) {
				WfUtils.addLog("wf_task", ResManager.loadKDString("提交审批任务", "BatchCompleteTask_4", "bos-wf-engine", new Object[0]),
						handleTaskNotice.toString());
			}
		} catch (Exception e) {
			logger.error(WfUtils.getExceptionStacktrace(e));
		} finally {
			// 释放信号
			super.removeTaskCacheSign(this.taskids, null);
		}

		//处理结果提示
		return super.getResultOfTaskComplate(taskBalance, failedCount, successCount, successIds, failedBillnos,tasks);
	}

}
