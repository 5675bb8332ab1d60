/*
 * Sends reminder messages for the open tasks of a batch of process instances and reports a result
 * for each task. execute first validates the inputs; that check also builds the comma-separated id
 * string the query needs, so it must run before the query. The query turns the rows into one info
 * map per task, plus one per execution without a task, and fills the shared taskRemindEventParams
 * list along the way. Each map is then checked and, if it passes, logged, messaged and linked to
 * its assignees. After that loop one TASK_REMINDER_EVENT is published, and the success and failure
 * counts are returned in a BatchOperateResult.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.msg.WFMessageServiceHelper;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.OperateResult;
import kd.bos.workflow.engine.task.TaskEventTypeEnum;
import kd.bos.workflow.engine.task.TaskRemindEventParams;
import kd.bos.workflow.engine.task.TaskUtils;

/**
 * 任务催办（批量）
 *
 */
public class TaskRemindersForBatchCmd implements Command<BatchOperateResult>, Serializable {

	private static final long serialVersionUID = -2813537963229165111L;

	/**
	 * Instance logger, used only to record stack traces from the query and from per-task failures.
	 */
	private Log logger = LogFactory.getLog(getClass());

	private final static String BOS_WF_ENGINE = "bos-wf-engine";

	/**
	 * 事件消息参数列表
	 */
	private List<TaskRemindEventParams> taskRemindEventParams = new ArrayList<TaskRemindEventParams>();

	/**
	 * 流程实例id数组
	 */
	private Long[] processInstanceIds;

	/**
	 * 催办消息
	 */
	private ILocaleString reminderMsg;

	/**
	 * 当前用户id
	 */
	private Long currentUserId;

	/**
	 * 流程实例id字符串
	 */
	protected String processInstanceIdsForQuery;

	/**
	 * @param processInstanceIds
	 *            流程实例id数组
	 * @param reminderMsg
	 *            催办消息
	 */
	public TaskRemindersForBatchCmd(Long[] processInstanceIds, ILocaleString reminderMsg) {
		this.processInstanceIds = processInstanceIds;
		this.reminderMsg = reminderMsg;
	}

	/**
	 * @param currentUserId
	 *            催办人id，为空时取当前用户
	 */
	public TaskRemindersForBatchCmd(Long[] processInstanceIds, ILocaleString reminderMsg, Long currentUserId) {
		this(processInstanceIds, reminderMsg);
		// A null currentUserId is allowed here; doTaskRemindersForBatch fills it from the request
		// context before any task is processed.
		this.currentUserId = currentUserId;
	}

	/**
	 * 任务催办
	 */
	@Override
	public BatchOperateResult execute(CommandContext commandContext) {
		BatchOperateResult operateResult = null;
		// Early returns report every supplied id as failed, null entries included; for example,
		// {1, null, 3} gives a failed count of 3.
		int failedCount = (null == this.processInstanceIds) ? 0 : this.processInstanceIds.length;
		String validateMsg = getValidateMsg();
		if (WfUtils.isNotEmpty(validateMsg)) {
			operateResult = new BatchOperateResult();
			operateResult.setValidateMsg(validateMsg);
			operateResult.setFailedCount(failedCount);
			return operateResult;
		}
		// Depends on processInstanceIdsForQuery, which getValidateMsg sets only when validation
		// passes.
		List<Map<String, Object>> taskRemindersInfos = getTaskRemindersInfo();
		// A null result (no dataset) and an empty list, including the empty list returned after a
		// query exception, both end here with the generic no-handler message.
		if (null == taskRemindersInfos || taskRemindersInfos.isEmpty()) {
			operateResult = new BatchOperateResult();
			validateMsg = String.format(
					ResManager.loadKDString("无处理人，不能进行%s。", "TaskRemindersCmd_1", BOS_WF_ENGINE, new Object[0]),
					WfConfigurationUtil.getUrgeName());
			operateResult.setValidateMsg(validateMsg);
			operateResult.setFailedCount(failedCount);
			return operateResult;
		}
		return doTaskRemindersForBatch(commandContext, taskRemindersInfos);
	}

	/**
	 * 参数校验
	 * 
	 * @return 校验消息，null校验通过；否则校验不通过
	 */
	private String getValidateMsg() {
		// The message is checked before the ids, so when both are missing only the message error
		// is reported.
		if (WfUtils.isEmpty(this.reminderMsg)) {
			return String.format(ResManager.loadKDString("参数（催办消息）为空，请检查。", "TaskRemindersForBatchCmd_0", BOS_WF_ENGINE,
					new Object[0]));
		}
		if (null == this.processInstanceIds || 0 == processInstanceIds.length) {
			return String.format(ResManager.loadKDString("参数（流程实例id）为空，请检查。", "TaskRemindersForBatchCmd_1",
					BOS_WF_ENGINE, new Object[0]));
		}
		final StringBuilder sb = new StringBuilder();
		for (Long processInstanceId : this.processInstanceIds) {
			// Entries that WfUtils.isNotEmpty rejects, such as null, are silently dropped rather
			// than failing the batch.
			if (WfUtils.isNotEmpty(processInstanceId)) {
				sb.append(processInstanceId).append(",");
			}
		}
		// Reached when every supplied id was rejected, so the query would otherwise get an empty
		// IN list.
		if (0 == sb.length()) {
			return String.format(ResManager.loadKDString("参数（流程实例id）无效（不能为空），请检查。", "TaskRemindersForBatchCmd_2",
					BOS_WF_ENGINE, new Object[0]));
		}
		// Drops the trailing comma; for example, {5, null, 7} builds "5,7," and stores "5,7".
		this.processInstanceIdsForQuery = sb.substring(0, sb.length() - 1);
		return null;
	}

	/**
	 * 获取任务催办信息
	 * 
	 * @return
	 */
	private List<Map<String, Object>> getTaskRemindersInfo() {
		// Only child executions (fparentid != 0) are read. The left joins keep executions without
		// a task (null b.fid) and produce one row per participant of type "participant" for each
		// task.
		String sql = "select a.fprocinstid,a.fbillno,al.factivityname,b.fid,b.fcategory,b.fparenttaskid,b.fisdisplay,c.fuserid,b.fbusinesskey,b.fentitynumber,c.fbillno"
				+ " from t_wf_execution a" + " inner join t_wf_execution_l al on a.fid = al.fid and flocaleid = ?"
				+ " left join t_wf_task b on a.fid = b.fexecutionid" + " left join t_wf_participant c on b.FID = c.FTASKID and c.FTYPE = ?"
				+ " where a.fparentid != 0 and a.fprocinstid in ( " + this.processInstanceIdsForQuery + " ) ";
		String algoKey = "TaskRemindersForBatchCmd.getTaskRemindersInfo";
		// The order matches the two placeholders: the request language for the localized activity
		// name, then the participant type.
		Object[] params = { RequestContext.get().getLang().toString(), "participant" };
		try (DataSet ds = DB.queryDataSet(algoKey, DBRoute.workflow, sql, params);) {
			if (null == ds) {
				return null;
			}
			List<Map<String, Object>> taskRemindersInfos = new ArrayList<Map<String, Object>>();
			Map<String, Object> taskRemindersInfo = new HashMap<String, Object>();
			Row row = null;
			Set<Long> set = new HashSet<>();
			Map<Long, Map<String, Object>> infoByTask = new HashMap<>();
			Long taskId = null;
			List<Long> assigneeIds = new ArrayList<Long>();
			Long assigneeId = null;
			for (Iterator<Row> iter = ds.iterator(); iter.hasNext();) {
				row = iter.next();
				if (null == row) {
					continue;
				}
				taskId = row.getLong("fid");
				// An execution with no task yields an info map without taskId; later it is counted
				// as failed with the default no-handler message.
				if (WfUtils.isEmpty(taskId)) {
					taskRemindersInfo = getTaskRemindersInfo(row);
					taskRemindersInfos.add(taskRemindersInfo);
					continue;
				}
				if ("YunzhijiaTask".equals(row.getString("fcategory"))
						&& WfUtils.isEmpty(row.getLong("fparenttaskid"))) {
					continue; // 无父任务的云之家任务不处理
				}
				// Rows come one per participant, so a task with several participants appears on
				// several rows, in no set order; only the first row of each task builds the info
				// map and event params, and later rows just add their user id to that task's list.
				if (set.add(taskId)) {
					assigneeIds = new ArrayList<Long>();
					taskRemindersInfo = getTaskRemindersInfo(row);
					infoByTask.put(taskId, taskRemindersInfo);
					taskRemindersInfo.put("taskId", taskId);
					taskRemindersInfo.put("displayTask", row.getBoolean("fisdisplay"));
					taskRemindersInfos.add(taskRemindersInfo);

					// 事件消息参数
					TaskRemindEventParams taskRemindEventParam = new TaskRemindEventParams();
					taskRemindEventParam.setTaskId(taskId);
					String entityNum = null;
					String billNo = null;
					String businesskey = null;
					if (row.get("fbusinesskey") != null) {
						businesskey = row.get("fbusinesskey").toString();
					}
					if (row.get("fentitynumber") != null) {
						entityNum = row.get("fentitynumber").toString();
					}
					if (row.get("fbillno") != null) {
						billNo = row.get("fbillno").toString();
					}
					taskRemindEventParam.setBillNo(billNo);
					taskRemindEventParam.setBusinessKey(businesskey);
					taskRemindEventParam.setEntityNumber(entityNum);
					taskRemindEventParam.setReminderUserIds(assigneeIds);
					this.taskRemindEventParams.add(taskRemindEventParam);
				} else {
					taskRemindersInfo = infoByTask.get(taskId);
					// The list is read back from the map, where the first row of this task stored
					// it, so this participant's id is appended to the same list.
					assigneeIds = (List<Long>) taskRemindersInfo.get("assigneeIds");
				}
				assigneeId = row.getLong("fuserid");
				if (WfUtils.isNotEmpty(assigneeId)) {
					assigneeIds.add(assigneeId);
				}
				// Stored on every row, so a task whose first participant row has no user id still
				// ends up with an (empty) assigneeIds entry.
				taskRemindersInfo.put("assigneeIds", assigneeIds);
			}
			return taskRemindersInfos;
		} catch (Exception e) {
			logger.info(
					"kd.bos.workflow.engine.impl.cmd.task.TaskRemindersForBatchCmd.getTaskRemindersInfo(CommandContext) Exception： "
							+ WfUtils.getExceptionStacktrace(e));
			// Any error during the query or iteration is only logged; the caller then reports
			// every id as failed instead of seeing the exception.
			return Collections.EMPTY_LIST;
		}
	}

	/**
	 * 获取任务催办信息
	 * 
	 * @param row
	 * @return
	 */
	private Map<String, Object> getTaskRemindersInfo(Row row) {
		if (null == row) {
			return new HashMap<>();
		}
		Map<String, Object> taskRemindersInfo = new HashMap<String, Object>();
		// These three keys are shared by task and task-less entries; only task entries also get
		// taskId, displayTask and assigneeIds.
		taskRemindersInfo.put("processInstanceId", row.getLong("fprocinstid"));
		taskRemindersInfo.put("billNo", row.getString("fbillno"));
		taskRemindersInfo.put("activityName", row.getString("factivityname"));
		return taskRemindersInfo;
	}

	/**
	 * 处理任务催办（批量）
	 * 
	 * @param commandContext
	 * @param taskRemindersInfos
	 * @return
	 */
	private BatchOperateResult doTaskRemindersForBatch(CommandContext commandContext,
			List<Map<String, Object>> taskRemindersInfos) {
		// This null return is unreachable from execute, which has already rejected an empty list.
		if (null == commandContext || null == taskRemindersInfos || taskRemindersInfos.isEmpty()) {
			return null;
		}
		BatchOperateResult batchOperateResult = new BatchOperateResult();
		int sucessCount = 0;
		int failedCount = 0;
		List<OperateResult> operateResults = new ArrayList<>(taskRemindersInfos.size());
		batchOperateResult.setOperateResults(operateResults);
		String billNo = null;
		String operateMsg = null;
		Boolean displayTask = null;
		List<Long> assigneeIds = null;
		Iterator<Long> assigneeIdIte = null;
		Long assigneeId = null;
		// Without a given user, assumes the request context carries a numeric user id; a
		// non-numeric value throws NumberFormatException before any task is processed.
		if (this.currentUserId == null) {
			this.currentUserId = Long.parseLong(RequestContext.get().getUserId());
		}
		Long taskId = null;
		String activityName = null;
		// Each info map gets one OperateResult, appended in list order, so the results line up
		// with the query's entry order.
		for (Map<String, Object> taskRemindersInfo : taskRemindersInfos) {
			taskId = (Long) taskRemindersInfo.get("taskId");
			billNo = (String) taskRemindersInfo.get("billNo");
			activityName = (String) taskRemindersInfo.get("activityName");
			OperateResult operateResult = new OperateResult();
			operateResults.add(operateResult);
			if (WfUtils.isEmpty(taskId)) {
				failedCount++;
				setOperateResult(operateResult, billNo, activityName, null, false);
				continue;
			}
			displayTask = (Boolean) taskRemindersInfo.get("displayTask");
			// A missing flag counts as displayed; only an explicit false blocks the reminder.
			if (null != displayTask && !displayTask) {
				failedCount++;
				operateMsg = String.format(ResManager.loadKDString("该任务在任务中心不显示，不能进行%s。请联系管理员处理。", "TaskRemindersCmd_6",
						BOS_WF_ENGINE, new Object[0]), WfConfigurationUtil.getUrgeName());
				setOperateResult(operateResult, billNo, activityName, operateMsg, false);
				continue;
			}
			assigneeIds = (List<Long>) taskRemindersInfo.get("assigneeIds");
			if (null == assigneeIds || assigneeIds.isEmpty()) {
				failedCount++;
				setOperateResult(operateResult, billNo, activityName, null, false);
				continue;
			}

			// Removes the reminding user from the stored list itself. For example, with assignees
			// [10, 20] and current user 10 only 20 is reminded; with [10] the list becomes empty
			// and the task fails as "handler is yourself".
			assigneeIdIte = assigneeIds.iterator();
			while (assigneeIdIte.hasNext()) {
				assigneeId = assigneeIdIte.next();
				if (null != assigneeId && assigneeId.equals(this.currentUserId)) {
					assigneeIdIte.remove();
				}
			}
			if (null == assigneeIds || assigneeIds.isEmpty()) {
				failedCount++;
				operateMsg = String.format(ResManager.loadKDString("当前任务处理人是自己，不能进行%s。", "TaskRemindersCmd_2",
						BOS_WF_ENGINE, new Object[0]), WfConfigurationUtil.getUrgeName());
				setOperateResult(operateResult, billNo, activityName, operateMsg, false);
				continue;
			}
			// The log, the message and the per-assignee relation rows are done in that order; an
			// exception in any step marks this task failed and the loop moves on to the next
			// entry.
			try {
				saveOperationLog(commandContext, (Long) taskRemindersInfo.get("processInstanceId"), taskId,
						assigneeIds);
				WFMessageServiceHelper.sendLinkMessageForReminders(taskId, this.reminderMsg, assigneeIds,
						this.currentUserId);
				for (Long userId : assigneeIds) {
					// Records a "reminder" relation for each remaining assignee, excluding the
					// reminding user.
					TaskUtils.insertRuleTaskRelationByTaskIdAndType(commandContext, taskId, userId,
							"reminder");
				}
				sucessCount++;
				setOperateResult(operateResult, billNo, activityName, null, true);
			} catch (Exception e) {
				logger.info(
						"kd.bos.workflow.engine.impl.cmd.task.TaskRemindersForBatchCmd.doTaskRemindersForBatch(CommandContext, List<Map<String, Object>>) Exception： "
								+ WfUtils.getExceptionStacktrace(e));
				failedCount++;
				operateMsg = String.format(
						ResManager.loadKDString("程序异常，不能进行%s。", "TaskRemindersForBatchCmd_1", BOS_WF_ENGINE, new Object[0]),
						WfConfigurationUtil.getUrgeName());
				setOperateResult(operateResult, billNo, activityName, operateMsg, false);
				continue;
			}
		}
		// 发布事件
		Map<String, Object> eventMap = new HashMap<String, Object>();
		eventMap.put("taskRemindEventParams", taskRemindEventParams);
		eventMap.put("reminderMsg", reminderMsg);
		eventMap.put("senderUserId", currentUserId);
		// The map is serialized to a JSON string and handed to EventTriggerCmd, which runs in the
		// same command context.
		new EventTriggerCmd(TaskEventTypeEnum.TASK_REMINDER_EVENT.getCode(), SerializationUtils.toJsonString(eventMap))
				.execute(commandContext);
		batchOperateResult.setSucessCount(sucessCount);
		batchOperateResult.setFailedCount(failedCount);
		return batchOperateResult;
	}

	/**
	 * 记录任务催办操作日志
	 * 
	 * @param commandContext
	 * @param processInstanceId
	 *            流程实例id
	 * @param taskId
	 *            任务id
	 * @param assigneeIds
	 *            处理人id列表
	 */
	private void saveOperationLog(CommandContext commandContext, Long processInstanceId, Long taskId,
			List<Long> assigneeIds) {
		OperationLogEntity operationLog = new OperationLogEntityImpl();
		// Uses the engine's configured clock rather than system time, so the log date follows any
		// clock the engine is set to.
		Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
		operationLog.setCreateDate(date);
		if (null != assigneeIds && !assigneeIds.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (Long id : assigneeIds) {
				// Builds ",20,30" for [20, 30]; substring(1) then stores "20,30".
				sb.append(",").append(id);
			}
			operationLog.setAssigneeId(sb.substring(1));
			// Assignee names are set only when the lookup returns something non-empty; otherwise
			// the log keeps just the ids.
			String assigneeNames = WfUtils.getUsersName(assigneeIds);
			if (WfUtils.isNotEmpty(assigneeNames)) {
				operationLog.setAssignee(new LocaleString(assigneeNames));
			}
		}
		// currentUserId is already resolved by doTaskRemindersForBatch, the only caller, so the
		// owner is the reminding user.
		operationLog.setOwnerId(this.currentUserId);
		operationLog.setOwner(WfUtils.findUserName(this.currentUserId));
		operationLog.setProcInstId(processInstanceId);
		operationLog.setTaskId(taskId);
		operationLog.setType("reminders");
		// The reminder text is stored as the log's opinion, with its locale variants kept.
		operationLog.setNOpinion(this.reminderMsg);
		WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
	}

	/**
	 * 设置 操作结果
	 * 
	 * @param operateResult
	 * @param billNo
	 * @param activityName
	 * @param operateMsg
	 * @param success
	 * @return
	 */
	private OperateResult setOperateResult(OperateResult operateResult, String billNo, String activityName,
			String operateMsg, boolean success) {
		// On success any passed message is replaced by "<urge name> succeeded."; on failure the
		// passed message is kept when non-empty.
		if (success) {
			operateResult.setOperateStatus("success");
			operateMsg = String.format(ResManager.loadKDString("%s成功。", "TaskRemindersForBatchCmd_3", BOS_WF_ENGINE,
					new Object[0]), WfConfigurationUtil.getUrgeName());
		} else {
			operateResult.setOperateStatus("failed");
			// Failures passed with a null message (task-less entries, empty assignee lists) fall
			// back to the no-handler text.
			if (WfUtils.isEmpty(operateMsg)) {
				operateMsg = String.format(ResManager.loadKDString("无处理人，不能进行%s。", "TaskRemindersCmd_4", BOS_WF_ENGINE,
						new Object[0]), WfConfigurationUtil.getUrgeName());
			}
		}
		// Prefixes are added inside out: activity first, then bill number. For example, bill
		// "B001", activity "Approve" and success give "B001：节点【Approve】<urge name>成功。".
		if (WfUtils.isNotEmpty(activityName)) {
			operateMsg = String.format(ResManager.loadKDString("节点【%s】", "TaskRemindersForBatchCmd_5", BOS_WF_ENGINE,
					new Object[0]), activityName) + operateMsg;
		}
		if (WfUtils.isNotEmpty(billNo)) {
			operateMsg = billNo + "：" + operateMsg;
		}
		operateResult.setOperateMsg(operateMsg);
		// The type is "remind" for every entry, success or failure.
		operateResult.setOperateType("remind");
		return operateResult;
	}

}
