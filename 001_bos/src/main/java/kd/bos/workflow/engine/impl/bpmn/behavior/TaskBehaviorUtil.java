/*
 * Builds workflow task entities for user-task nodes, records audit-point instances for a node, and
 * applies delegation settings to a task's participants. Two task builders fill a TaskEntity from
 * the node model and the execution: buildTaskEntity fully, buildTaskEntityForNextNode with fewer
 * fields and results cached in the command context; buildTaskEntityWithParticipant adds computed
 * participants on top of the second. Every method that reaches storage or configuration takes the
 * CommandContext from Context, so an active engine command is needed. taskDelegate expects the
 * task's identity links to exist already; it then resolves delegation chains, filters the
 * trustees, writes links and names, and logs the result.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.bpmn.model.AllowNextPersonSettingModel;
import kd.bos.workflow.bpmn.model.AuditPoint;
import kd.bos.workflow.bpmn.model.AuditPointModel;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.AutoCoordinate;
import kd.bos.workflow.bpmn.model.AutoCoordinateModel;
import kd.bos.workflow.bpmn.model.BillSetting;
import kd.bos.workflow.bpmn.model.BillSubjectModel;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CustomParam;
import kd.bos.workflow.bpmn.model.ExpireModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.Variable;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.identity.User;
import kd.bos.workflow.engine.impl.bpmn.helper.BPMNUtil;
import kd.bos.workflow.engine.impl.calculator.BillSubjectCalculator;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.calculator.LastAssigneeMacroParserImpl;
import kd.bos.workflow.engine.impl.calculator.MacroParser;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.GetParticipantByInstanceFirstCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.el.ExpressionManager;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterOperationMetaEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.impl.util.WorkCalendarUtil;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.engine.rule.util.ExpressionPropUtils;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.engine.task.auditpoint.AuditPointCheckResult;
import kd.bos.workflow.engine.task.auditpoint.AuditPointType;
import kd.bos.workflow.exception.WFIllegalArgumentException;

import org.apache.commons.lang.StringUtils;

public class TaskBehaviorUtil{
	/**
	 * Separator for the "submit,reject" validate-operation pair and for every comma-joined list
	 * here: team member ids, member names and operation-log assignee ids and names.
	 */
	public static final String SPLITFORVALIDATEOPERATION = ",";
	/**
	 * Matches "<submit>,<reject>", where each side may be empty, a brace block or a run of
	 * letters, digits and underscores. Group 1 is the submit side and group 4 the reject side, so
	 * "{a,b},c" gives "{a,b}" and "c"; the lazy brace match lets a block hold commas.
	 */
	private static final String REGEX = "^((\\{.+?\\})|([a-zA-Z_\\d]+))?,((\\{.+?\\})|([a-zA-Z_\\d]+))?$";
	/**
	 * Key under which getAuditPointRuleResult stores the Boolean rule outcome.
	 */
	private static final String ISPASSED = "isPassed";
	/**
	 * Marks the last segment of a participant display format; updateIdentityLink drops everything
	 * from the last occurrence on before its containment check.
	 */
	private static final char TRUSTNAMEFORMATSTR = '|';
	/**
	 * Custom parameter numbers are split on this; only the part before the first underscore
	 * becomes the key in the "extras" control map.
	 */
	private static final String SPLITSTR = "_";
	protected static Log logger = LogFactory.getLog(TaskBehaviorUtil.class);

	// 按规则创建，计算好参与人之后创建待办
	public static TaskEntity buildTaskEntityWithParticipant(DelegateExecution execution, UserTask userTask,
			Map<String, String> nodeIdMapAuditNumber, Map<String, String> nodeIdMapAgreePersonId, String lastAssign,
			Map<String, String> nodeIdMapExecutionType) {
		// The lighter builder is used here, so due date, priority and sender fields are not set on
		// this path.
		TaskEntity task = buildTaskEntityForNextNode(execution, userTask);
		try {
			((ExecutionEntity) execution).setCurrentTaskOnly(task);
			CommandContext commandContext = Context.getCommandContext();
			ParticipantCalculator participantCalculator = commandContext.getProcessEngineConfiguration()
					.getParticipantCalculator();
			// The four maps and lastAssign are passed through unchanged; this method does not read
			// them.
			List<Long> userIds = participantCalculator.getNextTaskUsers(task.getProcessDefinitionId(),
					task.getProcessInstanceId(), task.getTaskDefinitionKey(), task.getBusinessKey(), execution,
					nodeIdMapAuditNumber, nodeIdMapAgreePersonId, lastAssign, nodeIdMapExecutionType);
			// allowNoneParticipant is false when the node or its participant setting is missing,
			// so an empty result then writes no currentParticipant variable.
			updateParticipantVariable(task, userIds,
					userTask != null && userTask.getParticipant() != null
							? userTask.getParticipant().isAllowNoneParticipant() : false);
		} catch (Exception e) {
			// The node name is logged only when a node is present; the exception is rethrown in
			// every case, so no partly built task is returned.
			if (userTask != null) {
				logger.error(
						String.format("节点[%s]计算参与人出错,错误信息[%s]", userTask.getName(), e.getMessage()));
			}
			throw e;
		}
		return task;
	}

	/**
	 * Builds a full task for a node: unlike buildTaskEntityForNextNode it evaluates due date and
	 * priority, takes the entity number from the execution, fills starter and sender names, and
	 * writes validate operation and control JSON. The node's bill setting is dereferenced with no
	 * null check, so it must be present.
	 */
	public static TaskEntity buildTaskEntity(DelegateExecution execution, UserTask userTask) {
		CommandContext commandContext = Context.getCommandContext();
		TaskEntityManager taskEntityManager = commandContext.getTaskEntityManager();
		TaskEntity task = taskEntityManager.create();
		ExecutionEntity branchExecution = (ExecutionEntity) execution;
		task.setExecution((ExecutionEntity) execution);
		task.setTaskDefinitionKey(userTask.getId());
		task.setProcessDefinitionId(execution.getProcessDefinitionId());
		task.setProcessInstanceId(execution.getProcessInstanceId());
		task.setExecutionId(execution.getId());
		task.setProcessType(((ExecutionEntity) execution).getProcessType());
		String activeTaskDescription = null;
		ExpireModel activeTaskDueDate = null;
		String activeTaskPriority = null;
		String activeTaskFormKey = null;
		String activeTaskMobileFormKey = null;
		String activeTaskProcessingPage = null;
		String activeTaskProcessingMobilePage = null;
		boolean activeTaskDisplay = true;

		ProcessEngineConfigurationImpl processEngineConfiguration = Context.getProcessEngineConfiguration();
		ExpressionManager expressionManager = processEngineConfiguration.getExpressionManager();
		TaskHelper taskHelper = processEngineConfiguration.getTaskHelper();

		activeTaskDescription = userTask.getDocumentation();

		activeTaskDueDate = userTask.getExpireModel();

		activeTaskPriority = userTask.getPriority();

		activeTaskFormKey = userTask.getBillSetting().getFormKey();
		activeTaskMobileFormKey = userTask.getBillSetting().getMobilFormKey();

		activeTaskProcessingPage = userTask.getProcessingPage();
		activeTaskProcessingMobilePage = userTask.getProcessingMobilePage();

		activeTaskDisplay = !userTask.isHideTaskInCenter();

		// The name comes from the add-sign name or the multi-language node name, see getTaskName.
		task.setName(getTaskName(execution, userTask, expressionManager));
		task.setDescription(getTaskDescription(execution, activeTaskDescription, expressionManager));
		// Returns null unless the node's expire switch is on and a time is set.
		task.setDueDate(getTaskDueDate(execution, userTask, expressionManager));
		task.setPriority(getTaskPriority(execution, expressionManager, userTask.getPriority()));
		task.setFormKey(getTaskFormKey(execution, expressionManager, activeTaskFormKey));
		String businessKey = execution.getBusinessKey();
		String entityNumber = branchExecution.getEntityNumber();
		task.setBusinessKey(businessKey);
		task.setEntityNumber(entityNumber);
		// Bill type and entity name come from the entity number and business key, not from the
		// node.
		setEntityProperties(task, entityNumber, businessKey);
		task.setSource("WF");
		if (WfUtils.isNotEmpty(activeTaskMobileFormKey)) {
			task.setMobileFormKey(activeTaskMobileFormKey);
		}
		String processingPage = activeTaskProcessingPage;
		task.setProcessingPage(processingPage);
		String processingMobilePage = activeTaskProcessingMobilePage;
		task.setProcessingMobilePage(processingMobilePage);

		// 设置任务类型完全人工
		task.setExecutionType("byHand");
		task.setHandleState("willHandled");
		// A node that the task helper reports as a reject target for this activity instance starts
		// as "dismissed" instead of "willHandled".
		if (taskHelper.isRejectTask(execution.getProcessInstanceId(), execution.getCurrentActInstId(),
				userTask.getId())) {
			task.setHandleState("dismissed");
		}
		// 发起人默认只有流程实例上有startUserId，如果节点上没有则取流程实例上的
		Long startUserId = branchExecution.getStartUserId();
		if (WfUtils.isEmpty(startUserId)) {
			ExecutionEntity mainExecution = branchExecution.getProcessInstance();
			if (null != mainExecution) {
				startUserId = mainExecution.getStartUserId();
			}
		}
		task.setStarterId(startUserId);
		// The starter name is looked up on every call here; buildTaskEntityForNextNode caches it
		// in the command context.
		task.setStartName(WfUtils.findUserName(startUserId));
		task.setStartNameFormat(branchExecution.getStarUserNameFormat());
		// 设置上一节点处理人默认值
		try {
			// Sender ids come from the "lastAssignee" macro; localized sender names are available
			// only from the LastAssigneeMacroParserImpl implementation, so another parser leaves
			// the name fields unset.
			MacroParser macroParser = processEngineConfiguration.getMacroParser("lastAssignee");
			String senderIds = (String) macroParser.parseMacro(task.getExecution());
			task.setSenderId(senderIds);
			if (macroParser instanceof LastAssigneeMacroParserImpl) {
				Map<String, ILocaleString> senderNamesMap = ((LastAssigneeMacroParserImpl) macroParser)
						.getAssigneeNameFormat(task.getExecution());
				ILocaleString senderNames = senderNamesMap.get("senderNames");
				ILocaleString senderNameFormats = senderNamesMap.get("senderNameFormats");
				task.setSenderName(senderNames);
				task.setSenderNameFormat(senderNameFormats);
			}
		} finally {
			// Runs even when parsing throws, so the "lastAssignee" attribute set during parsing
			// does not carry over to later work in the same command context.
			commandContext.removeAttribute("lastAssignee");
		}
		task.setDisplay(activeTaskDisplay);
		task.setEndType(getTaskEndType(userTask));
		task.setCategory(userTask.getType());

		// Node variables start with their default values; auditNumber prefers the node's default
		// option number.
		task.setTransientVariablesLocal(processVariables(userTask.getVariables(), userTask));
		task.setYzjGroupId("0");
		task.setBillNo(branchExecution.getBillNo());

		// The business trace number is copied only when the execution holds a "biztraceno"
		// variable, converted with String.valueOf.
		Object bizTraceNo = execution.getVariable("biztraceno");
		if (bizTraceNo != null) {
			task.setBizTraceNo(String.valueOf(bizTraceNo));
		}

		// Only audit-type nodes get a validate operation, stored as "submit,reject" and split
		// again by getValidateOpByAuditTypeForTask; with "save" and "unaudit" the task holds
		// "save,unaudit".
		if (BpmnModelUtil.instanceofAuditTask(userTask.getType())) {
			BillSetting billSetting = userTask.getBillSetting();
			if (billSetting != null) {
				String operationWhenSubmit = billSetting.getOperationWhenSubmit();
				String operationWhenReject = billSetting.getOperationWhenReject();
				if (WfUtils.isNotEmpty(operationWhenSubmit) || WfUtils.isNotEmpty(operationWhenReject)) {
					String validateOperation = operationWhenSubmit + SPLITFORVALIDATEOPERATION + operationWhenReject;
					task.setValidateOperation(validateOperation);
				}
			}
		}

		buildControl(userTask, task);

		return task;
	}

	/**
	 * Serializes node options into the task's control JSON under "extras", "circulate" and
	 * "transfer". "transfer" is added unconditionally, so every task built here gets a control
	 * string.
	 */
	private static void buildControl(UserTask element, TaskEntity task) {

		Map<String, Object> map = new HashMap<>();

		// extras
		List<CustomParam> nodeCustomParams = element.getCustomParams();

		if (nodeCustomParams != null && nodeCustomParams.size() > 0) {
			Map<String, Object> controlMap = new HashMap<String, Object>();
			for (CustomParam customParam : nodeCustomParams) {
				String number = customParam.getNumber();
				// Numbers without an underscore are ignored, and so are numbers whose prefix is
				// empty, such as "_x".
				if (WfUtils.isNotEmpty(number) && number.contains(SPLITSTR)) {
					String[] strArray = number.split(SPLITSTR);
					if (WfUtils.isNotEmptyForArrays(strArray)) {
						number = strArray[0];
						if (WfUtils.isNotEmpty(number)) {
							// The first value per prefix is kept unless a later one is "true".
							// Example: "approve_a"="false" then "approve_b"="true" yields extras
							// {approve:"true"}; in reverse order it is also "true".
							if (controlMap.get(number) == null || ("true").equals(customParam.getValue())) {
								controlMap.put(number, customParam.getValue());
							}
						}
					}
				}
			}
			if (WfUtils.isNotEmptyForMap(controlMap)) {
				map.put("extras", controlMap);
			}
		}
		if (null != element) {
			if (null != element.getCirculateModel()) {
				map.put("circulate", String.valueOf(element.getCirculateModel().isCirculateWhenMatch()));
			}
		}
		map.put("transfer", element.isAllowTransfer());

		if (!map.isEmpty()) {
			task.setControl(SerializationUtils.toJsonString(map));
		}
	}

	/**
	 * Turns an evaluated expire value into "<whole number><unit>" for expireGetDueDate. Number 2.9
	 * with unit "d" gives "2d"; string "-3" gives "-3d"; string "2.5" gives "2d"; any other type
	 * or text gives "", which means no due date.
	 */
	private static String getExpire(Object expireObject, String timeType) {
		String expire = "";
		if (expireObject instanceof Number) {
			long expireLong = ((Number) expireObject).longValue();
			expire = expireLong + timeType;
		}
		else if (expireObject instanceof String) {
			try {
				String str = expireObject.toString().trim();
				if (str.matches("^-?\\d+$")) {
					Long expireObjectLong = Long.valueOf(str.trim());
					expire = expireObjectLong + timeType;
				} else if (str.matches("^(-?\\d+)(\\.\\d+)?$")) {
					BigDecimal expireObjectBigDecimal = new BigDecimal(str);
					expire = expireObjectBigDecimal.longValue() + timeType;
				}
			} catch (NumberFormatException e) {
				return expire;
			}
		}

		return expire;
	}

	// 根据下一节点信息生成任务
	public static TaskEntity buildTaskEntityForNextNode(DelegateExecution execution, UserTask userTask) {
		CommandContext commandContext = Context.getCommandContext();
		TaskEntityManager taskEntityManager = commandContext.getTaskEntityManager();
		TaskEntity task = taskEntityManager.create();
		ExecutionEntity mainExecution = ((ExecutionEntity) execution).getProcessInstance();
		task.setExecution((ExecutionEntity) execution);
		task.setTaskDefinitionKey(userTask.getId());
		task.setProcessDefinitionId(execution.getProcessDefinitionId());
		task.setProcessInstanceId(execution.getProcessInstanceId());
		task.setExecutionId(execution.getId());
		ProcessEngineConfigurationImpl processEngineConfiguration = Context.getProcessEngineConfiguration();
		ExpressionManager expressionManager = processEngineConfiguration.getExpressionManager();
		String activeTaskDescription = userTask.getDocumentation();
		String activeTaskFormKey = userTask.getBillSetting().getFormKey();
		// Add-sign nodes take their name from the dynamic resources stored for this process
		// instance; other nodes use the regular name lookup.
		if (userTask.isAddSign()) {
			task.setName(getTaskName(commandContext, execution, userTask));
		} else {
			task.setName(getTaskName(execution, userTask, expressionManager));
		}
		task.setDescription(activeTaskDescription);
		task.setFormKey(activeTaskFormKey);
		task.setSource("WF");
		String businessKey = execution.getBusinessKey();
		String entityNumber = userTask.getEntityNumber();
		task.setBusinessKey(businessKey);
		task.setEntityNumber(entityNumber);
		setEntityProperties(task, entityNumber, businessKey);
		// 设置任务类型完全人工
		task.setExecutionType("byHand");
		task.setHandleState("willHandled");
		if (BpmnModelUtil.instanceofAuditTask(userTask.getType())) {
			task.setHandleState("willApproval");
		}
		task.setStarterId(mainExecution.getStartUserId());
		// The cache key does not include the process instance, so within one command context every
		// call reuses the first starter name resolved.
		ILocaleString startName = (ILocaleString) commandContext.getResoledResult("buildTask_startName");
		if (startName == null && mainExecution != null) {
			startName = WfUtils.findUserName(mainExecution.getStartUserId());
			commandContext.setResolvedResult("buildTask_startName", startName);
		}
		task.setStartName(startName);

		task.setCategory(userTask.getType());

		task.setTransientVariablesLocal(processVariables(userTask.getVariables(), userTask));
		task.setYzjGroupId("0");
		// Key example: entity "demo_bill" with business key "1001" gives
		// "demo_bill.1001.buildTask_billno". An empty bill number is stored but counts as a miss,
		// so it is looked up again on the next call.
		String billnoKey = entityNumber + '.' + businessKey + ".buildTask_billno";
		String billno = (String) commandContext.getResoledResult(billnoKey);
		if (WfUtils.isEmpty(billno)) {
			billno = getTaskBillNo(entityNumber, businessKey);
			commandContext.setResolvedResult(billnoKey, billno);
		}
		task.setBillNo(billno);
		// The id returned by the group helper becomes the task's group number.
		Long id = TaskHelper.addGroupInfo(task, mainExecution);
		task.setGroupNumber(id);	
		return task;
	}

	@SuppressWarnings("unchecked")
	private static void setEntityProperties(TaskEntity task, String entityNumber, String businessKey) {
		Map<String, Object> entityProperties = WfUtils.getEntityProperties(entityNumber, businessKey);
		if (!entityProperties.isEmpty()) {
			String billType = (String) entityProperties.get("billType");
			if (WfUtils.isNotEmpty(billType)) {
				task.setBillType(billType);
			}
			LocaleString entityName = (LocaleString) entityProperties.get("entityName");
			if (WfUtils.isNotEmpty(entityName)) {
				task.setEntityName(entityName);
			}
		}
	}

	/**
	 * Returns the configured text as is; no expression is evaluated.
	 */
	public static String getTaskDescription(DelegateExecution execution, String activeTaskDescription,
			ExpressionManager expressionManager) {
		return activeTaskDescription;
	}

	/**
	 * Returns the configured form key as is; no expression is evaluated.
	 */
	public static String getTaskFormKey(DelegateExecution execution, ExpressionManager expressionManager,
			String activeTaskFormKey) {
		return activeTaskFormKey;
	}

	/**
	 * Bill tasks always end on "pc"; other nodes use their configured end type, with "all" when it
	 * is blank.
	 */
	public static String getTaskEndType(UserTask userTask) {
		if (userTask instanceof BillTask) {
			return "pc";
		}
		if (WfUtils.isEmpty(userTask.getEndType())) {
			return "all";
		}
		return userTask.getEndType();
	}

	/**
	 * Evaluates the priority text as an expression against the execution. A String result is
	 * parsed ("5" gives 5), a Number is truncated (2.7 gives 2), any other type throws, and empty
	 * text or a null result gives 0.
	 */
	public static int getTaskPriority(DelegateExecution execution, ExpressionManager expressionManager,
			String activeTaskPriority) {
		Object priority;
		int taskPriority = 0;

		if (StringUtils.isNotEmpty(activeTaskPriority)) {
			priority = expressionManager.createExpression(activeTaskPriority).getValue(execution);

			if (priority != null) {
				if (priority instanceof String) {
					try {
						taskPriority = Integer.parseInt((String) priority);
					} catch (NumberFormatException e) {
						throw new WFIllegalArgumentException("Priority does not resolve to a number: " + priority, e);
					}
				} else if (priority instanceof Number) {
					taskPriority = ((Number) priority).intValue();
				} else {
					throw new WFIllegalArgumentException(
							"Priority expression does not resolve to a number: " + activeTaskPriority);
				}
			}
		}
		return taskPriority;
	}

	/**
	 * 设置的到期时间，如果多个取第一个有值的时间
	 * 
	 * @param execution
	 * @param userTask
	 * @param expressionManager
	 * @return 到期时间
	 */
	public static Date getTaskDueDate(DelegateExecution execution, UserTask userTask,
			ExpressionManager expressionManager) {
		Date taskDueDate = null;
		Object dueDate;

		// Nothing is computed unless the expire switch is on and an expire time is set; otherwise
		// the result is null.
		ExpireModel activeTaskDueDate = userTask.getExpireModel();
		if ((activeTaskDueDate != null) && activeTaskDueDate.isExpirebtn()
				&& WfUtils.isNotEmpty(activeTaskDueDate.getExpireTime())) {
			String expire = activeTaskDueDate.getExpireTime();
			String type = activeTaskDueDate.getExpireType();
			String timeType = activeTaskDueDate.getTimeUnit();
			String expressionType = activeTaskDueDate.getExpressionType();

			// Plugin type: the external time-control interface is called with the configured text,
			// and its result plus the unit becomes the expire string.
			if ("plugin".equals(type)) {
				expire = String.valueOf(ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.TIMECONTROL, expire, execution))
						+ timeType;
			} else if ("expression".equals(type) && expire.startsWith("${")) {
				Object expireObject = expressionManager.createExpression(expire).getValue(execution);
				// For a list result, the first element whose String.valueOf is non-empty is used;
				// when the expression is date-typed, that element is returned as the date
				// directly.
				if (expireObject instanceof List<?>) {
					List<?> expireList = (List<?>) expireObject;
					for (int i = 0; i < expireList.size(); i++) {
						String expireSingle = String.valueOf(expireList.get(i));
						if (WfUtils.isNotEmpty(expireSingle)) {
							if (ExpressionPropUtils.isExpressionDateType(expressionType)) {
								return directGetDate(expireList.get(i));
							}
							expire = getExpire(expireList.get(i), timeType);
							break;
						}
					}
				} else {
					// A date-typed expression bypasses the unit arithmetic; a date string is
					// parsed as yyyy-MM-dd.
					if (ExpressionPropUtils.isExpressionDateType(expressionType)) {
						return directGetDate(expireObject);
					}
					expire = getExpire(expireObject, timeType);
				}
			}
			// 固定时间设置
			else if ("fixedValue".equals(type)) {
				// Fixed values simply gain the unit, so "3" with "d" becomes "3d".
				expire = expire + timeType;
			}

			if (WfUtils.isNotEmpty(expire)) {
				// expireGetDueDate returns null for a leading "0" or for text it cannot parse,
				// which leaves the task without a due date.
				dueDate = expireGetDueDate(expire);
				if (dueDate != null) {
					if (dueDate instanceof Date) {
						taskDueDate = (Date) dueDate;
					} else {
						throw new WFIllegalArgumentException(
								"Due date expression does not resolve to a Date or Date string: " + activeTaskDueDate);
					}
				}
			}
		}
		return taskDueDate;
	}

	/***
	 * 时间直接去转换
	 *
	 * @param expireObject
	 * @return
	 */
	private static Date directGetDate(Object expireObject) {
		Date expireDate = null;
		try {
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			if (expireObject instanceof Date) {
				expireDate = (Date) expireObject;
			} else if (expireObject instanceof String) {
				expireDate = dateFormat.parse(expireObject.toString().trim());
			}
		} catch (ParseException ex) {
			logger.error(WfUtils.getExceptionStacktrace(ex));
		}
		return expireDate;
	}

	/**
	 * Used for add-sign nodes. It loads the dynamic resources of this process instance and
	 * activity instance, parses each resource's content for every supported language as a BPMN
	 * model, and takes the node's name from it. A later resource overwrites an earlier one per
	 * language; no match leaves the LocaleString empty.
	 */
	private static ILocaleString getTaskName(CommandContext commandContext, DelegateExecution execution,
			UserTask userTask) {
		ILocaleString taskName = new LocaleString();
		DynamicResourceEntityManager dynamicResourceEntityManager = commandContext.getProcessEngineConfiguration()
				.getDynamicResourceEntityManager();
		dynamicResourceEntityManager.findByActivityId(execution.getProcessInstanceId(),
				execution.getCurrentActivityId());
		QFilter q1 = new QFilter("processinstanceid", "=", execution.getProcessInstanceId());
		QFilter q2 = new QFilter("activityinstanceid", "=", execution.getCurrentActInstId());
		List<DynamicResourceEntity> dynamicResourceEntities = dynamicResourceEntityManager
				.findByQueryFilters(new QFilter[] { q1, q2 });
		if ((dynamicResourceEntities != null) && !dynamicResourceEntities.isEmpty()) {
			for (DynamicResourceEntity dynamicResourceEntity : dynamicResourceEntities) {
				ILocaleString contentString = dynamicResourceEntity.getContent();
				for (Lang lang : WfUtils.getSupportLangs()) {
					String key = lang.name();
					String content = contentString.get(key);
					BpmnModel dynBpmnModel = ProcessDefinitionUtil.getBpmnModel(content);
					FlowElement flowElement = dynBpmnModel.getFlowElement(userTask.getId());
					if (flowElement != null) {
						taskName.put(key, flowElement.getName());
					}
				}
			}
		}
		return taskName;
	}

	/**
	 * The business key must be non-null because it is trimmed; a blank key gives a null subject.
	 */
	public static ILocaleString getTaskSubject(UserTask userTask, TaskEntity task, String businessKey,
			String entityNumber) {
		ILocaleString subject = null;
		if (StringUtils.isNotEmpty(businessKey.trim())) {
			BillSubjectCalculator billSubjectCalculator = Context.getCommandContext().getProcessEngineConfiguration()
					.getBillSubjectCalculator();
			List<BillSubjectModel> billSubjectModels = userTask.getSubject();
			subject = billSubjectCalculator.getSubjectByBillSubjectModel(billSubjectModels, businessKey, entityNumber,
					task);
		}
		return subject;
	}

	/**
	 * Loads only the fields needed: number and name for base data, the bill number field for
	 * bills, and no field list for other entity types. It then delegates to the entity-type
	 * overload.
	 */
	public static String getTaskBillNo(String entityNumber, String businessKey) {
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
		// 判断entitytype
		String fields = null;
		if (entityType instanceof BasedataEntityType) {
			// 基础资料，取基础资料编码和基础资料名称
			String number = ((BasedataEntityType) entityType).getNumberProperty();
			String name = ((BasedataEntityType) entityType).getNameProperty();
			fields = number + ", " + name;
		} else if (entityType instanceof BillEntityType) {
			// 单据，取单据编号
			fields = ((BillEntityType) entityType).getBillNo();
		}
		DynamicObject dynObj = WfUtils.findBusinessObject(businessKey, entityNumber, fields);
		return getTaskBillNo(entityType, dynObj);
	}

	public static String getTaskBillNo(String entityNumber, DynamicObject dynObj) {
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
		return getTaskBillNo(entityType, dynObj);
	}

	@SuppressWarnings("ResultOfMethodCallIgnored")
	public static String getTaskBillNo(MainEntityType entityType, DynamicObject dynObj) {
		if ((dynObj != null) && (entityType != null)) {
			// 判断entitytype
			if (entityType instanceof BasedataEntityType) {
				// 基础资料，取基础资料编码和基础资料名称
				String baseDataNumber = getBaseDataNumber(entityType, dynObj);
				String baseDataName = getBaseDataName(entityType, dynObj);
				StringBuilder taskBillNo = new StringBuilder();
				if (baseDataNumber != null) {
					taskBillNo = taskBillNo.append(baseDataNumber);
				}
				if (baseDataName != null) {
					if (taskBillNo.length() == 0) {
						taskBillNo = taskBillNo.append(baseDataName);
					} else {
						if (WfConfigurationUtil.isBillNoWithName()) {
							taskBillNo = taskBillNo.append("/").append(baseDataName);
						}
					}
				}
				return taskBillNo == null ? null : taskBillNo.toString();
			} else if (entityType instanceof BillEntityType) {
				// 单据，取单据编号
				String billNoNumber = ((BillEntityType) entityType).getBillNo();
				if (StringUtils.isNotBlank(billNoNumber)) {
					return dynObj.getString(billNoNumber);
				}
			} else {
				// Entity types that are neither base data nor bills are logged and yield null.
				logger.info(String.format("cannot get billno from business object,[%s],exception is has no billno",
						dynObj.getPkValue()));
			}
		}
		return null;
	}

	/**
	 * Returns null when the entity type defines no name property.
	 */
	private static String getBaseDataName(MainEntityType entityType, DynamicObject dynObj) {
		String name = ((BasedataEntityType) entityType).getNameProperty();
		String dynName = null;
		if (StringUtils.isNotBlank(name)) {
			dynName = dynObj.getString(name);
		}
		return dynName;
	}

	/**
	 * Returns null when the entity type defines no number property.
	 */
	private static String getBaseDataNumber(MainEntityType entityType, DynamicObject dynObj) {
		String number = ((BasedataEntityType) entityType).getNumberProperty();
		String dynNumber = null;
		if (StringUtils.isNotBlank(number)) {
			dynNumber = dynObj.getString(number);
		}
		return dynNumber;
	}

	/**
	 * Returns null when the object is null or the entity has no main-org property, and 0 when the
	 * property exists but holds no org; otherwise the org's primary key, cast to Long.
	 */
	public static Long getMainOrgId(String entityNumber, DynamicObject dynObj) {
		if (dynObj != null) {
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
			String orgProp = entityType.getMainOrg();
			if (StringUtils.isNotBlank(orgProp)) {
				DynamicObject org = dynObj.getDynamicObject(orgProp);
				return org != null ? (Long) org.getPkValue() : 0L;
			}
		}
		return null;
	}

	/**
	 * Casts the entity type to BillEntityType, so callers must pass a bill entity. Returns the org
	 * function of the main-org property, or "" when the object is null or the property is not a
	 * MainOrgProp.
	 */
	public static String getMainOrgViewId(String entityNumber, DynamicObject dynObj) {
		if (dynObj != null) {
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
			String orgProp = entityType.getMainOrg();
			Object company = ((BillEntityType) entityType).getProperty(orgProp);
			if (company instanceof MainOrgProp) {
				MainOrgProp mainOrgProp = (MainOrgProp) company;
				return mainOrgProp.getOrgFunc();
			}
		}
		return "";
	}

	/**
	 * Sets the subject and then overwrites the bill number from the literal "billno" field, unlike
	 * getTaskBillNo, which asks the entity type for its bill number property. A failed read is
	 * logged and the previous bill number is kept.
	 */
	public static void calcTaskSubject(UserTask userTask, TaskEntity task, String businessKey) {
		if (StringUtils.isNotEmpty(businessKey.trim())) {
			BillSubjectCalculator billSubjectCalculator = Context.getCommandContext().getProcessEngineConfiguration()
					.getBillSubjectCalculator();
			List<BillSubjectModel> billSubjectModel = userTask.getSubject();
			ILocaleString subject = billSubjectCalculator.getSubjectByBillSubjectModel(billSubjectModel, businessKey,
					task.getEntityNumber(), task);
			task.setSubject(subject);
			// 设置单据编号
			DynamicObject dynObj = WfUtils.findBusinessObject(businessKey, task.getEntityNumber(), "billno");
			if (dynObj != null) {
				try {
					task.setBillNo(dynObj.getString("billno"));
				} catch (Exception e) {
					logger.info(String.format("cannot get billno from business object,[%s],exception is [%s]",
							businessKey, e.getMessage()));
				}
			}
		}
	}

	/**
	 * 更新参与人变量，允许无参与人时写入默认值0
	 * 
	 * @param task
	 * @param userIds
	 * @param allowNoneParticipant
	 */
	public static void updateParticipantVariable(TaskEntity task, List<Long> userIds, boolean allowNoneParticipant) {
		StringBuilder sb = new StringBuilder();
		if (userIds != null && userIds.size() > 0) {
			for (Long id : userIds) {
				sb.append(id).append(',');
			}
			Map<String, Object> map = new HashMap<String, Object>();
			// Drops the trailing comma added after the last id.
			map.put("currentParticipant", sb.toString().substring(0, sb.toString().length() - 1));
			task.setTransientVariablesLocal(map);
		} else if (allowNoneParticipant) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("currentParticipant", "0");
			task.setTransientVariablesLocal(map);
		}
	}

	/**
	 * Returns null when no user exists for the id.
	 */
	public static ILocaleString getUserName(long userId) {
		User user = WfUtils.findUserById(userId);
		return (user != null) ? user.getName() : null;
	}

	/**
	 * Maps each variable to its default value; a null list gives an empty map and a repeated name
	 * keeps the later value. auditNumber, matched case-insensitively, prefers the node's default
	 * option number and falls back to the variable default, cast to String.
	 */
	public static Map<String, Object> processVariables(List<Variable> variables, FlowElement elem) {
		Map<String, Object> variablesMap = new HashMap<String, Object>();
		if (variables != null) {
			for (Variable variable : variables) {
				if ("auditNumber".equalsIgnoreCase(variable.getName())) {
					String val = BpmnModelUtil.getDefaultOptionNumber(elem);
					if (WfUtils.isEmpty(val)) {
						val = (String) variable.getDefaultValue();
					}
					variablesMap.put(variable.getName(), val);
				} else {
					variablesMap.put(variable.getName(), variable.getDefaultValue());
				}
			}
		}
		return variablesMap;
	}

	/**
	 * Reads text such as "2d" or "90m": a trailing 'd' means days, 'm' minutes, and any other last
	 * character hours. With the work calendar on, the number and unit name go to WorkCalendarUtil;
	 * otherwise the amount is added to the current time.
	 */
	private static Date expireGetDueDate(String expire) {

		// A leading "0" means no deadline, so "0h" and also "05d" both return null.
		if (expire.startsWith("0")) {
			return null;
		}

		try {
			char t = expire.charAt(expire.length() - 1);

			int type = Calendar.HOUR;
			switch (t) {
			case 'd':
				type = Calendar.DAY_OF_YEAR;
				break;
			case 'm':
				type = Calendar.MINUTE;
				break;
			default:
				break;
			}

			if (WfConfigurationUtil.getIsOpenWorkCalendar()) {
				// The unit character is stripped, so "8h" passes "8" with "hour".
				String expireTimeStr = expire.substring(0, expire.length() - 1);
				String timeUnit = null;
				if (type == Calendar.HOUR) {
					timeUnit = "hour";
				} else if (type == Calendar.MINUTE) {
					timeUnit = "min";
				} else {
					timeUnit = "day";
				}
				return WorkCalendarUtil.getCalculationWorkCalendar(timeUnit, expireTimeStr);
			} else {
				// "2d" adds two days to now and "-1h" gives a time in the past; text that is not
				// an int after the unit is removed, such as "1.5h", throws and returns null.
				int time = Integer.parseInt(expire.substring(0, expire.length() - 1));

				Date now = new Date();
				Calendar c = Calendar.getInstance();
				c.setTime(now);
				c.add(type, time);
				return c.getTime();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The add-sign check uses the execution's current flow element, not the node passed in.
	 * Otherwise the node name is looked up in the process instance's multi-language values by
	 * activity id, with the plain name as fallback.
	 */
	public static ILocaleString getTaskName(DelegateExecution execution, UserTask userTask,
			ExpressionManager expressionManager) {
		FlowElement currentFlowElement = execution.getCurrentFlowElement();
		if (currentFlowElement != null && currentFlowElement.isAddSign()) {
			return BPMNUtil.getAddSignNodeName((ExecutionEntity) execution, currentFlowElement);
		} else {
			String multiKey = BpmnModelUtil.getActivityNameMultiKey(userTask.getId());
			ILocaleString localeName = BpmnModelUtil.getMultiLangFieldValue(execution.getProcessInstanceId(), multiKey,
					userTask.getName());
			if (localeName != null) {
				return localeName;
			}
		}
		return new LocaleString(userTask.getName());
	}

	/**
	 * 获取动作名称
	 * 
	 * @param operation
	 *            动作名称
	 * @param defaultValue
	 *            默认值，获取不到动作名称时返回
	 * @return 多语言的动作名称
	 */
	@SuppressWarnings("unchecked")
	public static ILocaleString getOperationName(String entityNumber, String operation, ILocaleString defaultValue) {
		if (WfUtils.isNotEmpty(operation)) {
			Map<String, Object> op = EntityMetadataCache.getDataEntityOperate(entityNumber, operation);
			if ((op != null) && (op.get("name") instanceof Map)) {
				Map<String, Object> name = (Map<String, Object>) op.get("name");
				ILocaleString ret = new LocaleString();
				for (Map.Entry<String, Object> entry : name.entrySet()) {
					ret.put(entry.getKey(), (String) entry.getValue());
				}
				return ret;
			}
		}
		return defaultValue;
	}

	/**
	 * 获取待办的校验操作
	 * 
	 * @param validateOp
	 *            校验操作
	 * @param auditType
	 *            审批动作类型，分为提交(approve)和驳回(reject)
	 * @return 待办的校验操作
	 */
	public static String getValidateOpByAuditTypeForTask(String validateOp, String auditType, String category) {
		String validate = null;
		if (WfUtils.isNotEmpty(validateOp)) {
			if (validateOp.contains(SPLITFORVALIDATEOPERATION)) {
				validate = getValidationValue(validateOp, auditType);
			} else {
				if ("SSCApprove".equalsIgnoreCase(category)) {
					// 只有提交动作需要有校验操作
					if ("approve".equalsIgnoreCase(auditType)) {
						validate = validateOp;
					}
				} else {
					validate = validateOp;
				}
			}
		}
		return validate;
	}

	/**
	 * 获取校验操作值
	 * @param value 校验操作值
	 * @param auditType 审批动作类型，分为提交(approve)和驳回(reject)
	 * @return 校验操作值
	 */
	private static String getValidationValue(String value, String auditType) {
		// If the text does not match REGEX as a whole, for example "a,b,c", replaceFirst finds
		// nothing and returns it unchanged.
		if ("approve".equalsIgnoreCase(auditType)) {
			return value.replaceFirst(REGEX, "$1");
		}
		return value.replaceFirst(REGEX, "$4");
	}

	/**
	 * Only "approve" and "reject" (case-insensitive) pick an operation; anything else, or a null
	 * setting, gives null.
	 */
	public static String getValidateByAuditTypeForBillSetting(BillSetting billSetting, String auditType) {
		String validate = null;
		if (null != billSetting) {
			if ("approve".equalsIgnoreCase(auditType)) {
				validate = billSetting.getOperationWhenSubmit();
			} else if ("reject".equalsIgnoreCase(auditType)) {
				validate = billSetting.getOperationWhenReject();
			}
		}
		return validate;
	}

    /**
     * Returns null unless the node has an auto-coordinate setting with participants. Otherwise the
     * participants are resolved to user ids and every excluded id is removed from the result.
     */
    public static List<Long> calcAutoCoordinatorIds(CommandContext commandContext, ExecutionEntity execution,
        TaskEntity taskEntity, UserTask userTask) {
        List<Long> autoCoordinatorIds = null;
        AutoCoordinateModel autoCoordinateModel = userTask.getAutoCoordinateModel();
        if (autoCoordinateModel != null && autoCoordinateModel.getAutoCoordinate() != null
            && autoCoordinateModel.getAutoCoordinate().getParticipant() != null) {
            AutoCoordinate autoCoordinate = autoCoordinateModel.getAutoCoordinate();
            List<ParticipantModelEntityImpl> autoCoordinateParticipants = autoCoordinate.getParticipant();
            ProcessEngineConfigurationImpl processEngineConfigurationImpl =
                commandContext.getProcessEngineConfiguration();
            ParticipantCalculator participantCalculator = processEngineConfigurationImpl.getParticipantCalculator();
            autoCoordinatorIds = participantCalculator.getUserIds(execution.getBusinessKey(), execution,
                autoCoordinateParticipants);
            //排除规则指定的处理人
            List<Long> excludeUserIds =
                getExcludeUserIds(commandContext, execution, taskEntity, participantCalculator, userTask);
            if (excludeUserIds != null && !excludeUserIds.isEmpty()) {
                if (autoCoordinatorIds != null && !autoCoordinatorIds.isEmpty()) {
                    for (Long excludeUserId : excludeUserIds) {
                        if (autoCoordinatorIds.contains(excludeUserId)) {
                            // The argument is a Long, so the remove(Object) overload runs, not
                            // removal by index; each call removes one occurrence.
                            autoCoordinatorIds.remove(excludeUserId);
                        }
                    }
                }
            }
        }
        return autoCoordinatorIds;
    }

    /**
     * 获取需要排除的用户ID
     * 
     * @param commandContext
     *            上下文
     * @param execution
     *            执行实例
     * @param task
     *            任务实体
     * @param participantCalculator
     *            参与人计算器
     * @return 用户ID
     */
    @SuppressWarnings("unchecked")
    private static List<Long> getExcludeUserIds(CommandContext commandContext, ExecutionEntity execution,
        TaskEntity task, ParticipantCalculator participantCalculator, UserTask userTask) {
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(),
            task.getProcessInstanceId());
        List<Long> excludeUserIds = new ArrayList<>();
        AllowNextPersonSettingModel allowNextPersonSettingModel = bpmnModel.getMainProcess().getAllowNextPersonSettingModel();
        boolean allowNextParticipant = WfConfigurationUtil.isAllowNextParticipant();
        if (allowNextParticipant && allowNextPersonSettingModel != null && allowNextPersonSettingModel.isAllowNextPersonWhenMatch()) {
            // For YunzhijiaTask nodes, participants come from a query command for this task and
            // activity; for other nodes, from the execution's current task.
            if (userTask instanceof YunzhijiaTask) {
            	// 云之家待办的数据id
            	List<Long> participants = new GetParticipantByInstanceFirstCmd(String.valueOf(task.getId()), execution.getActivityId(),
            	        execution.getBusinessKey(), userTask.getEntityNumber(), execution.getProcessDefinitionId(),
            	        execution.getProcessInstanceId(), null).execute(commandContext);
        	    excludeUserIds.addAll(participants);
        	} else {
        		Set<Long> participants = execution.getCurrentTask().getParticipants();
        		if (CollectionUtil.isNotEmpty(participants)) {
        			for (Long participant : participants) {
        				excludeUserIds.add(participant);
        			}
        		}
        	}
        } else {
        	List<ParticipantModelEntityImpl> participants = userTask.getParticipant().getParticipant();
        	excludeUserIds = participantCalculator.getUserIdsWithPlugin(execution.getBusinessKey(), execution, userTask,
    				bpmnModel, participants);
        }
        // Rules belong to the user of the current request, not to the task's participants.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
   		List<TaskCenterRuleEntity> centerRules = commandContext.getTaskCenterRuleEntityManager().getTaskCenterRulesByUserId(userId);
   		for (TaskCenterRuleEntity taskCenterRuleEntity : centerRules) {
			// 只处理启用的规则
           String activitState = taskCenterRuleEntity.getActivitstate();
   			if(("enable").equals(activitState)) {
   				List<TaskCenterOperationMetaEntity> operationList = taskCenterRuleEntity.getOperationMetas();
   				for (TaskCenterOperationMetaEntity taskCenterOperationMetaEntity : operationList) {
   				if(("Transfer").equals(taskCenterOperationMetaEntity.getOperationkey())) {
					String key = ConditionUtil.getConInstKey(task.getId() + "_" + userId, "taskAutoRule");
					boolean passVerifyConditions = false;
					// A condition that fails to evaluate is logged and counts as not matched.
					try {
						passVerifyConditions = ConditionUtil.hasTrueCondition(taskCenterRuleEntity.getExpression(), task, key);
					}catch (Exception e) {
						logger.info(String.format("error occur for rule1[%s],exception is [%s]",
								taskCenterRuleEntity.getExpression(), e.getMessage()));
					}
					if(passVerifyConditions) {
						Map<String,Object> paramMap = SerializationUtils.fromJsonString(taskCenterOperationMetaEntity.getOperateparams(),Map.class);
						Object transferUsers = paramMap.get("Transfer");
						// Only the first entry of the "Transfer" parameter list is read; its
						// "value" must be text that parses as a long.
						if(transferUsers instanceof List && ((List<?>)transferUsers).size() >0) {
							Map<String,Object> valMap = (Map<String, Object>) ((List<?>)transferUsers).get(0);
							String value = (String)valMap.get("value");
							if (!excludeUserIds.contains(Long.valueOf(value))) {
								excludeUserIds.add(Long.valueOf(value));
							}
							// Stops scanning this rule's other operations after the first matching
							// transfer; the outer loop still goes on to the next rule.
							break;
						}

					}
				}
			}
			}
   		}
       
        return excludeUserIds;
    }

	/**
	 * Returns without writing when the node has no audit-point model, the model is off, or it
	 * lists no points. Otherwise it inserts one instance per point with a 1-based sequence, the
	 * current request user as assignee, evaluated display, expanded texts and, for automatic
	 * checks, a check result.
	 */
	public static void calculateAuditPoint(DelegateExecution execution, AuditTask auditTask) {
		AuditPointModel auditPointModel = auditTask.getAuditPointModel();
		if (auditPointModel == null) {
			return;
		}
		if (!auditPointModel.isAuditPointWhenMatch()) {
			return;
		}
		List<AuditPoint> auditPoints = auditPointModel.getAuditPoints();
		if ((auditPoints == null) || auditPoints.isEmpty()) {
			return;
		}
		ExecutionEntity executionEntity = (ExecutionEntity) execution;
		AuditPointInstanceEntityManager auditPointEntityManager = Context.getCommandContext()
				.getAuditPointInstanceEntityManager();
		int i = 1;
		for (AuditPoint auditPoint : auditPoints) {
			AuditPointInstanceEntity auditPointEntity = auditPointEntityManager.create();
			String auditPointId = auditPoint.getId();
			auditPointEntity.setAuditPointSeq(i);
			Long processInstanceId = executionEntity.getProcessInstanceId();
			auditPointEntity.setProcessInstanceId(processInstanceId);
			auditPointEntity.setExecutionId(executionEntity.getId());
			auditPointEntity.setActivityInstanceId(executionEntity.getCurrentActInstId());
			auditPointEntity.setTaskId(executionEntity.getCurrentTaskId());
			String activityId = executionEntity.getActivityId();
			auditPointEntity.setActId(activityId);
			Long assigneeId = Long.valueOf(RequestContext.get().getUserId());
			auditPointEntity.setAssigneeId(assigneeId);
			auditPointEntity.setAssigneeName(WfUtils.findUserName(assigneeId));
			String entityNumber = executionEntity.getEntityNumber();
			auditPointEntity.setEntityNumber(entityNumber);
			String businessKey = executionEntity.getBusinessKey();
			auditPointEntity.setBusinessKey(businessKey);
			String auditPointType = auditPoint.getType();
			auditPointEntity.setType(auditPointType);
			ConditionalRuleEntity auditPointRule = auditPoint.getRule();
			// The stored condition is the rule's expression text, or its plugin when no expression
			// is set, or "" when there is no rule.
			String condition = getAuditPointCondRule(auditPointRule);
			auditPointEntity.setCondition(condition);
			Map<String, Object> result = getAuditPointRuleResult(executionEntity, auditPointRule, auditTask);
			Boolean isDisplay = Boolean.FALSE;
			// Points without a condition are always displayed; otherwise display follows the rule,
			// and a rule that fails evaluation hides the point.
			if (WfUtils.isEmpty(condition)) {
				isDisplay = true;
			} else {
				isDisplay = (Boolean) result.get(ISPASSED);
			}
			auditPointEntity.setDisplay(isDisplay);
			// The business object is loaded again for each point and used to expand the text
			// templates.
			DynamicObject dynamicObject = WfUtils.findBusinessObject(businessKey, entityNumber);
			ILocaleString displayName = new LocaleString();
			String displayNameMultiKey = String.format("%s.auditPointModel.auditPoints.[%s].displayname", activityId,
					auditPointId);
			ILocaleString displayNameExpr = BpmnModelUtil.getMultiLangFieldValue(processInstanceId, displayNameMultiKey,
					auditPoint.getDisplayname());
			// contentParser
			if (WfUtils.isNotEmpty(displayNameExpr)) {
				for (Map.Entry<String, String> entry : displayNameExpr.entrySet()) {
					String key = entry.getKey();
					String value = entry.getValue();
					String displayNameParsered = ExpressionCalculatorUtil.contentParser(value, dynamicObject,
							executionEntity,true);
					// Expanded text longer than 510 characters is cut to its first 509, so a
					// 600-character result keeps 509.
					if (displayNameParsered.length() > 510) {
						displayNameParsered = displayNameParsered.substring(0, 509);
					}
					displayName.put(key, displayNameParsered);
				}
				auditPointEntity.setDisplayname(displayName);
			}
			String instructionMultiKey = String.format("%s.auditPointModel.auditPoints.[%s].instruction", activityId,
					auditPointId);
			ILocaleString instructionDef = BpmnModelUtil.getMultiLangFieldValue(processInstanceId, instructionMultiKey,
					auditPoint.getInstruction());
			// Without a multi-language instruction, the plain instruction is used for every
			// template expansion.
			if (WfUtils.isEmpty(instructionDef)) {
				instructionDef = new LocaleString(auditPoint.getInstruction());
			}
			auditPointEntity.setDescriptionExpression(instructionDef);
			ILocaleString instruction = new LocaleString();
			for (Map.Entry<String, String> entry : instructionDef.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();
				String instructionParsered = ExpressionCalculatorUtil.contentParser(value, dynamicObject, executionEntity,true);
				if (instructionParsered.length() > 510) {
					instructionParsered = instructionParsered.substring(0, 509);
				}
				instruction.put(key, instructionParsered);
			}
			auditPointEntity.setDescription(instruction);
			if (AuditPointType.AUTOMATICCHECKS.getNumber().equals(auditPointType)) {
				ConditionalRuleEntity bizRuleEntity = auditPoint.getBizrule();
				auditPointEntity.setBusinessRule(getAuditPointCondRule(bizRuleEntity));
				Map<String, Object> checkResult = getAuditPointRuleResult(execution, bizRuleEntity, auditTask);
				// A missing business rule yields false, so an automatic check without one is
				// recorded as failed.
				Boolean isPassed = (Boolean) checkResult.get(ISPASSED);
				String failedReasonMultiKey = String.format("%s.auditPointModel.auditPoints.[%s].errormessage",
						activityId, auditPointId);
				ILocaleString failedReasonDef = BpmnModelUtil.getMultiLangFieldValue(processInstanceId,
						failedReasonMultiKey, auditPoint.getErrormessage());
				if (WfUtils.isEmpty(failedReasonDef)) {
					failedReasonDef = new LocaleString(auditPoint.getErrormessage());
				}
				auditPointEntity.setFailedReasonExpression(failedReasonDef);
				String exceptionMessage = (String) checkResult.get("failedReason");
				if (isPassed) {
					auditPointEntity.setCheckResult(AuditPointCheckResult.APPROVE.getNumber());
				} else {
					auditPointEntity.setCheckResult(AuditPointCheckResult.FAILED.getNumber());
					ILocaleString failedReason = new LocaleString();
					// The evaluation's exception message takes priority; above 2000 characters it
					// is cut to 1999. Without a message, the configured error text is expanded per
					// language and cut the same way.
					if (!WfUtils.isEmpty(exceptionMessage)) {
						if (exceptionMessage.length() > 2000) {
							exceptionMessage = exceptionMessage.substring(0, 1999);
						}
						failedReason = WfUtils.getMultiLangValue(exceptionMessage);
					} else if (WfUtils.isNotEmpty(failedReasonDef)) {
						for (Map.Entry<String, String> entry : failedReasonDef.entrySet()) {
							String key = entry.getKey();
							String value = entry.getValue();
							String failedReasonParsered = ExpressionCalculatorUtil.contentParser(value, dynamicObject,executionEntity,true);
							if (failedReasonParsered.length() > 2000) {
								failedReasonParsered = failedReasonParsered.substring(0, 1999);
							}
							failedReason.put(key, failedReasonParsered);
						}
					}
					auditPointEntity.setFailedReason(failedReason);
				}
				auditPointEntity.setImmediately(auditPoint.isImmediately());
			} else if (AuditPointType.MANUALCHECKS.getNumber().equals(auditPointType)) {
				auditPointEntity.setCheckResult(AuditPointCheckResult.UNCONFIRMED.getNumber());
				auditPointEntity.setNeedMark(auditPoint.isNeedmark());
				auditPointEntity.setNeedReason(auditPoint.isNeedreason());
			}
			auditPointEntityManager.insert(auditPointEntity);
			i++;
		}
	}

	/***
	 * 取出审核要点的规则条件
	 * 
	 * @param ruleEntity
	 * @return
	 */
	private static String getAuditPointCondRule(ConditionalRuleEntity ruleEntity) {
		if (ruleEntity == null) {
			return "";
		}
		if (!WfUtils.isEmpty(ruleEntity.getExpression())) {
			return ruleEntity.getExpression();
		} else {
			return ruleEntity.getPlugin();
		}
	}

	/**
	 * 检查规则结果
	 * 
	 * @param execution
	 * @param conditionRule
	 * @param flowElement
	 * @return
	 */
	private static Map<String, Object> getAuditPointRuleResult(DelegateExecution execution,
			ConditionalRuleEntity conditionRule, FlowElement flowElement) {
		Map<String, Object> result = new HashMap<String, Object>();
		Boolean isPassed = Boolean.FALSE;
		try {
			if (conditionRule != null) {
				String key = ConditionUtil.getConInstKey(flowElement.getNumber(), "auditPoint");
				isPassed = ConditionUtil.hasTrueCondition(conditionRule, execution, key);
			}
		} catch (KDBizException e) {
			result.put("failedReason", e.getMessage());
		}
		result.put(ISPASSED, isPassed);
		return result;
	}

	/**
	 * 任务委托
	 * 
	 * @param nodeParticipantIds
	 *            节点参与人
	 * @param autoCoordinatorIds
	 *            自动协调人
	 */
	public static void taskDelegate(TaskEntity task, List<Long> nodeParticipantIds, List<Long> autoCoordinatorIds) {
		try {
			List<IdentityLinkEntity> identityLinks = task.getIdentityLinks();
			if (identityLinks == null || identityLinks.isEmpty()) {
				return;
			}
			logger.info(String.format("autoCoordinatorIds[%s]", WfUtils.listToString(autoCoordinatorIds, ",")));

			CommandContext commandContext = Context.getCommandContext();
			DelegateSettingEntityManager delegateEntityManager = commandContext.getDelegateSettingEntityManager();
			// Trustee id to the delegate setting that produced it, shared by every participant;
			// later searches skip trustees already in it.
			Map<Long, DelegateSettingEntity> taskTrusteeAndDelegate = new HashMap<>(identityLinks.size());
			// Participant id to that participant's trustees, used only for the operation logs.
			Map<Long, Set<Long>> assignorIdAndTrusteeIds = new HashMap<>(identityLinks.size());

			for (IdentityLinkEntity identityLink : identityLinks) {
				Long participantId = identityLink.getUserId();
				Set<Long> trusteeIds = findTrustParticipants(delegateEntityManager, participantId, task,
						taskTrusteeAndDelegate);
				if (!trusteeIds.isEmpty()) {
					logger.info(
							String.format("the trusteeIds is [%s] of user[%s]",WfUtils.listToString(trusteeIds, ","),participantId));
					assignorIdAndTrusteeIds.put(participantId, trusteeIds);
					if (autoCoordinatorIds != null && CollectionUtil.isNotEmpty(autoCoordinatorIds)) {
						for (Long trusteeId : trusteeIds) {
							// Changes the caller's coordinator list in place. Because this runs
							// before removeInvalidTrusteeForIdentity, a trustee who was also a
							// coordinator is dropped from the coordinators, not from the trustees.
							autoCoordinatorIds.remove(trusteeId);
						}
					}
					logger.info(String.format(
							"the autoCoordinatorIds is [%s] of user[%s] after autoCoordinator filter ",
							WfUtils.listToString(autoCoordinatorIds, ","), participantId));
				} else {
					logger.info(String.format("the trusteeIds is empty of user[%s]", participantId));
				}
			}

			// Only YunzhijiaTask tasks with a parent collect anything here.
			Set<Long> yunzhijiaTrusteeIds = getAlreadyYunzhijiaTrusteeIds(commandContext, task);

			// 去除在节点参与人、协调人、云之家已委托人中的委托人，不需要添加该委托人，但不能去除委托人和委托关系的映射关系
			removeInvalidTrusteeForIdentity(taskTrusteeAndDelegate, nodeParticipantIds, autoCoordinatorIds,
					yunzhijiaTrusteeIds);

			// 委托日志记录中不允许有委托人与节点参与人、协调人以及云之家已委托人重复或禁用
			removeInvalidTrusteeForOpLog(nodeParticipantIds, autoCoordinatorIds, assignorIdAndTrusteeIds,
					yunzhijiaTrusteeIds);

			// 增加委托人并更改待办的受托人
			addUserIdentityAndUpdate(commandContext, task, taskTrusteeAndDelegate);

			// 记录任务委托日志
			recordOpLogForTaskDelegate(task, assignorIdAndTrusteeIds);

			// 更新云之家分派待办多语言变量
			updateYzjTaskMemberInfoVariables(task);
			
			updateHitaskInstPresentAssignee(task);
		} catch (Exception e) {
			logger.info(String.format("Id为[%s]的待办任务在进行委托时出现错误，原因：%s", task.getId(),
					WfUtils.getExceptionStacktrace(e)));
		}
	}

	/**
	 * 分发待办指派监听
	 * 
	 * @param taskEntity
	 *            待办实体
	 * @param taskCategory
	 *            待办类型
	 */
	public static void dispatchTaskAssignListener(TaskEntity taskEntity, String taskCategory) {
		if (!taskEntity.isDisplay()) {
			return;
		}
		boolean canDispatchListener = Boolean.FALSE;
		if (WfUtils.isNotEmpty(taskCategory) && taskCategory.equals(taskEntity.getCategory())) {
			if ("YunzhijiaTask".equals(taskEntity.getCategory())) {
				if (taskEntity.getParentTaskId() != null) {
					canDispatchListener = Boolean.TRUE;
				}
			} else {
				canDispatchListener = Boolean.TRUE;
			}
		} else if (!"wf".equalsIgnoreCase(taskEntity.getSource())) {
			// 对于不是通过引擎创建的待办，只需要触发监听
			canDispatchListener = Boolean.TRUE;
		}
		// TASK_ASSIGN is sent only when the engine's event dispatcher is enabled.
		if (canDispatchListener && Context.getProcessEngineConfiguration().getEventDispatcher().isEnabled()) {
			Context.getProcessEngineConfiguration().getEventDispatcher()
					.dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.TASK_ASSIGN, taskEntity));
		}
	}

	/**
	 * 找到委托人的受托人，包括递归的受托人
	 * 
	 * @param delegateEntityManager
	 *            委托设置持久层
	 * @param participantId
	 *            参与人ID
	 * @param task
	 *            待办实体
	 * @param taskTrusteeAndDelegate
	 *            已有的所有的待办任务的委托人和委托的映射关系
	 * @return 受托人ID
	 */
	public static Set<Long> findTrustParticipants(DelegateSettingEntityManager delegateEntityManager, Long participantId,
			TaskEntity task, Map<Long, DelegateSettingEntity> taskTrusteeAndDelegate) {
		List<DelegateSettingEntity> enableDelegates = delegateEntityManager.getEnableDelegateByAssignorId(participantId);
		if (enableDelegates == null || enableDelegates.isEmpty()) {
			return new HashSet<>();
		}
		logger.info(String.format("the size of delegateSetting of [%s] is [%s]", participantId, enableDelegates.size()));
		Set<Long> trusteeIds = new HashSet<>(enableDelegates.size());
		for (DelegateSettingEntity enableDelegate : enableDelegates) {

			if (!hasTrueDelegateCondition(enableDelegate, task)) {
				continue;
			}
			Map<Long, DelegateSettingEntity> trusteeAndDelegate = new HashMap<>();

			// 找到最终的受托人
			findTargetTrustee(delegateEntityManager, enableDelegate, task, participantId, taskTrusteeAndDelegate,
					trusteeAndDelegate);

			if (taskTrusteeAndDelegate != null) {
				taskTrusteeAndDelegate.putAll(trusteeAndDelegate);
			}

			trusteeIds.addAll(trusteeAndDelegate.keySet());
		}
		return trusteeIds;
	}
	/**
	 * Only YunzhijiaTask tasks refresh the present assignee; null is passed as the second
	 * argument.
	 */
	private static void updateHitaskInstPresentAssignee(TaskEntity task) {
		if ("YunzhijiaTask".equals(task.getCategory())) {
			BPMNUtil.updateHitaskInstPresentAssignee(task.getExecution(), null);
		}
	}
	/**
	 * 判断委托条件是否成立
	 * 
	 * @param delegateSetting
	 *            委托设置
	 * @param task
	 *            任务实体
	 * @return 是否成立
	 */
	private static boolean hasTrueDelegateCondition(DelegateSettingEntity delegateSetting, TaskEntity task) {
		String delegateExpression = delegateSetting.getDelegateExpression();
		if (WfUtils.isEmpty(delegateExpression)) {
			return true;
		}
		try {
			String key = ConditionUtil.getConInstKey(task.getTaskDefinitionKey(), "delegateSetting");
			boolean ret = ConditionUtil.hasTrueCondition(delegateExpression, task, key);
			logger.info(String.format("delegateSetting[%s-%s] condition[%s],result[%s]", delegateSetting.getAssignorId(),
					delegateSetting.getTrusteeId(), delegateSetting.getDelegateExpression(), ret));
			return ret;
		} catch (Exception e) {
			logger.info(String.format("Id为[%s]的待办任务在进行委托条件的解析时出现错误，原因：%s", task.getId(),
					WfUtils.getExceptionStacktrace(e)));
			logger.info(String.format("delegateSetting[%s-%s] condition[%s],result is not match",
					delegateSetting.getAssignorId(), delegateSetting.getTrusteeId(),
					delegateSetting.getDelegateExpression()));
		}
		return false;
	}

	/**
	 * 找到目标受托人
	 * 
	 * @param delegateEntityManager
	 *            委托设置持久层
	 * @param originDelegate
	 *            初始委托设置
	 * @param task
	 *            待办实体
	 * @param assignorId
	 *            委托人ID
	 * @param taskTrusteeAndDelegate
	 *            已有的所有的待办任务的委托人和委托的映射关系
	 * @param trusteeAndDelegate
	 *            委托人和被委托的映射关系
	 * @return 委托人和被委托的映射关系
	 */
	private static Map<Long, DelegateSettingEntity> findTargetTrustee(
			DelegateSettingEntityManager delegateEntityManager, DelegateSettingEntity originDelegate, TaskEntity task,
			Long assignorId, Map<Long, DelegateSettingEntity> taskTrusteeAndDelegate,
			Map<Long, DelegateSettingEntity> trusteeAndDelegate) {
		logger.info(String.format("findTargetTrustee[%s]", assignorId));

		Long procDefId = task.getProcessDefinitionId();

		List<DelegateSettingEntity> actDelegations = delegateEntityManager.getEnableDelegateByAssignorIdAndActivityId(
				assignorId, procDefId, task.getTaskDefinitionKey());

		logger.info(String.format("getEnableDelegateByAssignorIdAndActivityId[%s-%s-%s],size is:[%s]", assignorId,
				procDefId, task.getTaskDefinitionKey(), actDelegations == null ? 0 : actDelegations.size()));

		// 将委托人和被委托的映射关系放到map中
		putTrusteeAndDelegate(delegateEntityManager, originDelegate, task, actDelegations, taskTrusteeAndDelegate,
				trusteeAndDelegate);

		// 根据委托人ID和流程定义查询委托设置
		if (trusteeAndDelegate.isEmpty()) {
			List<DelegateSettingEntity> procDefDelegations = delegateEntityManager
					.getEnableDelegateByAssignorIdAndProcDefId(assignorId, procDefId);

			logger.info(String.format("getEnableDelegateByAssignorIdAndProcDefId[%s-%s],size is:[%s]", assignorId,
					procDefId, procDefDelegations == null ? 0 : procDefDelegations.size()));

			putTrusteeAndDelegate(delegateEntityManager, originDelegate, task, procDefDelegations,
					taskTrusteeAndDelegate, trusteeAndDelegate);
		}

		// 根据单据查询委托设置
		if (trusteeAndDelegate.isEmpty()) {
			String entraBillId = MetadataDao.getIdByNumber(task.getEntityNumber(), MetaCategory.Entity);
			List<DelegateSettingEntity> entraBillDelegations = delegateEntityManager
					.getEnableDelegateByAssignorIdAndEntraBillId(assignorId, entraBillId);

			logger.info(String.format("getEnableDelegateByAssignorIdAndEntraBillId[%s-%s],size is:[%s]", assignorId,
					entraBillId, entraBillDelegations == null ? 0 : entraBillDelegations.size()));

			putTrusteeAndDelegate(delegateEntityManager, originDelegate, task, entraBillDelegations,
					taskTrusteeAndDelegate, trusteeAndDelegate);
		}

		// 根据委托人ID查询委托设置
		if (trusteeAndDelegate.isEmpty()) {
			List<DelegateSettingEntity> assignorDelegations = delegateEntityManager
					.getEnableDelegateEmptyPorcAndBillByAssignorId(assignorId);

			logger.info(String.format("getEnableDelegateEmptyPorcAndBillByAssignorId[%s],size is:[%s]", assignorId,
					assignorDelegations == null ? 0 : assignorDelegations.size()));

			putTrusteeAndDelegate(delegateEntityManager, originDelegate, task, assignorDelegations,
					taskTrusteeAndDelegate, trusteeAndDelegate);
		}
		return trusteeAndDelegate;
	}

	/**
	 * 将委托人和被委托的映射关系放到map中
	 * 
	 * @param delegateEntityManager
	 *            委托逻辑持久层
	 * @param originDelegate
	 *            原始委托
	 * @param task
	 *            待办实体
	 * @param delegates
	 *            委托设置实例
	 * @param taskTrusteeAndDelegate
	 *            已有的所有的待办任务的委托人和委托的映射关系
	 * @param trusteeAndDelegate
	 *            委托人和被委托的映射关系
	 */
	private static void putTrusteeAndDelegate(DelegateSettingEntityManager delegateEntityManager,
			DelegateSettingEntity originDelegate, TaskEntity task, List<DelegateSettingEntity> delegates,
			Map<Long, DelegateSettingEntity> taskTrusteeAndDelegate,
			Map<Long, DelegateSettingEntity> trusteeAndDelegate) {
		// For each delegation whose condition holds: when its trustee is the starting assignor,
		// the chain has come back, and the current assignor becomes the final trustee. Example: A
		// to B and B to A ends with B. Otherwise the search recurses into the trustee.
		if (delegates == null || delegates.isEmpty()) {
			return;
		}
		for (DelegateSettingEntity delegate : delegates) {
			if (!hasTrueDelegateCondition(delegate, task)) {
				continue;
			}
			Long trusteeId = delegate.getTrusteeId();
			if (originDelegate.getAssignorId().equals(trusteeId)) {
				trusteeAndDelegate.put(delegate.getAssignorId(), originDelegate);
			} else {
				// The returned map is the shared one, so it is non-empty when anything was found
				// anywhere in this search, not just under this trustee.
				Map<Long, DelegateSettingEntity> newTrusteeAndDelegates = findTargetTrustee(delegateEntityManager,
						originDelegate, task, trusteeId, taskTrusteeAndDelegate, trusteeAndDelegate);
				logger.info(String.format("findTargetTrustee[%s],size is [%s]", trusteeId,
						newTrusteeAndDelegates == null ? 0 : newTrusteeAndDelegates.size()));
				// A trustee already resolved for this task, for example through another
				// participant, is not checked again as a final trustee.
				if (taskTrusteeAndDelegate != null && taskTrusteeAndDelegate.containsKey(trusteeId)) {
					continue;
				}
				findFinalTrustee(delegateEntityManager, originDelegate, task, trusteeAndDelegate, trusteeId,
						newTrusteeAndDelegates);
			}
		}
	}

	/**
	 * 找最终的受托人
	 * 
	 * @param delegateEntityManager
	 *            委托逻辑持久层
	 * @param originDelegate
	 *            原始委托
	 * @param task
	 *            待办实体
	 * @param trusteeAndDelegate
	 *            委托人和被委托的映射关系
	 * @param trusteeId
	 *            受托人ID
	 * @param newTrusteeAndDelegates
	 *            新的委托人和被委托的映射关系
	 */
	private static void findFinalTrustee(DelegateSettingEntityManager delegateEntityManager,
			DelegateSettingEntity originDelegate, TaskEntity task,
			Map<Long, DelegateSettingEntity> trusteeAndDelegate, Long trusteeId,
			Map<Long, DelegateSettingEntity> newTrusteeAndDelegates) {
		// Adds trusteeId as final only when nothing has been found yet and the trustee has no
		// delegation setting in any of the four scopes. Example: A to B, and B has none, so B is
		// mapped to the A-to-B setting.
		logger.info(String.format("[%s] newTrusteeAndDelegates size:[%s]", trusteeId,
				newTrusteeAndDelegates == null ? 0 : newTrusteeAndDelegates.size()));

		if (newTrusteeAndDelegates == null || newTrusteeAndDelegates.isEmpty()) {
			EntityQueryBuilder<DelegateSettingEntity> actQueryBuilder = getCommonQueryBuilder(delegateEntityManager,
					trusteeId);
			actQueryBuilder.addFilter("processdefinitionid", "=", task.getProcessDefinitionId());
			actQueryBuilder.addFilter("delegatenodeid", "=", task.getTaskDefinitionKey());
			QFilter[] actFilters = actQueryBuilder.getFilters();
			long cunnt = delegateEntityManager.countByFilter("id", actFilters, false);

			logger.info(String.format("delegate node[%s-%s-%s],count[%s]", trusteeId, task.getProcessDefinitionId(),
					task.getTaskDefinitionKey(), cunnt));

			if (cunnt == 0) {
				EntityQueryBuilder<DelegateSettingEntity> procDefBuilder = getCommonQueryBuilder(delegateEntityManager,
						trusteeId);
				procDefBuilder.addFilter("processdefinitionid", "=", task.getProcessDefinitionId());
				QFilter[] procDefFilters = procDefBuilder.getFilters();
				cunnt = delegateEntityManager.countByFilter("id", procDefFilters, false);

				logger.info(String.format("delegate procdef[%s-%s],count[%s]", trusteeId, task.getProcessDefinitionId(),
						cunnt));
			}
			if (cunnt == 0) {
				String entraBillId = MetadataDao.getIdByNumber(task.getEntityNumber(), MetaCategory.Entity);
				EntityQueryBuilder<DelegateSettingEntity> entraBillIdBuilder = getCommonQueryBuilder(
						delegateEntityManager, trusteeId);
				entraBillIdBuilder.addFilter("entrabillid", "=", entraBillId);
				QFilter[] procDefFilters = entraBillIdBuilder.getFilters();
				cunnt = delegateEntityManager.countByFilter("id", procDefFilters, false);

				logger.info(String.format("delegate entraBillId[%s-%s],count[%s]", trusteeId, entraBillId, cunnt));
			}

			if (cunnt == 0) {
				EntityQueryBuilder<DelegateSettingEntity> assignorBuilder = getCommonQueryBuilder(delegateEntityManager,
						trusteeId);
				// A single space stands for "no node" and "no bill", and 0 for "no process
				// definition", matching the broadest scope in findTargetTrustee.
				assignorBuilder.addFilter("delegatenodeid", "=", ' ');
				assignorBuilder.addFilter("processdefinitionid", "=", 0L);
				assignorBuilder.addFilter("entrabillid", "=", ' ');
				QFilter[] assignorFilters = assignorBuilder.getFilters();
				cunnt = delegateEntityManager.countByFilter("id", assignorFilters, false);

				logger.info(String.format("delegate person[%s],count[%s]", trusteeId, cunnt));
			}

			if (cunnt == 0) {
				trusteeAndDelegate.put(trusteeId, originDelegate);
				logger.info(String.format("last trusteeAndDelegate is %s", trusteeId));
			}
		}
	}

	/**
	 * 查询通用实体对象
	 * 
	 * @param delegateEntityManager
	 *            委托设置持久层
	 * @param assignorId
	 *            委托人ID
	 * @return 通用实体对象
	 */
	private static EntityQueryBuilder<DelegateSettingEntity> getCommonQueryBuilder(
			DelegateSettingEntityManager delegateEntityManager, Long assignorId) {
		// Thin wrapper that gives a query builder already bound to the assignor.
		return delegateEntityManager.getCommonQueryBuilder(assignorId);
	}

	/**
	 * 获取已经委托过的用户，阻止云之家重复委托同个人
	 * 
	 * @param commandContext
	 *            上下文
	 * @param task
	 *            待办实体
	 * @return 用户ID
	 */
	private static Set<Long> getAlreadyYunzhijiaTrusteeIds(CommandContext commandContext, TaskEntity task) {
		Set<Long> yunzhijiaTrusteeIds = new HashSet<>();
		if (!"YunzhijiaTask".equals(task.getCategory())) {
			return yunzhijiaTrusteeIds;
		}
		Long parentTaskId = task.getParentTaskId();
		if (WfUtils.isEmpty(parentTaskId)) {
			return yunzhijiaTrusteeIds;
		}
		List<HistoricIdentityLinkEntity> hiIdentityLinks = commandContext.getHistoricIdentityLinkEntityManager()
				.findHistoricIdentityLinksByParentTaskId(parentTaskId);
		for (HistoricIdentityLinkEntity hiIdentityLink : hiIdentityLinks) {
			if (!WfUtils.isEmpty(hiIdentityLink.getDelegateId())) {
				yunzhijiaTrusteeIds.add(hiIdentityLink.getUserId());
			}
		}
		return yunzhijiaTrusteeIds;
	}

	/**
	 * 去除在节点参与人、协调人、云之家中的委托人
	 *
	 * @param taskTrusteeAndDelegate
	 *            已有的所有的待办任务的委托人和委托的映射关系
	 * @param nodeParticipantIds
	 *            节点参与人
	 * @param autoCoordinatorIds
	 *            自动协调人
	 * @param yunzhijiaTrusteeIds
	 *            云之家中的委托人
	 */
	private static void removeInvalidTrusteeForIdentity(Map<Long, DelegateSettingEntity> taskTrusteeAndDelegate,
			List<Long> nodeParticipantIds, List<Long> autoCoordinatorIds, Set<Long> yunzhijiaTrusteeIds) {

		if (taskTrusteeAndDelegate == null || taskTrusteeAndDelegate.isEmpty()) {
			return;
		}

		// Every trustee is collected before the filtering, so the enabled check below covers
		// removed trustees too; removing them a second time has no effect.
		List<Long> trusteeIds = new ArrayList<>(taskTrusteeAndDelegate.size());

		Set<Map.Entry<Long, DelegateSettingEntity>> trusteeAndDelegateEntrySet = taskTrusteeAndDelegate.entrySet();
		Iterator<Map.Entry<Long, DelegateSettingEntity>> trusteeAndDelegateIterator = trusteeAndDelegateEntrySet.iterator();
		while (trusteeAndDelegateIterator.hasNext()) {
			Map.Entry<Long, DelegateSettingEntity> entry = trusteeAndDelegateIterator.next();
			Long trusteeId = entry.getKey();
			trusteeIds.add(trusteeId);
			// 在节点参与人中
			if (nodeParticipantIds != null && nodeParticipantIds.contains(trusteeId)) {
				trusteeAndDelegateIterator.remove();
			}
			// 在协调人中
			else if (autoCoordinatorIds != null && autoCoordinatorIds.contains(trusteeId)) {
				trusteeAndDelegateIterator.remove();
			}
			// 在云之家已经委托的人中
			else if (yunzhijiaTrusteeIds != null && yunzhijiaTrusteeIds.contains(trusteeId)) {
				trusteeAndDelegateIterator.remove();
			}
		}
		logger.info(String.format("nodeParticipantIds:%s", WfUtils.listToString(nodeParticipantIds, ",")));
		logger.info(String.format("autoCoordinatorIds:%s", WfUtils.listToString(autoCoordinatorIds, ",")));
		logger.info(String.format("yunzhijiaTrusteeIds:%s", WfUtils.listToString(yunzhijiaTrusteeIds, ",")));

		// One batch lookup of enabled status; a disabled trustee loses its entry and gets no
		// identity link.
		Map<Long, Boolean> userEnableInfo = UserServiceHelper.isUserEnable(trusteeIds);
		if (userEnableInfo != null && !userEnableInfo.isEmpty()) {
			for (Map.Entry<Long, Boolean> entry : userEnableInfo.entrySet()) {
				Long userId = entry.getKey();
				if (!entry.getValue()) {
					if (taskTrusteeAndDelegate.containsKey(userId)) {
						taskTrusteeAndDelegate.remove(userId);
					}
				}
			}
			logger.info(String.format("taskTrusteeAndDelegate:%s",
					WfUtils.listToString(taskTrusteeAndDelegate.keySet(), ",")));
		}
	}

	/**
	 * 记录待办委托日志之前，将节点参与人、协调人以及云之家已委托人中的委托人去除，同时禁用用户不需要记录
	 *
	 * @param nodeParticipantIds
	 *            节点参与人
	 * @param autoCoordinatorIds
	 *            自动协调人
	 * @param assignorIdAndTrusteeIds
	 *            该待办委托人与所有委托人的映射
	 * @param yunzhijiaTrusteeIds
	 *            云之家中的委托人
	 */
	private static void removeInvalidTrusteeForOpLog(List<Long> nodeParticipantIds, List<Long> autoCoordinatorIds,
			Map<Long, Set<Long>> assignorIdAndTrusteeIds, Set<Long> yunzhijiaTrusteeIds) {

		Set<Map.Entry<Long, Set<Long>>> assignorAndTrusteeEntrySet = assignorIdAndTrusteeIds.entrySet();
		Iterator<Map.Entry<Long, Set<Long>>> assignorAndTrusteeIterator = assignorAndTrusteeEntrySet.iterator();

		while (assignorAndTrusteeIterator.hasNext()) {
			Map.Entry<Long, Set<Long>> entry = assignorAndTrusteeIterator.next();
			Set<Long> trusteeIds = entry.getValue();

			Iterator<Long> trusteeIdsIterator = trusteeIds.iterator();
			while (trusteeIdsIterator.hasNext()) {
				Long trusteeId = trusteeIdsIterator.next();
				if (!UserServiceHelper.isUserEnable(trusteeId)) {
					trusteeIdsIterator.remove();
				} else if (nodeParticipantIds != null && nodeParticipantIds.contains(trusteeId)) {
					trusteeIdsIterator.remove();
				} else if (autoCoordinatorIds != null && autoCoordinatorIds.contains(trusteeId)) {
					trusteeIdsIterator.remove();
				} else if (yunzhijiaTrusteeIds != null && yunzhijiaTrusteeIds.contains(trusteeId)) {
					trusteeIdsIterator.remove();
				}
			}
		}
	}

	/**
	 * 增加用户身份信息并更新
	 * 
	 * @param commandContext
	 *            上下文
	 * @param task
	 *            待办实体
	 * @param taskTrusteeAndDelegate
	 *            委托人和被委托的映射关系
	 */
	private static void addUserIdentityAndUpdate(CommandContext commandContext, TaskEntity task,
			Map<Long, DelegateSettingEntity> taskTrusteeAndDelegate) {
		// Trustee links are added before the assignors' links are annotated; both are skipped when
		// no trustee is left.
		if (!taskTrusteeAndDelegate.isEmpty()) {
			// 增加用户身份信息
			addUserIdentityLink(commandContext, task, taskTrusteeAndDelegate);

			// 更新
			updateIdentityLink(commandContext, task, taskTrusteeAndDelegate);
		}
	}

	/**
	 * 增加用户身份信息
	 * 
	 * @param commandContext
	 *            上下文
	 * @param task
	 *            待办实体
	 * @param taskTrusteeAndDelegate
	 *            委托人和被委托的映射关系
	 */
	private static void addUserIdentityLink(CommandContext commandContext, TaskEntity task,
			Map<Long, DelegateSettingEntity> taskTrusteeAndDelegate) {
		IdentityLinkEntityManager identityLinkManager = commandContext.getIdentityLinkEntityManager();
		HistoricIdentityLinkEntityManager hiIdentityLinkManager = commandContext.getHistoricIdentityLinkEntityManager();
		for (Map.Entry<Long, DelegateSettingEntity> trusteeAndDelegate : taskTrusteeAndDelegate.entrySet()) {
			Long trusteeId = trusteeAndDelegate.getKey();
			DelegateSettingEntity delegate = trusteeAndDelegate.getValue();
			IdentityLinkEntity identityLink = null;
			if (!WfUtils.isEmpty(trusteeId)) {
				identityLink = task.addUserIdentityLink(trusteeId, "participant");
			}
			if (identityLink != null && delegate != null) {
				Long delegateId = delegate.getId();
				identityLink.setDelegateId(delegateId);
				Long ownerId = delegate.getAssignorId();
				identityLink.setOwnerId(ownerId);

				identityLinkManager.update(identityLink);

				HistoricIdentityLinkEntity hiIdentityLink = hiIdentityLinkManager.findById(identityLink.getId());
				if (hiIdentityLink != null) {
					hiIdentityLink.setDelegateId(delegateId);
					hiIdentityLink.setOwnerId(ownerId);
					hiIdentityLinkManager.update(hiIdentityLink);
				}
			}
			logger.info(String.format("addUserIdentityLink[%s]", trusteeId));
			// The rule-task relation of type "delegate" is inserted for every entry, including one
			// whose trustee id is empty.
			TaskUtils.insertRuleTaskRelationByTaskIdAndType(commandContext, task.getId(), trusteeId,
					"delegate");
		}
	}

	/**
	 * 更新
	 * 
	 * @param commandContext
	 *            上下文
	 * @param task
	 *            待办实体
	 * @param taskTrusteeAndDelegate
	 *            委托人和被委托的映射关系
	 */
	private static void updateIdentityLink(CommandContext commandContext, TaskEntity task,
			Map<Long, DelegateSettingEntity> taskTrusteeAndDelegate) {
		for (Map.Entry<Long, DelegateSettingEntity> trusteeAndDelegate : taskTrusteeAndDelegate.entrySet()) {
			Long trusteeId = trusteeAndDelegate.getKey();
			DelegateSettingEntity delegate = trusteeAndDelegate.getValue();
			List<IdentityLinkEntity> identityLinks = task.getIdentityLinks();
			for (IdentityLinkEntity identityLink : identityLinks) {
				if (delegate != null && delegate.getAssignorId().equals(identityLink.getUserId())) {
					ILocaleString origTrustName = identityLink.getTrustName();
					ILocaleString origTrustNameFormat = identityLink.getTrustNameFormat();

					ILocaleString trustName = WfUtils.findUserName(trusteeId);
					ILocaleString trustNameFormat = ParticipantHelper.getParticipantDisplayInfo(task, trusteeId);

					// Appends the new format, joined with "，", only when its text before the last
					// '|' is not already in the stored format. Example: new "B|Sales" checks for
					// "B". The full new format is what gets appended; with no stored value, the
					// new one is used as is.
					if (WfUtils.isNotEmpty(origTrustNameFormat)) {
						if (WfUtils.isNotEmpty(trustNameFormat) ) {
							String trustNameFormatStr = trustNameFormat.toString();
							if (trustNameFormatStr.indexOf(TRUSTNAMEFORMATSTR) != -1) {
								int i = trustNameFormatStr.lastIndexOf(TRUSTNAMEFORMATSTR);
								trustNameFormatStr = trustNameFormatStr.substring(0, i);
							}
							
							if (!origTrustNameFormat.toString().contains(trustNameFormatStr)) {
								trustNameFormat = WfMultiLangUtils.jointILocaleString(origTrustNameFormat,
										trustNameFormat, "，");
							} else {
								trustNameFormat = origTrustNameFormat;
							}

						} else {
							trustNameFormat = origTrustNameFormat;
						}
					}
					identityLink.setTrustNameFormat(trustNameFormat);

					if (WfUtils.isNotEmpty(origTrustName)) {
						if (WfUtils.isNotEmpty(trustName)) {
							// Names follow the same rule with the whole name: a name already
							// contained is not repeated.
							if (!origTrustName.toString().contains(trustName.toString())) {
								trustName = WfMultiLangUtils.jointILocaleString(origTrustName, trustName,
										"，");
							} else {
								trustName = origTrustName;
							}
						} else {
							trustName = origTrustName;
						}
					}

					identityLink.setTrustName(trustName);

					Boolean isReceiveTodoTask = delegate.isReceiveTodoTask();
					// The assignor's link is hidden only when the setting explicitly says the
					// assignor does not receive the task; a null flag leaves display unchanged.
					if (isReceiveTodoTask != null && !isReceiveTodoTask) {
						identityLink.setDisplay(Boolean.FALSE);
					}

					commandContext.getIdentityLinkEntityManager().update(identityLink);

					HistoricIdentityLinkEntity hiIdentityLink = commandContext.getHistoricIdentityLinkEntityManager()
							.findById(identityLink.getId());
					if (hiIdentityLink != null) {
						hiIdentityLink.setTrustName(trustName);
						hiIdentityLink.setTrustNameFormat(trustNameFormat);
						hiIdentityLink.setDisplay(identityLink.isDisplay());
						commandContext.getHistoricIdentityLinkEntityManager().update(hiIdentityLink);
					}
				}
			}
		}
	}

	/**
	 * 记录任务委托日志
	 * 
	 * @param task
	 *            待办实体
	 * @param assignorIdAndTrusteeIds
	 *            任务的委托人与所有的委托人的映射关系
	 */
	private static void recordOpLogForTaskDelegate(TaskEntity task, Map<Long, Set<Long>> assignorIdAndTrusteeIds) {
		// Writes one "delegate" log per assignor that still has trustees after filtering, with the
		// assignor as owner and all of its trustees as assignees.
		for (Map.Entry<Long, Set<Long>> entry : assignorIdAndTrusteeIds.entrySet()) {
			Long assignorId = entry.getKey();
			Set<Long> trusteeIds = entry.getValue();
			if (trusteeIds != null && !trusteeIds.isEmpty()) {
				OperationLogEntity operationLog = new OperationLogEntityImpl();
				operationLog.setActivityId(task.getTaskDefinitionKey());
				operationLog.setActivityName(task.getName());
				setAssignee(operationLog, trusteeIds);
				operationLog.setBillNo(task.getBillNo());
				operationLog.setBusinessKey(task.getBusinessKey());
				operationLog.setOwnerId(assignorId);
				operationLog.setOwner(WfUtils.findUserName(assignorId));
				operationLog.setProcDefId(task.getProcessDefinitionId());
				operationLog.setProcInstId(task.getProcessInstanceId());
				operationLog.setTaskId(task.getId());
				operationLog.setType("delegate");

				WfOperationLogUtil.recordOperationLog(Context.getCommandContext(), operationLog);
			}
		}
	}

	/**
	 * 设置受托人
	 * 
	 * @param operationLog
	 *            操作日志对象
	 * @param trusteeIds
	 *            受托人ID
	 */
	private static void setAssignee(OperationLogEntity operationLog, Set<Long> trusteeIds) {
		// Builds comma-joined ids and per-language names, each ending with a separator that the
		// substring calls cut by passing the length minus one. A name list includes only users
		// with a value in that language, so its positions can differ from the id list.
		StringBuilder assigneeIdSb = new StringBuilder();
		StringBuilder assigneeNameZh = new StringBuilder();
		StringBuilder assigneeNameTw = new StringBuilder();
		StringBuilder assigneeNameEn = new StringBuilder();
		for (Long trusteeId : trusteeIds) {
			assigneeIdSb.append(trusteeId).append(SPLITFORVALIDATEOPERATION);
			ILocaleString userName = WfUtils.findUserName(trusteeId);
			if (!WfUtils.isEmpty(userName)) {
				if (!WfUtils.isEmpty(userName.getLocaleValue_zh_CN())) {
					assigneeNameZh.append(userName.getLocaleValue_zh_CN()).append(SPLITFORVALIDATEOPERATION);
				}
				if (!WfUtils.isEmpty(userName.getLocaleValue_zh_TW())) {
					assigneeNameTw.append(userName.getLocaleValue_zh_TW()).append(SPLITFORVALIDATEOPERATION);
				}
				if (!WfUtils.isEmpty(userName.getLocaleValue_en())) {
					assigneeNameEn.append(userName.getLocaleValue_en()).append(SPLITFORVALIDATEOPERATION);
				}
			}
		}
		String assigneeId = WfUtils.substring(assigneeIdSb.toString(), assigneeIdSb.length() - 1, null);
		operationLog.setAssigneeId(assigneeId);
		String zhName = WfUtils.substring(assigneeNameZh.toString(), assigneeNameZh.length() - 1, null);
		String tWName = WfUtils.substring(assigneeNameTw.toString(), assigneeNameTw.length() - 1, null);
		String enName = WfUtils.substring(assigneeNameEn.toString(), assigneeNameEn.length() - 1, null);
		operationLog.setAssignee(WfUtils.getMultiLangValue(zhName, tWName, enName));
	}

	/**
	 * 更新云之家分派待办多语言变量
	 * 
	 * @param task
	 */
	private static void updateYzjTaskMemberInfoVariables(TaskEntity task) {
		if (!"YunzhijiaTask".equals(task.getCategory())) {
			return;
		}
		TaskEntity parentTask = task.getParentTaskInstance();
		String merberIds = (String) parentTask.getVariable("teamMembers");

		String[] merbIds = merberIds.split(SPLITFORVALIDATEOPERATION);
		if (merbIds.length == 0) {
			return;
		}

		List<IdentityLinkEntity> identityLinks = task.getIdentityLinks();
		if (identityLinks == null || identityLinks.isEmpty()) {
			return;
		}
		ILocaleString delegate = WFMultiLangConstants.getDelegateLocaleString();

		for (IdentityLinkEntity identityLink : identityLinks) {

			for (int i = 0; i < merbIds.length; i++) {
				Long identityUserId = identityLink.getUserId();
				ILocaleString trustName = identityLink.getTrustName();
				ILocaleString trustNameFormat = identityLink.getTrustNameFormat();

				if (identityUserId != null && merbIds[i].equals(String.valueOf(identityUserId))) {
					if (WfUtils.isEmpty(trustName)) {
						continue;
					}

					// 更新名称变量
					String merberNames = (String) parentTask.getVariable("teamMemberNames");
					ILocaleString teamMerberNames = getTeamMemberNames(parentTask, delegate, i, trustName,
							merberNames);
					if (teamMerberNames != null) {
						parentTask.setVariableLocal("teamMemberNames",
								SerializationUtils.toJsonString(teamMerberNames));
					}

					// 更新格式化名称变量
					String merberNamesFormat = (String) parentTask.getVariable("teamMemberNamesFormat");
					ILocaleString teamMerberNamesFormat = getTeamMemberNames(parentTask, delegate, i, trustNameFormat,
							merberNamesFormat);
					if (teamMerberNamesFormat != null) {
						parentTask.setVariableLocal("teamMemberNamesFormat",
								SerializationUtils.toJsonString(teamMerberNamesFormat));
					}
				}
			}
		}
	}

	/**
	 * 获取团队参与人名称，委托人 -> 委托人 /(代理:受托人)
	 * 
	 * @param parentTask
	 * @param delegate
	 *            代理
	 * @param i
	 *            索引
	 * @param trustName
	 *            受托人名称
	 * @param merberNames
	 *            名称变量
	 * @return 团队参与人名称
	 */
	private static ILocaleString getTeamMemberNames(TaskEntity parentTask, ILocaleString delegate, int i,
			ILocaleString trustName, String merberNames) {
		if (WfUtils.isEmpty(merberNames)) {
			return null;
		}
		ILocaleString teamMerberNames = SerializationUtils.fromJsonString(merberNames, LocaleString.class);
		for (Map.Entry<String, String> entry : teamMerberNames.entrySet()) {
			String lang = entry.getKey();
			String value = entry.getValue();
			if (WfUtils.isEmpty(value)) {
				continue;
			}
			String[] values = value.split(SPLITFORVALIDATEOPERATION);
			if (values.length > i && (!WfUtils.isEmpty(delegate.get(lang)))
					&& (!WfUtils.isEmpty(trustName.get(lang)))) {
				// replace rewrites every occurrence of that name's text in the joined string, not
				// only position i.
				String teamMerberName = value.replace(values[i],
						String.format(delegate.get(lang), values[i], trustName.get(lang)));
				teamMerberNames.setItem(lang, teamMerberName);
			}
		}
		return teamMerberNames;
	}
}
