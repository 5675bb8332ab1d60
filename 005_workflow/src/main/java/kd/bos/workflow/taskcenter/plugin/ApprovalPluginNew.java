package kd.bos.workflow.taskcenter.plugin;

import com.alibaba.fastjson.JSONObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.TashHandleParam;
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;

/**
 * Task-center approval form plugin. It works out which task to show from the form's custom
 * parameters, builds a TaskHandleContext, and copies task data into the page cache. It also
 * listens for signature callbacks.
 */
public class ApprovalPluginNew extends AbstractWorkflowPlugin implements SignCallbackLisenter{
	private static final long serialVersionUID = -6172489486048136824L;
	private static final String APPTYPE = "apptype";
	private static final String CURRENT_NODE_FOR_NEXT_DEAL_PERSON_ITEMS ="currentNodeForNextDealPersonItems";
	private static final String ERROR = "error";
	private static final String FLEXPANELAP_BILLNOTEXIST = "flexpanelap_billnotexist";
	private static final String IMAGEAP_BILLNOTEXIST = "imageap_billnotexist";
	private static final String FLEXPANELAP_BILLEXCEPTION = "flexpanelap_billexception";
	private static final String LABEL_NOSHOWBILLPAGE = "label_noshowbillpage";
	private static final String NUMBER = "number";
	private static final String QUERY_SCENE = "queryScene";
	private static final String APPROVAL_PLUGIN_NEW_25 = "ApprovalPluginNew_25";
	protected static final String SELECTPERSONINDEX = "selectPersonIndex";
    protected static final String BTNTRANSFER = "btntransfer";
    protected static final String BTNCOORDINATE = "btncoordinate";
    protected static final String BTNCOTRANSFER = "btnco_transfer";
    protected static final String BTNCIRCULATION = "btncirculation";
    protected static final String FLEXPANEL_YYYM = "flexpanel_yyym";
   	private static final String FLEXPANEL_HTML = "flexpanel_html";
    protected static final String APPROVALRECORDAP = "approvalrecordap";
    protected static final String BTNPUSH = "btnhandle";
    protected static final String ISPCSHOW = "isPCShow";
    protected static final String ONLYVIEW = "onlyView";
    protected static final String APPROVALMSG = "textAreaValue";
    protected static final String CHECKEDVALUE = "checkedValue";
    protected static final String NEXTNODENUMBER = "nextNodeNumber";
    protected static final String NEXTPARTICIPANTINFO = "nextparticipantinfo";
    // 审批决策
    protected static final String APPROVALDECISIONTEXT = "approvaldecisiontext";
    protected static final String APPROVALDECISIONVALUE = "approvaldecisionvalue";
    protected static final String APPROVALDECISIONSELECT = "approvaldecisionselect";
    // 意见反馈
    protected static final String FEEDBACK_CREATEDATE = "createdate";
    protected static final String FEEDBACK_AVATAR = "avatar";
    protected static final String FEEDBACK_USERNAME = "username";
    protected static final String FEEDBACK_MSG = "feedbackmsg";
    protected static final String FEEDBACK_ID = "id";
    protected static final String DATAITEMS = "dataItems";
    protected static final String NEXTNODEVALUE = "nextNodeValue";
    protected static final String NEXTNODETEXT = "nextNodeText";
    protected static final String NEXTNODETYPE = "nextNodeType";
    protected static final String NEXTDEALPERSONVALUE = "nextDealPersonValue";
    protected static final String NEXTDEALPERSONTEXT = "nextDealPersonText";
    protected static final String TEXTFIELD_NEXTNODEVALUE = "textfield_nextnodevalue_c";
    protected static final String AVATAR = "avatar";
    protected static final String ISSHOWHREF = "isShowHref";
    protected static final String AUTONODE = "autoNode";
    protected static final String ISENDEVENT = "isEndEvent";
    protected static final String NEXTNODEMAPLIST = "nextNodeMapList";
    protected static final String CURRENTROW = "_currentrow";
    protected static final String NEXTNODE = "nextNode";
    protected static final String IMAGEAP_SHOWCHOOSEPAGE = "imageap_showchoosepage";
    protected static final String BTN_RECALLMODIFY = "btn_recallmodify";
    protected static final String ISSHOWORHIDEPARITICIPANT = "isshoworhidepariticipant";
    protected static final String ISSINGLEPERSONASSIGN = "issinglepersonassign";
    protected static final String ISEMPTYPARTICIPANT = "isemptyparticipant";
    protected static final String TYPEVARIABLE = "type";
    protected static final String NOTFINDNODE = "notFindNode";
    protected static final String NULLVARIABLE = "null";
    protected static final String TEXTFIELD_NEXTNODEALLVALUE = "textfield_nextnodevalue";
    protected static final String NODEID = "nodeId";
    protected static final String ENTITYNUMBER = "entitynumber";
    protected static final String FORMKEY = "formkey";
    protected static final String ENTITYNAME = "entityname";
    protected static final String STARTNAME = "startName";
    protected static final String SUBJECT = "subject";
    protected static final String STARTERID = "starterid";
    protected static final String TASKDEFINITIONKEY = "taskdefinitionkey";
    protected static final String PROCESSDEFINITIONID = "processDefinitionId";
    protected static final String FROMHISTORY = "fromHistory";
    protected static final String TASKID = "taskid";
    protected static final String PROCESSINSTANCEID = "processInstanceId";
    protected static final String BUSINESSKEY = "businesskey";
    protected static final String MOBILEFORMKEY = "mobileformkey";
    protected static final String PARENTTASKID = "parenttaskid";
    protected static final String ISYUNZHIJIATASK = "isYunzhijiaTask";
    protected static final String ISBACKTOBACKVOTE = "isBackToBackVote";
    protected static final String ISSHOWRECALL = "isShowRecall";
   	protected static final String BILLPAGEID = "billPageId";
   	protected static final String REALFORMKEY = "realFormKey";
   	protected static final String BILLPARAMABOUTSCENE = "SCENE";
   	public static final String BILLPARAMABOUTSOURCE = "SOURCE";
    protected static final String BILLPARAMABOUTCURNODE = "CURNODE";
    protected static final String BIZIDENTIFYKEY = "bizIdentifyKey";
    protected static final String TASKCOORDINATEOWNERNAME = "taskCoordinateOwnerName";
    protected static final String SUBJECTFORMOB ="subjectformob";
    protected static final String CURRENTTASKDEFINITIONKEY ="currenttaskdefinitionkey";
    protected static final String ENTRYENTITY_AUDITPOINT = "entryentity_auditpoint";
    protected static final String AUDITPOINTS_INSID = "auditpointinsid";
    protected static final String AUDITPOINTS_TYPE = "auditpoint_type";
    protected static final String AUDITPOINTS_DISPLAYNAME = "displayname";
    protected static final String AUDITPOINTS_ISPASS = "combo_ispass";
    protected static final String AUDITPOINTS_ISNEEDREASON = "isneedreason";
    protected static final String AUDITPOINTS_FAILEDREASON = "failedreason";
    protected static final String AUDITPOINTS_ISNEEDMARK = "isneedmark";
    protected static final String DECISIONSINFOMAP = "decisionsInfoMap";
    protected static final String DECISIONISMORE = "decisionIsMore";
    protected static final String DECISIONAPPROVALMORE = "decisionApprovalMore";
    protected static final String DECISIONNOTAPPROVALMORE = "decisionNotApprovalMore";
    protected static final String DECISIONLIST = "decisionList";
    protected static final String EXECUTIONID = "executionid";
    protected static final String CURRENTPAGETAB = "hasCurrentPageTab";
    protected static final String ORIGINALMAP = "originalMap";
    protected static final String ORIGINALDATAS = "originalDatas";
    protected static final String APPROVALRECORDITEMS = "approvalRecordItems";
    protected static final String APPROVALRECORDITEMSFORREVIEW = "approvalRecordOpenIdsForReview";
    protected static final String TASKTYPE = "tasktype";
    protected static final String TASKSUBMITOPERATION = "validateOperation";
    protected static final String ISALLOWTRANSFER ="isAllowTransfer";
    public static final String ISDELEGATETASK ="isDelegateTask";
    public static final String SPLITCHAR = "_and_";
    protected static final String USERNAMEBYUSERID = "username";
    protected static final String USEROPENIDBYUSERID = "openid";
    protected static final String CALLBACK_WITHDRAW = "callBack_withdraw";
    protected static final String CALLBACK_ISCONTAINUNDOCOORDINATE = "callBack_isContainUndoCoordinate";
    protected static final String RETURN_DATA_USERID = "returnDataUserId";
    protected static final String RETURN_DATA_OPENID = "returnDataOpenId";
    protected static final String RETURN_DATA_USERNAME = "returnDataUserName";
    protected static final String BOS_USER = "bos_user";
    protected static final String AUDITTYPE_TRANSFER = "auditType_transfer";
    protected static final String AUDITTYPE_CIRCULATION = "audittype_circulation";
    protected static final String AUDITTYPE_REMINDER = "audittype_reminder";
    protected static final String AUDITTYPE_COORDINATE = "audittype_coordinate";
    protected static final String AUDITTYPE_COORDINATERP = "audittype_coordinaterp";
    protected static final String ISBILLEXIST = "isBillExist";
    protected static final String MOBMODE= "mobMode";
    public static final String PCMODE= "pcMode";
    protected static final String SHOWTASKDEALPANEL= "showTaskDealPanel";
    protected static final String TASKDEALPANEL= "flexpanelap3";
    protected static final String USER_IDS = "user_ids";
    public static final String NEWMBILLSUMMARYKEY = "$";
    protected static final String  ISSHOWREQUIREDPERSON = "isShowRequiredPerson";
    protected static final String  ISJOINNODE = "isJoinNode";
    protected static final String ISSHOWBYURL = "isShowByURL";
    protected static final String ISTASKEXIST = "isTaskExist";
    protected static final String SUSPENSIONSTATE = "SUSPENSIONSTATE";
    protected static final String ACTIVESTATE = "ACTIVESTATE";
    protected static final String BILLNO = "BILLNO";
    protected static final String ISSUBMITWHENNONEXTNODE = "isSubmitWhenNoNextPerson";
    protected static final String PROCESSINGMOBILEPAGE = "processingMobilePage";
    protected static final String PARTICIPANTVARIABLE = "participantvariable";
    protected static final String ISTASKCOORDINATE = "is_taskcoordinate";
    protected static final String BTNVIEWFLOWCHART = "btnviewflowchart";
    protected static final String NEXTDEALPERSONVALUESB= "nextDealPersonValueSb";
    protected static final String ASSIGNEE= "assigneeid";
    protected static final String SCHEMENUMBER= "schemeNumber";
    protected static final String FLEXPANEL_PROCATTACH= "flexpanel_procattach";
    protected static final String PROCESS_ATTACHMENT= "process_attachment";
    protected static final String FLEXPANEL_BACKTONODE= "backtonodepanel";
    protected static final String REJECTBACKTONODE= "rejectbacktonode";
    protected static final String MANUALSUSPEND= "manualSuspend";
    public static final String DYNAMICOBJECTINFO= "dynamicObjectInfo";
    protected static final String LOADPAGECACHEFORPERSONRANGE= "loadPageCacheForPersonRange";
    protected static final String TERMINATEMSG= "terminatemsg";
    protected static final String AUDITTYPE = "auditType";
    protected static final String AUDITNUMBER ="auditNumber";
    protected static final String AUDITCACHEUNUSABLE= "auditCacheUnUsable";
    public static final String BOS_WF_FORMPLUGIN = "bos-wf-formplugin";
    public static final String BOS_WF_ENGINE = "bos-wf-engine";
    public static final String WFSENSITIVECALLBACKFLAG = "WfSensitiveCallBackFlag";//流程敏感字段签字回调标记
    //审批决策
    protected List<DecisionOption> decisionOptionList = null;
    protected static final String DECISIONOPTIONS = "decisionOptionList";
    protected static final String AUDITMESSAGE = "auditMessage";
    FlowElement elements = null;
    TaskHandleContext context = null ;
	/**
	 * Only the "InCurrentForm" event is handled. Its arguments are a JSON string whose "newPageId"
	 * replaces the cached bill page id. Any other key, empty arguments, or a missing or empty
	 * newPageId leaves the cache untouched.
	 */
	@Override
	public void customEvent(CustomEventArgs e) {
		if (null != e) {
			String customEventKey = e.getKey();
			if (WfUtils.isNotEmpty(customEventKey) && "InCurrentForm".equals(customEventKey)) {
				String eventArgs = e.getEventArgs();
				try {
					if (WfUtils.isNotEmpty(eventArgs)) {
						JSONObject eventArgsForJson = (JSONObject) SerializationUtils.fromJsonString(eventArgs,
								JSONObject.class);
						if (null != eventArgsForJson) {
							String newPageId = eventArgsForJson.getString("newPageId");// 需要设置的单据视图id
							if (WfUtils.isNotEmpty(newPageId)) {
								getPageCache().put(BILLPAGEID, newPageId);
							}
						}
					}
				} catch (Exception exception) {
					// A parse or cache failure does not propagate. The user sees the stack trace
					// under a generic "system error" message, and only the exception message is
					// logged.
					getView().showErrMessage(WfUtils.getExceptionStacktrace(exception),
							ResManager.loadKDString("系统异常。", APPROVAL_PLUGIN_NEW_25, BOS_WF_FORMPLUGIN));
					logger.info(exception.getMessage());
				}
			}
		}
	}
	
	protected void loadBillPage(TaskHandleContext context) {
		showBillPage(context);
	}
	

	/**
	 * Collects every entry in one map so the page cache is written in a single put, and only when
	 * something was collected.
	 */
	protected void setPageCacheForAudit(TaskHandleContext context) {
		UserTask element = context.getFlowElement();
		Map<String, String> cacheMap = new HashMap<>();
		setPageCacheForYzj(element, cacheMap);
		// Approval decisions are cached only for editable audit or bill tasks. Read-only views and
		// other user task types get just the setPageCacheForYzj entries.
		if (!context.getOnlyView() && (AuditTask.class.isInstance(element) || BillTask.class.isInstance(element))) {
			setApprovalDecisionsByInit(element, cacheMap);
		}

		if (WfUtils.isNotEmptyForMap(cacheMap)) {
			getPageCache().put(cacheMap);
		}
	}

	/**
	 * Order matters here. The context must be built first, because the element, its buttons and
	 * the process variables cached below all come from it. The context is returned even when it is
	 * marked as not existing, so callers must check it.
	 */
	protected TaskHandleContext getTaskInfoByParams(Map<String, Object> customParams) {
		logger.info("ApprovalPlugin getTaskInfoByParams接收参数：" + customParams);
		// 获取任务信息
		TaskHandleContext context = getTaskInfo(customParams);
		//初始页面数据
		setPageCacheForTaskInfo(context, customParams);
		//初始化审批节点的按钮
		UserTask element = context.getFlowElement();
		Map<String, String> cacheMap = new HashMap<>();
		setPageCacheInfoFlowElement(element, cacheMap);
		// instanceof is false for a null element, so a context without a flow element skips button
		// setup.
		if (element instanceof AuditTask) {
			setPageCacheForElementButtonVisible((AuditTask) element, cacheMap, context);
		}

		Map<String, Object> varaibles = context.getVaraibles();
		if (null != varaibles && !varaibles.isEmpty()) {
			// Variables are stored as one JSON string under "procVariableValues". A null or empty
			// map writes nothing.
			cacheMap.put("procVariableValues", SerializationUtils.toJsonString(varaibles));
		}

		if (WfUtils.isNotEmptyForMap(cacheMap)) {
			getPageCache().put(cacheMap);
		}
		return context;
	}
	
	/**
	 * Builds the handle parameters from the custom params and lets the task service create the
	 * context. Any parameter left unset keeps the TashHandleParam default.
	 */
	private TaskHandleContext getTaskInfo(Map<String, Object> customParams){
		TaskHandleContext context = new TaskHandleContext();
		/*
		 *获取当前操作人员 判断操作人员是否可用
		 * 如果操作人员不可用 跳出判断
		 */
		boolean userEnable = UserServiceHelper.isUserEnable(Long.parseLong(RequestContext.get().getUserId()));
		// A disabled user gets a context marked as not existing, with reason key
		// "taskNotExistReason_userAccount". The task service is never called in that case.
		if (!userEnable) {
			context.setTaskExist(false);
			context.setTaskNotExistReason("taskNotExistReason_userAccount");
			return context;
		}
		/*
		 * 参数赋值
		 */
		TashHandleParam param = new TashHandleParam();
		
		//走activityId
		param.setActivityId(WfUtils.normalizeId(getValueFromMap(customParams, "activityId")));
		//只读表示
		String flagValue = getValueFromMap(customParams, ONLYVIEW);
		// Only a "true" value is passed on, so this flag can be switched on here but never
		// explicitly off.
		if (null != flagValue && Boolean.parseBoolean(flagValue)) {
			param.setOnlyView(Boolean.parseBoolean(flagValue));
		}
		//获取taskId 先从taskId 再从 tId 再从 processInstanceId
		Object taskId = getValueFromMap(customParams, "taskId");
		// Fallback order for the id is "taskId", then "tId", then "processInstanceId". "tId" is
		// taken as the raw map object, not through getValueFromMap.
		if (WfUtils.isEmptyString(taskId)) {
			taskId = customParams.get("tId");
		}
		String type = getValueFromMap(customParams, TYPEVARIABLE);
		Object processInstanceId = customParams.get("processInstanceId");
		// The process instance id is used only when neither task id key gave a value. For DingDing
		// requests the type is then forced to "dynApply", overriding the "type" parameter.
		if (WfUtils.isEmptyString(taskId) && WfUtils.isNotEmptyString(processInstanceId)){
			taskId = processInstanceId;
			if(isFromDingDing(customParams)){
				type = "dynApply";
			}
		}
		param.setTaskId(WfUtils.getLongValueFromObj(taskId));
		param.setType(type);
		//比较单据是否存在
		flagValue = getValueFromMap(customParams, "billExist");
		// Same rule as onlyView: only "true" is forwarded.
		if (null != flagValue && Boolean.parseBoolean(flagValue)) {
			param.setBillExist(Boolean.parseBoolean(flagValue));
		}
		//是否在PC端显示
		Boolean isPCShow = Boolean.TRUE;
		Object isPCShowFromCustom = customParams.get(ISPCSHOW);
		if (null != isPCShowFromCustom) {
			isPCShow = Boolean.parseBoolean(isPCShowFromCustom.toString());
		}
		param.setPCShow(isPCShow);
		// 查询场景
		String queryScene = getValueFromMap(customParams, QUERY_SCENE);
		// queryScene and checkRight are forwarded as custom params only when non-empty.
		if (WfUtils.isNotEmpty(queryScene)) {
			param.setCustomParams(QUERY_SCENE, queryScene);
		}
		
		String checkRight = getValueFromMap(customParams, "checkRight");
		if (WfUtils.isNotEmpty(checkRight)) {
			param.setCustomParams("checkRight", checkRight);
		}
		
		// procVariableNames comes from the page cache, not from customParams, so it must already
		// be stored there before this runs.
		if(null!= this.getPageCache()) {
		    String procVariableNames = this.getPageCache().get("procVariableNames");
            if(WfUtils.isNotEmpty(procVariableNames)) {
                param.setCustomParams("procVariableNames", procVariableNames);
            }
		}
		
		// setUpTaskHandleContext replaces the context created above. That earlier instance only
		// serves the disabled-user return.
		TaskService taskService = super.getTaskService();
		/*
		 * 放入 taskHandleContext
		 */
		context = taskService.setUpTaskHandleContext(param);
		return context;
	}
	

}
