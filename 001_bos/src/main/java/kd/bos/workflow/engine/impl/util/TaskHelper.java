package kd.bos.workflow.engine.impl.util;

import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.workflow.api.constants.WFAuditResultTypeEnum;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.AutoAudit;
import kd.bos.workflow.bpmn.model.BillSetting;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.Circulate;
import kd.bos.workflow.bpmn.model.CirculateModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.PageParameter;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SelectNodesModel;
import kd.bos.workflow.bpmn.model.SensitiveField;
import kd.bos.workflow.bpmn.model.SensitiveFieldInfo;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfAfterAuditUtil;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.identity.User;
import kd.bos.workflow.engine.impl.WfTracerHelper;
import kd.bos.workflow.engine.impl.agenda.AbstractOperation;
import kd.bos.workflow.engine.impl.agenda.ContinueProcessOperation;
import kd.bos.workflow.engine.impl.agenda.ForkJoinUtils;
import kd.bos.workflow.engine.impl.agenda.callback.PlanAutoAuditOperationCallback;
import kd.bos.workflow.engine.impl.asyncexecutor.JobManager;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.management.delegatesetting.ResumeDelegateTasksCmd;
import kd.bos.workflow.engine.impl.cmd.precomputation.PreComputorHelper;
import kd.bos.workflow.engine.impl.cmd.task.AddTaskGroupCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskMarkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskToDoGroupEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskToDoGroupEntityManager;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.MessageTypeEnum;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;
import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;
import kd.bos.workflow.engine.runtime.Execution;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.engine.task.DelegationState;
import kd.bos.workflow.engine.task.Task;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.exception.WFCirculateParserException;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFObjectNotFoundException;
import kd.bos.workflow.exception.WFProInstanceException;
import kd.bos.workflow.feature.taskfield.util.TaskExtendFieldUtil;
import kd.bos.workflow.relservice.BusinessLogicServiceHelper;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

import org.apache.commons.lang.StringUtils;

/**
 * Holds no state beyond its logger and constants; several methods reach a helper through
 * commandContext or the engine configuration (getTaskHelper) rather than this, so nested steps
 * such as deleteTaskEntity and autoAudit go through whichever instance the configuration supplies.
 */
public class TaskHelper {
	private Log log = LogFactory.getLog(getClass());
	/**
	 * Format for joining an automatic-approval message with the default message in doAutoAudit,
	 * per language: message A and default D give "A(D)".
	 */
	private static final String SPERATER = "%s(%s)";
	/**
	 * Key of the localized change log, both in the map returned by initSensitiveFielsChangeInfo
	 * and in the JSON payload it reads; the log becomes an operation-log note.
	 */
	private static final String SENSITIVECHANGLOG = "sensitiveChangeLog";
	/**
	 * Key of the change message in the same maps; its JSON text is stored on comments as the
	 * sensitive field change.
	 */
	private static final String SENSITIVECHANGMSG = "sensitiveChangeMsg";

	/**
	 * Creates and inserts one comment for a task and/or process instance: checks that a given task
	 * or instance exists and is not suspended, fills the entity from the arguments, the task and
	 * the audit variables, inserts it, then ties it to operation logs. The variables map is
	 * changed in place: auditTime and savedLogMark are removed and auditType may be added. Either
	 * id may be null; with a null task the step is 0 and task-derived fields stay unset.
	 */
	public Comment addComment(Long taskId, Long processInstanceId, Long userId, String type,
			Map<String, Object> variables) {

		// 获取命令上下文
		CommandContext commandContext = Context.getCommandContext();

		TaskEntity task = null;

		// A given task id must resolve to a task that is not suspended; otherwise the method fails
		// before anything is created.
		if (taskId != null) {
			task = commandContext.getTaskEntityManager().findById(taskId);
			if (task == null) {
				throw new WFObjectNotFoundException(
						String.format(
								ResManager.loadKDString("不能找到任务【%s】可能已经被删除 ", "TaskHelper_1",
										"bos-wf-engine"),
								taskId),
						Task.class);
			} else if (task.isSuspended()) {
				throw new WFEngineException(
						ResManager.loadKDString("不能给挂起的任务添加完成信息", "TaskHelper_2", "bos-wf-engine"));
			}

		}

		ExecutionEntity execution = null;

		// The same check for the process instance, which may be given with or without a task.
		if (processInstanceId != null) {
			execution = commandContext.getExecutionEntityManager().findById(processInstanceId);

			if (execution == null) {
				throw new WFObjectNotFoundException("execution " + processInstanceId + " doesn't exist",
						Execution.class);
			} else if (execution.isSuspended()) {
				throw new WFProInstanceException(WFErrorCode.createEngineSuspendError());
			}
		}

		Long processDefinitionId = null;

		if (execution != null) {
			processDefinitionId = execution.getProcessDefinitionId();
		} else if (task != null) {
			processDefinitionId = task.getProcessDefinitionId();
		}

		// A null or zero user means the request's current user; a request without a user id yields
		// 0, and a non-numeric id throws NumberFormatException.
		if (userId == null || userId == 0L) {
			String userIdStr = RequestContext.get().getUserId();
			userId = userIdStr == null ? 0L : Long.parseLong(userIdStr);
		}

		// Owner id is non-null only when this user is a participant link of the task with an owner
		// set; setCommentAssignorName compares it with the user to detect handling on someone's
		// behalf.
		Long ownerId = findOwnerId(userId, task);

		CommentEntity comment = commandContext.getCommentEntityManager().create();
		comment.setUserId(userId);
		comment.setType(type == null ? "comment" : type);
		// Time defaults to the engine clock; an auditTime variable below replaces it.
		comment.setTime(commandContext.getProcessEngineConfiguration().getClock().getCurrentTime());
		comment.setTaskId(taskId);
		comment.setOwnerId(ownerId);
		comment.setProcessInstanceId(processInstanceId);

		// set the step
		if (task != null) {
			comment.setActivityId(task.getTaskDefinitionKey());
		}
		// Only tasks whose source is "wf" in any case get a step numbered by the comment manager
		// from the process instance; a task whose source is null would throw here.
		if (task != null && task.getSource().equalsIgnoreCase("wf")) {
			comment.setStep(commandContext.getCommentEntityManager().calculateStep(processInstanceId));
		} else {
			comment.setStep(0);
		}

		// Child tasks store their parent's id as group id; participantNotAsAutoAuditor finds the
		// already-handled users of a node by this value.
		if (task != null && !WfUtils.isEmpty(task.getParentTaskId())) {
			comment.setGroupId(String.valueOf(task.getParentTaskId()));
		}

		// 云之家任务是否背靠背投票设置
		if (task != null && WfUtils.isNotEmpty(task.getProcessDefinitionId())
				&& WfUtils.isNotEmpty(task.getTaskDefinitionKey())) {
			// The node is looked up in the instance's BPMN model; only YunzhijiaTask nodes carry
			// their back-to-back vote flag onto the comment.
			FlowElement flowElement = ProcessDefinitionUtil
					.getBpmnModel(task.getProcessDefinitionId(), task.getProcessInstanceId())
					.getFlowElement(task.getTaskDefinitionKey());
			if (flowElement instanceof YunzhijiaTask) {
				YunzhijiaTask yunzhijiaTask = (YunzhijiaTask) flowElement;
				comment.setBackToBack(yunzhijiaTask.getBackToBackVote());
			}
		}

		if (variables != null) {
			Object auditTime = variables.get("auditTime");
			// An explicit audit time in milliseconds, which must be a Long, overrides the clock,
			// and is removed from the caller's map so later steps that store these variables, such
			// as the completion in autoAudit, do not keep it.
			if (null != auditTime) {
				comment.setTime(new Date((Long) auditTime));
				variables.remove("auditTime");
			}

			comment.setResultNumber((String) variables.get("auditNumber"));
			ILocaleString result = WfUtils.getLocaleStringVariable(variables, "auditName");
			comment.setResultName(result);

			Object auditMessage = variables.get("auditMessage");
			ILocaleString message = null;
			// Multi-language messages arrive as a language-to-text map; anything else is treated
			// as single-language text, and a missing message becomes an empty string.
			if (auditMessage instanceof Map) {
				message = LocaleString.fromMap((Map) auditMessage);
			} else {
				// 如果值不是 Map 格式的，即为以前的单语言数据，或者是历史数据
				message = WfUtils.getMultiLangValue(auditMessage != null ? auditMessage.toString() : "");
			}
			comment.setMessage(message);
			String richTextMessage = (String) variables.get("richTextMessage");
			comment.setRichTextMessage(richTextMessage);
			// Assignee text comes from the assignee variable when it is a non-empty ILocaleString
			// or String; only when that variable is empty is the user's own name looked up, and
			// only for a positive user id.
			if (WfUtils.isNotEmptyString(variables.get("assignee"))) {
				Object obj = variables.get("assignee");
				if (obj instanceof ILocaleString
						&& !WfUtils.isEmpty(((ILocaleString) obj).toString())) {

					comment.setAssignee((ILocaleString) obj);

				} else if (obj instanceof String) {

					ILocaleString localStr = new LocaleString();

					localStr.setLocaleValue((String) obj);

					if (!WfUtils.isEmpty(localStr.toString())) {

						comment.setAssignee(localStr);
					}
				}
			} else if (userId != null && userId > 0L) {
				ILocaleString userName = WfUtils.findUserName(userId);
				if (userName != null && !WfUtils.isEmpty(userName.toString())) {
					comment.setAssignee(userName);
				}
			}

			// assigneeFormat must be an ILocaleString or null, or this cast throws.
			ILocaleString assigneeFormat = (ILocaleString) variables.get("assigneeFormat");
			comment.setUserNameFormatter(assigneeFormat);

			if (task != null) {
				// Only tasks with identity links query the current user's own link on this task;
				// its formatter and current subject describe how the handler is shown.
				List<IdentityLinkEntity> identityLinks = task.getIdentityLinks();
				if (identityLinks != null && !identityLinks.isEmpty()) {
					// 查询当前处理人身份信息
					QFilter filter1 = new QFilter("userid", "=", userId);
					QFilter filter2 = new QFilter("taskid", "=", taskId);
					QFilter[] filters = { filter1, filter2 };
					Map<String, Object> paramMap = new HashMap<>(2);
					paramMap.put("taskId", taskId);
					paramMap.put("userId", userId);
					List<IdentityLinkEntity> identityLinkEntity = commandContext.getIdentityLinkEntityManager()
							.findIdentityLinksByFilters(filters, paramMap, true);

					// 处理意见：参与人_显示信息， 审批人名称优先展示指定的审批人名称

					ILocaleString userNameFormatter = null;
					if (identityLinkEntity != null && !identityLinkEntity.isEmpty()) {
						userNameFormatter = identityLinkEntity.get(0).getUserNameFormatter();
						if (WfUtils.isNotEmpty(identityLinkEntity.get(0).getCurrentSubject())) {
							comment.setCurrentSubject(identityLinkEntity.get(0).getCurrentSubject());
						}
					}

					// An explicit assigneeFormat variable wins; otherwise the link's formatter,
					// possibly null, replaces the value set above.
					if (WfUtils.isEmpty(assigneeFormat)) {
						comment.setUserNameFormatter(userNameFormatter);
					}

					setCommentAssignorName(userId, ownerId, comment, identityLinks, variables);
				}
			}

			// A decision given by its number only (the workflow service's completion) takes the type its
			// node gives it.
			if (variables.get("auditType") == null && variables.get("auditNumber") != null && task != null) {
				FlowElement node = ProcessDefinitionUtil.getFlowElement(task.getProcessDefinitionId(),
						task.getProcessInstanceId(), task.getTaskDefinitionKey());
				if (node instanceof AuditTask) {
					variables.put("auditType", BpmnModelUtil.getDecisionType((AuditTask) node, (String) variables.get("auditNumber")));
				}
			}
			// decisionType stays null when no auditType was given and none could be derived, for
			// example for a node that is not an AuditTask.
			comment.setDecisionType((String) variables.get("auditType"));

			String terminal = (String) variables.get("terminal");
			// Terminal way falls back to the request's client when the variable is empty.
			comment.setTerminalWay(WfUtils.isEmpty(terminal) ? RequestContext.get().getClient() : terminal);
		}

		LocaleString note = null;// 获取任务所处节点敏感字段信息
		// Sensitive field changes are read only for a task with an execution; the message goes on
		// the comment and the localized log becomes the note of the operation log recorded below.
		if (task != null) {
			ExecutionEntity executionEntity = task.getExecution();
			if (executionEntity != null) {
				Map<String, Object> sensitiveInfo = initSensitiveFielsChangeInfo(variables,
						executionEntity.getBusinessKey(), executionEntity.getActivityId());
				if (sensitiveInfo.get(SENSITIVECHANGMSG) != null) {
					comment.setSensitivefieldchange((LocaleString) sensitiveInfo.get(SENSITIVECHANGMSG));

					note = (LocaleString) sensitiveInfo.get(SENSITIVECHANGLOG);
				}
			}
		}

		// Copies the task's redundant fields onto the comment before insert, so the insert writes
		// them too.
		updateHiCommentRedundancyFieldFromOtherTable(commandContext, task, comment);

		commandContext.getCommentEntityManager().insert(comment);
		// savedLogMark means addOperationLogForTasks already recorded comment-type logs for this
		// task; they receive this comment's id instead of a second log being written. Otherwise
		// one operation log is recorded from the comment, carrying the sensitive note.
		if (null != variables && null != variables.get("savedLogMark")) {
			// 操作日志已提前保存，此时需要更新hiOperationLog 的评论Id
			variables.remove("savedLogMark");
			QFilter q1 = new QFilter("taskId", "=", taskId);
			QFilter q2 = new QFilter("type", "=", "comment");
			OperationLogEntityManager operationLogEntityManager = commandContext.getOperationLogEntityManager();
			List<OperationLogEntity> operationLogEntities = operationLogEntityManager
					.findByQueryFilters(new QFilter[] { q1, q2 });
			if (CollectionUtils.isNotEmpty(operationLogEntities)) {
				for (OperationLogEntity operationLogEntity : operationLogEntities) {
					operationLogEntity.setCommentId(comment.getId());
				}
			}
		} else {
			WfOperationLogUtil.recordOperationLogFromComment(commandContext, comment, note, null);
		}

		return comment;
	}

	/**
	 * 将任务上的冗余字段写入评论
	 */
	private void updateHiCommentRedundancyFieldFromOtherTable(CommandContext commandContext, TaskEntity task,
			CommentEntity comment) {
		// Nothing is copied for a null task. Text fields are cut first: category to 50 characters,
		// sender name to 400, and the start names, sender format, business format and business
		// strings to 255; a 300-character business format keeps its first 255 characters, and
		// StringUtils.substring leaves null as null.
		if (task != null) {
			comment.setBillNo(task.getBillNo());
			comment.setEntityName(task.getEntityName());
			comment.setSenderNameFormat(WfMultiLangUtils.subString(task.getSenderNameFormat(), 0, 255));
			comment.setStarterId(task.getStarterId());
			comment.setProcessingPage(task.getProcessingPage());
			comment.setProcessingMobilePage(task.getProcessingMobilePage());

			comment.setHandleState(task.getHandleState());
			comment.setCategory(StringUtils.substring(task.getCategory(), 0, 50));
			comment.setSenderName(kd.bos.workflow.engine.WfMultiLangUtils.subString(task.getSenderName(), 0, 400));
			comment.setCreateDate(task.getCreateDate());

			comment.setExecutionType(task.getExecutionType());
			comment.setDisplay(task.isDisplay());
			comment.setEndType(task.getEndType());
			comment.setBillType(task.getBillType());
			comment.setStartName(WfMultiLangUtils.subString(task.getStartName(), 0, 255));
			comment.setStartNameFormat(WfMultiLangUtils.subString(task.getStartNameFormat(), 0, 255));
			comment.setBusinessDate(task.getBusinessDate());
			comment.setBusinessFormat(StringUtils.substring(task.getBusinessFormat(), 0, 255));
			comment.setBusinessNumber(task.getBusinessNumber());
			comment.setBusinessStr1(StringUtils.substring(task.getBusinessStr1(), 0, 255));
			comment.setBusinessStr2(StringUtils.substring(task.getBusinessStr2(), 0, 255));
			// 将拓展的任务冗余字段赋值给评论对象
			TaskExtendFieldUtil.setExtendTaskBusinessField(comment.getDynamicObject(), task.getDynamicObject());

		}
	}

	/**
	 * Returns an empty map unless the variables hold, under the key built from business key and
	 * activity id, a JSON string whose sensitiveChangeMsg entry is not null; then the map holds
	 * that message re-serialized to JSON under every supported language, plus the change log
	 * converted from its language map. The stored value must be a String, or the cast throws; null
	 * variables give an empty map.
	 */
	private Map<String, Object> initSensitiveFielsChangeInfo(Map<String, Object> variables, String businessKey,
			String activityId) {
		Map<String, Object> sensitiveInfo = new HashMap<>(2);
		String sensitiveInfoChangeKey = SensitiveFieldUtil.buildSensitiveFieldKey(businessKey, activityId);
		String sensitiveInfoChangeKeyChange = variables != null ? (String) variables.get(sensitiveInfoChangeKey) : "";
		if (StringUtils.isNotBlank(sensitiveInfoChangeKeyChange)) {
			Map<String, Object> sensitiveFieldInfoMap = SerializationUtils.fromJsonString(sensitiveInfoChangeKeyChange,
					Map.class);
			if (sensitiveFieldInfoMap != null && !sensitiveFieldInfoMap.isEmpty()) {
				Object object = sensitiveFieldInfoMap.get(SENSITIVECHANGMSG);
				if (!WfUtils.isNullObject(object)) {
					ILocaleString sensitiveChangeMsg = new LocaleString();
					String sensitiveChangeMsgStr = SerializationUtils.toJsonString(object);
					for (Lang lang : WfUtils.getSupportLangs()) {
						sensitiveChangeMsg.put(lang.name(), sensitiveChangeMsgStr);
					}
					sensitiveInfo.put(SENSITIVECHANGMSG, sensitiveChangeMsg);
					sensitiveInfo.put(SENSITIVECHANGLOG,
							LocaleString.fromMap((Map) sensitiveFieldInfoMap.get(SENSITIVECHANGLOG)));
				}
			}
		}
		return sensitiveInfo;
	}

	/**
	 * 拼接多语字段
	 */
	public static ILocaleString mulitLangAppend(ILocaleString lString1, ILocaleString lString2) {
		return WfMultiLangUtils.jointILocaleString(lString1, lString2, "");
	}

	/**
	 * 拼接多语字符串
	 */
	public static ILocaleString mulitLangAppendString(ILocaleString lString, String string) {
		// Appends the text to every supported language of the given string in place and returns
		// the same object; a missing or empty item counts as empty, so "ab" plus "x" gives "abx"
		// and a missing item gives "x". lString must not be null.
		for (Lang lang : WfUtils.getSupportLangs()) {
			String l = lang.toString();
			String itemStr = WfUtils.isEmpty(lString.getItem(l)) ? "" : lString.getItem(l);
			lString.setItem(l, itemStr + string);
		}
		return lString;
	}

	/**
	 * Sets assignor name and delegate id when the comment's user is not the task owner and the
	 * link came from a delegation. Automatic approvals store no assignor, and autoAudit must be a
	 * Boolean. Each participant link with a delegate id repeats the same owner check, so with
	 * several such links the last one's delegate id is kept.
	 */
	private void setCommentAssignorName(Long userIdLong, Long ownerId, CommentEntity comment,
			List<IdentityLinkEntity> identityLinks, Map<String, Object> variables) {
		boolean autoAudit = false;
		Object autoAuditObj = variables.get("autoAudit");
		if (autoAuditObj != null) {
			autoAudit = (boolean) autoAuditObj;
		}
		if (autoAudit) {// 如果是自动审批，不需要存储转审人信息。
			return;
		}

		for (IdentityLinkEntity identityLink : identityLinks) {
			if (!WfUtils.isEmpty(identityLink.getDelegateId()) && ownerId != null
					&& !ownerId.equals(userIdLong)) {

				ILocaleString assignorName = WfUtils.findUserName(ownerId);

				if (!WfUtils.isEmpty(assignorName)) {
					comment.setAssignorName(assignorName);
					comment.setDelegateId(identityLink.getDelegateId());
				}

			}
		}
	}

	/**
	 * 向历史任务附件表中插入数据.
	 *
	 * @param comment    评论对象.
	 * @param varaibles  变量.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void addHiAttachment(Comment comment, Map<String, Object> varaibles) {
		// Attachment info may arrive as a JSON string or as a list of maps; other types leave the
		// list null and nothing is written. Each entry becomes one historic attachment tied to the
		// comment by using the comment's id as content id, with the comment's user, type, task and
		// instance.
		Object procAttachObject = varaibles.get("procAttachInfos");
		if (WfUtils.isNullObject(procAttachObject)) {
			return;
		}
		List<Map<String, Object>> procAttachInfos = null;
		if (procAttachObject instanceof String) {
			procAttachInfos = (List<Map<String, Object>>) SerializationUtils.fromJsonString(procAttachObject.toString(),
					List.class);
		} else if (procAttachObject instanceof List) {
			procAttachInfos = (List<Map<String, Object>>) procAttachObject;
		}

		if (null != comment && null != procAttachInfos && !procAttachInfos.isEmpty()) {
			CommandContext commandContext = Context.getCommandContext();
			HistoricAttachmentEntityManager entityManager = commandContext.getHistoricAttachmentEntityManager();
			for (Map<String, Object> procAttachInfo : procAttachInfos) {
				HistoricAttachmentEntity entity = entityManager.create();
				entity.setUserId(comment.getUserId());
				// An entry with a non-empty dynamicObject map takes its name from the language map
				// under name and its url id from urlid, which must be a Long.
				Map<String, Object> dynamicObject = (Map<String, Object>) procAttachInfo.get("dynamicObject");
				if (dynamicObject != null && !dynamicObject.isEmpty()) {
					ILocaleString name = new LocaleString();
					Object nameObject = dynamicObject.get("name");
					if (nameObject != null) {
						Map<String, Object> nameMap = (Map<String, Object>) nameObject;
						if (nameMap != null && !nameMap.isEmpty()) {
							for (Entry<String, Object> entry : nameMap.entrySet()) {
								name.setItem(entry.getKey(), (String) entry.getValue());
							}
						}
					}
					entity.setName(name);
					entity.setUrlId((Long) dynamicObject.get("urlid"));
				} else {
					// Otherwise the flat attachmentId and attachmentName keys are read.
					Object aid = procAttachInfo.get("attachmentId");
					Object name = procAttachInfo.get("attachmentName");

					if (aid != null) {
						Long attachmentId = null;
						// The id may be a Long or a numeric String; a non-numeric String or
						// another number type such as Integer leaves the url id null.
						if (aid instanceof Long) {
							attachmentId = (Long) aid;
						} else if (aid instanceof String) {
							try {
								attachmentId = Long.parseLong(aid.toString());
							} catch (Exception e) {
								log.info("【sonar审计】不能为空catch");
							}
						}
						entity.setUrlId(attachmentId);
					}

					if (name != null) {
						// The name may be an ILocaleString, a plain String or a language-to-text
						// map; any other type stores a null name.
						ILocaleString attachmentName = null;
						if (name instanceof ILocaleString) {
							attachmentName = (ILocaleString) name;
						} else if (name instanceof String) {
							attachmentName = new LocaleString(name.toString());
						} else if (name instanceof Map) {
							attachmentName = new LocaleString();
							Set<Entry<String, String>> keys = ((Map<String, String>) name).entrySet();
							for (Entry<String, String> entry : keys) {
								attachmentName.setItem(entry.getKey(), entry.getValue());
							}
						}
						entity.setName(attachmentName);
					}
				}
				entity.setType(comment.getType());
				entity.setTaskId(comment.getTaskId());
				entity.setProcessInstanceId(comment.getProcessInstanceId());
				entity.setContentId(comment.getId());
				entityManager.insert(entity);
			}
		}

		return;
	}

	/**
	 * Returns the owner id of the first participant link whose user is this user and whose owner
	 * id is set, for example 9 for user 5 with such a link owned by 9; null for a non-positive
	 * user, a null task, no links or no match.
	 */
	private Long findOwnerId(Long userId, TaskEntity task) {
		if (userId != null && userId > 0L && task != null && task.getIdentityLinks() != null
				&& task.getIdentityLinks().size() > 0) {
			List<IdentityLinkEntity> users = task.getIdentityLinks();
			for (IdentityLinkEntity user : users) {
				if (user != null && userId.equals(user.getUserId()) && WfUtils.isNotEmpty(user.getOwnerId())
						&& "participant".equals(user.getType()))
					return user.getOwnerId();
			}
		}

		// user is not valid for the task
		return null;
	}

	/**
	 * Completes the task, then schedules an asynchronous trigger job for its execution, so the
	 * process continues from that job rather than within this call.
	 */
	public void CompleteTask(TaskEntity task, Long userId, Map<String, Object> variables, boolean localScope) {
		completeTaskWithOutContinue(task, userId, variables, localScope);

		CommandContext commandContext = Context.getCommandContext();
		planExecutionOperationAsync(commandContext, task);
	}

	/**
	 * 自占任务完成
	 */
	public void completeCustomTask(TaskEntity task, Long userId, Map<String, Object> variables) {
		// Lighter completion: unlike completeTaskWithOutContinue it does not set the variables on
		// the task or execution, adds no dynamic-flow or reject routing, always passes true as
		// local scope, treats the completion as manual for notifications, and schedules no
		// follow-up job.
		if (task == null) {
			return;
		}

		StringBuilder logInfo = new StringBuilder();
		CommandContext commandContext = Context.getCommandContext();

		logInfo.append(task.getBillNo()).append(' ');
		logInfo.append(task.getName().getLocaleValue());

		// 将补偿的标识从 variables移走，防止添加到日志中
		Object compensation = WfUtils.pop(variables, "taskCompensation");

		// Audit name and message maps are turned into JSON strings before they go into the log
		// line; a missing variable prints as null.
		if (variables != null) {

			Object auditMessage = variables.get("auditMessage");

			if (auditMessage instanceof Map) {
				variables.put("auditMessage", SerializationUtils.toJsonString(auditMessage));
			}

			Object auditName = variables.get("auditName");

			if (auditName instanceof Map) {
				variables.put("auditName", SerializationUtils.toJsonString(auditName));
			}

			logInfo.append(String.format("[%s-%s-%s]", variables.get("auditNumber"), variables.get("auditName"),
					variables.get("auditType")));

		}

		ILocaleString userName = null;

		// Handler resolution: null or zero means the request user, looked up by name; -1 stands
		// for the system, named by the assignee variable or else the automatic approver name; any
		// other id is looked up below.
		if (userId == null || userId == 0L) {
			String userIdStr = RequestContext.get().getUserId();
			userId = userIdStr == null ? 0L : Long.parseLong(userIdStr);
			userName = WfUtils.findUserName(userId);// 取当前用户
		} else if (userId.equals(-1L)) {
			ILocaleString assignee = null;
			if (variables != null) {
				assignee = WfUtils.getLocaleStringVariable(variables, "assignee");
			}
			userName = assignee != null ? assignee : WfUtils.getAutoApproverName();
		}

		if (userName == null) {
			userName = WfUtils.findUserName(userId);
		}

		logInfo.append(userName);

		// The assignee is changed before executeTaskComplete, so the listeners and the deletion
		// there see the task with its handler set.
		commandContext.getTaskEntityManager().changeTaskAssignee(task, userId, userName);
		executeTaskComplete(commandContext, task, userId, variables, Boolean.TRUE);

		// Tasks entering a boundary event stop here: no subscription flag, messages, to-do
		// deletion or log.
		if ("enterBoundary".equals(task.getExecutionType())) {
			return;
		}

		/* 记录订阅标识 */
		executeSubscribeEvent(variables, task.getId(), commandContext);

		/* 给订阅人发送处理结果消息 */
		sendYunzhijiaMsgBySubscribe(Boolean.FALSE, commandContext, task, variables);

		/* 完成委托人的任务时，给委托人发送消息 */
		sendDealResultMsgToAssignor(Boolean.FALSE, commandContext, task, userId, variables);

		// The to-do is deleted through the message service only when no compensation flag was
		// popped above and the category is not SSCApprove; the request's user id must be numeric.
		boolean isSSCApprove = "SSCApprove".equals(task.getCategory());

		// 如果任务由补偿机制完成的，则不需要再调用服务删除待办
		if (!Boolean.FALSE && task != null && compensation == null && !isSSCApprove) {
			commandContext.getMessageService().dealToDo(task,
					Long.valueOf(Long.parseLong(RequestContext.get().getUserId())), false);
		}

		WfUtils.addLog("wf_task",
				ResManager.loadKDString("完成任务", "TaskHelper_7", "bos-wf-engine"),
				String.format("[%s]%s", task.getId(), logInfo.toString()));
	}

	/**
	 * Completes a task without scheduling the follow-up job: normalizes and stores the audit
	 * variables, may route a rejected task back to the rejecting node, sets the handler, runs
	 * executeTaskComplete, then records the subscription, sends subscriber and assignor messages,
	 * deletes the to-do and writes a log. The variables map is changed in place; CompleteTask adds
	 * the scheduling step.
	 */
	public void completeTaskWithOutContinue(TaskEntity task, Long userId, Map<String, Object> variables,
			boolean localScope) {
		if (task == null) {
			return;
		}

		StringBuilder logInfo = new StringBuilder();
		// Marks the task as deleted in the per-instance cache for the rest of this command
		// context, so voteNewCompiTask leaves links on it out of the election.
		if (WfUtils.isNotEmpty(task.getId())) {
			setDeletedCache(task.getProcessInstanceId(), new String[] { String.valueOf(task.getId()) });
		}
		CommandContext commandContext = Context.getCommandContext();
		// autoAudit, when present, must be a Boolean; it selects the log label and suppresses
		// messages and to-do deletion.
		boolean autoAudit = variables != null && variables.get("autoAudit") != null
				? (boolean) variables.get("autoAudit")
				: false;

		logInfo.append(task.getBillNo()).append(' ');
		logInfo.append(task.getName().getLocaleValue());// 当前节点名称
		// The flag is removed before the variables are stored, so it does not persist as a task or
		// execution variable.
		if (autoAudit) {
			variables.remove("autoAudit");
			logInfo.append(
					ResManager.loadKDString(" 自动审核  ", "TaskHelper_4", "bos-wf-engine"));
		} else if (BpmnModelUtil.instanceofAuditTask(task.getCategory())) {
			logInfo.append(
					ResManager.loadKDString(" 人工审核  ", "TaskHelper_5", "bos-wf-engine"));
		}

		// 将补偿的标识从 variables移走，防止添加到日志中
		Object compensation = WfUtils.pop(variables, "taskCompensation");

		if (variables != null) {

			// Any transient auditNumber on the task is cleared before the new variables are
			// stored.
			task.removeTransientVariable("auditNumber");
			String currentNodeId = task.getTaskDefinitionKey();
			Long processInstanceId = task.getProcessInstanceId();
			// With variables present the task must have an execution; its current activity
			// instance is the start point for finding the rejecting node.
			Long currentActInstId = task.getExecution().getCurrentActInstId();
			Process process = ProcessDefinitionUtil.getProcess(task.getProcessDefinitionId(), processInstanceId);

			// 同意且任务处于被驳回状态时，设置回退节点
			if (variables.get("auditType") != null && "approve".equals(variables.get("auditType"))
					&& "dismissed".equals(task.getHandleState())) {
				// Approving a task in dismissed state: the rejecting node is searched among the
				// preceding user audit nodes, and when this node allows returning to it,
				// nextNodeId, dynName and dynType route the flow straight back there.
				String rejectNodeId = this.getRejectNodeId(processInstanceId, currentActInstId);
				// 如果此节点为回退节点（由setting来设置），就再次进行允许退回，否则退回无意义
				UserTask ut = (UserTask) process.getFlowElement(currentNodeId);
				// The node must be a UserTask, or the cast above throws.
				if (ut.isBackRejectedActivity() && WfUtils.isNotEmpty(rejectNodeId)) {
					variables.put("nextNodeId", rejectNodeId);
					variables.put("dynName", ResManager.loadKDString("驳回后再处理", "TaskHelper_6",
							"bos-wf-engine"));
					variables.put("dynType", "dynBackToRejectNode");
				}

				// Sensitive field info is computed only when not already supplied;
				// wrapBackToRejectVariables writes its own nextNodeId only when this key holds
				// nothing, so a detected change leaves routing to the values set above.
				String buildSensitiveFieldKey = SensitiveFieldUtil.buildSensitiveFieldKey(task.getBusinessKey(),
						task.getTaskDefinitionKey());
				if (variables != null) {// 码掉variables里没有数据这种情况
					if (variables.get(buildSensitiveFieldKey) == null) {
						getSensitiveFieldInfos(task, variables);
					}
				}

				this.wrapBackToRejectVariables(commandContext, task, variables);

				if (variables != null) {
					if (variables.get(buildSensitiveFieldKey) != null) {// 码掉variables里没有数据这种情况
						// Afterwards the comment-type operation logs and the comments of the task
						// are rewritten with the change note.
						updateOperationLogForNote(commandContext, variables, task);
					}
				}

			}

			// 处理审批时增加的动态流程变量
			variables = DynamicFlowUtil.extraCurNodeVariablesByDynType(task.getExecution(), variables);

			// The map returned by the dynamic flow step replaces variables for all later steps. A
			// dynParticipant variable is dropped when the task already holds one locally, so the
			// stored value is not overwritten.
			if (task.hasVariableLocal("dynParticipant")) {
				variables.remove("dynParticipant");
			}

			// A priority variable on the task is removed at completion.
			if (task.hasVariable("priority")) {
				task.removeVariable("priority");
			}

			// Map-form messages and names become JSON strings, so the stored variables and the log
			// line hold text; a map of zh_CN to a message is stored as its JSON object text.
			Object auditMessage = variables.get("auditMessage");
			if (auditMessage instanceof Map) {
				variables.put("auditMessage", SerializationUtils.toJsonString(auditMessage));
			}

			Object auditName = variables.get("auditName");
			if (auditName instanceof Map) {
				variables.put("auditName", SerializationUtils.toJsonString(auditName));
			}

			Object auditType = variables.get("auditType");
			// A terminate decision records the other branches' activities as skip in history.
			if (auditType != null && "terminate".equals(auditType.toString())) {
				/** 修改其他分支节点的执行类型为跳过 */
				commandContext.getHistoryManager().recordOtherBranchActivityExecutionType(task.getExecution(), "skip");
			}
			// For a reject, an empty nextNodeId is removed so it is not stored as a target.
			if (WfUtils.isEmpty((String) variables.get("nextNodeId"))
					&& "reject".equals((String) variables.get("auditType"))) {
				variables.remove("nextNodeId");
			}
			// Scope: localScope stores on the task only; otherwise on the execution when the task
			// has one, or else on the task itself.
			if (localScope) {
				task.setVariablesLocal(variables);
			} else {
				// 因为有些逻辑直接调用TaskService API实现功能，没有把参数整理好到ExecutionEntity中，需要考虑将来的处理
				if (task.getExecutionId() != null) {
					task.setExecutionVariables(variables);
				} else {
					task.setVariables(variables);
				}
			}

			// Audit tasks also log the message; other categories log number, name and type only.
			if (BpmnModelUtil.instanceofAuditTask(task.getCategory())) {
				logInfo.append(String.format("[%s-%s-%s-%s]", variables.get("auditNumber"), variables.get("auditName"),
						variables.get("auditType"), variables.get("auditMessage")));
			} else {
				logInfo.append(String.format("[%s-%s-%s]", variables.get("auditNumber"), variables.get("auditName"),
						variables.get("auditType")));
			}

		}

		ILocaleString userName = null;

		// Same handler resolution as completeCustomTask; -1 stands for the system.
		if (userId == null || userId == 0L) {
			String userIdStr = RequestContext.get().getUserId();
			userId = userIdStr == null ? 0L : Long.parseLong(userIdStr);
			userName = WfUtils.findUserName(userId);// 取当前用户
		} else if (userId.equals(-1L)) {// system
			ILocaleString assignee = null;
			if (variables != null) {
				assignee = WfUtils.getLocaleStringVariable(variables, "assignee");
			}
			userName = assignee != null ? assignee : WfUtils.getAutoApproverName();
		}

		if (userName == null) {
			userName = WfUtils.findUserName(userId);
		}

		logInfo.append(userName);

		// 更新任务处理人
		commandContext.getTaskEntityManager().changeTaskAssignee(task, userId, userName);

		// executeTaskComplete gets the resolved user, so it involves that user and stamps their
		// historic links.
		executeTaskComplete(commandContext, task, userId, variables, localScope);

		if ("enterBoundary".equals(task.getExecutionType())) {
			return;
		}

		/* 记录订阅标识 */
		executeSubscribeEvent(variables, task.getId(), commandContext);

		/* 给订阅人发送处理结果消息 */
		sendYunzhijiaMsgBySubscribe(autoAudit, commandContext, task, variables);

		/* 完成委托人的任务时，给委托人发送消息 */
		sendDealResultMsgToAssignor(autoAudit, commandContext, task, userId, variables);

		// The categories SSCApprove, SSCImageUploadNew and SSCImageUpload, automatic approvals and
		// compensation completions skip the quick to-do deletion below; every other completion
		// deletes it for the request's user, whose id must be numeric.
		boolean isSSCApprove = "SSCApprove".equals(task.getCategory());
		boolean isSSCImageUpload = "SSCImageUploadNew".equals(task.getCategory())
				|| "SSCImageUpload".equals(task.getCategory());

		// 如果任务由自动审批或者补偿机制完成的，则不需要再调用服务删除待办
		if (!autoAudit && task != null && compensation == null & !isSSCApprove & !isSSCImageUpload) {
			// 快速删除待办
			commandContext.getMessageService().dealToDo(task,
					Long.valueOf(Long.parseLong(RequestContext.get().getUserId())), false);
		}

		WfUtils.addLog("wf_task",
				ResManager.loadKDString("完成任务", "TaskHelper_7", "bos-wf-engine"),
				String.format("[%s]%s", task.getId(), logInfo.toString()));
	}

	/**
	 * Does nothing unless the sensitive-change switch is on and the task's node is a user task
	 * with sensitive field data. Then it loads the business object, stopping if it is missing,
	 * asks the task service for sensitive info of the "approve" operation, and when a change is
	 * reported stores the info as JSON under the key built from business key and node key, the key
	 * initSensitiveFielsChangeInfo reads.
	 */
	public void getSensitiveFieldInfos(TaskEntity task, Map<String, Object> variables) {
		if (!WfConfigurationUtil.sensitiveChangeSwitch()) {
			return;
		}
		WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);// 初始化接口
		TaskService taskService = wfService.getTaskService();
		SensitiveFieldInfo sensitiveFieldInfo = null;

		if (this.getSetSensitiveField(task)) {
			String businessKey = task.getBusinessKey();
			String entityNumber = task.getEntityNumber();
			DynamicObject dataEntity = WfUtils.findBusinessObject(businessKey, entityNumber);
			if (dataEntity == null) {
				return;
			}
			sensitiveFieldInfo = taskService.getSensitiveFieldInfo(entityNumber, dataEntity, "approve",
					task.getCategory(), task.getId());
			if (sensitiveFieldInfo != null && sensitiveFieldInfo.getIsSensitiveChange()) {
				String buildSensitiveFieldKey = SensitiveFieldUtil.buildSensitiveFieldKey(businessKey,
						task.getTaskDefinitionKey());
				variables.put(buildSensitiveFieldKey, SerializationUtils.toJsonString(sensitiveFieldInfo));
			}
		}
	}

	/**
	 * True only when the node is a user task whose sensitive field configuration has data; the
	 * node must exist in the instance's model, or getType throws on null.
	 */
	public boolean getSetSensitiveField(TaskEntity taskEntity) {
		WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);// 初始化接口
		RepositoryService repositoryService = wfService.getRepositoryService();
		BpmnModel bpmnModel = repositoryService.getBpmnModel(taskEntity.getProcessDefinitionId(),
				taskEntity.getProcessInstanceId());
		String taskDefinitionKey = taskEntity.getTaskDefinitionKey();
		FlowElement flowElement = bpmnModel.getFlowElement(taskDefinitionKey);
		if (!BpmnModelUtil.instanceofUserTask(flowElement.getType())) {
			return false;
		}
		UserTask userTask = (UserTask) flowElement;

		SensitiveField sensitiveField = userTask.getSensitiveField();

		return sensitiveField != null && WfUtils.isNotEmpty(sensitiveField.getSensitiveFieldData());
	}

	/**
	 * 记录当前用户在该任务上的订阅标识.
	 *
	 * @param variables  变量.
	 * @param taskId     任务标识.
	 * @param cmdContext 命令上下文.
	 */
	private void executeSubscribeEvent(Map<String, Object> variables, Long taskId, CommandContext cmdContext) {

		// subscribeSign must be a Boolean; only true is written, onto the first historic identity
		// link of the request user on this task, so false never clears an earlier flag.
		if (variables != null && variables.get("subscribeSign") != null) {
			boolean subscribeSign = (boolean) variables.get("subscribeSign");

			if (subscribeSign) {
				String userId = RequestContext.get().getUserId();
				List<HistoricIdentityLinkEntity> hiidentityLinks = cmdContext
						.getHistoricIdentityLinkEntityManager().findHistoricIdentityLinksByTaskUserGroupAndType(taskId,
								Long.parseLong(userId), null);

				if (hiidentityLinks != null && !hiidentityLinks.isEmpty()) {
					HistoricIdentityLinkEntity entity = hiidentityLinks.get(0);
					entity.setSubscribesign(subscribeSign);

					cmdContext.getHistoricIdentityLinkEntityManager().update(entity);
				}

			}
		}
	}

	/**
	 * 给订阅人发送任务处理结果消息.
	 *
	 * @param autoAudit      是否自动审批.
	 * @param commandContext 命令上下文.
	 * @param task           任务.
	 * @param variables      变量.
	 */
	private void sendYunzhijiaMsgBySubscribe(boolean autoAudit, CommandContext commandContext, TaskEntity task,
			Map<String, Object> variables) {
		// Subscribers are the owners of the task's handle logs flagged subscribe; the message uses
		// the four-value template with the configured transfer name first and the
		// transferCompleteNotation scene.
		if (autoAudit) {// 自动审批，不要发送抄送消息
			return;
		}
		try {
			List<Long> subscribeUserIds = this.getSubscribeUserIds(commandContext, task);
			if (!subscribeUserIds.isEmpty()) {
				ILocaleString messageContent = WfUtils.getPromptWordLocaleString("您%1$s的任务【%2$s】已被【%3$s】处理，最终结果为【%4$s】。",
						"TaskHelper_15", "bos-wf-engine");
				ILocaleString transferName = WfConfigurationUtil.getLocaleStringTransferName();
				this.buildAndSendMessage(commandContext, task, variables, subscribeUserIds, messageContent, transferName,
						"transferCompleteNotation");
			}
		} catch (Exception e) {
			throw e;
		}

	}

	/**
	 * Collects owner ids from handle logs with subscribe = 1 for this task, keeping first-seen
	 * order and dropping repeats; empty when none.
	 */
	private List<Long> getSubscribeUserIds(CommandContext commandContext, TaskEntity task) {
		QFilter filterTaskId = new QFilter("taskId", "=", task.getId());
		QFilter filterSubscribe = new QFilter("subscribe", "=", "1");
		QFilter[] filters = { filterTaskId, filterSubscribe };
		List<Long> subscribeUserIds = new ArrayList<>();
		List<TaskHandleLogEntity> taskHandleLogs = commandContext.getTaskHandleLogEntityManager()
				.findByQueryFilters(filters);
		if (taskHandleLogs != null && !taskHandleLogs.isEmpty()) {
			for (TaskHandleLogEntity taskHandleLog : taskHandleLogs) {
				Long userId = taskHandleLog.getOwnerId();
				if (!subscribeUserIds.contains(userId)) {
					subscribeUserIds.add(userId);
				}
			}
		} else {
			return subscribeUserIds;
		}
		return subscribeUserIds;
	}

	/**
	 * 完成委托任务时给委托人发送处理结果消息
	 *
	 * @param autoAudit      是否自动审批
	 * @param commandContext 命令上下文
	 * @param task           任务
	 * @param userId         处理人
	 * @param variables      变量
	 */
	private void sendDealResultMsgToAssignor(boolean autoAudit, CommandContext commandContext, TaskEntity task,
			Long userId, Map<String, Object> variables) {
		// Only delegated handling notifies: the assignors whose delegate setting asks for it
		// receive the three-value template. Failures are logged with the stack trace and rethrown,
		// so they abort the completion.
		if (autoAudit) {// 自动审批，不要发送通知委托人
			return;
		}
		try {
			List<Long> sendMsgAssignorIds = this.getSendMsgAssignorIds(commandContext, task, userId);
			if (!sendMsgAssignorIds.isEmpty()) {
				ILocaleString messageContent = WfUtils
						.getPromptWordLocaleString("您委托的任务【%1$s】已被【%2$s】处理，最终结果为【%3$s】。", "TaskHelper_34",
								"bos-wf-engine");
				this.buildAndSendMessage(commandContext, task, variables, sendMsgAssignorIds, messageContent, null,
						MessageTypeEnum.COMPLETEDELEGATE.getNumber());
			}

		} catch (Exception e) {
			log.info("给受托人发送消息时出现异常，原因：" + WfUtils.getExceptionStacktrace(e));
			throw e;
		}
	}

	/**
	 * Each historic participant link of this user on this task with a non-zero delegate id is one
	 * candidate; its delegate setting adds the assignor only when the setting exists and
	 * sendMsgToAssignor is true.
	 */
	private List<Long> getSendMsgAssignorIds(CommandContext commandContext, TaskEntity task, Long userId) {
		List<Long> sendMsgAssignorIds = new ArrayList<>();
		QFilter filter1 = new QFilter("taskId", "=", task.getId());
		QFilter filter2 = new QFilter("type", "=", "participant");
		QFilter filter3 = new QFilter("userId", "=", userId);
		QFilter filter4 = new QFilter("delegateid", "!=", 0L);
		QFilter[] qFilters = { filter1, filter2, filter3, filter4 };
		List<HistoricIdentityLinkEntity> hiIdentityLinks = commandContext.getHistoricIdentityLinkEntityManager()
				.findByQueryFilters(qFilters);
		if (hiIdentityLinks != null && !hiIdentityLinks.isEmpty()) {
			for (HistoricIdentityLinkEntity hiIdentityLink : hiIdentityLinks) {
				DelegateSettingEntity delegate = commandContext.getDelegateSettingEntityManager()
						.findById(hiIdentityLink.getDelegateId());
				if (delegate != null) {
					Boolean isSendMsg = delegate.isSendMsgToAssignor();
					if (isSendMsg != null && isSendMsg) {
						sendMsgAssignorIds.add(delegate.getAssignorId());
					}
				}
			}
		} else {
			return sendMsgAssignorIds;
		}
		return sendMsgAssignorIds;
	}

	/**
	 * 
	 * @param commandContext 命令上下文
	 * @param task           任务
	 * @param variables      变量
	 * @param userIds        接收人
	 * @param messageContent 消息内容模板
	 * @param transferName   转交名称
	 * @param tplScene       消息模板场景
	 */
	private void buildAndSendMessage(CommandContext commandContext, TaskEntity task, Map<String, Object> variables,
			List<Long> userIds, ILocaleString messageContent, ILocaleString transferName, String tplScene) {
		// Builds one text per locale key zh_CN, zh_TW and en_US, the toString values of these
		// Locale constants.
		String zhCN = Locale.SIMPLIFIED_CHINESE.toString();
		String zhTW = Locale.TRADITIONAL_CHINESE.toString();
		String enUS = Locale.US.toString();
		// variables must not be null here. An audit name whose text starts with "{" and ends with
		// "}" is parsed as a JSON map of those locale keys; any other text is taken as
		// single-language.
		Object auditName = variables.get("auditName");
		ILocaleString auditNameLocale = new LocaleString();
		if (auditName != null) {
			if (auditName.toString().startsWith("{") && auditName.toString().endsWith("}")) {
				Map<String, String> map = SerializationUtils.fromJsonString(auditName.toString(), Map.class);
				auditNameLocale = WfUtils.getMultiLangValue(map.get(zhCN), map.get(zhTW), map.get(enUS));
			} else {
				auditNameLocale = WfUtils.getMultiLangValue(auditName.toString());
			}
		}

		MessageContext messageContext = MessageServiceUtil.buildMessageContext(task.getId());
		MessageInfo messageInfo = MessageServiceUtil.buildMessageInfo(task.getProcessInstanceId(),
				task.getTaskDefinitionKey());
		// 做简体消息内容
		String zhCNMsg = "";
		String assigneeZh = WfUtils.getEmptyStringValue(task.getTaskAssignee(), zhCN);
		String auditNameZh = WfUtils.getEmptyStringValue(auditNameLocale, zhCN);
		// With a transfer name the template takes four values (transfer name, subject, assignee,
		// result), without it three (subject, assignee, result); for example "%1$s by %2$s: %3$s"
		// with subject S, assignee A and result R gives "S by A: R".
		if (transferName != null) {
			String transferNameZh = WfUtils.getEmptyStringValue(transferName, zhCN);
			zhCNMsg = String.format(messageContent.get(zhCN), transferNameZh, task.getSubject().get(zhCN), assigneeZh,
					auditNameZh);
		} else {
			zhCNMsg = String.format(messageContent.get(zhCN), task.getSubject().get(zhCN), assigneeZh, auditNameZh);
		}
		//繁体消息内容
		String zhTWMsg = "";
		String assigneeTw = WfUtils.getEmptyStringValue(task.getTaskAssignee(), zhTW);
		String auditNameTw = WfUtils.getEmptyStringValue(auditNameLocale, zhTW);
		if (transferName != null) {
			String transferNameTw = WfUtils.getEmptyStringValue(transferName, zhTW);
			zhTWMsg = String.format(messageContent.get(zhTW), transferNameTw, task.getSubject().get(zhTW), assigneeTw, auditNameTw);
		} else {
			zhTWMsg = String.format(messageContent.get(zhTW), task.getSubject().get(zhTW), assigneeTw, auditNameTw);
		}
		// 英文消息内容
		String enUSMsg = "";
		String assigneeUs = WfUtils.getEmptyStringValue(task.getTaskAssignee(), enUS);
		String auditNameUs = WfUtils.getEmptyStringValue(auditNameLocale, enUS);
		if (transferName != null) {
			String transferNameUs = WfUtils.getEmptyStringValue(transferName, enUS);
			enUSMsg = String.format(messageContent.get(enUS), transferNameUs, task.getSubject().get(enUS), assigneeUs, auditNameUs);
		} else {
			enUSMsg = String.format(messageContent.get(enUS), task.getSubject().get(enUS), assigneeUs, auditNameUs);
		}
		messageInfo.setMessageContent(WfUtils.getMultiLangValue(zhCNMsg,zhTWMsg,enUSMsg));
		// A non-empty scene makes this a template-driven message bound to the historic task entity
		// wf_hitaskinst.
		if (!WfUtils.isEmpty(tplScene)) {
			messageInfo.setTplScene(tplScene);
			messageInfo.setType("message");
			messageInfo.setEntityNumber("wf_hitaskinst");
			messageContext.setEntityNumber("wf_hitaskinst");
		}

		messageInfo.setUserIds(userIds);
		commandContext.getMessageService().sendMessage(messageContext, messageInfo);
	}

	/**
	 * Core completion shared by the complete paths: refuses a pending delegation, runs complete
	 * listeners, updates lastUserDealNode, involves the user, deletes the task entity with reason
	 * "task complete" (which fires TASK_COMPLETED), then resumes tasks delegated from it and
	 * stamps end times on the user's historic links. A task entering a boundary event stops right
	 * after its listeners.
	 */
	protected void executeTaskComplete(CommandContext commandContext, TaskEntity taskEntity, Long userId,
			Map<String, Object> variables, boolean localScope) {
		if (taskEntity.getDelegationState() != null
				&& taskEntity.getDelegationState().equals(DelegationState.PENDING.toString())) {
			throw new WFEngineException("A delegated task cannot be completed, but should be resolved instead.");
		}

		// Listeners run for every task except "wf"-source tasks on a YunzhijiaTask node.
		if (!taskEntity.getSource().equalsIgnoreCase("wf")
				|| !(taskEntity.getExecution().getCurrentFlowElement() instanceof YunzhijiaTask)) {
			commandContext.getProcessEngineConfiguration().getListenerNotificationHelper()
					.executeTaskListeners(taskEntity, "complete");
		}

		if ("enterBoundary".equals(taskEntity.getExecutionType())) {
			return ;
		}

		// from = autoAudit, set by autoAudit, is consumed here and leaves lastUserDealNode
		// unchanged, so an automatic approval does not count as the last node a user handled.
		if (variables != null && variables.get("from") != null && "autoAudit".equals(variables.get("from"))) {
			variables.remove("from");

		} else {
			if (taskEntity.getSource().equalsIgnoreCase("wf")) {

				Object lastuserdealNode = taskEntity.getExecution().getVariableLocal("lastUserDealNode");
				// When strong control is supported and lastUserDealNode is startStrongControl,
				// that value is kept and the execution type is cleared on both the task and its
				// historic activity, which must exist; otherwise this node's key becomes
				// lastUserDealNode.
				if (WfConfigurationUtil.isSupportStrongControl() && "startStrongControl".equals(lastuserdealNode)) {
					taskEntity.setExecutionType(null);
					HistoricActivityInstanceEntity hiActInst = commandContext.getHistoricActivityInstanceEntityManager()
							.findActivityByTaskId(taskEntity.getId());
					hiActInst.setExecutionType(null);
					commandContext.getHistoricActivityInstanceEntityManager().update(hiActInst);
				} else {
					taskEntity.getExecution().setVariableLocal("lastUserDealNode", taskEntity.getTaskDefinitionKey());
				}
			}
		}

		// User resolution again, since callers may pass null or 0; the process instance then
		// involves this user as dynparticipant.
		if (userId == null || userId == 0L) {
			String userIdStr = RequestContext.get().getUserId();
			userId = userIdStr == null ? 0L : Long.parseLong(userIdStr);
		}

		if (userId != null && taskEntity.getProcessInstanceId() != null) {
			ExecutionEntity processInstanceEntity = commandContext.getExecutionEntityManager()
					.findById(taskEntity.getProcessInstanceId());
			commandContext.getIdentityLinkEntityManager().involveUser(processInstanceEntity, userId, "dynparticipant");
		}

		if (variables != null) {
			Object updateQSDone = variables.get("updateQuantitySummaryDone");
			// updateQuantitySummaryDone must be a Boolean; when true it rides on the task as a
			// transient during the deletion only and is removed right after.
			if (updateQSDone != null && (boolean) updateQSDone) {
				taskEntity.setTransientVariable("updateQuantitySummaryDone", updateQSDone);
			}
		}

		commandContext.getTaskHelper().deleteTaskEntity(taskEntity, "task complete", false, false);

		taskEntity.removeTransientVariable("updateQuantitySummaryDone");

		// 任务完成的时候要检查是否有委派人质询的任务，有的话重新开启
		new ResumeDelegateTasksCmd(taskEntity.getId(), "task complete", userId).execute(commandContext);
		// Runs after the delegated tasks are resumed, closing this user's historic links on the
		// completed task.
		updateHistoricIdentityLinkEntities(commandContext, taskEntity.getId(), userId);
	}

	/**
	 * 更新历史身份链接中的完成时间.
	 *
	 * @param commandContext 命令上下文
	 * @param taskId         任务id
	 * @param userId         用户id
	 */
	public void updateHistoricIdentityLinkEntities(CommandContext commandContext, Long taskId, Long userId) {
		// Each historic link of this user on the task gets the engine clock as end time and the
		// milliseconds since its create date, so created 10:00:00 and ended 10:00:05 gives 5000.
		// An empty user id means the request user.
		HistoricIdentityLinkEntityManager manager = commandContext.getHistoricIdentityLinkEntityManager();
		if (WfUtils.isEmpty(userId)) {
			userId = Long.parseLong(RequestContext.get().getUserId());
		}
		List<HistoricIdentityLinkEntity> historicIdentityLinkEntities = manager.findHistoricIdentityLinksByTaskIdUserId(
				taskId, userId);
		if (null != historicIdentityLinkEntities && 0 != historicIdentityLinkEntities.size()) {
			Date currentDate = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
			for (HistoricIdentityLinkEntity entity : historicIdentityLinkEntities) {
				entity.setEndTime(currentDate);
				entity.setDurationInMillis(currentDate.getTime() - entity.getCreateDate().getTime());
				manager.update(entity);
			}
		}
	}

	/**
	 * Resolves the task's execution, loading it by id when not attached, makes the task its
	 * current task, and for a child task also points the parent execution at the parent task; then
	 * creates and schedules an async trigger job. With no execution nothing is scheduled.
	 */
	public void planExecutionOperationAsync(CommandContext commandContext, TaskEntity taskEntity) {
		ExecutionEntity executionEntity = taskEntity.getExecution();
		if (executionEntity == null && taskEntity.getExecutionId() != null) {
			executionEntity = commandContext.getExecutionEntityManager().findById(taskEntity.getExecutionId());
		}
		if (executionEntity != null) {
			executionEntity.setCurrentTask(taskEntity);
			if (WfUtils.isNotEmpty(taskEntity.getParentTaskId())
					&& WfUtils.isNotEmpty(executionEntity.getParentId())) {
				executionEntity.getParent().setCurrentTask(taskEntity.getParentTaskInstance());
				executionEntity.getParent().setCurrentTaskId(taskEntity.getParentTaskId());
			}
		}
		if (executionEntity != null) {
			JobEntity job = commandContext.getJobManager().createAsyncTriggerJob(executionEntity, false);
			commandContext.getJobManager().scheduleAsyncJob(job);
		}
	}

	/**
	 * 创建一个异步的触发器操作
	 * 创建一个异步作业，用于执行指定的执行实体的触发操作。
	 * commandContext - 命令上下文对象，用于访问和操作命令执行环境。
	 * executionEntity - 执行实体对象，表示流程实例中的一个执行点。
	 */
	public void planExecutionOperationAsync(CommandContext commandContext, ExecutionEntity executionEntity) {
		JobEntity job = commandContext.getJobManager().createAsyncTriggerJob(executionEntity, false);
		commandContext.getJobManager().scheduleAsyncJob(job);
	}

	/**
	 * 判断当前节点是否为回退的节点
	 */
	public boolean isRejectTask(Long processInstanceId, Long currentActInstId, String curNodeId) {

		// True when a preceding node was a reject whose target list includes this node: the node's
		// first comment must have decision type reject (a null type throws) and its stored
		// nextNodeId, split on commas, must contain curNodeId ignoring case. nextNodeId
		// "UserTask1,UserTask3" with curNodeId "usertask3" gives true; an empty activity instance
		// id gives false.
		if (WfUtils.isEmpty(currentActInstId)) {
			return false;
		}

		// 找到前序节点
		List<HistoricActivityInstanceEntity> lastNodes = this.findLastNodes(processInstanceId, currentActInstId, false);

		for (HistoricActivityInstanceEntity lastNode : lastNodes) {
			Long taskId = null;
			// YunzhijiaTask nodes are read through their parent task and audit tasks through their
			// own task; other nodes are passed over.
			if (BpmnModelUtil.instanceofYunzhijiaTask(lastNode.getActivityType())) {
				taskId = lastNode.getParentTaskId();
			} else if (BpmnModelUtil.instanceofAuditTask(lastNode.getActivityType())) {
				taskId = lastNode.getTaskId();
			}

			if (!WfUtils.isNotEmpty(taskId)) {
				continue;
			}
			// 通过节点id,查询选择意见类型是否为驳回
			CommentEntityManager commentEntityManager = Context.getCommandContext().getCommentEntityManager();
			List<CommentEntity> list = commentEntityManager.findCommentsByTaskId(taskId);
			if (list != null && list.size() > 0 && list.get(0).getDecisionType().equals("reject")) {
				// 查询选项此时通过的节点
				HistoricVariableInstanceEntity task = Context.getCommandContext()
						.getHistoricVariableInstanceEntityManager()
						.findHistoricVariableInstancesByTaskIdAndVarName(taskId, "nextNodeId");
				if (task != null && task.getValue() != null) {

					String value = (String) task.getValue();
					String[] nids = value.split("\\,");

					for (String nid : nids) {
						if (curNodeId.equalsIgnoreCase(nid)) {// 如果当前节点为驳回的节点,返回true
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * Preceding nodes of an activity instance as collected by preLoop; onlyUserAuditNode narrows
	 * the result to manually handled audit nodes.
	 */
	public List<HistoricActivityInstanceEntity> findLastNodes(Long processInstanceId, Long currentActInstId,
			boolean onlyUserAuditNode) {
		List<HistoricActivityInstanceEntity> lastNodes = new ArrayList<>();
		this.preLoop(lastNodes, processInstanceId, currentActInstId, onlyUserAuditNode);
		return lastNodes;
	}

	/**
	 * Walks history backwards from an activity instance along incoming sequence-flow records,
	 * recursing past nodes that did not need a user and adding the others to lastNodes in visit
	 * order.
	 */
	private void preLoop(List<HistoricActivityInstanceEntity> lastNodes, Long processInstanceId, Long currentActInstId,
			boolean onlyUserAuditNode) {

		HistoricActivityInstanceEntityManager hisActivityManager = Context.getCommandContext()
				.getHistoricActivityInstanceEntityManager();
		// 找到流入当前节点的连线
		List<HistoricActivityInstanceEntity> lastSeqFlows = hisActivityManager.findByTargetId(processInstanceId,
				currentActInstId);

		// A YunzhijiaTask instance with no incoming flow records uses its source element instead.
		if (WfUtils.isEmptyForCollection(lastSeqFlows)) {
			HistoricActivityInstanceEntity entity = hisActivityManager.findById(currentActInstId);
			if (entity != null && BpmnModelUtil.instanceofYunzhijiaTask(entity.getActivityType())) {
				lastSeqFlows.add(hisActivityManager.findById(entity.getSourceElementId()));
			}
		}

		for (HistoricActivityInstanceEntity seqFlow : lastSeqFlows) {
			// 只沿连线向前查找，遇到非连线或开始节点时停止
			if (!"SequenceFlow".equalsIgnoreCase(seqFlow.getActivityType())
					|| "StartSignalEvent".equalsIgnoreCase(seqFlow.getActivityType())) {
				// break ends the scan of this list at the first record that is not a flow or is a
				// start event; later records are not visited.
				break;
			}
			HistoricActivityInstanceEntity activity = hisActivityManager.findById(seqFlow.getSourceElementId());
			boolean loop = false;
			boolean autoReject = false;

			if (activity != null) {
				// An automatically approved audit node is walked past unless its configured
				// automatic decision is a reject; autoReject records that such a node was met. The
				// model is fetched by instance id alone. Skipped, jumped, automatic and notify
				// nodes are walked past as well.
				if ("byAuto".equals(activity.getExecutionType())
						&& BpmnModelUtil.instanceofAuditTask(activity.getActivityType())) {// 自动审批
					BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(null, processInstanceId);
					AuditTask autoAuditTask = (AuditTask) bpmnModel.getFlowElement(activity.getActivityId());
					loop = autoAuditTask.getAutoAudit() == null || !"reject"
							.equalsIgnoreCase(BpmnModelUtil.getDecisionType(autoAuditTask,
									autoAuditTask.getAutoAudit().getAutoDecisionWhenMatch()));
					autoReject = true;
				} else {
					loop = "skip".equals(activity.getExecutionType())
							|| BpmnModelUtil.instanceofAutoTask(activity.getActivityType())
							|| BpmnModelUtil.instanceofNotifyTask(activity.getActivityType())
							|| "jump".equals(activity.getExecutionType());
				}
			}

			// onlyUserAuditNode 时只统计人工审核任务
			if (!loop && onlyUserAuditNode && activity != null) {
				// With onlyUserAuditNode, other byAuto nodes and every non-audit node are walked
				// past too; an audit node whose automatic decision is a reject is not, so it lands
				// in the result.
				loop = (!autoReject && "byAuto".equals(activity.getExecutionType()))
						|| !BpmnModelUtil.instanceofAuditTask(activity.getActivityType());
			}
			if (loop) { // 如果为跳过的或者自动审批的节点，则继续找
				this.preLoop(lastNodes, processInstanceId, activity.getId(), onlyUserAuditNode);
			} else {
				lastNodes.add(activity);
			}
		}
	}

	/**
	 * 得到回退到的节点id
	 * 
	 * @param processInstanceId
	 * @return 节点id,如果不是回退节点返回null
	 */
	public String getRejectNodeId(Long processInstanceId, Long currentActInstId) {

		// Activity id of the nearest preceding user audit node that rejected, or null when none
		// did.
		HistoricActivityInstanceEntity lastNode = getRejectHiActInstEntity(processInstanceId, currentActInstId);

		if (lastNode != null) {
			return lastNode.getActivityId();
		}

		return null;
	}

	/**
	 * Checks the preceding user audit nodes in the order preLoop found them and returns the first
	 * whose task's first comment has decision type reject; YunzhijiaTask nodes use their parent
	 * task. Returns null when none matches.
	 */
	public HistoricActivityInstanceEntity getRejectHiActInstEntity(Long processInstanceId, Long currentActInstId) {

		// 找到前序的人工审核节点
		List<HistoricActivityInstanceEntity> lastNodes = this.findLastNodes(processInstanceId, currentActInstId, true);

		for (HistoricActivityInstanceEntity lastNode : lastNodes) {
			Long taskId = null;
			if (BpmnModelUtil.instanceofYunzhijiaTask(lastNode.getActivityType())) { // 云之家类的，取父任务
				taskId = lastNode.getParentTaskId();
			} else if (BpmnModelUtil.instanceofAuditTask(lastNode.getActivityType())) {
				taskId = lastNode.getTaskId();
			}

			// 通过节点id,查询选择意见类型是否为驳回
			if (WfUtils.isNotEmpty(taskId)) {
				CommentEntityManager commentEntityManager = Context.getCommandContext().getCommentEntityManager();
				List<CommentEntity> list = commentEntityManager.findCommentsByTaskId(taskId);
				if (list != null && !list.isEmpty() && list.get(0).getDecisionType().equals("reject")) {
					return lastNode;
				}
			}
		}

		return null;
	}

	/**
	 * Dispatches the delete event only for a task that still exists, then deletes by id in any
	 * case.
	 */
	public void deleteTask(Long taskId, String deleteReason, boolean cascade) {

		TaskEntity taskEntity = Context.getCommandContext().getTaskEntityManager().findById(taskId);
		if (taskEntity != null) {
			dispatchEventListener(taskEntity, deleteReason);
		}
		Context.getCommandContext().getTaskEntityManager().deleteTask(taskId, deleteReason, cascade);

	}

	/**
	 * Dispatches the event for the reason, then deletes; reason "task complete" makes it a
	 * completion event.
	 */
	public void deleteTaskEntity(TaskEntity taskEntity, String deleteReason, boolean cascade, boolean cancel) {

		dispatchEventListener(taskEntity, deleteReason);
		Context.getCommandContext().getTaskEntityManager().deleteTask(taskEntity, deleteReason, cascade, cancel);
	}

	/**
	 * Like the three-argument form but always dispatches before deleting, so the task must exist,
	 * and passes sub on to the entity manager.
	 */
	public void deleteTask(Long taskId, String deleteReason, boolean cascade, boolean sub) {

		TaskEntity taskEntity = Context.getCommandContext().getTaskEntityManager().findById(taskId);

		dispatchEventListener(taskEntity, deleteReason);
		Context.getCommandContext().getTaskEntityManager().deleteTask(taskId, deleteReason, cascade, sub);
	}

	/**
	 * Maps a delete reason to an engine event: "task complete" or "yunzhijiaTask completed" gives
	 * TASK_COMPLETED, "task skip" or "first_usertask_skip" gives TASK_SKIP, any other non-empty
	 * reason TASK_DELETED, and an empty reason TASK_DELETED without the transient. Tasks that are
	 * not displayed get no event except on "task complete", and nothing happens while the
	 * dispatcher is disabled.
	 */
	private void dispatchEventListener(TaskEntity taskEntity, String deleteReason) {

		if (!"task complete".equals(deleteReason) && !taskEntity.isDisplay()) {
			// 非显示的任务在非完成时不触发
			log.info(String.format("qs_dispatchEventListener_taskEntity[%s], deleteReason[%s]", taskEntity.getId(),
					deleteReason));
			return;
		}

		ActivitiEventDispatcher eventDispatcher = Context.getProcessEngineConfiguration().getEventDispatcher();
		if (eventDispatcher.isEnabled()) {
			log.info("qs_dispatchEventListener_enabled");
			if (WfUtils.isNotEmpty(deleteReason)) {
				// 按删除原因触发不同事件
				if ("task complete".equals(deleteReason) || "yunzhijiaTask completed".equals(deleteReason)) {
					eventDispatcher.dispatchEvent(
							ActivitiEventBuilder.createEntityEvent(ActivitiEventType.TASK_COMPLETED, taskEntity));
					log.info("qs_dispatchEventListener_enabled_finish");
				} else if ("task skip".equals(deleteReason) || "first_usertask_skip".equals(deleteReason)) {
					// Skip and delete events carry the reason as a transient deleteReason only for
					// the duration of the dispatch.
					taskEntity.setTransientVariable("deleteReason", deleteReason);
					eventDispatcher
							.dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.TASK_SKIP, taskEntity));
					taskEntity.removeTransientVariable("deleteReason");// eventDispatcher调用同步后再移除
				} else {
					taskEntity.setTransientVariable("deleteReason", deleteReason);
					eventDispatcher
							.dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.TASK_DELETED, taskEntity));
					taskEntity.removeTransientVariable("deleteReason");
				}

			} else {
				eventDispatcher.dispatchEvent(
						ActivitiEventBuilder.createEntityEvent(ActivitiEventType.TASK_DELETED, taskEntity));
			}

		}

	}

	/**
	 * Fires a completion event for each task ahead of its real completion: the assignee and
	 * softTaskComplete are set only around the dispatch, then updateQuantitySummaryDone and
	 * syncTaskComplete stay on the entity as transients. Reason "task complete" bypasses the
	 * display check, so hidden tasks fire too.
	 */
	public void updateTaskCompleteQuantitySummary(List<TaskEntity> taskEntities, Long assigneeId) {
		for (TaskEntity taskEntity : taskEntities) {
			taskEntity.setAssigneeId(assigneeId);
			taskEntity.setTransientVariable("softTaskComplete", true);
			dispatchEventListener(taskEntity, "task complete");
			taskEntity.setAssigneeId(null);
			taskEntity.removeTransientVariable("softTaskComplete");
			taskEntity.setTransientVariable("updateQuantitySummaryDone", true);
			taskEntity.setTransientVariable("syncTaskComplete", true);
		}
	}

	/**
	 * Skips a task: for a child task the skip is applied to its parent and every child of that
	 * parent later goes through composite handling; for a top task only itself. Variables are
	 * stored locally on the task and on the parent, priority is dropped, the skip runs, then the
	 * follow-up job is scheduled from the task itself.
	 */
	public void skipTask(TaskEntity task, Long userId, Map<String, Object> variables) {
		CommandContext commandContext = Context.getCommandContext();

		TaskEntity parentTask = task;
		List<Long> taskIdsForComposite = new ArrayList<>();
		// Sibling ids are collected before the skip deletes the parent task.
		if (task.getParentTaskId() != null) {
			parentTask = commandContext.getTaskEntityManager().findById(task.getParentTaskId());
			// 拿到父任务下所有的子任务
			List<TaskEntity> subTasks = commandContext.getTaskEntityManager()
					.findTasksByParentTaskId(task.getParentTaskId());
			if (subTasks != null) {
				for (Task subTask : subTasks) {
					taskIdsForComposite.add(subTask.getId());
				}
			}
		} else {
			taskIdsForComposite.add(task.getId());
		}

		if (variables != null) {
			task.setVariablesLocal(variables);
			if (!task.equals(parentTask)) {
				parentTask.setVariablesLocal(variables);
			}
		}

		if (task.hasVariable("priority")) {
			task.removeVariable("priority");
		}

		// Null or zero means the request user; there is no -1 handling here.
		if (userId == null || userId == 0L) {
			String userIdStr = RequestContext.get().getUserId();
			userId = userIdStr == null ? 0L : Long.parseLong(userIdStr);
		}

		executeSkipTask(commandContext, parentTask, userId, variables);

		// Scheduling from the child lets planExecutionOperationAsync also point the parent
		// execution at the parent task.
		planExecutionOperationAsync(commandContext, task);

		// 处理组合任务
		executeCompositeTask(taskIdsForComposite);
	}

	/**
	 * Each id is either re-voted as a leading composite task or cleared as a composed one by
	 * dealWithCompositeTask.
	 */
	private void executeCompositeTask(List<Long> taskIdsForComposite) {
		if (taskIdsForComposite != null && !taskIdsForComposite.isEmpty()) {
			for (Long taskId : taskIdsForComposite) {
				dealWithCompositeTask(taskId);
			}
		}
	}

	/**
	 * Skip counterpart of executeTaskComplete: refuses a pending delegation, involves the user as
	 * skiper, records the execution type and skip reason from the task's variables in history,
	 * sets the execution type on the task, runs complete listeners unless the task is kept for a
	 * joint vote, and deletes the task with reason "task skip", which fires TASK_SKIP.
	 */
	private void executeSkipTask(CommandContext commandContext, TaskEntity taskEntity, Long userId,
			Map<String, Object> variables) {
		if (taskEntity.getDelegationState() != null
				&& taskEntity.getDelegationState().equals(DelegationState.PENDING.toString())) {
			throw new WFEngineException("A delegated task cannot be completed, but should be resolved instead.");
		}

		if (userId == null || userId == 0L) {
			String userIdStr = RequestContext.get().getUserId();
			userId = userIdStr == null ? 0L : Long.parseLong(userIdStr);
		}

		if (userId != null && taskEntity.getProcessInstanceId() != null) {
			ExecutionEntity processInstanceEntity = commandContext.getExecutionEntityManager()
					.findById(taskEntity.getProcessInstanceId());
			commandContext.getIdentityLinkEntityManager().involveUser(processInstanceEntity, userId, "skiper");
		}

		String skipReason = (String) taskEntity.getVariable("skipReason");
		String executionType = (String) taskEntity.getVariable("executionType");
		String taskDefKey = taskEntity.getTaskDefinitionKey();
		// A node key containing "YunzhijiaTask", such as "YunzhijiaTask2", records the type on
		// every child task's execution instead of the task's own.
		if (WfUtils.isNotEmpty(taskDefKey) && taskDefKey.contains("YunzhijiaTask")) {
			List<TaskEntity> tasks = commandContext.getTaskEntityManager()
					.findTasksByParentTaskId(taskEntity.getId());
			for (TaskEntity task : tasks) {
				commandContext.getHistoryManager().recordActivityExecutionType(task.getExecution(), executionType,
						skipReason);
			}
		} else {
			commandContext.getHistoryManager().recordActivityExecutionType(taskEntity.getExecution(), executionType,
					skipReason);
		}

		commandContext.getTaskEntityManager().changeTaskExecutionType(taskEntity, executionType);

		// A node task kept for its joint audit's vote is not complete: its complete listeners (the
		// members' to-dos deleted) run when its node ends.
		if (!TaskEntityManagerImpl.keptForTheVote(taskEntity, "task skip")) {
			commandContext.getProcessEngineConfiguration().getListenerNotificationHelper().executeTaskListeners(taskEntity,
					"complete");
		}

		commandContext.getTaskHelper().deleteTaskEntity(taskEntity, "task skip", false, false);
	}

	/**
	 * Automatic approval of one task: marks it byAuto, or byExpireAuto when expireAutoAudit is
	 * set, on the task and in history with reason AUTOAUDIT, writes the comment, completes the
	 * task with local scope and schedules the follow-up job, then fires TASK_AUTOAUDIT. variables
	 * must not be null.
	 */
	public void autoAudit(DelegateExecution execution, TaskEntity task, Map<String, Object> variables, Long assigneeId) {
		String lastUserNode = (String) execution.getVariableLocal("lastUserDealNode");
		// A lastUserDealNode of start or startStrongControl is replaced by startProcessInstance
		// before completing.
		if (WfUtils.isNotEmpty(lastUserNode) && ("start".equals(lastUserNode) || "startStrongControl".equals(lastUserNode))) {
			execution.setVariableLocal("lastUserDealNode", "startProcessInstance");// 按自动审批处理，以均启动节点处理一样
		}

		String executeType = "byAuto";

		String expireAutoAudit = (String) variables.get("expireAutoAudit");
		if (WfUtils.isNotEmpty(expireAutoAudit)) {
			executeType = "byExpireAuto";
		}
		Context.getProcessEngineConfiguration().getTaskEntityManager().changeTaskExecutionType(task, executeType);
		Context.getProcessEngineConfiguration().getHistoryManager().recordActivityExecutionType(
				(ExecutionEntity) execution, executeType, "AUTOAUDIT");
		// addComment looks the task up by id, so the comment must be written before CompleteTask
		// deletes the task; it also strips auditTime from the map.
		Long taskId = task.getId();
		// 自动审批也需要写评论
		this.addComment(taskId, execution.getProcessInstanceId(), assigneeId, null, variables);

		// Only non-expiry automatic approvals pass from = autoAudit, so executeTaskComplete leaves
		// lastUserDealNode alone for them; an expiry approval updates it like a manual one.
		if (WfUtils.isEmpty(expireAutoAudit)) {
			variables.put("from", "autoAudit");
		}

		this.CompleteTask(task, assigneeId, variables, true);

		ActivitiEventDispatcher eventDispatcher = Context.getProcessEngineConfiguration().getEventDispatcher();
		if (eventDispatcher.isEnabled()) {
			eventDispatcher.dispatchEvent(
					ActivitiEventBuilder.createEntityEvent(ActivitiEventType.TASK_AUTOAUDIT, task));
		}

	}

	/**
	 * Base variables of an automatic decision: autoAudit true, the decision number, its name
	 * localized from the instance's multi-language data, its type, and dynType auditAbort for a
	 * terminate type in any case.
	 */
	private Map<String, Object> getAutoAuditVariables(ExecutionEntity exec, DecisionOption autoDecision) {
		Map<String, Object> variables = new HashMap<>();
		variables.put("autoAudit", Boolean.TRUE);
		variables.put("auditNumber", autoDecision.getNumber());
		String multiKey = BpmnModelUtil.getDecisionNameMultiKey(exec.getCurrentActivityId(), autoDecision.getId());
		variables.put("auditName", BpmnModelUtil.getMultiLangFieldValue(exec.getProcessInstanceId(), multiKey,
				autoDecision.getName()));
		variables.put("auditType", autoDecision.getAuditType());

		if ("terminate".equalsIgnoreCase(autoDecision.getAuditType())) {
			variables.put("dynType", "auditAbort");
		}

		return variables;
	}

	/**
	 * 驳回到的节点信息放到变量中
	 * 
	 * @param exec         流程执行对象
	 * @param autoDecision 自动审批的选项
	 * @param variables    变量
	 */
	private void putRejectVariables(ExecutionEntity exec, DecisionOption autoDecision, Map<String, Object> variables) {

		// For a reject decision, picks the first reject option that would really stop for
		// handling: a target that is not an AuditTask is taken at once; an audit target is passed
		// over when it would be skipped, or when its automatic approval on match has a true
		// condition now; otherwise it is taken. Options A (skipped), B (would auto-approve) and C
		// (manual) give nextNodeId C. With no pick, no nextNodeId or dynType is set.
		if (autoDecision.getAuditType().equals("reject")) {
			variables.put("rejectBackToNode", "false");// 自动审批的驳回不需要走这个逻辑，所以置变量的值为false
			Process process = ProcessDefinitionUtil.getProcess(exec.getProcessDefinitionId(),
					exec.getProcessInstanceId());

			List<SelectNodesModel> rejectOptions = autoDecision.getRejectOptions();
			// With the ignore switch on, only options whose node appears in this instance's
			// history are considered.
			if (WfConfigurationUtil.isIgnoreNoThroughNode()) {
				rejectOptions = filterUnFlowThrough(rejectOptions, exec.getProcessInstanceId()); // 过滤为没流转经过的节点
			}
			for (SelectNodesModel rejectOption : rejectOptions) {
				UserTask reUserTask = process.findFlowElementsOfTypeAndId(UserTask.class, rejectOption.getItemId(),
						false);
				if (!(reUserTask instanceof AuditTask)) {// 非人工审核节点直接作为驳回目标
					variables.put("dynType", "dynReject");
					variables.put("nextNodeId", rejectOption.getItemId());
					break;
				}
				Boolean skip = DynamicFlowUtil.isSkipTask(reUserTask, exec.getCurrentTask(), exec).isSkip();
				if (skip) {
					continue;
				}
				AutoAudit reAutoAudit = ((AuditTask) reUserTask).getAutoAudit();
				if (reAutoAudit == null || !reAutoAudit.isAutoAuditWhenMatch()) {
					variables.put("dynType", "dynReject");
					variables.put("nextNodeId", rejectOption.getItemId());
					break;
				}

				String key = ConditionUtil.getConInstKey(reUserTask.getNumber(), "autoAudit");
				boolean reAuto = ConditionUtil.hasTrueCondition(reAutoAudit.getAutoAuditCondition(), exec, key);
				if (reAuto) {
					continue;
				} else {
					variables.put("dynType", "dynReject");
					variables.put("nextNodeId", rejectOption.getItemId());
					break;
				}
			}

		}
	}

	/**
	 * 剔除没流转经过的节点
	 */
	public static List<SelectNodesModel> filterUnFlowThrough(List<SelectNodesModel> list, Long procId) {
		List<SelectNodesModel> nodeList = new ArrayList<>();
		List<HistoricActivityInstanceEntity> entities = Context.getCommandContext()
				.getHistoricActivityInstanceEntityManager().findByProcessInstanceId(procId);
		for (int i = 0, len = list.size(); i < len; i++) {
			SelectNodesModel node = list.get(i);
			String nextNodeId = node.getItemId();
			for (int j = 0, length = entities.size(); j < length; j++) {
				if (nextNodeId.equals(entities.get(j).getActivityId())) {
					nodeList.add(node);
					break;
				}
			}
		}
		return nodeList;
	}

	/**
	 * Automatic approval with a given decision, handler and message; a null decision is only
	 * logged. The message joins the given text and the default message per language unless the
	 * given text already contains the default in the current locale; a null handler becomes -1
	 * with the default text as name.
	 */
	public void doAutoAudit(ExecutionEntity exec, DecisionOption autoDecision, Long assigneeId,
			ILocaleString auditMessage) {
		if (autoDecision == null) {
			log.error(exec.getCurrentTaskId() + " 自动审批失败，原因：决策项为空或没有默认决策项！");
			return;
		}
		Map<String, Object> variables = getAutoAuditVariables(exec, autoDecision);

		// 自动审批默认消息
		ILocaleString defaultMessage = WFMultiLangConstants.getAutoAuditDefaultMessageLocaleString();
		ILocaleString message = null;
		// Message "M" and default "D" give "M(D)" in each of zh_CN, zh_TW and en; an empty message
		// is replaced by the default alone.
		if (WfUtils.isEmpty(auditMessage)) {
			message = defaultMessage;
		} else {
			// 检查 auditMessage 是否已包含 defaultMessage
			if (auditMessage.getLocaleValue().contains(defaultMessage.getLocaleValue())) {
				// 如果已包含，不添加默认消息
				message = auditMessage;
			} else {
				// 如果未包含，则添加默认消息
				String zhValue = String.format(SPERATER, auditMessage.getLocaleValue_zh_CN(),
						defaultMessage.getLocaleValue_zh_CN());
				String twValue = String.format(SPERATER, auditMessage.getLocaleValue_zh_TW(),
						defaultMessage.getLocaleValue_zh_TW());
				String enValue = String.format(SPERATER, auditMessage.getLocaleValue_en(),
						defaultMessage.getLocaleValue_en());
				message = WfUtils.getMultiLangValue(zhValue, twValue, enValue);
			}
		}
		variables.put("auditMessage", message);

		if (assigneeId == null) {
			assigneeId = -1L;

			variables.put("assignee", WFMultiLangConstants.getAutoAuditDefaultMessage());
		} else {
			User user = WfUtils.findUserById(assigneeId);
			variables.put("assignee", user != null ? user.getName() : null);
		}

		log.info(String.format(WFMultiLangConstants.getAutoTaskInfo(),
				exec.getCurrentTaskId(), assigneeId));

		// Inside a ContinueProcessOperation the approval is queued on that operation as a
		// PlanAutoAuditOperationCallback carrying execution, task, variables and handler;
		// otherwise autoAudit runs at once through the configured helper.
		AbstractOperation agendaOperation = Context.getCommandContext().getAgendaOperation();

		if (agendaOperation instanceof ContinueProcessOperation) {
			((ContinueProcessOperation) agendaOperation).getCallbacks()
					.add(new PlanAutoAuditOperationCallback(exec, exec.getCurrentTask(), variables, assigneeId));
		} else {
			TaskHelper taskHelper = Context.getProcessEngineConfiguration().getTaskHelper();
			taskHelper.autoAudit(exec, exec.getCurrentTask(), variables, assigneeId);
		}
	}

	/**
	 * Automatic approval driven by the node's settings: opinion and handler text come from the
	 * model's multi-language data, for example key "AuditTask2.autoAudit.autoOpinionWhenMatch" for
	 * activity AuditTask2, falling back to the single-language setting. Reject and terminate
	 * decisions add their routing variables. The handler id is -1 unless participants act as the
	 * auditor and exactly one participant is calculated.
	 */
	public void doAutoAudit(ExecutionEntity exec, AutoAudit autoAudit, DecisionOption autoDecision,
			ILocaleString opinion) {
		String activityId = exec.getCurrentActivityId();

		Map<String, Object> variables = getAutoAuditVariables(exec, autoDecision);
		JSONObject multiLangDatas = BpmnModelUtil.getMultiLangDatas(exec.getProcessInstanceId());
		if (WfUtils.isNotEmpty(opinion)) {
			variables.put("auditMessage", opinion);
		} else {
			// 设置自动审批时的审批意见信息，兼容单语
			ILocaleString multiValue = BpmnModelUtil.getMultiLangFieldValue(multiLangDatas,
					String.format("%s.autoAudit.autoOpinionWhenMatch", activityId),
					autoAudit.getAutoOpinionWhenMatch());
			variables.put("auditMessage",
					multiValue != null ? multiValue : WfUtils.getMultiLangValue(autoAudit.getAutoOpinionWhenMatch()));
		}
		// 设置自动审批的执行人的信息，兼容单语
		ILocaleString multiValue = BpmnModelUtil.getMultiLangFieldValue(multiLangDatas,
				String.format("%s.autoAudit.processHandler", activityId), autoAudit.getProcessHandler());
		variables.put("assignee",
				multiValue != null ? multiValue : WfUtils.getMultiLangValue(autoAudit.getProcessHandler()));

		// 在变量中设置信息(驳回时增加动态变量)
		putRejectVariables(exec, autoDecision, variables);
		putTerminateVariable(exec, autoDecision, variables);

		Long assigneeId = -1L;
		if (Boolean.TRUE.equals(autoAudit.getParticipantAsAutoAuditor())) { // 自动审批的责任人取参与人
			// 计算参与人
			ParticipantCalculator participantCalculator = Context.getProcessEngineConfiguration()
					.getParticipantCalculator();
			List<Long> userIds = participantCalculator.getUserIds(exec.getProcessInstanceId(),
					exec.getCurrentActivityId(), exec.getBusinessKey(), exec, false);
			if (userIds.size() == 1) {
				assigneeId = userIds.get(0);
				ILocaleString userName = WfUtils.findUserName(assigneeId);
				variables.put("assignee", userName); // 如果计算出的参与人不为1，则责任人默认为-1
			}
		}

		log.info(String.format(WFMultiLangConstants.getAutoTaskInfo(),
				exec.getCurrentTaskId(), assigneeId));

		AbstractOperation agendaOperation = Context.getCommandContext().getAgendaOperation();
		if (agendaOperation instanceof ContinueProcessOperation) {
			((ContinueProcessOperation) agendaOperation).getCallbacks()
					.add(new PlanAutoAuditOperationCallback(exec, exec.getCurrentTask(), variables, assigneeId));
		} else {
			// 执行本节点自动审批
			TaskHelper taskHelper = Context.getProcessEngineConfiguration().getTaskHelper();
			taskHelper.autoAudit(exec, exec.getCurrentTask(), variables, assigneeId);
		}
	}

	/**
	 * A terminate decision, compared case-sensitively, sets dynType auditAbort on the execution
	 * itself, not in the variables map.
	 */
	private void putTerminateVariable(ExecutionEntity exec, DecisionOption autoDecision,
			Map<String, Object> variables) {
		if (autoDecision.getAuditType().equals("terminate")) {
			exec.setVariable("dynType", "auditAbort");
		}
	}

	/**
	 * For YunzhijiaTask nodes only, replaces the audit message with a list of the participants who
	 * have not handled the node, followed by a localized suffix.
	 */
	private void participantNotAsAutoAuditor(ExecutionEntity exec, Map<String, Object> variables) { // 责任人不取参与人时，生成未处理人的提示意见
		FlowElement currentFlowElement = exec.getCurrentFlowElement();
		if (currentFlowElement instanceof YunzhijiaTask) {
			List<Long> userIds = new ArrayList<>();
			// serialAudit nodes take participants from the historic participant links of the
			// execution's first task; other sign types calculate them.
			if ("serialAudit"
					.equals(((YunzhijiaTask) exec.getCurrentFlowElement()).getSignType())) {
				// 先获取当前节点的任务
				Long taskId = (exec.getTasks() != null && !exec.getTasks().isEmpty())
						? exec.getTasks().get(0).getId()
						: null;
				// 再获取所有的多个参与人
				QFilter qFilter1 = new QFilter("taskId", "=", taskId);
				QFilter qFilter2 = new QFilter("type", "=", "participant");
				QFilter[] filters = { qFilter1, qFilter2 };
				List<HistoricIdentityLinkEntity> userDys = Context.getProcessEngineConfiguration()
						.getHistoricIdentityLinkEntityManager().findByQueryFilters(filters);

				for (HistoricIdentityLinkEntity user : userDys) {
					userIds.add(user.getUserId());
				}
			} else {
				userIds = Context.getProcessEngineConfiguration().getParticipantCalculator().getUserIds(
						exec.getProcessInstanceId(), exec.getCurrentActivityId(), exec.getBusinessKey(), exec, false);

			}

			List<Long> alreadyDealtuserIds = new ArrayList<>();
			// Already-handled users are the authors of comments whose group id equals the parent
			// execution's current task id, the value addComment stores as group id for child
			// tasks.
			String groupId = WfUtils.isEmpty(exec.getParent().getCurrentTaskId()) ? null
					: String.valueOf(exec.getParent().getCurrentTaskId());
			QFilter filter1 = new QFilter("groupid", "=", groupId);
			QFilter[] qFilters = { filter1 };
			//获取已处理过的任务
			List<CommentEntity> alreadyDealtuserCommentEntity = Context.getProcessEngineConfiguration().getCommentEntityManager().findByQueryFilters(qFilters);
			if (null != alreadyDealtuserCommentEntity && !alreadyDealtuserCommentEntity.isEmpty()) {
				for (int i = 0; i < alreadyDealtuserCommentEntity.size(); i++) {
					alreadyDealtuserIds.add(alreadyDealtuserCommentEntity.get(i).getUserId());
				}
			}
			if (null != userIds && !userIds.isEmpty()) {
				//获取剩下的处理人
				userIds.removeAll(alreadyDealtuserIds);
				ILocaleString username = new LocaleString();
				ILocaleString suffix = WfUtils.getPromptWordLocaleString("处理超期，自动审批", "TaskHelper_31",
						"bos-wf-engine");
				// Per suffix language each remaining name is followed by a full-width comma and
				// the suffix comes after a space, so users A and B give "A，B， " followed by the
				// suffix.
				for (Long id : userIds) {
					StringBuilder userNames = null;
					ILocaleString name = WfUtils.findUserName(id);
					for (String key : suffix.keySet()) {
						String val = username.get(key);
						if (val == null) {
							userNames = new StringBuilder();
						} else {
							userNames = new StringBuilder(val);
						}
						userNames.append(name.get(key)).append("，");
						username.put(key, userNames.toString());
					}
				}
				ILocaleString tip = new LocaleString();
				for (Map.Entry<String, String> entry : suffix.entrySet()) {
					tip.put(entry.getKey(), String.format("%s %s", username.get(entry.getKey()), entry.getValue()));
				}
				variables.put("auditMessage", tip);
			}
		}
	}

	/**
	 * Returns the handler for participant-as-auditor: on a YunzhijiaTask node each identity link
	 * of the current task overwrites handler and name, so the last link wins; elsewhere only
	 * exactly one calculated participant replaces the given id. In every other case the given id
	 * comes back unchanged.
	 */
	private Long participantAsAutoAuditor(ExecutionEntity exec, Long assigneeId, Map<String, Object> variables) {
        FlowElement currentFlowElement = exec.getCurrentFlowElement();
        if (currentFlowElement instanceof YunzhijiaTask) {
            List<IdentityLinkEntity> userIdList = Context.getProcessEngineConfiguration()
                .getIdentityLinkEntityManager()
                .findIdentityLinksByTaskId(exec.getCurrentTaskId());
            if (null != userIdList && !userIdList.isEmpty()) {
                for (IdentityLinkEntity entity : userIdList) {
                    assigneeId = entity.getUserId();
                    ILocaleString username = WfUtils.findUserName(assigneeId);
                    variables.put("assignee", username);
                }
            }
        } else {
            List<Long> userIds = Context.getProcessEngineConfiguration().getParticipantCalculator().getUserIds(
                    exec.getProcessInstanceId(), exec.getCurrentActivityId(), exec.getBusinessKey(), exec, false);
            if (userIds.size() == 1) {
                assigneeId = userIds.get(0);
                ILocaleString userName = WfUtils.findUserName(assigneeId);
                variables.put("assignee", userName);
            }
        }
        return assigneeId;
    }

	/**
	 * Variant with an explicit handler name and an isAuto switch: a non-empty assigneeName
	 * replaces the handler text, and without participant-as-auditor YunzhijiaTask nodes get the
	 * list of unhandled users as message.
	 */
	public void doAutoAudit(ExecutionEntity exec, AutoAudit autoAudit, DecisionOption autoDecision,
			ILocaleString opinion, ILocaleString assigneeName, boolean isAuto) {
		String activityId = exec.getCurrentActivityId();

		Map<String, Object> variables = getAutoAuditVariables(exec, autoDecision);
		JSONObject multiLangDatas = BpmnModelUtil.getMultiLangDatas(exec.getProcessInstanceId());
		if (WfUtils.isNotEmpty(opinion)) {
			variables.put("auditMessage", opinion);
		} else {
			// 设置自动审批时的审批意见信息，兼容单语
			ILocaleString multiValue = BpmnModelUtil.getMultiLangFieldValue(multiLangDatas,
					String.format("%s.autoAudit.autoOpinionWhenMatch", activityId),
					autoAudit.getAutoOpinionWhenMatch());
			variables.put("auditMessage",
					multiValue != null ? multiValue : WfUtils.getMultiLangValue(autoAudit.getAutoOpinionWhenMatch()));
		}

		// 设置自动审批的执行人的信息，兼容单语
		ILocaleString multiValue = BpmnModelUtil.getMultiLangFieldValue(multiLangDatas, String.format("%s.autoAudit.processHandler", activityId), autoAudit.getProcessHandler());
		variables.put("assignee", multiValue != null ? multiValue : WfUtils.getMultiLangValue(autoAudit.getProcessHandler()));

		// 在变量中设置信息(驳回时增加动态变量)
		putRejectVariables(exec, autoDecision, variables);
		putTerminateVariable(exec, autoDecision, variables);

		Long assigneeId = -1L;
        if (WfUtils.isNotEmpty(assigneeName)) {
            variables.put("assignee", assigneeName);
        }
		if (Boolean.TRUE.equals(autoAudit.getParticipantAsAutoAuditor())) { // 自动审批的责任人取参与人
			 assigneeId = participantAsAutoAuditor(exec, assigneeId, variables);
		} else {

			participantNotAsAutoAuditor(exec, variables);
		}
		// isAuto false removes the autoAudit flag, so completion logs, notifies and deletes to-dos
		// as for a manual decision; true sets expireAutoAudit to the activity id, which makes
		// autoAudit record byExpireAuto and omit the from marker.
		if (!isAuto) {
			variables.remove("autoAudit");
		} else {
			variables.put("expireAutoAudit", activityId);
		}

		log.info(String.format(WFMultiLangConstants.getAutoTaskInfo(),
				exec.getCurrentTaskId(), assigneeId));

		AbstractOperation agendaOperation = Context.getCommandContext().getAgendaOperation();
		if (agendaOperation instanceof ContinueProcessOperation) {
			((ContinueProcessOperation) agendaOperation).getCallbacks()
					.add(new PlanAutoAuditOperationCallback(exec, exec.getCurrentTask(), variables, assigneeId));
		} else { // 执行本节点自动审批
			TaskHelper taskHelper = Context.getProcessEngineConfiguration().getTaskHelper();
			taskHelper.autoAudit(exec, exec.getCurrentTask(), variables, assigneeId);
		}
	}

	/**
	 * 判断参与人中是否有发起人，且开启了发起人自动同意.
	 */
	public boolean isStarterSameAsAuditor(TaskEntity task) {
		// True only when the process enables auto approval for the same person, this node is not
		// the target of an earlier reject, and a historic participant link of the task belongs to
		// the starter without coming from a delegation.
		CommandContext commandContext = Context.getCommandContext();
		Process process = ProcessDefinitionUtil.getProcess(task.getProcessDefinitionId(),
				task.getProcessInstanceId());// 主流程
		// 是否开启发起人
		if (Boolean.TRUE.equals(process.getAutoAuditWhenSamePerson())) {
			ExecutionEntity execution = task.getExecution();
			TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
			boolean isReject = taskHelper.isRejectTask(execution.getProcessInstanceId(),
					execution.getCurrentActInstId(), task.getTaskDefinitionKey());// 判断是否为驳回的节点，如果是返回true
			if (isReject) {// 如果为驳回节点，不能自动审核
				return false;
			}

			List<HistoricIdentityLinkEntity> entities = commandContext.getHistoricIdentityLinkEntityManager()
					.findHistoricIdentityLinksByTaskId(task.getId());
			if (entities == null || entities.isEmpty()) {
				return false;
			}

			// 遍历参与人,如果至少有一个参与人与发起人相同,就返回true
			for (HistoricIdentityLinkEntity entity : entities) {
				if ("participant".equals(entity.getType()) && task.getStarterId().equals(entity.getUserId())
						&& WfUtils.isEmpty(entity.getDelegateId())) {// 委托产生的参与人不自动同意
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 快速完成任务，调用消息服务处理对应待办
	 */
	public void quickCompleteTask(TaskEntity task, boolean batch) {

		// Deletes the task's to-do for the request user, whose id must be numeric; batch is passed
		// on to the message service.
		CommandContext commandContext = Context.getCommandContext();

		if (task != null) {
			// wf快速删除待办
			commandContext.getMessageService().dealToDo(task,
					Long.valueOf(Long.parseLong(RequestContext.get().getUserId())), batch);

		}
	}

	/**
	 * 批量快速完成任务，调用消息服务批量处理对应待办
	 */
	public void quickBatchCompleteTask(List<TaskEntity> tasks, Long userId, boolean async) {
		// Nothing for a null or empty list; otherwise one batch call covers all tasks.
		if (tasks == null || tasks.isEmpty()) {
			return;
		}

		Context.getCommandContext().getMessageService().batchDealToDo(tasks, userId, async);
	}

	/**
	 * 单个任务的补偿机制
	 */
	public void planCompensationTaskJob(TaskEntity task, Map<String, Object> variables) {

		// Creates a compensation job for the task with the variables and schedules it.
		CommandContext commandContext = Context.getCommandContext();

		JobEntity job = commandContext.getJobManager().createCompensationTaskJob(task, variables);

		commandContext.getJobManager().scheduleAsyncJob(job);

	}

	/**
	 * 批量的任务的补偿机制
	 *
	 * @param tasks 任务集
	 */
	public void planBatchCompensationTaskJob(List<TaskEntity> tasks, Map<String, Object> variables) {

		// variables must not be null. taskSource is filled once from the first task when absent
		// and the same map serves every job, so later tasks reuse that first source. Each job is
		// inserted, then all are scheduled in one batch call inside a WF_JOB trace span.
		if (tasks == null || tasks.isEmpty()) {
			return;
		}

		CommandContext commandContext = Context.getCommandContext();

		JobManager jobManager = commandContext.getJobManager();

		JobEntityManager jobEntityManager = commandContext.getJobEntityManager();

		try (TraceSpan tracer = Tracer.create("WF_JOB",
				WfTracerHelper.wrapTagValue("planBatchCompensationTaskJob"))) {

			JobEntity job = null;
			List<JobEntity> jobs = new ArrayList<>(0);

			for (TaskEntity task : tasks) {
				if (variables.get("taskSource") == null) {
					variables.put("taskSource", task.getSource());
				}

				job = jobManager.createCompensationTaskJob(task, variables);
				jobEntityManager.insert(job);
				jobs.add(job);
			}
			commandContext.getJobManager().batchScheduleAsyncJob(jobs);
		}
	}

	/**
	 * 处理状态描述
	 *
	 * @param code 处理状态编码
	 * @return object 处理状态描述
	 */
	public static Object getHandledStatusDesc(String code) {
		// Case-insensitive mapping of approve, reject and terminate to their localized status; any
		// other code, including null, gives the generic handled text.
		if (WFAuditResultTypeEnum.approve.getValue().equalsIgnoreCase(code)) {
			return ResManager.loadKDString("已同意", "TaskHelper_11", "bos-wf-engine");
		} else if (WFAuditResultTypeEnum.reject.getValue().equalsIgnoreCase(code)) {
			return ResManager.loadKDString("已驳回", "TaskHelper_12", "bos-wf-engine");
		} else if (WFAuditResultTypeEnum.terminate.getValue().equalsIgnoreCase(code)) {
			return ResManager.loadKDString("已终止", "TaskHelper_13", "bos-wf-engine");
		} else {
			return ResManager.loadKDString("已处理", "TaskHelper_14", "bos-wf-engine");
		}
	}

	/**
	 * 是否校验通过
	 *
	 * @param task     任务对象
	 * @param variable 变量
	 * @return 是否校验通过
	 */
	public boolean isValidate(TaskEntity task, Map<String, Object> variable) {

		// Status is checked first and throws for a suspended or inactive task. The validation
		// operation depends on audit type and category; none means valid. A value the external
		// interface accepts runs against the loaded bill; otherwise the operation service runs it
		// with the variables as strings plus entity number, business key, task id and
		// ignoreIdempotent=true, and its success decides.
		String auditType = (String) variable.get("auditType");

		validateTaskStatus(task.getBillNo(), task.getSuspensionState(), String.valueOf(task.isActive()));

		String validateOp = TaskBehaviorUtil.getValidateOpByAuditTypeForTask(task.getValidateOperation(), auditType,
				task.getCategory());

		if (WfUtils.isNotEmpty(validateOp)) {

			if (ExternalInterfaceUtil.isValidValue(validateOp)) {
				DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(task.getBusinessKey(),
						task.getEntityNumber());

				return ExternalInterfaceUtil.invokeValidateExtItf(billInfo, validateOp);
			} else {
				// Null values are dropped, so {auditType=approve, x=null} becomes
				// {auditType=approve} before the four keys are added.
				Map<String, String> tmp = new HashMap<>();
				for (Entry<String, Object> entry : variable.entrySet()) {
					String key = entry.getKey();
					Object obj = entry.getValue();
					if (obj != null) {
						tmp.put(key, obj.toString());
					}
				}

				tmp.put("entitynumber", task.getEntityNumber());
				tmp.put("businesskey", task.getBusinessKey());
				tmp.put("taskid", task.getId().toString());
				tmp.put("ignoreIdempotent", String.valueOf(true));

				OperationResult ret = BusinessLogicServiceHelper.invokeOperationService(validateOp,
						task.getEntityNumber(), new Object[] { task.getBusinessKey() }, tmp, task,
						task.getExecution());

				return ret.isSuccess();
			}
		}
		return true;
	}

	public static void validateTaskStatus(String billNo, String suspensionstate, String active) {
		// Suspension is checked before activity; active is compared as text, so only "false" in
		// any case counts as frozen.
		if (ManagementConstants.SUSPENDED.getStateCode().equalsIgnoreCase(suspensionstate)) {
			throw new KDBizException(
					String.format(
							ResManager.loadKDString("任务[%s]为挂起状态，不能提交，请稍后再试或联系管理员解决。", "TaskHelper_17",
									"bos-wf-engine"),
							billNo));
		}

		if ("false".equalsIgnoreCase(active)) {
			throw new KDBizException(
					String.format(
							ResManager.loadKDString("任务[%s]为冻结状态，不能提交，请稍后再试或联系管理员解决。", "TaskHelper_18",
									"bos-wf-engine"),
							billNo));
		}
	}

	/**
	 * 计算会签节点结构内同一处理人的组合任务
	 *
	 * @param execution       执行对象
	 * @param userTask        当前的节点对象
	 * @param userIds         用户id集
	 * @param identityLinkMap 人员身份对象
	 */
	public void calcCompositeTask(DelegateExecution execution, UserTask userTask, List<Long> userIds,
			Map<String, IdentityLinkEntity> identityLinkMap) {
		// When the node sits inside a fork structure, links each given user's participant entry to
		// a task the same user already has in that structure: the link gets the other task's id as
		// composite task id and is hidden, and its historic twin is updated to match.
		CommandContext commandContext = Context.getCommandContext();
		Long proInstId = execution.getProcessInstanceId();
		Map<String, NodeForkJoinModel> models = ProcessDefinitionUtil.getProcess(execution.getProcessDefinitionId(),
				proInstId).getForkJoinModels();
		NodeForkJoinModel model = models.get(userTask.getId());
		// 如果当前节点属于会签节点结构
		if (model != null && WfUtils.isNotEmpty(model.getLatestForkNode())) {
			String forkNodeId = model.getLatestForkNode();

			// 通过传入的人找出与之相关的任务节点id和任务id
			Map<String, Map<String, Object>> userSameInfo = commandContext.getTaskEntityManager()
					.findTasksByProInstIdAndUserId(proInstId, "(" + WfUtils.listToString(userIds, ",") + ")");

			// The users go into the query as in-list text, [1, 2, 3] becoming "(1,2,3)"; results
			// are keyed by the same user string that keys identityLinkMap.
			if (!userSameInfo.isEmpty()) {
				IdentityLinkEntityManager ilkManager = commandContext.getIdentityLinkEntityManager();
				HistoricIdentityLinkEntityManager hilkManager = commandContext.getHistoricIdentityLinkEntityManager();
				for (Entry<String, Map<String, Object>> entry : userSameInfo.entrySet()) {
					String userString = entry.getKey();
					Map<String, Object> tmp = entry.getValue();
					String actId = (String) tmp.get("actId");

					if (WfUtils.isNotEmpty(actId)) {
						// 判断节点是否属于同一个会签节点结构
						NodeForkJoinModel tmpModel = models.get(actId);
						boolean flag = true;
						int i = 0;
						// Follows fork models from the other task's node, at most 50 steps, until
						// one reports the same latest fork node; the cap bounds the walk.
						while (tmpModel != null && WfUtils.isNotEmpty(tmpModel.getLatestForkNode()) && flag
								&& i < 50) {
							i++;
							if (forkNodeId.equals(tmpModel.getLatestForkNode())) {
								flag = false;// 有组成
								continue;
							}
							tmpModel = models.get(tmpModel.getNodeId());
						}
						
						if (!flag) {
							IdentityLinkEntity ile = identityLinkMap.get(userString);
							if (ile != null) {
								Boolean isDisplay = ile.isDisplay();
								Long compositeTaskId = (Long) tmp.get("taskId");
								// Without a composite task id the link keeps its own display
								// value.
								if (!WfUtils.isEmpty(compositeTaskId)) {
									ile.setCompositeTaskId(compositeTaskId);
									isDisplay = Boolean.FALSE;
								}
								ile.setDisplay(isDisplay);
								ilkManager.update(ile);
								HistoricIdentityLinkEntity hile = hilkManager.findById(ile.getId());
								if (hile != null) {
									hile.setCompositeTaskId(ile.getCompositeTaskId());
									hile.setDisplay(isDisplay);
									hilkManager.update(hile);
								}
							}
						}
					}
				}
			}
		}

	}

	/**
	 * 投票确定新的组合任务id
	 *
	 * @param execution 当前节点的执行对象
	 * @param jump      true时取当前任务id，否则取当前任务的父任务id
	 */
	public void voteNewCompiTask(DelegateExecution execution, boolean jump) {
		// Re-elects leaders when the unfinished children of a parent task end together: links that
		// pointed to one of those children get a new leader per old composite id. The leader's
		// link is shown with composite id 0, the rest point to it and are hidden, and history is
		// mirrored.
		Long parentTaskId = null;
		CommandContext commandContext = Context.getCommandContext();
		HistoricIdentityLinkEntityManager hilkManager = commandContext.getHistoricIdentityLinkEntityManager();
		HistoricTaskInstanceEntityManager hiTaskMgr = commandContext.getHistoricTaskInstanceEntityManager();

		if (jump) {
			parentTaskId = execution.getCurrentTask().getId();
		} else {
			parentTaskId = ((TaskEntity) execution.getCurrentTask()).getParentTaskId();
		}
		// parentTaskId为空时不进行查询
		if (WfUtils.isNotEmpty(parentTaskId)) {
			// 查询仍未完成的子任务
			QFilter parentTaskIdFilter = new QFilter("parentTaskId", "=", parentTaskId);
			QFilter endtimeFilter = new QFilter("endTime", "is null", null);

			List<HistoricTaskInstanceEntity> hiChildTasks = hiTaskMgr
					.findByQueryFilters(new QFilter[] { parentTaskIdFilter, endtimeFilter });

			List<Long> passiveDeleteTaskIds = new ArrayList<>(hiChildTasks.size());
			Set<String> pdts = new HashSet<>(hiChildTasks.size());
			for (HistoricTaskInstanceEntity ht : hiChildTasks) {
				pdts.add(String.valueOf(ht.getId()));
				passiveDeleteTaskIds.add(ht.getId());
			}
			// All unfinished children go into the deleted cache for this command context; the
			// current task is then left out of the composite lookup.
			if (!passiveDeleteTaskIds.isEmpty()) {
				String proInstIdStr = String.valueOf(execution.getProcessInstanceId());
				String[] cachedDeletedTaskIds = pdts.toArray(new String[0]);
				setDeletedCache(execution.getProcessInstanceId(), cachedDeletedTaskIds);
				passiveDeleteTaskIds.remove(execution.getCurrentTask().getId());// 排除当前任务
				QFilter filter = new QFilter("compositetaskid", "in", passiveDeleteTaskIds);
				List<IdentityLinkEntity> identLinks = commandContext.getIdentityLinkEntityManager()
						.findByQueryFilters(new QFilter[] { filter });

				List<IdentityLinkEntity> surviveLinks = new ArrayList<>();
				// Links on tasks already in the deleted cache are dropped, so no deleted task is
				// elected.
				if (WfCacheHelper.getDeletedTaskIds(proInstIdStr) != null) {
					List<String> deleteTasks = Arrays.asList(WfCacheHelper.getDeletedTaskIds(proInstIdStr));
					for (IdentityLinkEntity i : identLinks) {
						if (!deleteTasks.contains(String.valueOf(i.getTaskId()))) {
							surviveLinks.add(i);
						}
					}
				} else {
					surviveLinks = identLinks;
				}
				Map<String, Long> newCompiTaskIds = new HashMap<>();
				// A link with a parent task id is preferred; otherwise the first survivor per old
				// id wins. Old id 100 with survivors on tasks 201 (with parent) and 202 gives
				// leader 201: its link gets 0 and is shown, while 202's gets 201 and is hidden.
				for (IdentityLinkEntity i : surviveLinks) {// 有父任务的优先作为新的组合任务
					if (WfUtils.isNotEmpty(i.getParenttaskid())) {
						newCompiTaskIds.put(String.valueOf(i.getCompositeTaskId()), i.getTaskId());
					}
				}

				for (IdentityLinkEntity i : surviveLinks) {
					String oldCompiTaskId = String.valueOf(i.getCompositeTaskId());
					Long newCompiTaskId = newCompiTaskIds.get(oldCompiTaskId);
					if (WfUtils.isEmpty(newCompiTaskId)) {
						newCompiTaskId = i.getTaskId();
						newCompiTaskIds.put(oldCompiTaskId, newCompiTaskId);
					}
					Boolean isDisplay = i.isDisplay();
					if (i.getTaskId().equals(newCompiTaskId)) {
						i.setCompositeTaskId(0L);
						isDisplay = Boolean.TRUE;
					} else {
						i.setCompositeTaskId(newCompiTaskId);
						isDisplay = Boolean.FALSE;
					}
					i.setDisplay(isDisplay);
					commandContext.getIdentityLinkEntityManager().update(i);
					HistoricIdentityLinkEntity hile = hilkManager.findById(i.getId());
					if (hile != null) {
						hile.setCompositeTaskId(i.getCompositeTaskId());
						hile.setDisplay(isDisplay);
						hilkManager.update(hile);
					}

				}
			}
		}
	}

	/**
	 * 设置删除任务缓存
	 *
	 * @param procinstanceId 流程标识
	 * @param taskIds        任务id
	 */
	public static void setDeletedCache(Long procinstanceId, String[] taskIds) {
		// Adds the task ids to the deleted-task cache of the process instance and registers a
		// close listener that removes exactly these ids whether the command context closes
		// normally or fails, so the entries last only as long as the context.
		final String proInstIdStr = String.valueOf(procinstanceId);
		WfCacheHelper.addDeletedTaskIds(proInstIdStr, taskIds);

		// 在CommandContext关闭时移除本次缓存
		Context.getCommandContext().addCloseListener(
				new DefaultCommandContextCloseListener("updateDeleteTaskId") {

					@Override
					public void closed(CommandContext commandContext) {
						WfCacheHelper.removeDeletedTaskIds(proInstIdStr, taskIds);
					}

					@Override
					public void closeFailure(CommandContext commandContext) {
						WfCacheHelper.removeDeletedTaskIds(proInstIdStr, taskIds);
					}
				});
	}

	/**
	 * 判断该任务是否为组合任务
	 *
	 * @param taskId 任务id
	 * @return 是否为组合任务
	 */
	public static boolean isComposeTask(Long taskId) {
		// True when historic participant records of the task's process instance point to this task
		// as composite task and were created no earlier than the instance's scope execution.
		// Without a matching execution the current time is the bound and no instance filter is
		// built.
		boolean isComposeTask = false;

		StringBuilder sb = new StringBuilder();

		// Joins the task to its process instance's execution flagged fisscope='1' to read that
		// execution's create date and id.
		sb.append("select a.fcreatedate createdate,a.fprocinstid procinstid").append(" from ")
				.append("t_wf_execution a ").append("inner join ").append("t_wf_task b ").append("on ")
				.append("a.FID = b.Fprocinstid ").append("where ").append("a.fisscope='1' ").append("and ")
				.append("b.fid= ?");
		Map<String, Object> dt = DB.query(DBRoute.workflow, sb.toString(), new Object[] { taskId },
				new ResultSetHandler<Map<String, Object>>() {
					@Override
					public Map<String, Object> handle(ResultSet rs) throws SQLException {
						Map<String, Object> resultMap = new HashMap<>(2);
						if (rs.next()) {
							resultMap.put("createdate", rs.getDate("createdate"));
							resultMap.put("procinstid", rs.getLong("procinstid"));
							return resultMap;
						}
						resultMap.put("createdate", TimeServiceHelper.now());
						resultMap.put("procinstid", null);
						return resultMap;
					}

				});

		QFilter filter = new QFilter("compositetaskid", "=", taskId);
		QFilter filter2 = null;
		if (dt.get("procinstid") != null) {
			filter2 = new QFilter("processInstanceId", "=", dt.get("procinstid"));
		}

		QFilter df = new QFilter("createDate", ">=", dt.get("createdate"));
		boolean exists = QueryServiceHelper.exists("wf_hiparticipant",
				new QFilter[] { filter2, filter, df });

		if (exists) {
			isComposeTask = true;
		}

		return isComposeTask;
	}

	/**
	 * 判断任务是否已被组合：在历史参与人表中存在组合任务id不为0的记录
	 *
	 * @param taskId 任务id
	 * @return 是否被组合
	 */
	public static boolean isComposedTask(Long taskId) {
		boolean isComposedTask = false;
		// An empty id gives false; otherwise true when a historic participant record of the task
		// has a non-zero composite task id.
		if (WfUtils.isEmpty(taskId)) {// 传入的taskId为空时不查询
			return isComposedTask;
		}

		QFilter taskIdFilter = new QFilter("taskId", "=", taskId);
		QFilter compositeTaskIdFilter = new QFilter("compositetaskid", "!=", 0);

		boolean exists = QueryServiceHelper.exists("wf_hiparticipant",
				new QFilter[] { taskIdFilter, compositeTaskIdFilter });

		if (exists) {
			isComposedTask = true;
		}
		return isComposedTask;
	}

	/**
	 * 处理组合任务：组合任务重新投票，被组合的任务清除信息
	 *
	 * @param taskId 任务id
	 */
	public static void dealWithCompositeTask(Long taskId) {
		// A leading task is re-voted, a task pointing at another leader has its pointers cleared,
		// and a task that is neither is left alone.
		if (isComposeTask(taskId)) {
			List<Long> compositeTaskIds = new ArrayList<>();
			compositeTaskIds.add(taskId);
			Context.getCommandContext().getProcessEngineConfiguration().getTaskService()
					.revoteCompositeTaskId(compositeTaskIds);
		} else if (isComposedTask(taskId)) {
			clearIdentityCompositeTaskId(taskId);
		}
	}

	/**
	 * 清除IdentityLink表中对应的组合任务信息
	 *
	 * @param taskId 任务id
	 */
	public static void clearIdentityCompositeTaskId(Long taskId) {

		// identitylink表中更新组合任务信息
		IdentityLinkEntityManager identityLinkEntityManager = Context.getCommandContext()
				.getIdentityLinkEntityManager();
		// Resets every runtime and historic link of the task to composite id 0 and shown.
		List<IdentityLinkEntity> identityLinks = identityLinkEntityManager.findIdentityLinksByTaskId(taskId);
		for (IdentityLinkEntity identityLinkEntity : identityLinks) {
			identityLinkEntity.setCompositeTaskId(0L);
			identityLinkEntity.setDisplay(Boolean.TRUE);
			identityLinkEntityManager.update(identityLinkEntity);
		}

		// hiIDentitylink数据更新操作
		HistoricIdentityLinkEntityManager historicIdentityLinkEntityManager = Context.getCommandContext()
				.getHistoricIdentityLinkEntityManager();
		List<HistoricIdentityLinkEntity> hiIdentityLinks = historicIdentityLinkEntityManager
				.findHistoricIdentityLinksByTaskId(taskId);
		for (HistoricIdentityLinkEntity historicIdentityLinkEntity : hiIdentityLinks) {
			historicIdentityLinkEntity.setCompositeTaskId(0L);
			historicIdentityLinkEntity.setDisplay(Boolean.TRUE);
			historicIdentityLinkEntityManager.update(historicIdentityLinkEntity);
		}
	}

	/**
	 * 自动审批发送传阅任务
	 *
	 * @param commandContext 命令上下文
	 * @param userTask       当前节点
	 * @param execution      执行对象
	 * @param taskId         task id
	 * @param userIds        user ids
	 * @param suggestion     意见
	 */
	public void taskAutoCirculate(CommandContext commandContext, UserTask userTask, DelegateExecution execution,
			Long taskId, List<Long> userIds, ILocaleString suggestion) {
		// Acts only when an execution is given and the node's circulate model is enabled with a
		// circulate configuration.
		CirculateModel circulateModel = userTask.getCirculateModel();
		if (execution != null && circulateModel != null && circulateModel.isCirculateWhenMatch()) {
			Circulate circulate = circulateModel.getCirculate();
			if (circulate != null) {
				try {
					ProcessEngineConfigurationImpl processEngineConfigurationImpl = commandContext
							.getProcessEngineConfiguration();
					// 如果没有传阅的人员，计算人员
					String businessKey = execution.getBusinessKey();
					// Without given users the circulate participants are calculated from the
					// configuration.
					if (CollectionUtil.isEmpty(userIds)) {

						// 从circulate对象中取出参与人的配置信息
						List<ParticipantModelEntityImpl> participants = circulate.getParticipant();
						ParticipantCalculator participantCalculator = processEngineConfigurationImpl
								.getParticipantCalculator();
						userIds = participantCalculator.getUserIds(businessKey, execution, participants);
					}

					// Without a given suggestion, the configured text, localized from the model's
					// multi-language data or else single-language, is parsed per language against
					// the business object and execution.
					if (suggestion == null) { // 如果没传意见，获取意见
						suggestion = new LocaleString();
						String suggestionMultiKey = String.format("%s.circulateModel.circulate.suggestion",
								userTask.getId());
						ILocaleString suggestionExpression = BpmnModelUtil.getMultiLangFieldValue(
								execution.getProcessInstanceId(), suggestionMultiKey, circulate.getSuggestion());
						if (WfUtils.isEmpty(suggestionExpression)) {
							suggestionExpression = new LocaleString(circulate.getSuggestion());
						}
						DynamicObject dynamicObject = WfUtils.findBusinessObject(businessKey,
								execution.getEntityNumber()); // 查询单据信息
						for (Map.Entry<String, String> entry : suggestionExpression.entrySet()) {
							String key = entry.getKey();
							String suggestionParser = ExpressionCalculatorUtil
									.contentParser(suggestionExpression.get(key), dynamicObject, execution, true);
							suggestion.setItem(key, suggestionParser);
						}
					}

					log.info(String.format("自动传阅自动处理已组装完参数，准备发送传阅消息：taskId：%s，userIds：%s，suggestion：%s",
							taskId, userIds, suggestion));

					processEngineConfigurationImpl.getTaskService().taskCirculation(taskId, userIds, suggestion, null);
				} catch (Exception e) {
					// Any failure in calculating, parsing or sending is wrapped in a
					// WFCirculateParserException whose text names the bill, node, exception class
					// and message.
					String content = String.format(ResManager.loadKDString(
							"您提交的单据【%1$s】在【%2$s】节点自动%3$s时，参与人或者%s意见解析出错，%4$s:%5$s。", "TaskHelper_19",
							"bos-wf-engine"), ((ExecutionEntity) execution).getEntraBillName(),
							userTask.getName(), WfConfigurationUtil.getCirculationName(),
							WfConfigurationUtil.getCirculationName(), e.getClass().getName(), e.getMessage());
					throw new WFCirculateParserException(null, WFErrorCode.circulateParserError(), content);
				}
			}
		}
	}

	/**
	 * Joins user names per language with commas in list order, so users 1 and 2 named A and B give
	 * "A,B"; a user not found or without a name is logged and left out.
	 */
	public ILocaleString getParticipantName(List<Long> destUserIds) {
		User user = null;
		ILocaleString retName = new LocaleString();
		for (int i = 0, size = destUserIds.size(); i < size; i++) {
			// 根据用户Id获取用户名称
			Long destUserId = destUserIds.get(i);
			user = WfUtils.findUserById(destUserId);
			ILocaleString name = null;
			if (user != null && (name = user.getName()) != null) {
				for (Entry<String, String> entry : name.entrySet()) {
					String key = entry.getKey();
					String value = retName.get(key);
					StringBuilder sb = null;
					if (value == null) {
						sb = new StringBuilder();
					} else {
						sb = new StringBuilder(value);
					}
					sb.append(name.get(key));
					if (i < size - 1) {
						sb.append(",");
					}
					retName.put(key, sb.toString());
				}
			} else {
				log.info(String.format("找不到用户：%s 或该用户的Name为空！", destUserId));
			}
		}
		return retName;
	}

	/**
	 * 向variables里包装驳回变量，该变量包含是否允许用户选择驳回之后返回驳回之前节点
	 *
	 * @param commandContext 命令上下文
	 * @param task           任务对象
	 * @param variables      变量
	 */
	public void wrapBackToRejectVariables(CommandContext commandContext, TaskEntity task,
			Map<String, Object> variables) {
		// Delegates with no model or node; they are loaded when needed.
		this.wrapBackToRejectVariables(commandContext, task, variables, null, null);
	}

	/**
	 * 向variables里包装驳回变量，该变量包含是否允许用户选择驳回之后返回驳回之前节点
	 *
	 * @param commandContext 命令上下文
	 * @param task           任务对象
	 * @param variables      变量
	 * @param bpmnModel      图型模型
	 * @param userTask       当前节点
	 */
	public void wrapBackToRejectVariables(CommandContext commandContext, TaskEntity task, Map<String, Object> variables, BpmnModel bpmnModel, UserTask userTask) {
		// Name shown for the return step: SSCImageUploadNew tasks use a fixed prompt that also
		// replaces auditName, audit tasks use a resubmit prompt as dynName only, and others keep
		// the audit name.
		Object name = variables.get("auditName");
		String category = task.getCategory();
		if ("SSCImageUploadNew".equalsIgnoreCase(category)) {
			name = WfUtils.getPromptWordLocaleString("上传影像", "TaskHelper_32", "bos-wf-engine");
			variables.put("auditName", name);
		} else if (BpmnModelUtil.instanceofAuditTask(category)) {
			name = WfUtils.getPromptWordLocaleString("重新审批", "TaskHelper_33", "bos-wf-engine");
		}

		// Only dismissed tasks are rerouted; handleState must not be null.
		if (task.getHandleState().equals("dismissed")) {// 被驳回的才需要判断
			boolean goRejectActivity = false;
			// 是否允许驳回之后返回驳回前节点
			boolean isBackRejectedActivity = isBackRejectedActivity(variables, bpmnModel, task, userTask);
			if (isBackRejectedActivity) {
				goRejectActivity = true;
			}

			// 是否允许进行退回
			boolean isRejectBackToNode = false;
			String allowRejectAndGoBack = DynamicFlowUtil.getDynamicVariableValue(task.getExecution(), "allowRejectAndGoBack");// 动态流程中配置
			// When dynamic flow allows reject-and-return, its rejectBackToNode value decides:
			// "true" in any case returns to the rejecting node, exactly "false" does not, and
			// anything else falls back to the value recorded with the rejecting task.
			if (allowRejectAndGoBack != null && "true".equalsIgnoreCase(allowRejectAndGoBack)) {
				// 取出当前节点是否进行驳回之后退回的控制变量，true则直接退回
				String rejectBackToNode = DynamicFlowUtil.getDynamicVariableValue(task.getExecution(), "rejectBackToNode");// 动态流程中配置				
				if (rejectBackToNode != null && "true".equalsIgnoreCase(rejectBackToNode)) {
					goRejectActivity = true;
					isRejectBackToNode = true;
				} else if (rejectBackToNode != null && "false".equals(rejectBackToNode)) {
					goRejectActivity = false;
				} else {//没有赋值的情况下
					goRejectActivity = isRejectBackToNode(commandContext, task);
					isRejectBackToNode = goRejectActivity;
				}
			}

			if (goRejectActivity) {
				HistoricActivityInstanceEntityManager historicActivityInstanceEntityManager = commandContext
						.getHistoricActivityInstanceEntityManager();
				HistoricActivityInstanceEntity actInst = historicActivityInstanceEntityManager
						.findActivityByTaskId(task.getId());
				if (actInst != null) {
					String rejectNodeId = this.getRejectNodeId(task.getProcessInstanceId(), actInst.getId());
					if (bpmnModel == null) {
						bpmnModel = ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(),
								task.getProcessInstanceId());
						userTask = (UserTask) bpmnModel.getFlowElement(task.getTaskDefinitionKey());
					}
					// 驳回节点与当前节点不在同一会签节点结构时，不允许返回驳回节点
					boolean canBackRejectedNode = true;// 驳回的目标节点是否可以被驳回
					// Only when this node allows returning to the rejected activity: a rejecting
					// join node refuses the return, and when both nodes have fork models they must
					// share a fork structure; a rejecting node outside the fork models is not
					// restricted.
					if (isBackRejectedActivity) {
						Map<String, NodeForkJoinModel> models = bpmnModel.getMainProcess().getForkJoinModels();
						if (WfUtils.isNotEmpty(rejectNodeId) && !models.isEmpty()
								&& models.get(rejectNodeId) != null) {
							String srcNodeId = task.getTaskDefinitionKey();
							NodeForkJoinModel targetModel = models.get(rejectNodeId);
							NodeForkJoinModel srcModel = models.get(srcNodeId);
							if (targetModel != null && targetModel.isJoinNode()) {// 如果驳回的节点是会签节点结构的聚合节点
								canBackRejectedNode = false;
							} else if (targetModel != null && srcModel != null) {
								canBackRejectedNode = targetModel.getForkStructure().equals(srcModel.getForkStructure());
							}
						}

						log.info(String.format("rejectNodeId[%s],canSubmitToReject[%s]", rejectNodeId,
								canBackRejectedNode));
					}

					// 驳回目标节点不是人工审核节点时，不允许驳回之后退回
					boolean canRejectBackToNode = true;
					FlowElement rejectFlowElement = bpmnModel.getFlowElement(rejectNodeId);
					// A known rejecting node that is not an AuditTask blocks the routing below
					// unless this node allows returning to the rejected activity.
					if (rejectFlowElement != null && !"AuditTask".equals(rejectFlowElement.getType())
							&& !isBackRejectedActivity) {
						isRejectBackToNode = false;
						canRejectBackToNode = false;
					}

					// For reject-and-return, a fork node whose inner reject requires everyone to
					// handle again blocks the return, and an unknown rejecting node is looked up
					// by getRejectIdForRejectBackToNode.
					if (isRejectBackToNode) {
						// 当前节点为内部驳回需全部重新处理的会签节点时，不允许驳回之后返回该节点
						if (userTask != null && ForkJoinUtils.isForkNode(userTask)
								&& "all".equals(userTask.getPassTypeAfterInnerReject())) {
							canRejectBackToNode = false;
						}

						if (WfUtils.isEmpty(rejectNodeId)) {
							rejectNodeId = getRejectIdForRejectBackToNode(commandContext, task);
						}
					}

					String buildSensitiveFieldKey = SensitiveFieldUtil.buildSensitiveFieldKey(task.getBusinessKey(), task.getTaskDefinitionKey());
					Object sensitivefieldinfo = variables.get(buildSensitiveFieldKey);
					// Routing is written only when every check passed, a target exists and no
					// sensitive field info is pending for this node.
					if (canBackRejectedNode && canRejectBackToNode && WfUtils.isNotEmpty(rejectNodeId) && sensitivefieldinfo == null) {// 驳回之后可返回节点
						variables.put("nextNodeId", rejectNodeId);
						variables.put("dynName", name);
						variables.put("dynType", "dynBackToRejectNode");
					}
				}
			}
		}
	}

	/**
	 * 是否允许驳回之后返回驳回前节点
	 *
	 * @param variables 参数
	 * @param bpmnModel 图模型
	 * @param task      任务
	 * @param userTask  当前用户节点
	 * @return 驳回结果
	 */
	private boolean isBackRejectedActivity(Map<String, Object> variables, BpmnModel bpmnModel, TaskEntity task,
			UserTask userTask) {
		// A backrejectednode variable of "true" in any case forces true; otherwise the node's own
		// setting decides, and false when no model is found.
		boolean isBackRejectedActivity = false;
		String backRejectedNode = (String) variables.get("backrejectednode");
		if (backRejectedNode != null && "true".equalsIgnoreCase(backRejectedNode)) {
			isBackRejectedActivity = true;
		} else {
			bpmnModel = bpmnModel == null
					? ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(), task.getProcessInstanceId())
					: bpmnModel;
			if (bpmnModel != null) {
				userTask = userTask == null ? (UserTask) bpmnModel.getFlowElement(task.getTaskDefinitionKey()) : userTask;
				isBackRejectedActivity = userTask != null ? userTask.isBackRejectedActivity() : false;
			}
		}
		return isBackRejectedActivity;
	}

	/**
	 * 判断当前任务是否允许驳回之后进行退回，根据驳回任务上记录的变量取值
	 *
	 * @param commandContext 命令上下文
	 * @param taskEntity     任务实例
	 * @return 是否允许驳回之后退回
	 */
	public boolean isRejectBackToNode(CommandContext commandContext, TaskEntity taskEntity) {
		// Reads the rejectBackToNode historic variable of the rejecting task; only "true" in any
		// case gives true. putRejectVariables puts "false" under this name in automatic-rejection
		// variables.
		boolean isRejectBackToNode = false;
		Long currentActInstId = 0L;
		// The current activity instance is the execution's for a YunzhijiaTask parent task, else
		// the historic activity of the task, else 0.
		if (WfUtils.isEmpty(taskEntity.getParentTaskId())
				&& BpmnModelUtil.instanceofYunzhijiaTask(taskEntity.getCategory())) { // 云之家类的父任务，取执行对象当前的节点实例
			currentActInstId = taskEntity.getExecution().getCurrentActInstId();
		} else {
			HistoricActivityInstanceEntityManager hiActivityInstManager = commandContext
					.getHistoricActivityInstanceEntityManager();
			HistoricActivityInstanceEntity hiActInst = hiActivityInstManager.findActivityByTaskId(taskEntity.getId());
			if (hiActInst != null) {
				currentActInstId = hiActInst.getId();
			}
		}

		Long taskId = 0L;
		Long processInstanceId = taskEntity.getProcessInstanceId();
		HistoricActivityInstanceEntity rejectHiActInstEntity = getRejectHiActInstEntity(processInstanceId, currentActInstId);
		// The rejecting task is the one found by getRejectHiActInstEntity, or else the latest task
		// of the instance with handle state reject.
		if (rejectHiActInstEntity != null) {
			taskId = rejectHiActInstEntity.getTaskId();
		} else {
			QFilter filter1 = new QFilter("processInstanceId", "=", processInstanceId);
			QFilter filter2 = new QFilter("handleState", "=", "reject");
			QFilter[] filters = { filter1, filter2 };
			List<HistoricTaskInstanceEntity> hiTasks = commandContext.getHistoricTaskInstanceEntityManager()
					.findByQueryFilters(filters, "id,taskDefinitionKey", "createdate desc");
			if (hiTasks != null && !hiTasks.isEmpty()) {
				taskId = hiTasks.get(0).getId();
			}
		}
		// 驳回任务上记录的变量
		HistoricVariableInstanceEntityManager hiVariableManager = commandContext
				.getHistoricVariableInstanceEntityManager();
		QFilter qfilter1 = new QFilter("processInstanceId", "=", processInstanceId);
		QFilter qfilter2 = new QFilter("taskId", "=", taskId);
		QFilter qfilter3 = new QFilter("name", "=", "rejectBackToNode");
		QFilter[] qFilters = { qfilter1, qfilter2, qfilter3 };
		List<HistoricVariableInstanceEntity> hiVariables = hiVariableManager.findByQueryFilters(qFilters,
				String.format("%s,%s", "textValue", "typeName"), null);
		if (hiVariables != null && !hiVariables.isEmpty()) {
			String textValue = hiVariables.get(0).getTextValue();
			if ("true".equalsIgnoreCase(textValue)) {
				isRejectBackToNode = true;
			} // 不允许驳回后退则默认为false
		}

		return isRejectBackToNode;
	}

	/**
	 * 获取驳回之后退回的目标节点ID
	 *
	 * @param commandContext 命令上下文
	 * @param taskEntity     任务实例
	 * @return 退回的ID
	 */
	public String getRejectIdForRejectBackToNode(CommandContext commandContext, TaskEntity taskEntity) {
		// Target for reject-and-return: the nearest preceding rejecting audit node, or else the
		// definition key of the instance's latest rejecting task; empty when the task has no
		// historic activity or nothing is found.
		String rejectNodeId = "";
		HistoricActivityInstanceEntityManager hiActivityInstManager = commandContext
				.getHistoricActivityInstanceEntityManager();
		HistoricActivityInstanceEntity hiActInst = null;
		if ("YunzhijiaTask".equals(taskEntity.getCategory())) {
			hiActInst = hiActivityInstManager.findActivityByYzjAuditParentTaskId(taskEntity.getProcessInstanceId(),
					taskEntity.getId());
		} else {
			hiActInst = hiActivityInstManager.findActivityByTaskId(taskEntity.getId());
		}
		if (hiActInst != null) {
			HistoricActivityInstanceEntity rejectHiActInstEntity = getRejectHiActInstEntity(
					taskEntity.getProcessInstanceId(), hiActInst.getId());
			if (rejectHiActInstEntity != null) {
				rejectNodeId = rejectHiActInstEntity.getActivityId();
			} else {
				QFilter filter1 = new QFilter("processInstanceId", "=", taskEntity.getProcessInstanceId());
				QFilter filter2 = new QFilter("handleState", "=", "reject");
				QFilter[] filters = { filter1, filter2 };
				List<HistoricTaskInstanceEntity> hiTasks = commandContext.getHistoricTaskInstanceEntityManager()
						.findByQueryFilters(filters, "id,taskDefinitionKey", "createdate desc");
				if (hiTasks != null && !hiTasks.isEmpty()) {
					rejectNodeId = hiTasks.get(0).getTaskDefinitionKey();
				}
			}
		}
		return rejectNodeId;
	}

	/**
	 * 向组添加组信息
	 *
	 * @param taskEntity 任务实例
	 * @param execution  执行对象
	 * @return Long 任务待办组
	 */
	public static Long addGroupInfo(TaskEntity taskEntity, ExecutionEntity execution) {
		// Group id for a task's to-do grouping, 0 when no group applies.
		Map<String, Object> variables = execution.getProcessInstance().getVariables();
		String groupById = (String) variables.get("groupby_id");

		// 获取对象
		TaskToDoGroupEntityManager groupManager = Context.getCommandContext().getTaskToDoGroupEntityManager();

		Long groupId = 0L;
		// Without groupby_id the business trace number serves as both name and rule; no trace
		// number gives 0.
		if (WfUtils.isEmpty(groupById)) { // groupby_id未传递时，按业务跟踪号分组
			String bizTraceNo = taskEntity.getBizTraceNo();
			if (WfUtils.isNotEmpty(bizTraceNo)) {
				groupId = getTaskToDoGroupEntityId(groupManager, new LocaleString(bizTraceNo), bizTraceNo);
			}

			return groupId;
		}

		// groupby_id g1 reads "node_1.variableGroup.variables.[g1].grouprealvalue.showinfo"; no
		// configured text gives 0.
		String multiKey = String.format("node_1.variableGroup.variables.[%s].grouprealvalue.showinfo", groupById);
		ILocaleString showInfo = BpmnModelUtil.getMultiLangFieldValue(execution.getProcessInstanceId(), multiKey, null);
		if (WfUtils.isEmpty(showInfo)) {
			return groupId;
		}

		// 按语种解析分组名称，解析时通过transientVariable传递语种
		ILocaleString groupName = new LocaleString();
		DynamicObject obj = WfUtils.findBusinessObject(execution.getBusinessKey(), execution.getEntityNumber());
		Set<Entry<String, String>> showInfos = showInfo.entrySet();

		for (Entry<String, String> si : showInfos) {
			String lang = si.getKey();
			execution.setTransientVariable("lang", lang);

			String name = ExpressionCalculatorUtil.contentParser(si.getValue(), obj, execution, true);
			// Group names, and below the rule, are cut to 500 characters.
			name = name.length() <= 500 ? name : name.substring(0, 500);
			groupName.setItem(lang, name);

		}

		execution.removeTransientVariable("lang");
		String groupRule = (String) variables.get("groupby_rule");

		groupRule = ExpressionCalculatorUtil.contentParser(groupRule, obj, execution, true);
		groupRule = groupRule.length() <= 500 ? groupRule : groupRule.substring(0, 500);

		// groupby_node must be set, since a null fails on unboxing; when true the rule gets "_"
		// plus the node's business key or else its definition key, so rule R on node AuditTask1
		// becomes "R_AuditTask1".
		Boolean isGroupbynode = (Boolean) variables.get("groupby_node");
		if (isGroupbynode) { // 分组方案依赖审批节点
			FlowElement currentFlowElement = taskEntity.getExecution().getCurrentFlowElement();
			StringBuilder sb = new StringBuilder();
			if (currentFlowElement instanceof UserTask
					&& WfUtils.isNotEmpty(((UserTask) currentFlowElement).getBizIdentifyKey())) {
				groupRule = sb.append(groupRule).append("_").append(((UserTask) currentFlowElement).getBizIdentifyKey())
						.toString();
			} else {
				groupRule = sb.append(groupRule).append("_").append(taskEntity.getTaskDefinitionKey()).toString();
			}

		}

		groupId = getTaskToDoGroupEntityId(groupManager, groupName, groupRule);

		return groupId;
	}

	/**
	 * 查询任务分组实体ID，不存在时新建
	 *
	 * @param groupManager 分组管理器
	 * @param groupName    分组名称
	 * @param groupRule    分组规则
	 * @return 分组ID
	 */
	private static Long getTaskToDoGroupEntityId(TaskToDoGroupEntityManager groupManager, ILocaleString groupName,
			String groupRule) {
		// First looks for a group with this rule whose name matches in the current locale,
		// ignoring case, and returns its group number.
		Long groupId;

		groupId = 0L;

		List<TaskToDoGroupEntity> groups = groupManager.getTaskToDoGroupEntityByRule(groupRule);
		for (int i = 0; i < groups.size(); i++) {
			TaskToDoGroupEntity group = groups.get(i);
			if (WfUtils.isNotEmpty(group.getName())
					&& groupName.getLocaleValue().equalsIgnoreCase(group.getName().getLocaleValue())) {
				groupId = group.getGroupNumber();
				return groupId;
			}
		}

		try (
				DLock lock = DLock.create(String.format("wf/updateToHandleGroup/%s", groupRule)).fastMode();) {
			// Waits up to 1 × 60 × 1000 = 60000 ms for the lock on this rule; without it the
			// method returns 0.
			boolean canLock = lock.tryLock(1 * 60 * 1000);
			if (!canLock) {
				return groupId;
			}

			// 加锁后再次按规则查询，避免重复创建
			QFilter f1 = new QFilter("rule", "=", groupRule);
			DynamicObject[] dyobjs = BusinessDataServiceHelper.load("wf_tohandlegroup", "id", new QFilter[] { f1 });

			// A record found under the lock returns its id field; only when none exists is the
			// group created by AddTaskGroupCmd, run in a new transaction so it commits apart from
			// the current one.
			if (dyobjs != null && dyobjs.length > 0) {
				return dyobjs[0].getLong("id");
			}

			ProcessEngineConfigurationImpl processEngineConfiguration = Context.getCommandContext()
					.getProcessEngineConfiguration();
			CommandConfig commandConfig = processEngineConfiguration.getCommandExecutor().getDefaultConfig()
					.transactionRequiresNew();
			groupId = processEngineConfiguration.getCommandExecutor().execute(commandConfig,
					new AddTaskGroupCmd(groupRule, groupName));
		}

		return groupId;
	}

	/**
	 * 审批链条任务过滤
	 *
	 * @param commandContext 命令上下文
	 * @param taskId         任务id
	 * @param transfererId   处理人id
	 */
	public void autoTransferRepeaterApproval(CommandContext commandContext, Long taskId, Long transfererId) {
		// Handles a task whose single handler repeats an earlier handling. When after-audit
		// control applies and the precomputed next node has the same handler, the task is skipped
		// with Consent, logged and recorded as a SameParticipant skip. Otherwise, on nodes with
		// the repeater option, an earlier approval by this user either auto-approves this task
		// (auto) or skips it (skip).
		TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);

		// Tasks with other than exactly one identity link are left alone.
		if (task == null || task.getIdentityLinks().size() != 1) {
			return;
		}
		Long processInstanceId = task.getProcessInstanceId();
		Long prodefid = task.getProcessDefinitionId();
		Process process = ProcessDefinitionUtil.getProcess(prodefid, processInstanceId);// 主流程
		FlowElement ele = process.getFlowElement(task.getTaskDefinitionKey());
		ExecutionEntity execution = task.getExecution();
		if (WfAfterAuditUtil.canDoAfterAudit(task)) {
			IPreComputorRecord record = PreComputorHelper.doAfterAuditPreComputor(execution.getProcessInstanceId());
			IPreComputorRecordItem item = PreComputorHelper.getNextAfterAuditNode(record, execution.getCurrentActivityId(), transfererId);
			if (item != null) {
				task.setExecution(execution);
				TaskHelper taskHelper = Context.getProcessEngineConfiguration().getTaskHelper();
				Map<String, Object> variables = new HashMap<String, Object>();

				variables.put("auditNumber", "Consent");

				taskHelper.skipTask(task, transfererId, variables);

				saveOperationLog(task.getId(), item.getNodeName());

				Context.getCommandContext().getHistoryManager().recordActivityExecutionType(execution,
						"skip", "SameParticipant");
				return;
			}
		}

		if (ele instanceof AuditTask || ele instanceof YunzhijiaTask) {
			AuditTask auditTask = (AuditTask) ele;
			if (!auditTask.isRepeaterbtn()) {
				return;
			}

			String repeaterModel = auditTask.getRepeaterModel();//auto，自动审批；skip 跳过
			Boolean adjacentnodeonly = auditTask.isAdjacentnodeonly();//仅比较相邻节点
			Map<String, DecisionOption> approvalNumbers = new HashMap<>();
			// Only approve-type options count as earlier approvals.
			for (DecisionOption op : auditTask.getDecisionOptions()) {
				if ("approve".equals(op.getAuditType())) {
					approvalNumbers.put(op.getNumber(), op);
				}
			}
			Map<String, String> remainSourceIdKeyMap = new HashMap<String, String>();
			List<Long> transfererIds = new ArrayList<Long>();
			transfererIds.add(transfererId);
			List<Map<String, String>> repeaterApprovalInfo = new ArrayList<Map<String, String>>();
			// Earlier approvals come from adjacent nodes only or from the whole instance, per node
			// setting.
			if (adjacentnodeonly) { // 同人重复审批仅比较相邻节点
				repeaterApprovalInfo = TaskUtils.getRepeaterAdjacentNodes(transfererIds, execution.getProcessInstanceId(), auditTask.getId());
			} else {
				repeaterApprovalInfo = TaskUtils.getRepeaterApprovalAllNumber(transfererIds,
						processInstanceId, prodefid, execution, remainSourceIdKeyMap);
			}
			String hiAuditNumber = "";
			ILocaleString auditMessage = new LocaleString();

			Long hicommentId = 0L;
			// The first earlier record whose result number is an approve option of this node
			// supplies the decision and its comment message; commentId must be numeric.
			for (Map<String, String> appInfo : repeaterApprovalInfo) {
				if (!approvalNumbers.containsKey(appInfo.get("resultNumber"))) {
					continue;
				}
				hicommentId = Long.valueOf(appInfo.get("commentId"));
				hiAuditNumber = appInfo.get("resultNumber");
				if (WfUtils.isNotEmpty(hicommentId)) {
					CommentEntity comment = Context.getCommandContext().getCommentEntityManager()
							.findById(hicommentId);
					auditMessage = comment.getCommentMessage();
					break;
				}
			}

			if ("auto".equals(repeaterModel)) {
				if (WfUtils.isNotEmpty(hicommentId) && WfUtils.isNotEmpty(hiAuditNumber)) {
					Map<String, Object> variables = new HashMap<>();
					DecisionOption autoDecision = approvalNumbers.get(hiAuditNumber);
					variables.put("autoAudit", Boolean.TRUE);
					variables.put("auditNumber", autoDecision.getNumber());
					String multiKey = BpmnModelUtil.getDecisionNameMultiKey(execution.getActivityId(),
							autoDecision.getId());
					ILocaleString autoDecisionName = BpmnModelUtil.getMultiLangFieldValue(execution.getProcessInstanceId(), multiKey,
							autoDecision.getName());
					ILocaleString auto = WfUtils.getPromptWordLocaleString("[自动]", "AuditTaskActivityBehavior_1", "bos-wf-engine");
					// Decision name then the automatic marker, with no space, per language: name N
					// and marker M give "NM".
					String zhValue = String.format("%s%s", WfUtils.getEmptyStringValue(autoDecisionName, Lang.zh_CN.toString()),WfUtils.getEmptyStringValue(auto, Lang.zh_CN.toString()));
					String twValue = String.format("%s%s", WfUtils.getEmptyStringValue(autoDecisionName, Lang.zh_TW.toString()),WfUtils.getEmptyStringValue(auto, Lang.zh_TW.toString()));
					String enValue = String.format("%s%s", WfUtils.getEmptyStringValue(autoDecisionName, Lang.en_US.toString()),WfUtils.getEmptyStringValue(auto, Lang.en_US.toString()));
					ILocaleString auditName = WfUtils.getMultiLangValue(zhValue, twValue, enValue);
					
					variables.put("auditName", auditName );
					variables.put("auditType", autoDecision.getAuditType());
					
					// 默认以决策名称作为审批意见，有历史意见时使用历史意见
					variables.put("auditMessage", auditName);
					if (WfUtils.isNotEmpty(auditMessage)) {
						variables.put("auditMessage", auditMessage);
					}
					TaskHelper taskHelper = Context.getProcessEngineConfiguration().getTaskHelper();
					taskHelper.autoAudit(execution, task, variables, transfererId);
				}
			} else if ("skip".equals(repeaterModel)) {
				// Skip mode reuses the earlier decision number and records the skip as
				// SameParticipant.
				if (WfUtils.isNotEmpty(hicommentId) && WfUtils.isNotEmpty(hiAuditNumber)) {
					TaskHelper taskHelper = Context.getProcessEngineConfiguration().getTaskHelper();
					Map<String, Object> variables = new HashMap<String, Object>();
					variables.put("auditNumber", hiAuditNumber);
					taskHelper.skipTask(task, transfererId, variables);
					/** 更改执行类型为跳过 **/
					Context.getCommandContext().getHistoryManager().recordActivityExecutionType(execution,
							"skip", "SameParticipant");
				}
			}
		}
	}

	/**
	 * 记录后审控制跳过的操作日志
	 *
	 * @param taskId   任务id
	 * @param nodeName 后序节点名称
	 */
	private void saveOperationLog(Long taskId, ILocaleString nodeName) {

		// Writes a comment-type operation log with terminal background, whose note is prefix, next
		// node name and suffix joined per language without separators.
		CommandContext commandContext = Context.getCommandContext();

		OperationLogEntity operationLog = new OperationLogEntityImpl();
		Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
		operationLog.setTaskId(taskId);
		operationLog.setCreateDate(date);
		operationLog.setType("comment");

		ILocaleString note = WfMultiLangUtils.jointILocaleString(WfUtils.getPromptWordLocaleString("审批人后审控制，与后序节点（", "AuditTaskActivityBehavior_3",
				"bos-wf-engine"), nodeName, "");
		note = WfMultiLangUtils.jointILocaleString(note, WfUtils.getPromptWordLocaleString("）处理人相同", "AuditTaskActivityBehavior_4",
				"bos-wf-engine"), "");
		operationLog.setNote(note);
		operationLog.setTerminalWay("background");
		WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
	}

	/**
	 * 设置节点的任务优先级
	 *
	 * @param taskLevel            节点优先级
	 * @param identityLinkEntities 标识链接
	 * @param task                 任务
	 */
	public static void setTaskPriority(String taskLevel, List<IdentityLinkEntity> identityLinkEntities, TaskEntity task) {
		// Only with identity links: the level's mark supplies the priority; a non-empty value must
		// parse as an integer and goes on the task, while an empty value leaves the task alone and
		// writes null to the links.
		if (WfUtils.isNotEmptyForCollection(identityLinkEntities)) {
			Long taskId = task.getId();
			TaskMarkEntity entity = Context.getCommandContext().getTaskMarkEntityManager()
					.getTaskMarkEntityByNumber(taskLevel);
			if (null != entity) {
				String value = entity.getValue();
				Integer priority = null;
				if (WfUtils.isNotEmpty(value)) {
					priority = Integer.valueOf(value);
					task.setPriority(priority);
				}

				IdentityLinkEntityManager identityLinkEntityManager = Context.getCommandContext()
						.getIdentityLinkEntityManager();

				HistoricIdentityLinkEntityManager hIdentityLinkEntityManager = Context.getCommandContext()
						.getHistoricIdentityLinkEntityManager();
				HistoricIdentityLinkEntity hIdentityLinkEntity = null;
				// Every runtime link and its historic twin, which must exist, get the same
				// priority.
				for (IdentityLinkEntity identityLinkEntity : identityLinkEntities) {
					identityLinkEntity.setPriority(priority);
					identityLinkEntityManager.update(identityLinkEntity);

					hIdentityLinkEntity = hIdentityLinkEntityManager.findById(identityLinkEntity.getId());
					hIdentityLinkEntity.setPriority(priority);
					hIdentityLinkEntityManager.update(hIdentityLinkEntity);
				}
				RuleTaskRelationEntityManager manager = Context.getCommandContext()
						.getRuleTaskRelationEntityManager();

				// One rule-task relation per call records task, mark, mark number as rule type,
				// request user and priority.
				RuleTaskRelationEntity relationEntity = new RuleTaskRelationEntityImpl();
				relationEntity.setTaskid(taskId);
				relationEntity.setMarkid(entity.getId());
				relationEntity.setRuletype(entity.getNumber());
				relationEntity.setUserid(Long.valueOf(RequestContext.get().getUserId()));
				relationEntity.setPriority(priority);
				manager.insert(relationEntity);

			}
		}
	}

	/**
	 * 解析页面配置参数，并保存到任务变量中
	 *
	 * @param userTask 当前的流程节点
	 * @param task     当前的任务实例
	 */
	public static void planSavePageParameter(UserTask userTask, TaskEntity task) {
		// Each page parameter with a value is stored under its number; a value that starts with
		// "${" and matches ${...} as a whole is evaluated against the task, as "${x}" is, while
		// "a${x}" or "${}" stay literal. The map is saved as JSON in task-local pageParameter only
		// when non-empty.
		Map<String, Object> pageParameterMap = new HashMap<>();
		if (null != userTask) {
			BillSetting billSetting = userTask.getBillSetting();
			if (null != billSetting) {
				List<PageParameter> pageParameter = billSetting.getPageParameter();
				if (WfUtils.isNotEmptyForCollection(pageParameter)) {
					String parameterValue = null;
					Object expressionValue = null;
					for (PageParameter p : pageParameter) {
						parameterValue = p.getParameterValue();
						if (WfUtils.isNotEmpty(parameterValue)) {
							// 判断参数值是否是表达式
							if (parameterValue.startsWith("${") && parameterValue.matches("\\$\\{.+\\}")) {
								expressionValue = ExpressionCalculatorUtil.parseValue(null, task, parameterValue, null);
							} else {
								expressionValue = parameterValue;
							}
							pageParameterMap.put(p.getParameterNumber(), expressionValue);
						}
					}
				}
			}
		}
		if (WfUtils.isNotEmptyForMap(pageParameterMap)) {
			task.setVariableLocal("pageParameter", SerializationUtils.toJsonString(pageParameterMap));
		}
	}

	public static Integer getPriorityValueByTaskLevel(Object taskLevel, Long taskId) {
		// 0 unless the level's mark value is set; value "3" gives 3, and a non-numeric value
		// throws NumberFormatException.
		Integer priority = 0;
		String priorityValue = getMarkValueByTaskLevel(taskLevel, taskId);
		if (WfUtils.isNotEmpty(priorityValue)) {
			priority = Integer.valueOf(priorityValue);
		}
		return priority;
	}

	/**
	 * 根据任务级别获取标记值
	 * taskLevel Object - 任务级别对象，可以是字符串、整数等类型。
	 * taskId Long - 任务ID，用于标识特定的任务。
	 */
	public static String getMarkValueByTaskLevel(Object taskLevel, Long taskId) {
		// Mark value for the level, or an empty string when the level is empty or has no mark.
		String priority = "";
		if (WfUtils.isNotEmptyString(taskLevel)) {
			// 获取对应符号的标记实体
			String level = null;
			TaskMarkEntity entity = Context.getCommandContext().getTaskMarkEntityManager()
					.getTaskMarkEntityByNumber(taskLevel.toString());
			if (null != entity) {
				priority = entity.getValue();
				ILocaleString levelILocal = entity.getName();
				if (null != levelILocal) {
					level = levelILocal.getLocaleValue();
				}
			}
		}
		return priority;
	}

	/**
	 * 为任务批量添加操作日志
	 * 
	 * @param commandContext 命令上下文
	 * @param ts             任务的集合
	 * @param variables      参数信息
	 * @param userId         操作人ID
	 */
	public void addOperationLogForTasks(CommandContext commandContext, List<TaskEntity> ts,
			Map<String, Object> variables, Long userId) {
		// Without batchOpType and auditNumber nothing is logged and savedLogMark is removed, so
		// addComment writes its own log instead of linking pre-saved ones. Otherwise each task
		// gets a comment-type log built like its comment, which addComment later links by task id
		// and type.
		if (!WfUtils.isEmptyForCollection(ts) && null != variables) {
			// 既无批量操作类型也无决策编码时不记录
			if (variables.get("batchOpType") == null && variables.get("auditNumber") == null) {
				variables.remove("savedLogMark");
				return;
			}

			for (TaskEntity t : ts) {
				OperationLogEntity operationLog = new OperationLogEntityImpl();
				operationLog.setTaskId(t.getId());
				this.buildLogInfoLikeComment(operationLog, variables, userId, t);
				WfOperationLogUtil.recordOperationLogByIdAndType(commandContext, operationLog,
						t.getProcessInstanceId(), "comment");
			}
		}
	}

	/**
	 * 更新任务处理日志的终端方式
	 * 
	 * @param commandContext 命令上下文
	 * @param taskId         任务
	 * @param terminalWay    终端方式
	 * @param userId         操作人ID
	 */
	public void updateTaskHandleLogForTasks(CommandContext commandContext, Long taskId, Object terminalWay,
			Long userId) {
		// A null terminal way changes nothing; otherwise every handle log of this user on the task
		// gets its text value.
		if (terminalWay != null) {
            QFilter filterTaskId = new QFilter("taskId", "=", taskId);
            QFilter filterUserId = new QFilter("assigneeid", "=", userId);
            QFilter[] filters = { filterTaskId, filterUserId };
            List<TaskHandleLogEntity> taskHandleLogs = commandContext.getTaskHandleLogEntityManager()
                .findByQueryFilters(filters);
            for (TaskHandleLogEntity taskHandleLog : taskHandleLogs) {
                taskHandleLog.setTerminalWay(String.valueOf(terminalWay));
                commandContext.getTaskHandleLogEntityManager()
                .update(taskHandleLog);
            }
		}
	}

	/**
	 * 设置变更日志
	 *
	 * @param commandContext 命令上下文执行
	 * @param variables      变量属性
	 * @param taskEntity     task实体
	 */
	public void updateOperationLogForNote(CommandContext commandContext, Map<String, Object> variables,
			TaskEntity taskEntity) {

		// Rewrites the note of the task's comment-type logs and the sensitive change of its
		// comments from the change info in variables; errors are logged and swallowed so the
		// completion carries on.
		try {
			Map<String, Object> sensitiveInfo = initSensitiveFielsChangeInfo(variables, taskEntity.getBusinessKey(),
					taskEntity.getTaskDefinitionKey());
			if (sensitiveInfo.get(SENSITIVECHANGLOG) != null) {
				OperationLogEntityManager manager = commandContext.getOperationLogEntityManager();
				QFilter qFilter1 = new QFilter("taskid", "=", taskEntity.getId());
				QFilter qFilter2 = new QFilter("procinstid", "=", taskEntity.getProcessInstanceId());
				QFilter qFilter3 = new QFilter("type", "=", "comment");
				QFilter[] filters = { qFilter1, qFilter2, qFilter3 };
				List<OperationLogEntity> entities = manager.findByQueryFilters(filters,
						manager.getSelectFields(), null);
				for (OperationLogEntity entity : entities) {
					entity.setNote((LocaleString) sensitiveInfo.get(SENSITIVECHANGLOG));
					manager.update(entity);
				}
			}

			if (sensitiveInfo.get(SENSITIVECHANGMSG) != null) {
				CommentEntityManager commentEntityManager = commandContext.getCommentEntityManager();
				List<CommentEntity> commentEntitys = commentEntityManager.findCommentsByTaskId(taskEntity.getId());
				for (CommentEntity commentEntity : commentEntitys) {
					commentEntity.setSensitivefieldchange((LocaleString) sensitiveInfo.get(SENSITIVECHANGMSG));
					commentEntityManager.update(commentEntity);
				}
			}
		} catch (Exception e) {
			log.info("updateOperationLogForNote 异常：" + WfUtils.getExceptionStacktrace(e));
		}
	}

	/**
	 * 跟 addComment 构造信息相似
	 *
	 * @param operationLog 操作日志
	 * @param variables    变量
	 * @param userId       用户id
	 * @param taskEntity   task实体
	 */
	private void buildLogInfoLikeComment(OperationLogEntity operationLog, Map<String, Object> variables, Long userId,
			TaskEntity taskEntity) {

		// Same message and assignee rules as addComment, but the terminal comes from the variable
		// only, with no client fallback, and the sensitive log becomes the note.
		Object auditMessage = variables.get("auditMessage");
		ILocaleString message = null;
		if (auditMessage instanceof Map) {
			message = LocaleString.fromMap((Map) auditMessage);
		} else {
			// 如果值不是 Map 格式的，即为以前的单语言数据，或者是历史数据
			message = WfUtils.getMultiLangValue(auditMessage != null ? auditMessage.toString() : "");
		}
		operationLog.setNOpinion(message);
		operationLog.setResultNumber((String) variables.get("auditNumber"));
		ILocaleString result = WfUtils.getLocaleStringVariable(variables, "auditName");
		operationLog.setResultName(result);
		operationLog.setDecisionType((String) variables.get("auditType"));

		operationLog.setTerminalWay((String) variables.get("terminal"));
		Map<String, Object> sensitiveInfo = initSensitiveFielsChangeInfo(variables, taskEntity.getBusinessKey(),
				taskEntity.getTaskDefinitionKey());// 获取敏感字段信息
		if (sensitiveInfo.get(SENSITIVECHANGLOG) != null) {
			operationLog.setNote((LocaleString) sensitiveInfo.get(SENSITIVECHANGLOG));
		}

		if (WfUtils.isNotEmptyString(variables.get("assignee"))) {
			Object obj = variables.get("assignee");
			if (obj instanceof ILocaleString && !WfUtils.isEmpty(((ILocaleString) obj).toString())) {
				operationLog.setAssignee((ILocaleString) obj);
			} else if (obj instanceof String) {
				ILocaleString localStr = new LocaleString();
				localStr.setLocaleValue((String) obj);
				if (!WfUtils.isEmpty(localStr.toString())) {

					operationLog.setAssignee(localStr);
				}
			}
		} else if (userId != null && userId > 0L) {
			ILocaleString userName = WfUtils.findUserName(userId);
			if (userName != null && !WfUtils.isEmpty(userName.toString())) {
				operationLog.setAssignee(userName);
			}
		}
	}

	/**
	 * 循环直到找到对应的相邻节点
	 *
	 * @param lastNodes         lastNodes
	 * @param processInstanceId 流程实例ID
	 * @param currentActInstId  当前的 Inst ID
	 * @return List<HistoricActivityInstanceEntity>
	 */
	public List<HistoricActivityInstanceEntity> loopAdjacentNode(List<HistoricActivityInstanceEntity> lastNodes,
			Long processInstanceId, Long currentActInstId) {

		// Like preLoop, collects the nearest earlier handled nodes, but walks past more node kinds
		// (wait tasks, gateways, subprocesses, SSCApprover and SSCImageUpload nodes), passes over
		// missing activities, and restarts from the previous instance of a node that was itself a
		// reject target.
		HistoricActivityInstanceEntityManager hisActivityManager = Context.getCommandContext()
				.getHistoricActivityInstanceEntityManager();
		// 找到流入当前节点的连线
		List<HistoricActivityInstanceEntity> lastSeqFlows = hisActivityManager.findByTargetId(processInstanceId,
				currentActInstId);

		if (WfUtils.isEmptyForCollection(lastSeqFlows)) {
			HistoricActivityInstanceEntity entity = hisActivityManager.findById(currentActInstId);
			if (entity != null && BpmnModelUtil.instanceofYunzhijiaTask(entity.getActivityType())) {
				lastSeqFlows.add(hisActivityManager.findById(entity.getSourceElementId()));
			}
		}

		for (HistoricActivityInstanceEntity seqFlow : lastSeqFlows) {
			// 只沿连线向前查找，遇到非连线或开始节点时停止
			if (!("SequenceFlow".equalsIgnoreCase(seqFlow.getActivityType()))
					|| "StartSignalEvent".equalsIgnoreCase(seqFlow.getActivityType())) {
				break;
			}

			HistoricActivityInstanceEntity activity = hisActivityManager.findById(seqFlow.getSourceElementId());

			if (activity == null) {
				continue;
			}
			boolean loop = false;

			if ("byAuto".equals(activity.getExecutionType())
					&& BpmnModelUtil.instanceofAuditTask(activity.getActivityType())) {// 自动审批
				// Only automatic audits without an assignee are walked past, unless the automatic
				// decision is a reject and participants act as the auditor; the ternary yields the
				// current false in that case and true otherwise.
				if (WfUtils.isEmpty(activity.getAssigneeId())) { // 无处理人的自动审批节点
					BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(null, processInstanceId);
					AuditTask autoAuditTask = (AuditTask) bpmnModel.getFlowElement(activity.getActivityId());
					loop = autoAuditTask.getAutoAudit() != null
							&& "reject".equalsIgnoreCase(BpmnModelUtil.getDecisionType(autoAuditTask,
									autoAuditTask.getAutoAudit().getAutoDecisionWhenMatch()))
							&& autoAuditTask.getAutoAudit().getParticipantAsAutoAuditor() ? loop : true;
				}
			} else {
			loop = "skip".equals(activity.getExecutionType())
                || BpmnModelUtil.instanceofAutoTask(activity.getActivityType())
                || BpmnModelUtil.instanceofNotifyTask(activity.getActivityType())
                || BpmnModelUtil.isInstanceof(activity.getActivityType(), "WaitTask")
                || BpmnModelUtil.isInstanceof(activity.getActivityType(), "Gateway")
                || BpmnModelUtil.isInstanceof(activity.getActivityType(), "SubProcess")
                || BpmnModelUtil.instanceofSSCApprover(activity.getActivityType())
                || BpmnModelUtil.instanceofSSCImageUpload(activity.getActivityType())
                || "jump".equals(activity.getExecutionType());
			}

			if (loop) {
				this.loopAdjacentNode(lastNodes, processInstanceId, activity.getId());
			} else {
				// For such a node the walk restarts from the newest earlier instance of the same
				// activity, from B created at t1 when the current B was created at t2 after t1;
				// with no earlier instance this branch adds nothing.
				if (this.isRejectActivity(activity)) {

					String activityId = activity.getActivityId();
					Date createDate = activity.getCreateDate();
					List<HistoricActivityInstanceEntity> rejectNodes = this.getBackRejectNode(processInstanceId,
							activityId, createDate);

					if (!rejectNodes.isEmpty()) {
						Long id = rejectNodes.get(0).getId();
						this.loopAdjacentNode(lastNodes, processInstanceId, id);
					}

				} else {
					lastNodes.add(activity);
				}
			}
		}

		return lastNodes;
	}

	/**
	 * 判断当前节点是否为回退的节点
	 *
	 * @param lastNode 当前节点
	 * @return 是否为回退的节点
	 */
	private boolean isRejectActivity(HistoricActivityInstanceEntity lastNode) {
		// True when the node's own task (parent task for YunzhijiaTask) has reject as its first
		// comment's decision type and that task's nextNodeId list contains this node's own
		// activity id, compared ignoring case.
		if (lastNode != null) {
			Long taskId = null;
			String curNodeId = lastNode.getActivityId();
			if (BpmnModelUtil.instanceofYunzhijiaTask(lastNode.getActivityType())) {
				taskId = lastNode.getParentTaskId();
			} else if (BpmnModelUtil.instanceofAuditTask(lastNode.getActivityType())) {
				taskId = lastNode.getTaskId();
			}

			if (WfUtils.isNotEmpty(taskId)) {
				// 通过节点id,查询选择意见类型是否为驳回
				CommentEntityManager commentEntityManager = Context.getCommandContext().getCommentEntityManager();
				List<CommentEntity> list = commentEntityManager.findCommentsByTaskId(taskId);
				if (list != null && !list.isEmpty() && "reject".equals(list.get(0).getDecisionType())) {
					// 查询选项此时通过的节点
					HistoricVariableInstanceEntity task = Context.getCommandContext()
							.getHistoricVariableInstanceEntityManager()
							.findHistoricVariableInstancesByTaskIdAndVarName(taskId, "nextNodeId");
					if (task != null && task.getValue() != null) {

						String value = (String) task.getValue();
						String[] nids = value.split("\\,");

						for (String nid : nids) {
							// 如果当前节点为驳回的节点,返回true

							if (curNodeId.equalsIgnoreCase(nid)) {
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}

	public List<HistoricActivityInstanceEntity> getBackRejectNode(Long processInstanceId, String activityId,
			Date createDate) {
		// Earlier instances of the activity in the instance, created before the date, newest
		// first.
		HistoricActivityInstanceEntityManager hisActivityManager = Context.getCommandContext()
				.getHistoricActivityInstanceEntityManager();

		QFilter proFilter = new QFilter("processinstanceid", "=", processInstanceId);
		QFilter dateFilter = new QFilter("createdate", "<", createDate);
		QFilter actFilter = new QFilter("activityid", "=", activityId);

		return hisActivityManager.findByQueryFilters(new QFilter[] { proFilter, dateFilter, actFilter }, "",
				"createdate desc");
	}

	/**
	 * 删除未处理的协办任务
	 *
	 * @param commandContext 命令上下文
	 * @param tasks          任务集
	 */
	public void deleteUndealCoordinateTask(CommandContext commandContext, List<TaskEntity> tasks) {
		// For YunzhijiaTask tasks only: the users of coordinate-type links lose their to-dos,
		// their runtime and historic coordinate links on the task, and the coordinate rule
		// relations; other link types stay.
		if (CollectionUtils.isEmpty(tasks)) {
			return;
		}

		for (TaskEntity task : tasks) {
			if ("YunzhijiaTask".equals(task.getCategory())
					&& !CollectionUtils.isEmpty(task.getIdentityLinks())) {
				List<IdentityLinkEntity> identityLinks = task.getIdentityLinks();
				List<Long> userIds = new ArrayList<>(identityLinks.size());
				for (IdentityLinkEntity identityLink : identityLinks) {
					if ("coordinate".equals(identityLink.getType())) {
						userIds.add(identityLink.getUserId());
					}
				}

				if (!userIds.isEmpty()) {
					Long taskId = task.getId();

					// 清协办待办
					QFilter taskFilter = new QFilter("taskid", "=", taskId);
					QFilter typeFilter = new QFilter("type", "=", "coordinate");
					commandContext.getMessageService().deleteToDo(taskId, userIds);

					// 清协办人处理信息
					QFilter userFilter = new QFilter("userid", "in", userIds);
					commandContext.getIdentityLinkEntityManager()
							.deleteByFilters(new QFilter[] { taskFilter, typeFilter, userFilter });
					commandContext.getHistoricIdentityLinkEntityManager()
							.deleteByFilters(new QFilter[] { taskFilter, typeFilter, userFilter });
					userFilter = new QFilter("userid", "in", userIds);
					QFilter ruleTypeFilter = new QFilter("ruletype", "=", "coordinate");
					commandContext.getRuleTaskRelationEntityManager()
							.deleteByFilters(new QFilter[] { taskFilter, ruleTypeFilter, userFilter });
				}
			}
		}

	}
}
