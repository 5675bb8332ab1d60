/*
 * Drives a workflow task approval form. It turns the form's custom parameters into a
 * TaskHandleContext through TaskService, then copies task, node, decision and next-participant
 * data into the page cache as strings, and later handlers read that cache back instead of the
 * context. Initialization (getTaskHandleContext, which also memoizes the context) has to run
 * before methods that read keys such as taskid, processInstanceId or realFormKey. The business
 * bill, or a bill summary, is opened inside a container panel, and its page id is cached so that
 * bill validate and save operations can later run against that same page. Submitting a decision
 * goes through getSubmitData, before-submit custom events, validation, bill operations and
 * TaskService.updateBillAndComplete under a distributed lock, and dealWithException turns failures
 * into view notifications.
 */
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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Html;
import kd.bos.form.plugin.utils.MobileFormUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.BillSetting;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.impl.calculator.ParticipantRangeUtil;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillPageAttributeConfigEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.service.archive.ArchiveFormService;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;
import com.alibaba.fastjson.JSON;
import kd.bos.base.BaseShowParameter;
import kd.bos.base.MobileBaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.form.ClientCallback;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Image;
import kd.bos.form.operate.SignOperateCallback;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.component.ApprovalRecord;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.BeforeSubmitCustomEvent;
import kd.bos.workflow.taskcenter.plugin.util.PictureResourceEnum;
import kd.bos.workflow.taskcenter.plugin.validate.BeforeSubmitCustomEventArgs;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.mservice.form.FormService;
import kd.bos.mvc.cache.PageCache;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.util.DynamicObjectJsonSerializer;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.exception.WFBizException;
import kd.bos.workflow.exception.WFBizOperationException;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFObjectNotFoundException;
import kd.bos.workflow.management.plugin.WFBillSummaryUtil;
import kd.bos.workflow.taskcenter.plugin.validate.NextUserTaskNode;
import java.util.Arrays;
import java.util.LinkedHashMap;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.form.IClientViewProxy;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.exception.WFErrorCode;
import java.util.HashSet;
import java.util.UUID;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDException;
import kd.bos.form.control.AbstractGrid;
import kd.bos.workflow.bpmn.model.AllowNextPersonSetting;
import kd.bos.workflow.bpmn.model.AllowNextPersonSettingModel;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.NotifyTask;
import kd.bos.workflow.bpmn.model.ParticipantStrategy;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import java.util.LinkedList;
import java.util.Stack;
import kd.bos.form.control.Label;
import kd.bos.workflow.bpmn.model.BtnModel;
import kd.bos.workflow.bpmn.model.ExtendBtn;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.engine.delegate.VariableScope;
import java.util.stream.Collectors;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.workflow.engine.BillPagePluginUtil;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntityImpl;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.workflow.bpmn.model.AdvAppScheme;
import kd.bos.workflow.bpmn.model.AdvAppSchemeModel;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.impl.util.ViewFlowchartUtil;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaCommonUtil;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.form.SignCallbackEvent;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;

/**
 * Task-center approval form plugin. It works out which task to show from the form's custom
 * parameters, builds a TaskHandleContext, and copies task data into the page cache. It also
 * listens for signature callbacks.
 *
 * Approval page plugin. It caches task and node data in the page cache and opens the bill page
 * inside the approval form.
 *
 * Form plugin for the approval page: it embeds the business bill, shows the approval record and
 * submits the task decision. It also receives signing callbacks through SignCallbackLisenter.
 *
 * Workflow approval plugin base: builds submit variables, runs the bill validate and save
 * operations set on the audit node, and turns exceptions into view notifications. Also handles the
 * sign callback.
 *
 * 填写任务审批意见实现类，根据这个类的进行各种任务情况效果的展示。
 */
public class ApprovalPluginNew extends AbstractWorkflowPlugin implements SignCallbackLisenter{
	private static final long serialVersionUID = -6172489486048136824L;
	/**
	 * Custom-parameter key that carries the client application type. The isFromDingDing,
	 * isFromWxqyh and isFromWeLink checks and getTerminalWay compare or read its value.
	 */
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
   	/**
   	 * SCENE, SOURCE and CURNODE are the custom-parameter names that getBillShowParameter sets on
   	 * every embedded bill page ("AUDITFLOW", "WF" and the cached current node number), so that
   	 * bill-side plugins can tell they run inside an approval.
   	 */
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
    /**
     * Separator used throughout the page cache and submit payload. A decision value is
     * "text_and_number_and_auditType", for example "Agree_and_D01_and_approve", and a next-person
     * value is "ids_and_nodeId_and_flag". The parsing code splits on this token and reads parts by
     * index, so the order of the parts matters.
     */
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
    /**
     * Suffix of per-decision cache keys built in setApprovalDecisionsByInit as the lower-cased
     * decision number plus this text. For example, decision "D01" is cached under "d01mobMode" and
     * holds the full decision value.
     */
    protected static final String MOBMODE= "mobMode";
    /**
     * Suffix of the cache key auditNumber + "pcMode". getNextUserTaskNode writes the computed
     * next-node map under that key, and getNextNodeData and fireCustomEvent read it back.
     */
    public static final String PCMODE= "pcMode";
    protected static final String SHOWTASKDEALPANEL= "showTaskDealPanel";
    protected static final String TASKDEALPANEL= "flexpanelap3";
    protected static final String USER_IDS = "user_ids";
    /**
     * Marker at the end of a form key that names a mobile bill summary configuration. The summary
     * number is the key without this last character, so "sum01$" refers to configuration "sum01".
     */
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
    /**
     * Key under which a sensitive-field sign callback is flagged.
     */
    public static final String WFSENSITIVECALLBACKFLAG = "WfSensitiveCallBackFlag";//流程敏感字段签字回调标记
    //审批决策
    protected List<DecisionOption> decisionOptionList = null;
    protected static final String DECISIONOPTIONS = "decisionOptionList";
    protected static final String AUDITMESSAGE = "auditMessage";
	@Override
	public void customEvent(CustomEventArgs e) {
		if (null != e) {
			String customEventKey = e.getKey();
			if (WfUtils.isNotEmpty(customEventKey) && "InCurrentForm".equals(customEventKey)) {
				String eventArgs = e.getEventArgs();
				try {
					if (WfUtils.isNotEmpty(eventArgs)) {
						JSONObject eventArgsForJson = SerializationUtils.fromJsonString(eventArgs,
								JSONObject.class);
						if (null != eventArgsForJson) {
							String newPageId = eventArgsForJson.getString("newPageId");// 需要设置的单据视图id
							if (WfUtils.isNotEmpty(newPageId)) {
								getPageCache().put(BILLPAGEID, newPageId);
							}
						}
					}
				} catch (Exception exception) {
					getView().showErrMessage(WfUtils.getExceptionStacktrace(exception),
							ResManager.loadKDString("系统异常。", APPROVAL_PLUGIN_NEW_25, BOS_WF_FORMPLUGIN));
					logger.info(exception.getMessage());
				}
			}
		}
	}
	
	/**
	 * Overridable entry point for opening the business bill. It delegates to showBillPage with the
	 * same context.
	 */
	protected void loadBillPage(TaskHandleContext context) {
		showBillPage(context);
	}
	

	/**
	 * Builds the audit-related cache entries in one map and writes them in a single put. Decision
	 * options are prepared only when the task is editable (not only-view) and the node is an
	 * AuditTask or BillTask. setPageCacheForYzj reads element.getClass(), so the context must
	 * carry a flow element.
	 */
	protected void setPageCacheForAudit(TaskHandleContext context) {
		UserTask element = context.getFlowElement();
		Map<String, String> cacheMap = new HashMap<>();
		setPageCacheForYzj(element, cacheMap);
		// Only-view pages and other node types get no decision list, so any decisionsInfoMap
		// already in the cache stays as it was.
		if (!context.getOnlyView() && (AuditTask.class.isInstance(element) || BillTask.class.isInstance(element))) {
			setApprovalDecisionsByInit(element, cacheMap);
		}

		if (WfUtils.isNotEmptyForMap(cacheMap)) {
			getPageCache().put(cacheMap);
		}
	}

	/**
	 * Resolves the task and fills the page cache in a fixed order. Task fields are cached first
	 * (setPageCacheForTaskInfo), then node-derived entries such as bizIdentifyKey, advanced scheme
	 * numbers and button visibility. The button logic reads "isDelegateTask" from the page cache,
	 * so it relies on the first step having already stored that value.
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
		// Button visibility is computed only for AuditTask nodes. Other node types leave
		// btntransfer, btncoordinate and related keys unset.
		if (element instanceof AuditTask) {
			setPageCacheForElementButtonVisible((AuditTask) element, cacheMap, context);
		}

		Map<String, Object> varaibles = context.getVaraibles();
		if (null != varaibles && !varaibles.isEmpty()) {
			// Process variables loaded with the context are kept as one JSON string, so later
			// handlers can use them without another service call.
			cacheMap.put("procVariableValues", SerializationUtils.toJsonString(varaibles));
		}

		if (WfUtils.isNotEmptyForMap(cacheMap)) {
			getPageCache().put(cacheMap);
		}
		return context;
	}
	
	/**
	 * Builds a TashHandleParam from the custom parameters and lets
	 * TaskService.setUpTaskHandleContext load the task, node and bill state. When the current user
	 * is disabled, no lookup happens and the returned context is marked task-not-exist with reason
	 * "taskNotExistReason_userAccount". RequestContext's user id must be numeric, or
	 * Long.parseLong throws.
	 */
	private TaskHandleContext getTaskInfo(Map<String, Object> customParams){
		TaskHandleContext context = new TaskHandleContext();
		/*
		 *获取当前操作人员 判断操作人员是否可用
		 * 如果操作人员不可用 跳出判断
		 */
		boolean userEnable = UserServiceHelper.isUserEnable(Long.parseLong(RequestContext.get().getUserId()));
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
		// Only a value that parses to true is copied. "false", a missing value or any other text
		// all leave the param at its default.
		if (null != flagValue && Boolean.parseBoolean(flagValue)) {
			param.setOnlyView(Boolean.parseBoolean(flagValue));
		}
		//获取taskId 先从taskId 再从 tId 再从 processInstanceId
		Object taskId = getValueFromMap(customParams, "taskId");
		// Task id lookup order: "taskId", then "tId", then processInstanceId. When only the
		// instance id is present and the request comes from apptype "dd", the type is forced to
		// "dynApply", so the service treats the id as an instance rather than a task.
		if (WfUtils.isEmptyString(taskId)) {
			taskId = customParams.get("tId");
		}
		String type = getValueFromMap(customParams, TYPEVARIABLE);
		Object processInstanceId = customParams.get("processInstanceId");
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
		if (WfUtils.isNotEmpty(queryScene)) {
			param.setCustomParams(QUERY_SCENE, queryScene);
		}
		
		String checkRight = getValueFromMap(customParams, "checkRight");
		if (WfUtils.isNotEmpty(checkRight)) {
			param.setCustomParams("checkRight", checkRight);
		}
		
		// procVariableNames is taken from this form's page cache when present, so the service can
		// load those process variables into the context.
		if(null!= this.getPageCache()) {
		    String procVariableNames = this.getPageCache().get("procVariableNames");
            if(WfUtils.isNotEmpty(procVariableNames)) {
                param.setCustomParams("procVariableNames", procVariableNames);
            }
		}
		
		TaskService taskService = super.getTaskService();
		/*
		 * 放入 taskHandleContext
		 */
		context = taskService.setUpTaskHandleContext(param);
		return context;
	}

	/**
	 * @Description 审批节点
	 */
	FlowElement elements = null;
	/**
	 * @Description 任务节点基本信息
	 */
	TaskHandleContext context = null;

	/**
	 * Writes the task snapshot that the rest of the plugin reads from the page cache. When a task
	 * was found, about thirty keys are stored. Otherwise only taskid (from "taskId" or "tId") and
	 * processInstanceId are echoed from the parameters. isShowByURL and isTaskExist are written in
	 * both cases.
	 */
	private void setPageCacheForTaskInfo(TaskHandleContext taskInfos, Map<String, Object> customParams) {
		TaskInfo entity = taskInfos.getTask();
		Map<String, String> cacheMap = new HashMap<String, String>(33);
		if (null != entity) {
			String entitynumber = entity.getEntityNumber();
			String businesskey = entity.getBusinessKey();
			Boolean isBillExist = taskInfos.getBillExist();
			Object onlyView = taskInfos.getOnlyView();
			String type = taskInfos.getType();
			Long taskid = taskInfos.getTaskId();
			Long processInstanceId = entity.getProcessInstanceId();
			Long executionid = entity.getExecutionId();
			Long processDefinitionId = entity.getProcessDefinitionId();
			String taskdefinitionkey = null == entity.getTaskDefinitionKey() ? "" : entity.getTaskDefinitionKey();
			Long parenttaskid = entity.getParentTaskId();
			String entityname = entity.getEntityName().getLocaleValue();
			String subject = entity.getSubject().getLocaleValue();
			String startName = null;
			ILocaleString startNameLoc = entity.getStartName();
			if (null != startNameLoc) {
				startName = startNameLoc.getLocaleValue();
				// A start name whose localized value is the literal text "null" falls back to the
				// simplified-Chinese value.
				if ("null".equals(startName)) {
					startName = startNameLoc.getLocaleValue_zh_CN();
				}
			}
			UserTask flowElement = taskInfos.getFlowElement();
			Long starterid = entity.getStarterId();
			// Add-sign is allowed only for a countersigned AuditTask, and it is turned off again
			// further down when the task is a delegate task.
			Boolean isAllowTransfer = ApprovalPluginUtil.isAllowTransfer(flowElement, taskInfos.getTask());
			Boolean isAllowAddSign = Boolean.FALSE;
			String curNode = "";
			if (null != flowElement) {
				if (AuditTask.class.isInstance(flowElement)) {
					AuditTask auditElement = ((AuditTask) taskInfos.getFlowElement());
					isAllowAddSign = auditElement.isCountersigned();
				}
				curNode = flowElement.getNumber();
			}
			Boolean isDelegateTask = taskInfos.getDelegate();
			cacheMap.put("isDelegateTask", null == isDelegateTask ? "false" : isDelegateTask.toString());
			if (isDelegateTask != null && isDelegateTask) {
				isAllowAddSign = Boolean.FALSE;
			}
			cacheMap.put("allowaddsign", String.valueOf(isAllowAddSign));
			cacheMap.put("isAllowTransfer", String.valueOf(isAllowTransfer));
			cacheMap.put("taskid", String.valueOf(taskid));
			cacheMap.put("businesskey", businesskey);
			cacheMap.put("executionid", String.valueOf(executionid));
			cacheMap.put("processInstanceId", String.valueOf(processInstanceId));
			cacheMap.put("processDefinitionId", String.valueOf(processDefinitionId));
			cacheMap.put("taskdefinitionkey", taskdefinitionkey);
			cacheMap.put("fromHistory", String.valueOf(taskInfos.isFromHistory()));
			cacheMap.put("entitynumber", entitynumber);
			cacheMap.put("entityname", WfUtils.isNotEmptyString(entityname) ? entityname : "");
			cacheMap.put("startName", WfUtils.isNotEmpty(startName) ? startName : "");
			cacheMap.put("subject", WfUtils.isNotEmpty(subject) ? subject : "");
			cacheMap.put("starterid", WfUtils.isNotEmpty(starterid) ? starterid.toString() : "");
			// A missing parent task id is cached as "0" rather than left empty, so later readers
			// can parse it as a number.
			cacheMap.put("parenttaskid", WfUtils.isEmpty(parenttaskid) ? "0" : String.valueOf(parenttaskid));
			cacheMap.put("onlyView", onlyView.toString());
			cacheMap.put("tasktype", type);
			if (WfUtils.isNotEmpty(entity.getValidateOperation())) {
				cacheMap.put("validateOperation", entity.getValidateOperation());
			}
			cacheMap.put("isBillExist", isBillExist.toString());
			Boolean isPCShow = taskInfos.getPcShow();
			cacheMap.put("isPCShow", isPCShow.toString());
			// The mobile subject is fetched only for mobile display of an existing bill. On PC the
			// key is not written.
			if (!isPCShow && null != isBillExist && isBillExist) {
				String subjectformob = null;
				ILocaleString mobSubject = super.getTaskService().getSubjectValue(businesskey, entitynumber, Boolean.FALSE);
				if (mobSubject != null) {
					subjectformob = mobSubject.getLocaleValue();
				}
				cacheMap.put("subjectformob", subjectformob);
			}
			String formKey = taskInfos.getFormKey();
			if (WfUtils.isNotEmpty(formKey)) {
				cacheMap.put("formkey", formKey);
			}
			String mobileFormKey = taskInfos.getMobileFormKey();
			if (WfUtils.isNotEmpty(mobileFormKey)) {
				cacheMap.put("mobileformkey", mobileFormKey);
			}

			String realFormKey = null;
			// realFormKey is the single form key later code uses to decide how to show and operate
			// on the bill: the PC form key on PC, the mobile form key otherwise. Either may be
			// null.
			if (isPCShow) {
				realFormKey = formKey;
			} else {
				realFormKey = mobileFormKey;
			}
			cacheMap.put("realFormKey", realFormKey);
			cacheMap.put("SUSPENSIONSTATE", entity.getSuspensionState());
			cacheMap.put("ACTIVESTATE", String.valueOf(entity.isActive()));
			cacheMap.put("BILLNO", entity.getBillNo());
			cacheMap.put("CURNODE", curNode);
			cacheMap.put("processingMobilePage", entity.getProcessingMobilePage());
			// Only a historic task entity carries an assignee. For a live task, "assigneeid" is
			// not written.
			if (entity instanceof HistoricTaskInstanceEntity) {
				Long assigneeId = ((HistoricTaskInstanceEntity) entity).getAssigneeId();
				if (WfUtils.isNotEmpty(assigneeId)) {
					cacheMap.put("assigneeid", assigneeId.toString());
				}
			}
		} else if (null != taskInfos) {
			Object taskId = customParams.get("taskId");
			if (WfUtils.isEmptyString(taskId)) {
				taskId = customParams.get("tId");
			}
			if (WfUtils.isNotEmptyString(taskId)) {
				cacheMap.put("taskid", taskId.toString());
			}
			Object processInstanceId = customParams.get("processInstanceId");
			if (WfUtils.isNotEmptyString(processInstanceId)) {
				cacheMap.put("processInstanceId", processInstanceId.toString());
			}
		}

		cacheMap.put("isShowByURL", String.valueOf(taskInfos.isShowByURL()));
		cacheMap.put("isTaskExist", String.valueOf(taskInfos.getTaskExist()));
		// The map passes through WfUtils.getCacheMapForFilter before it is stored.
		WfUtils.getCacheMapForFilter(cacheMap);

		if (WfUtils.isNotEmptyForMap(cacheMap)) {
			super.getPageCache().put(cacheMap);
		}
	}


	/**
	 * 
	 * @Description 显示其他单据页面
	 * 
	 */
	protected void showOtherBill(String formkey) {
		// 隐藏原移动页面
		super.getView().setVisible(Boolean.FALSE, new String[] { "flexpanel_yyym" });
		super.getView().setVisible(Boolean.TRUE, new String[] { "flexpanel_html" });
		Html htmlap = (Html) super.getView().getControl("htmlap");
		htmlap.setConent("<iframe style=\"width:100%;height:100%\" src=" + formkey + "></iframe>");
	}

	/**
	 * @Description云之家单据接入参数缓存
	 *
	 */
	private void setPageCacheForYzj(UserTask element, Map<String, String> cacheMap) {
		Boolean isYunzhijiaTask = Boolean.FALSE;
		Boolean isBackToBackVote = Boolean.FALSE;
		if (YunzhijiaTask.class.isAssignableFrom(element.getClass())) {
			isYunzhijiaTask = Boolean.TRUE;
			if (((YunzhijiaTask) element).getBackToBackVote()) {
				isBackToBackVote = Boolean.TRUE;
			}
		}
		cacheMap.put("isYunzhijiaTask", isYunzhijiaTask.toString());
		cacheMap.put("isBackToBackVote", isBackToBackVote.toString());
	}

	/**
	 * @Description 获取任务信息
	 *
	 */
	protected TaskHandleContext getTaskHandleContext() {
		if (context != null) {
			return context;
		}

		Map<String, Object> customParams = super.getView().getFormShowParameter().getCustomParams();
		ApprovalPluginUtil.getTypeFromParams(customParams);
		context = getTaskInfoByParams(customParams);

		return context;
	}

	/**
	 * @Description 获取节点相关信息
	 *
	 */
	public FlowElement getAuditTaskElements() {
		if (elements != null) {
			return elements;
		}

		Long processDefinitionId = WfUtils.normalizeId(getPageCache().get("processDefinitionId"));
		Long processInstanceId = WfUtils.normalizeId(getPageCache().get("processInstanceId"));
		String taskdefinitionkey = getPageCache().get("taskdefinitionkey");

		elements = ParticipantRangeUtil.getFlowElement(processDefinitionId, processInstanceId, taskdefinitionkey, null);
		return elements;
	}

	/**
	 * @Description 设置按钮及按钮面板是否显示
	 *
	 */
	protected void setPageCacheForElementButtonVisible(UserTask element, Map<String, String> cacheMap, TaskHandleContext context) {
		Boolean isAuditTask = AuditTask.class.isInstance(element);
		Boolean btntransferVisible = ApprovalPluginUtil.isAllowTransfer(element, context.getTask());
		Boolean btnCoordinateVisible = element.isAllowCoordinate();
		Boolean isShowTaskDealPanelFinal = Boolean.FALSE;

		// 如果是审核任务，则按照是否允许转发参考来判定是否显示处理意见的转发按钮
		if (isAuditTask) {
			isShowTaskDealPanelFinal = btntransferVisible;
		}

		// 加签的任务不允许转办、协同
		String isDelegateTask = getPageCache().get("isDelegateTask");
		// Delegate (add-sign) tasks may not be transferred or coordinated, whatever the node
		// allows.
		if (!WfUtils.isEmpty(isDelegateTask) && Boolean.parseBoolean(isDelegateTask)) {
			btntransferVisible = Boolean.FALSE;
			btnCoordinateVisible = Boolean.FALSE;
		}
		// 传阅按钮
		Boolean isShowCirculateBtn = ApprovalPluginUtil.isAllowCirculate(element, context.getTask());
		Boolean isManualSuspend = isManualSuspend();
		cacheMap.put("btntransfer", btntransferVisible.toString());
		cacheMap.put("btncoordinate", btnCoordinateVisible.toString());
		cacheMap.put("showTaskDealPanel", isShowTaskDealPanelFinal.toString());
		cacheMap.put("btncirculation", isShowCirculateBtn.toString());
		cacheMap.put("manualSuspend", isManualSuspend.toString());
	}

	/**
	 * @Description 是否手动挂起
	 *
	 */
	protected boolean isManualSuspend() {
		boolean isManualSuspend = false;
		String suspensionState = getPageCache().get("SUSPENSIONSTATE");
		if (WfUtils.isNotEmpty(suspensionState) && ManagementConstants.SUSPENDED.getStateCode().equals(suspensionState)) {
			isManualSuspend = true;
		}
		return isManualSuspend;
	}

	/**
	 * @Description 初始化页面审批决策表达式
	 *
	 * @param cacheMap 缓存Map
	 * 
	 */
	private void setApprovalDecisionsByInit(UserTask elements, Map<String, String> cacheMap) {
		List<Map<String, Object>> decisionList = new ArrayList<Map<String, Object>>();
		HashMap<String, Object> mapParam = null;
		Map<String, Boolean> decisionIsMore = new HashMap<>();
		Map<String, Object> decisionsInfoMap = new HashMap<>();
		int decisionApproval = 0;
		int decisionReject = 0;
		int decisionTerminate = 0;
		String decisionValue = null;
		String decisionText = null;
		Boolean isSelect = Boolean.FALSE;
		String auditType = null;
		List<DecisionOption> decisionOptions = elements.getDecisionOptions();
		// The raw option list is cached under "decisionOptions" before the empty check, so it is
		// stored even when the node defines no options.
		getPageCache().put("decisionOptions", SerializationUtils.toJsonString(decisionOptions));
		if (null == decisionOptions || 0 == decisionOptions.size()) {
		} else {
			Long processInstanceId = WfUtils.normalizeId(super.getPageCache().get("processInstanceId"));
			String multiKey = null;
			ILocaleString decisionName = null;
			boolean cancelDefaultDecision = WfConfigurationUtil.isCancelDefaultDecision();
			for (DecisionOption d : decisionOptions) {
				auditType = d.getAuditType();
				if (WfUtils.isEmpty(auditType)) {
					continue;
				}
				multiKey = BpmnModelUtil.getDecisionNameMultiKey(elements.getId(), d.getId());
				// The instance-level multi-language value is preferred, so a name localized for
				// this process instance wins over the option's plain name.
				decisionName = BpmnModelUtil.getMultiLangFieldValue(processInstanceId, multiKey, d.getName());
				if (null != decisionName) {
					decisionText = decisionName.getLocaleValue();
				} else {
					decisionText = d.getName();
				}
				// Example: name "Agree", number "D01", type "approve" gives
				// "Agree_and_D01_and_approve", which is also cached under "d01mobMode".
				decisionValue = decisionText + "_and_" + d.getNumber()
						+ "_and_" + auditType;
				mapParam = new HashMap<>();
				mapParam.put("approvaldecisionvalue", decisionValue);
				mapParam.put("approvaldecisiontext", decisionText);
				mapParam.put(d.getNumber(), decisionName);

				// Unless configuration cancels default decisions, the first option flagged as
				// default becomes selected and later defaults are shown unselected.
				if (!cancelDefaultDecision && !isSelect && d.isDefaultDecision()) {
					isSelect = Boolean.TRUE;
					mapParam.put("approvaldecisionselect", isSelect);
				} else {
					mapParam.put("approvaldecisionselect", Boolean.FALSE);
				}
				decisionList.add(mapParam);
				cacheMap.put(d.getNumber().toLowerCase() + "mobMode", decisionValue);
				if ("approve".equals(auditType))
					decisionApproval++;
				if ("reject".equals(auditType))
					decisionReject++;
				if ("terminate".equals(auditType))
					decisionTerminate++;
			}
			// When no option was flagged as default, the first listed choice is preselected.
			if (!cancelDefaultDecision && !isSelect) {
				decisionList.get(0).put("approvaldecisionselect", !isSelect);
			}
		}
		// The flags tell the page whether to group choices. For example, one "reject" plus one
		// "terminate" gives 2, so decisionNotApprovalMore is true, while a single "approve" keeps
		// decisionApprovalMore false.
		decisionIsMore.put("decisionApprovalMore", decisionApproval > 1);
		decisionIsMore.put("decisionNotApprovalMore",
				(decisionReject + decisionTerminate) > 1);
		decisionsInfoMap.put("decisionIsMore", decisionIsMore);
		decisionsInfoMap.put("decisionList", decisionList);
		cacheMap.put("decisionsInfoMap", SerializationUtils.toJsonString(decisionsInfoMap));
	}

	/**
	 * @Description 显示单据页面
	 *
	 * @param context 任务数据
	 * 
	 */
	private void showBillPage(TaskHandleContext context) {
		// 显示移动页面
		super.getView().setVisible(Boolean.TRUE, new String[] { "flexpanel_yyym" });
		super.getView().setVisible(Boolean.FALSE, new String[] { "flexpanel_html" });
		boolean isShowBillPage = false;
		Boolean isBillExist = null == context ? Boolean.FALSE : context.getBillExist();
		String formkey = getPageCache().get("realFormKey");

		if (isBillExist && WfUtils.isNotEmpty(formkey) & null != context) {
			Boolean isPCShow = context.getPcShow();
			TaskInfo task = context.getTask();
			String businesskey = task.getBusinessKey();
			Long processDefinitionId = task.getProcessDefinitionId();
			String taskDefinitionKey = task.getTaskDefinitionKey();
			Long processInstanceId = task.getProcessInstanceId();
			// The "$" route returns right after showing either the summary or the exception panel,
			// so the visibility handling at the end of this method is not reached.
			if (!isPCShow && formkey.endsWith("$")) {
				String billSummaryNumber = formkey.substring(0, formkey.length() - 1);
				QFilter qfilter = new QFilter("number", "=", billSummaryNumber);
				boolean exists = QueryServiceHelper.exists("wf_mbillsummary_cfg", new QFilter[] { qfilter });
				if (exists) {
					String targetKey = "flexpanel_yyym";
					showBillPageForSummary(formkey, businesskey, task, context, isPCShow, targetKey);
				} else {
					setBillExceptionInfo(isShowBillPage, isBillExist, "flexpanelap_billexception",
							"label_noshowbillpage",
							"flexpanelap_billnotexist",
							"imageap_billnotexist", "flexpanel_yyym");
				}
				return;
			} else if (formkey.contains("billSummary") || ApprovalPluginUtil.isExistForFormId(formkey)) { // 如果移动端表单是扩展表单
				String entitynumber = task.getEntityNumber();
				MainEntityType entityType = EntityMetadataCache.getDataEntityType(entitynumber);
				// 如果移动端表单是单据类型主实体
				Boolean isShowExtbtns = Boolean.TRUE;
				Map<String, String> cacheMap = new HashMap<String, String>();
				// A page is opened only when the entity is a BillEntityType. Otherwise
				// isShowBillPage stays false and only the showExtbtns flag is cached.
				if (entityType instanceof BillEntityType) {
					FormShowParameter para_base = null;
					if (formkey.contains("billSummary")) {
						logger.info("ApprovalPlugin---\u8fdb\u5165\u5355\u636e\u6458\u8981\u4fe1\u606f");
						// Extension buttons are turned off for the billSummary route.
						isShowExtbtns = Boolean.FALSE;
						List<String> disVisbleNumber = getDisVisbleNumbersForBill(context.getFlowElement(),
								isPCShow);
						// 从billSummary_@_之后获取单据摘要编码
						String billSummaryKey = "billSummary_@_";
						String billSummaryNumber = null;
						// The summary number is the text after "billSummary_@_". Without that
						// marker, the first key returned by MobileFormUtils.getBillSummarys for
						// the entity is used, and the number stays null when there is none.
						if (formkey.contains(billSummaryKey)) {
							billSummaryNumber = formkey.split(billSummaryKey)[1];
						} else {
							Map<String, String> billSummarys = MobileFormUtils.getBillSummarys(entitynumber);
							if (null != billSummarys && 0 != billSummarys.size()) {
								Set<String> billSummaryKeys = billSummarys.keySet();
								Iterator<String> billSummaryIte = billSummaryKeys.iterator();
								billSummaryNumber = billSummaryIte.next();
							}
						}
						para_base = getBillShowParameterForSummary(entitynumber, businesskey, disVisbleNumber, billSummaryNumber);

					} else {
						logger.info("ApprovalPlugin---\u8fdb\u5165\u79fb\u52a8\u9875\u9762\u4fe1\u606f");
						para_base = getBillShowParameter(isPCShow, businesskey, formkey, entitynumber, context);
						// 添加控制插件处理移动页面信息
						para_base.addCustPlugin("kd.bos.workflow.runtime.plugin.ApprovalBillControlPlugIn");
						// 设置移动页面参数
						para_base.setCustomParam("processDefinitionId", processDefinitionId);
						para_base.setCustomParam("processInstanceId", processInstanceId);
						para_base.setCustomParam("taskDefinitionKey", taskDefinitionKey);
						para_base.setCustomParam("formkey", formkey);
						para_base.setCustomParam("businessKey", businesskey);
						// The bill is read-only when the context asks for bill view, the task
						// comes from history, or the cached state says the process is suspended.
						para_base.setCustomParam("onlyView", context.getBillView() || context.isFromHistory()
								|| ManagementConstants.SUSPENDED.getStateCode().equals(getPageCache().get("SUSPENSIONSTATE")));
						para_base.setCustomParam("pcShow", isPCShow);
						para_base.setCustomParam("taskid", context.getTaskId());
						// 对“待领、经办中”任务的单据页面的按钮进行特殊处理
						para_base.setCustomParam("showBillBtnsWhenToApplyOrApplyed", getShowBillBtnsWhenToApplyOrApplyedValue(isPCShow));
						String type = context.getType();
						// The applicant and handled-by flag is added for "applyed" and "toApply"
						// tasks unless this form's own type parameter equals "dynnApply".
						if (("applyed".equals(type) || "toApply".equals(type)) && !"dynnApply".equals(super.getView().getFormShowParameter().getCustomParam("type"))) {
							para_base.setCustomParam("istoapplyorapplyed", Boolean.TRUE);
						}
					}
					// The generated page id is cached as billPageId. validateBillInfo,
					// saveBillInfo and showApprovalRecord later address the embedded bill through
					// this id.
					String billPageId = ApprovalPluginUtil.getBillPageId();
					para_base.setStatus(OperationStatus.VIEW);
					String appId = WfUtils.getAppIdForEntity(entitynumber);
					if (WfUtils.isNotEmptyString(appId)) {
						para_base.getCustomParams().put("ServiceAppId", appId);
					}
					para_base.setPageId(billPageId);
					para_base.getOpenStyle().setTargetKey("flexpanel_yyym");
					para_base.getOpenStyle().setShowType(ShowType.InContainer);
					cacheMap.put("billPageId", billPageId);
					isShowBillPage = true;
					String processinstanceId = getPageCache().get("processInstanceId");
					if (WfUtils.isNotEmpty(processinstanceId)) {
						// When a process instance exists, the "appnumber" process variable
						// overrides the entity's app id for the permission check, and an app id of
						// "bos" skips checkRightAppId entirely.
						String appNumber = (String) context.getVaraibleValue("appnumber");
						if (WfUtils.isNotEmpty(appNumber)) {
							appId = appNumber;
						}
					}
					if (!"bos".equalsIgnoreCase(appId)) {
						para_base.setCustomParam("checkRightAppId", appId);
					}
					ArchiveFormService.create().setArchiveRouteInfo(getView(), para_base);
					this.showForm(para_base);
				} 
				cacheMap.put("showExtbtns", isShowExtbtns.toString());
				if (WfUtils.isNotEmptyForMap(cacheMap)) {
					super.getPageCache().put(cacheMap);
				}
			}
			if (isPCShow) {
				getView().setVisible(!isShowBillPage, new String[] { "label_noshowbillpage" });
			} else {
				setBillExceptionInfo(isShowBillPage, isBillExist, "flexpanelap_billexception",
						"label_noshowbillpage",
						"flexpanelap_billnotexist",
						"imageap_billnotexist", "flexpanel_yyym");
			}
		}
	}

	/**
	 * Collects the field numbers marked hidden in the node's bill setting, from the PC attribute
	 * list or the mobile one depending on pcShow. Returns an empty list when the node has no bill
	 * setting or the chosen list is empty.
	 */
	private List<String> getDisVisbleNumbersForBill(UserTask currentNode, Boolean pcShow) {
		List<String> disVisbleNumber = new ArrayList<String>();
		BillSetting billSetting = currentNode.getBillSetting();
		if (billSetting == null) {
			return disVisbleNumber;
		}

		if (pcShow) {
			List<BillPageAttributeConfigEntity> pcConfigs = billSetting.getPageAttrConfig();
			if (pcConfigs == null || pcConfigs.isEmpty()) {
				return disVisbleNumber;
			}
			for (BillPageAttributeConfigEntity cfg : pcConfigs) {
				if (cfg.isHide()) {
					disVisbleNumber.add(cfg.getFieldnumber());
				}
			}
		} else {
			List<BillPageAttributeConfigEntity> mobileConfigs = billSetting.getMobilePageAttrConfig();
			if (mobileConfigs == null || mobileConfigs.isEmpty()) {
				return disVisbleNumber;
			}
			for (BillPageAttributeConfigEntity cfg : mobileConfigs) {
				if (cfg.isHide()) {
					disVisbleNumber.add(cfg.getFieldnumber());
				}
			}
		}
		return disVisbleNumber;

	}

    /**
     * Builds the show parameter for the mobile bill summary form "wf_billsummary_mob". It passes
     * the bill key, entity, summary number, hidden fields and the cached applier values, and sets
     * a "preview" client parameter. configNumber is passed as the text "null".
     */
    private FormShowParameter getBillShowParameterForSummary(String entitynumber, String businesskey,
                                                             List<String> disVisbleNumber,String billSummaryNumber) {
        HashMap para = new HashMap();
        para.put("formId", "wf_billsummary_mob");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        Map<String,Object> customParam = new HashMap<String,Object>();
        customParam.put("number", "bos_mobileform");
        customParam.put("businessPkId", businesskey);
        customParam.put("businessNumber", entitynumber);
        customParam.put("billSummaryNumber", billSummaryNumber);
        customParam.put("configNumber" , "null");
        customParam.put("disVisbleNumber" , disVisbleNumber);
        customParam.put("bizApplier", getPageCache().get("bizApplier"));
        customParam.put("bizApplierName", getPageCache().get("bizApplierName"));
        showParameter.setCustomParams(customParam);
        showParameter.setClientParam("preview", "true");
        return showParameter;
    }

    /**
     * Toggles the mobile bill panels. The exception panel shows when either the page or the data
     * is missing, and the normal panel shows otherwise. Inside the exception panel, missing data
     * shows the data-missing panel with its image, while existing data with no page shows the "no
     * bill page" label. For example, page false and data true gives the exception panel with only
     * the label.
     */
    protected void setBillExceptionInfo(Boolean isBillPageExist, Boolean isBillDataExist,
                                        String billPanelException, String billPageNoExistLabel, String billDataNoExistPanel,
                                        String billDataNoExistImageKey, String billPanelNormal) {
        Boolean isShowBillPanelException = !isBillPageExist || !isBillDataExist;
        getView().setVisible(isShowBillPanelException,new String[] {billPanelException});
        getView().setVisible(!isShowBillPanelException,new String[] {billPanelNormal});
        if (isShowBillPanelException) {
            getView().setVisible(isBillDataExist,new String[] {billPageNoExistLabel});
            getView().setVisible(!isBillDataExist, new String [] {billDataNoExistPanel});
            if(!isBillDataExist){
                Image billImageLabel = (Image)getControl(billDataNoExistImageKey);
                billImageLabel.setUrl(PictureResourceEnum.MOBILE_BILL_NOTEXIST.getValue());
            }
        }
    }

    /** 获取单据弹出页面信息
     * @param isPCShow 是否PC
     * @param context 任务处理上下文类
     * @param targetKey 目标容器key
     */
    protected void showBillInfoForUserTask(Object type, CloseCallBack callBack,Boolean isPCShow,
                                           TaskHandleContext context,String targetKey) {
        getView().setVisible(Boolean.FALSE,new String[] {"flexpanel_html"});
        boolean isShowBillPage = false;
        Boolean isBillExist = null == context ? Boolean.FALSE :  context.getBillExist();
        String formkey = getPageCache().get("realFormKey");
        if(isBillExist && WfUtils.isNotEmpty(formkey) && null != context) {
            TaskInfo task = context.getTask();
            String businesskey = null == task ? "" : task.getBusinessKey();
            // The summary route for mobile "$" keys returns early, so none of the panel handling
            // below runs for it.
            if(!isPCShow && formkey.endsWith("$")){
                showBillPageForSummary(formkey, businesskey, task,context,isPCShow,targetKey);
                return;
            }
            if (ApprovalPluginUtil.isExistForFormId(formkey) &&  null != context && null != task) {
                String entitynumber = task.getEntityNumber();
                BillShowParameter para_base = getBillShowParameter(isPCShow,businesskey,formkey,entitynumber,context);
                ArchiveFormService.create().setArchiveRouteInfo(getView(),para_base);
                isShowBillPage = true;
                //页面id缓存
                String pageId = ApprovalPluginUtil.getBillPageId();
                getPageCache().put("approvalBillInnerPageId", pageId);
                //设置容器
                para_base.getOpenStyle().setTargetKey(targetKey);
                para_base.getOpenStyle().setShowType(ShowType.InContainer);
                para_base.setPageId(pageId);
                //单据插件
                para_base.addCustPlugin("kd.bos.workflow.runtime.plugin.ApprovalBillControlPlugIn");
                para_base.setCustomParam("pcShow", isPCShow);
                boolean onlyView = context.getOnlyView();
                if (onlyView) {
                    //单据内部字段不能修改
                    para_base.getCustomParams().put("VIEWBILL", Boolean.TRUE);
                }
                // 确认表单标识
                para_base.setCustomParam("formkey", formkey);
                // 我的待办单据实时编辑
                if ("toHandle".equals(type)) {
                    para_base.setStatus(OperationStatus.EDIT);
                    para_base.setBillStatus(BillOperationStatus.EDIT);
                    para_base.setCustomParam("istohandle", Boolean.TRUE);
                }
                boolean isToApplyOrApplyed = "toApply".equals(type) || "applyed".equals(type);// 提交人进来
                // 只读查看、已处理或提交人进来时以查看状态打开
                if (onlyView || "handled".equals(type) || isToApplyOrApplyed) {
                    para_base.setStatus(OperationStatus.VIEW);
                    para_base.setBillStatus(BillOperationStatus.VIEW);
                    para_base.setCustomParam("istoapplyorapplyed", isToApplyOrApplyed);
                    // 提交人或经办人进来时是否显示单据按钮
                    para_base.setCustomParam("showBillBtnsWhenToApplyOrApplyed", getShowBillBtnsWhenToApplyOrApplyedValue(isPCShow));
                }
                // ServiceAppId
                String appId = "";
                // The entity's app id is assigned inside the condition and reused below. It may
                // then be replaced by the "appnumber" process variable for the permission check.
                if (WfUtils.isNotEmptyString(appId = WfUtils.getAppIdForEntity(getPageCache().get("entitynumber")))) {
                    para_base.getCustomParams().put("ServiceAppId", appId);
                }
                // 单据按钮事件插件
                para_base.addCustPlugin("kd.bos.workflow.taskcenter.plugin.ApprovalBillOperationPlugin");
                // 参数流程定义id
                para_base.setCustomParam("processDefinitionId", task.getProcessDefinitionId());
                // 参数流程实例id
                para_base.setCustomParam("processInstanceId", task.getProcessInstanceId());
                // 参数任务节点标识
                para_base.setCustomParam("taskdefinitionkey", task.getTaskDefinitionKey());
                // 参数类型
                para_base.setCustomParam("type", type);
                para_base.setCustomParam("parentPageId",getView().getPageId());
                para_base.setCloseCallBack(callBack);
                // 有流程实例时优先使用流程变量中的应用编码做权限校验
                String processinstanceId = getPageCache().get("processInstanceId");
                if (WfUtils.isNotEmpty(processinstanceId)) {
                    String appNumber = (String)context.getVaraibleValue("appnumber");
                    if (WfUtils.isNotEmpty(appNumber)) {
                        appId = appNumber;
                    }
                }
                if (!"bos".equalsIgnoreCase(appId)) {
                    para_base.setCustomParam("checkRightAppId", appId);
                }
                logger.info("ApprovalPlugin---showBillInfoForUserTask 人工节点--para_base:" + para_base);
                this.showForm(para_base);
            }
        }
        if (isPCShow) {
            getView().setVisible(!isShowBillPage, new String[] {"label_noshowbillpage"});
        } else {
            // 设置单据相关信息 - 接口如下
            setBillExceptionInfo(isShowBillPage, isBillExist, "flexpanelap_billexception",
                    "label_noshowbillpage", "flexpanelap_billnotexist", "imageap_billnotexist","flexpanelap_bill");

        }
    }

    /**
     * Picks the show-parameter class from the form metadata's model type: base-data forms
     * ("BaseFormModel") get the base parameter and everything else the bill parameter, in PC or
     * mobile variants. The primary key is set only for a non-empty business key, converted to the
     * entity's key type. The caller's mobile or PC choice controls only the class, not the form
     * id.
     */
    protected BillShowParameter getBillShowParameter(Boolean isPCShow, String businesskey, String formId, String entitynumber) {
        BillShowParameter para_base = null;
        QFilter q = new QFilter("number", "=", entitynumber);
        QFilter[] filters = {q};
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta","modeltype", filters);
        String modelType = dynamicObject.getString("modeltype");
        if (isPCShow) {
            if("BaseFormModel".equals(modelType)) {
                para_base = new BaseShowParameter();
            } else {
                para_base = new BillShowParameter();
            }
        } else {
            if("BaseFormModel".equals(modelType)) {
                para_base = new MobileBaseShowParameter();
            } else {
                para_base = new MobileBillShowParameter();
            }
        }
        //设置显示的模式
        para_base.setBillStatus(BillOperationStatus.VIEW);
        //设置单据的关键信息
        if (0 != businesskey.length()) {
            para_base.setPkId(WfUtils.getBusinessKeyFromEntityType(businesskey,entitynumber));
        }
        para_base.setFormId(formId);
        para_base.setCustomParam("SOURCE", "WF");
        para_base.setCustomParam("SCENE","AUDITFLOW");
        para_base.setCustomParam("CURNODE",getPageCache().get("CURNODE"));
        para_base.setCustomParam("bizIdentifyKey",getPageCache().get("bizIdentifyKey"));
        return para_base;
    }

    /**
     * The process-attachment panel is visible only when the current node is an AuditTask that
     * allows uploading process attachments. getAuditTaskElements is cast to AuditTask, so other
     * node types are not expected here.
     */
    protected void initProcessAttachment() {
        Boolean showProcAttach = Boolean.FALSE;
        AuditTask auditTask = (AuditTask)getAuditTaskElements();
        if (null != auditTask && auditTask.isAllowUploadProcAttach()) {
            showProcAttach = Boolean.TRUE;
        }
        getView().setVisible(showProcAttach,new String[] {"flexpanel_procattach"});
    }

    /**
     * Shows the "reject back to node" option only for a reject decision on a non-Yunzhijia
     * AuditTask that allows reject-and-go-back, and only when both the current node and the target
     * node have fork-join models with equal fork structures, that is, when they sit in the same
     * branch structure.
     */
    protected void showRejectBackToNode(String auditType,String nextNodeId) {
        Boolean showRejectBackToNode = Boolean.FALSE;
        Long processDefinitionId = WfUtils.normalizeId(getPageCache().get("processDefinitionId"));
        Long processInstanceId = WfUtils.normalizeId(getPageCache().get("processInstanceId"));
        String srcNodeId = getPageCache().get("taskdefinitionkey");
        RepositoryService repositoryService = WfUtils.getWfService().getRepositoryService();
        BpmnModel bpmnModel = repositoryService.getBpmnModel(processDefinitionId,processInstanceId);
        AuditTask auditTask = (AuditTask)bpmnModel.getFlowElement(srcNodeId);
        Map<String, NodeForkJoinModel> models = bpmnModel.getMainProcess().getForkJoinModels();
        if (null != auditTask && !((Object) auditTask instanceof YunzhijiaTask) && auditTask.isAllowRejectAndGoBack() && "reject".equals(auditType)
                && srcNodeId != null && nextNodeId != null && models.get(srcNodeId) != null && models.get(nextNodeId) != null &&
                models.get(srcNodeId).getForkStructure().equals(models.get(nextNodeId).getForkStructure())) {
            showRejectBackToNode  = Boolean.TRUE;
        }
        getView().setVisible(showRejectBackToNode, new String[] {"backtonodepanel"});
    }

    /** 显示单据的审批流程记录
     * @param isPCShow 是否PC
     * @param approvalIsNew 是否新版审批记录
     * @param hideChat 是否隐藏沟通
     */
    protected void showApprovalRecord(Boolean isPCShow,Boolean approvalIsNew ,Boolean hideChat,Boolean isNewApprovalRecord) {
        // 任务
        boolean isTaskExist = Boolean.parseBoolean(super.getPageCache().get("isTaskExist"));
        if (!isTaskExist) {
            return;
        }
        // 审批记录，增加业务字段
        Long processInstanceId = WfUtils.normalizeId(super.getPageCache().get("processInstanceId"));
        String businesskey = super.getPageCache().get("businesskey");
        String curTaskId = getPageCache().get("taskid");
        List<IApprovalRecordGroup> approvalRecordItems = ApprovalPluginUtil.getApprovalRecordItems(super.getTaskService(),
                processInstanceId, businesskey ,curTaskId ,isNewApprovalRecord);
        ApprovalRecord approvalRecord = (ApprovalRecord)this.getControl("approvalrecordap");
        approvalRecord.setYzjParameter(businesskey, String.valueOf(processInstanceId), "wf_taskCenter");
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("hideMoreChat", isPCShow && !hideChat ? "" : "true");
        parameters.put("hideChat", hideChat ? "true" : "");
        parameters.put("isPC", isPCShow.toString());
        parameters.put("approvalIsNew", approvalIsNew);
        // 看单据当前的pageId，从缓存里面取
        String billPageId = getPageCache().get("billPageId");
        parameters.put("pageId", billPageId);

        boolean isDDOrQYWX = isNotFromYZJ();
        parameters.put("isDDOrQYWX", isDDOrQYWX);
        parameters.put("procInstId", processInstanceId);
        approvalRecord.setParameters(parameters);
        // 设置数据
        approvalRecord.setArData(approvalRecordItems);
        List openIds = ApprovalPluginUtil.getOpenIdsForApprovalRecord(approvalRecordItems);
        if (WfUtils.isNotEmptyForCollection(openIds)) {
            getPageCache().put("approvalRecordItems",SerializationUtils.toJsonString(openIds));
        }
    }

    /**
     * 提交数据
     * @param arg json对象参数
     */
    protected Boolean submitData(final JSONObject arg) {
        // 获取taskid
        if(WfUtils.isEmpty(getPageCache().get("taskid"))) {
            logger.info("page get taskId is null");
            return false;
        }
        //加锁，防止其他线程同时处理该任务
        Long taskId = Long.parseLong(getPageCache().get("taskid"));
        // For example, task 12345 locks "wf/taskcomplete/12345", so two submissions of the same
        // task cannot complete it twice at the same time.
        String key = String.format("wf/taskcomplete/%s", taskId);
        DLockInfo lockInfo = DLock.getLockInfo(key);
        if (lockInfo == null) {
            logger.info(String.format("taskApproval_thread, begine newThread deal data, taskId[%s]", getPageCache().get("taskid")));
            try(DLock lock = DLock.create(key,"completeTaskOuterSet["+taskId+"]").fastMode()) {
                if (lock.tryLock(60000)) {
                    logger.info(String.format("taskApproval_thread, get lock, taskId[%s] ",taskId));
                    return doSubmitData(arg);
                } else {
                    logger.info("find lockinfo and the deal thread exist");
                    getView().showTipNotification(new ResManager().loadKDString("当前任务被锁定,可能正在被处理，请稍后再试。","ApprovalPluginNew_60","bos-wf-formplugin"));
                    return false;
                }
            }
        } else {
            getView().showTipNotification(new ResManager().loadKDString("当前任务被锁定,可能正在被处理，请稍后再试。","ApprovalPluginNew_61","bos-wf-formplugin"));
            return false;
        }
    }

    /**
     * Runs one submission end to end. It re-reads the task and stops if it is gone or hidden,
     * builds variables with getSubmitData, lets extensions adjust them, fires the before-submit
     * event, checks errors and confirmations, validates the bill, optionally asks for a data
     * signature, saves the bill for approvals, and finally calls updateBillAndComplete. Each check
     * can stop the flow with FALSE. Exceptions from the validation, save and complete steps are
     * passed to dealWithException.
     */
    protected Boolean doSubmitData(final JSONObject arg) {
        final TaskService taskService = super.getTaskService();
        TaskEntity task = (TaskEntity)taskService.getTask(Long.parseLong(getPageCache().get("taskid")));
        if (task == null || !task.isDisplay()) {
            getView().showTipNotification(new ResManager().loadKDString("该任务已被处理。","ApprovalPluginNew_60","bos-wf-formplugin"));
            return Boolean.FALSE;
        }
        Boolean isSubmitSuccess = Boolean.FALSE;
        // 获取操作数据
        long cuttentTime = System.currentTimeMillis();
        Map<String, Object> variables = getSubmitData(arg);
        logger.info("submitData getSubmitData cost:"+(System.currentTimeMillis() - cuttentTime)+"ms");
        Boolean isPCShow = Boolean.TRUE;
        BeforeSubmitCustomEventArgs args;
        boolean isCanSubmit = true;
        cuttentTime = System.currentTimeMillis();
        if (arg.get("isPCShow") != null) {
            isPCShow = Boolean.valueOf((String)arg.get("isPCShow"));
        }
        //检查 是否流程动作扩展
        if (isPCShow) {
            // The checked value's second part is the decision number. A literal "null" means none,
            // and then no decision-level extension event is fired.
            String checkedValue = arg.getString("checkedValue");
            if (WfUtils.isNotEmpty(checkedValue)) {
                String[] strArray = checkedValue.split("_and_");
                if (WfUtils.isNotEmptyForArrays(strArray)) {
                    String auditNumber = strArray[1].equals("null") ? null : strArray[1];
                    DecisionOption decisionOption = getClickDecisionOption(auditNumber);
                    if (decisionOption != null) {
                        BeforeSubmitCustomEvent extraVariablesResult = getExtraVariablesBeforeSubmit(variables,decisionOption, null);
                        boolean isCancel = extraVariablesResult.isCancel();
                        // An extension can veto only by cancelling with a verify message.
                        // Cancelling without a message is ignored and its variables are used.
                        if (isCancel && WfUtils.isNotEmpty(extraVariablesResult.getVerifyInformation())) {
                            getView().showErrorNotification(extraVariablesResult.getVerifyInformation());
                            return isSubmitSuccess;
                        }
                        variables = extraVariablesResult.getVariables();
                    }
                }
            }
        }
        // 触发事件
        args = null;
        String isSubmitWhenNoNextNode = getPageCache().get("isSubmitWhenNoNextPerson");
        // After the user has confirmed submitting with no next person (isSubmitWhenNoNextPerson is
        // true), the before-submit event is not fired again and args stays null.
        if (WfUtils.isEmpty(isSubmitWhenNoNextNode) || !Boolean.parseBoolean(isSubmitWhenNoNextNode)) {
            args = fireCustomEvent(variables);
        }
        logger.info("submitData BeforeSubmitCustomEventArgs cost:"+(System.currentTimeMillis() - cuttentTime)+"ms");
        // needCheck is false while a "signSucess" entry is in the page cache. In that state the
        // cancel, error and confirm checks here are skipped, and so are bill validation and the
        // signature step below.
        if (needCheck()) {
            // 检查前事件处理取消
            if (null != args && args.isCancel()) {
                return isSubmitSuccess;
            }
            // 获取参数+审批意见+单据校验
            boolean isShowConfirmTips = null == args ? false : args.isShowConfirmTips();
            cuttentTime = System.currentTimeMillis();
            isCanSubmit = validateSubmitInfo(variables,isShowConfirmTips);
            logger.info("submitData validateSubmitInfo cost:"+(System.currentTimeMillis() - cuttentTime)+"ms");
        }
        if (variables != null && isCanSubmit) {
            //执行流程操作
            String taskid = getPageCache().get("taskid");
            setVariablesForCustomEvent(variables, args);
            logger.info("提交参数：taskid:" + taskid);
            logger.info("提交参数：variables:" + variables);
            try {
                // 校验结果
                boolean isValidateSuccess = true;
                // 获取执行意见
                Map<String,String> variable = new HashMap<String,String>();
                variable.put("auditType", (String)variables.get("auditType"));
                variable.put("auditNumber", (String)variables.get("auditNumber"));
                variable.put("CURNODE",getPageCache().get("CURNODE"));
                // 获取审批任务元素
                cuttentTime = System.currentTimeMillis();
                FlowElement flow = getAuditTaskElements();
                logger.info("submitData getAuditTaskElements cost:"+(System.currentTimeMillis() - cuttentTime)+"ms");
                // Terminate decisions skip bill validation. Other decisions pass the chosen next
                // persons and the task id to the validate operation.
                if (needCheck() && !"terminate".equals(variables.get("auditType"))) {
                    cuttentTime = System.currentTimeMillis();
                    // 传递下一节点处理人
                    String nextdealperson = (String)variables.get("nextnodedealperson");
                    if(WfUtils.isNotEmpty(nextdealperson)) {
                        variable.put("nextnodedealperson", nextdealperson);
                    }
                    variable.put("taskid", taskid);
                    isValidateSuccess = validateBillInfo(taskid,variable,flow);
                    logger.info("submitData validateBillInfo cost:"+(System.currentTimeMillis() - cuttentTime)+"ms");
                }
                if (isValidateSuccess) {
                    // PC端审批前数据签名
                    if (isPCShow && ApprovalPluginUtil.needDoSignOperate(flow,"dataSignedAdd") && needCheck()) {
                        SignOperateCallback signOperate = new SignOperateCallback(getView(),this,
                                null,ClientCallback.SignClientType.Secondry,
                                "signForApproval");
                        boolean signOperateSucess = ApprovalPluginUtil.isSignOperateSucess(getView(),getPageCache().get("entitynumber"),getPageCache().get("billPageId"),signOperate);
                        if (signOperateSucess) {
                            return Boolean.FALSE;
                        }
                    }
                    // Approve 需要保存单据
                    boolean isSaveBillSuccess = true;
                    // The bill save operation runs only for approve decisions. Reject and
                    // terminate go straight to completion.
                    if ("approve".equals(variables.get("auditType"))) {
                        cuttentTime = System.currentTimeMillis();
                        isSaveBillSuccess = saveBillInfo(variable,flow);
                        logger.info("submitData saveBillInfo cost:"+(System.currentTimeMillis() - cuttentTime)+"ms");
                    }
                    if (isSaveBillSuccess) {
                        // 保存签名信息
                        if (isPCShow) {
                            ApprovalPluginUtil.saveSignOperate(getView(),getPageCache().get("entitynumber"));
                        }
                        cuttentTime = System.currentTimeMillis();
                        //处理终端方式
                        variables.put("terminal",getTerminalWay());
                        // The service answers with JSON whose "success" flag becomes the result.
                        // On failure its "message" is shown as a tip.
                        String jsonString = taskService.updateBillAndComplete(Long.valueOf(taskid), null, variables);
                        logger.info("submitData updateBillAndComplete cost:" + (System.currentTimeMillis() - cuttentTime) + "ms");
                        if (WfUtils.isNotEmpty(jsonString)) {
                            JSONObject jsonObject = JSON.parseObject(jsonString);
                            isSubmitSuccess = jsonObject.getBoolean("success");
                            if (WfUtils.isNotEmptyString(isValidateSuccess) && !isSubmitSuccess) {
                                getView().showTipNotification(jsonObject.getString("message"));
                                return isSubmitSuccess;
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                dealWithException(e,null);
            }
        }
        return isSubmitSuccess;
    }

    // set info for custom event
    private void setVariablesForCustomEvent(Map<String, Object> variables, BeforeSubmitCustomEventArgs args) {
        if (null == args) {
            return;
        }

        // for dynamic node info
        Map<String, Object> dynNodeInfo = args.getDynNodeInfo();
        WfUtils.mapFilter(dynNodeInfo);
        if (WfUtils.isNotEmptyForMap(dynNodeInfo)) {
            variables.put("dynNodeInfo", SerializationUtils.toJsonString(dynNodeInfo));
        }

        // for custom variables
        Map<String, Object> customVariables = args.getCustomVariables();
        WfUtils.mapFilter(customVariables);
        if (WfUtils.isNotEmptyForMap(customVariables)) {
            variables.putAll(customVariables);
        }
    }

    // get terminal way, pc_xxx / mobile_xxx, can be called by other plugins
    public String getTerminalWay() {
        if (this instanceof ApprovalPageAuditCommentPlugin || this instanceof ApprovalPagePluginNew
                || this instanceof ApprovalPageRejectPlugin) {
            return this.getTerminalWay("pc");
        } else if (this instanceof ApprovalBillMobPlugin || this instanceof ApprovalOpinionDetailMobPlugin
                || this instanceof ApprovalPageMobilePluginNew || this instanceof ApprovalPageMobPlugin
                || this instanceof ApprovalProgressPageMobilePluginNew || this instanceof FeedbackMobilePlugin) {
            return this.getTerminalWay("mobile");
        }
        return null;
    }

    /**
     * Mobile results always get a suffix: "mobile_<apptype>" or "mobile_other" when no app type is
     * present. PC gets "pc_<apptype>" only when an app type exists, and stays "pc" otherwise. For
     * example, if getApptype yields "dd", mobile gives "mobile_dd".
     */
    public String getTerminalWay(String terminal) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if ("mobile".equals(terminal)) {
            if (WfUtils.isNotEmptyForMap(customParams)) {
                Object appType = ApprovalPluginUtil.getApptype(customParams.get("apptype"));
                if (WfUtils.isNotEmptyString(appType)) {
                    terminal = terminal.concat(String.format("_%s", appType));
                } else {
                    terminal = terminal.concat("_other");
                }
            } else {
                terminal = terminal.concat("_other");
            }
        } else if ("pc".equals(terminal) && WfUtils.isNotEmptyForMap(customParams)) {
            Object appType = ApprovalPluginUtil.getApptype(customParams.get("apptype"));
            if (WfUtils.isNotEmptyString(appType)) {
                terminal = terminal.concat(String.format("_%s", appType));
            }
        }
        return terminal;
    }

    /**
     * Fires the before-submit custom event to the view's plugins. The event carries the submit
     * variables, the bizIdentifyKey and the next nodes rebuilt from the cached auditNumber +
     * "pcMode" map. Listeners can then cancel, request confirm tips, add dynamic node info or
     * custom variables, which doSubmitData and setVariablesForCustomEvent read back from the
     * returned args.
     */
    private BeforeSubmitCustomEventArgs fireCustomEvent(Map<String, Object> variables) {

        // for dynamic nodes info
        List<NextUserTaskNode> nextUserTaskNodes = new ArrayList<>();
        if (WfUtils.isNotEmptyForMap(variables)) {
            String nextNodeInfo = this.getPageCache().get(variables.get("auditNumber") + "pcMode");
            if (WfUtils.isNotEmpty(nextNodeInfo)) {
                Map nextNodeInfoMap = (Map) SerializationUtils.fromJsonString(nextNodeInfo, Map.class);
                if (WfUtils.isNotEmptyForMap(nextNodeInfoMap)) {
                    Object dataItemsObj = nextNodeInfoMap.get("dataItems");
                    // Only list-shaped dataItems are used, and only map entries inside it become
                    // NextUserTaskNode objects. Anything else is skipped, so the event may carry
                    // an empty node list.
                    if (dataItemsObj instanceof List) {
                        NextUserTaskNode userTaskNode = null;
                        List dataItems = (List) dataItemsObj;
                        Map itemMap = null;
                        for (Object item : dataItems) {
                            if (item instanceof Map) {

                                itemMap = (Map) item;
                                if (null != itemMap) {

                                    userTaskNode = new NextUserTaskNode();
                                    userTaskNode.setNodeValue((String) itemMap.get("nextNodeValue"));
                                    userTaskNode.setNodeText((String) itemMap.get("nextNodeText"));
                                    userTaskNode.setNodeType((String) itemMap.get("nextNodeType"));
                                    userTaskNode.setPersonValue((String) itemMap.get("nextDealPersonValueSb"));
                                    userTaskNode.setPersonName((String) itemMap.get("nextDealPersonText"));
                                    userTaskNode.setPersonAvatar((String) itemMap.get("avatar"));
                                    userTaskNode.setEndEvent((Boolean) itemMap.get("isEndEvent"));

                                    nextUserTaskNodes.add(userTaskNode);
                                }
                            }
                        }
                    }
                }
            }
        }

        String pagecacheKeyForSubmit = "pagecacheKeyForSubmit";
        BeforeSubmitCustomEventArgs args = new BeforeSubmitCustomEventArgs(this.getView(), pagecacheKeyForSubmit,
                pagecacheKeyForSubmit, null, nextUserTaskNodes, this.getPageCache().get("bizIdentifyKey"), variables);

        FormViewPluginProxy proxy = this.getView().getService(FormViewPluginProxy.class);
        proxy.fireCustomEvent(args);

        return args;
    }

    /**
     * An "error" entry always blocks the submit and shows a 5-second tip. Otherwise, when the
     * event asked for confirm tips and getSubmitData produced "confirmTips", a Yes/No confirm is
     * shown and the submit stops. The confirm's callback id is the same "isSubmitWhenNoNextPerson"
     * key that doSubmitData and getSubmitData check.
     */
    private boolean validateSubmitInfo(Map<String, Object> variables, boolean isShowConfirmTips) {
        boolean canSubmit = true;

        if (null != variables) {
            // error tips
            Object errorInfo = variables.get("error");
            if (null != errorInfo) {
                this.getView().showTipNotification((String) errorInfo, 5000);
                canSubmit = false;
            } else if (isShowConfirmTips) {
                // confirm tips
                Object confirmTips = variables.get("confirmTips");
                if (null != confirmTips) {
                    this.getView().showConfirm(confirmTips.toString(), MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener("isSubmitWhenNoNextPerson"));
                    canSubmit = false;
                }
            }
        }

        return canSubmit;
    }

    // deal with exception for initial
    protected void dealWithExceptionForInitial(Exception e) {
        String otherInfo =
                ResManager.loadKDString(" 页面初始化失败。", "ApprovalPluginNew_16", "bos-wf-formplugin", new Object[0]);
        dealWithException(e, otherInfo);
    }

    // deal with exception
    protected void dealWithException(Exception e, String otherInfo) {

        logger.info(WfUtils.getExceptionStacktrace(e));

        if (e instanceof WFObjectNotFoundException) {
            String approvalPluginNew_2 = ResManager.loadKDString("该任务已被处理，不能够再次提交。%s",
                    "ApprovalPluginNew_2", "bos-wf-formplugin", new Object[0]);
            String format = String.format(approvalPluginNew_2,
                    WfUtils.isNotEmpty(otherInfo) ? otherInfo : "");

            this.getView().showErrorNotification(format);
        } else if (e instanceof WFBizOperationException) {

            // 业务操作异常
            String tips =
                    e.getMessage() + (WfUtils.isNotEmpty(otherInfo) ? otherInfo : "");

            Object[] args = ((WFBizOperationException) e).getArgs();
            boolean isRedError = false;
            // getResultForBillOperation builds these exceptions with arguments [message,
            // ErrorLevel], so the level sits at index 1.
            if (null != args && args.length > 1 && args[1] instanceof ErrorLevel) {
                isRedError = (ErrorLevel.FatalError == (ErrorLevel) args[1]);
            }
            if (isRedError) {
                this.getView().showErrorNotification(tips);
            } else {
                this.getView().showTipNotification(tips);
            }
        } else if (e instanceof WFBizException || e instanceof WFEngineException || e instanceof KDBizException) {
            this.getView().showErrorNotification(e.getMessage() + (WfUtils.isNotEmpty(otherInfo)?otherInfo:""));
        } else {
            // 流程未考虑到的异常
            this.getView().showErrMessage(WfUtils.getExceptionStacktrace(e),
                    ResManager.loadKDString("系统异常。", "ApprovalPluginNew_25", "bos-wf-formplugin", new Object[0]));
        }
    }

    // validate bill info by the validate operation of the bill setting
    private boolean validateBillInfo(String taskId, Map<String, String> variable, FlowElement flow) {
        Boolean isSaveBillSuccess = true;
        String realFormkey = this.getPageCache().get("realFormKey");
        String auditType = variable.get("auditType");
        String validateOp = null;

        try {
            // check task status
            String suspensionState = this.getPageCache().get("SUSPENSIONSTATE");
            String activeState = this.getPageCache().get("ACTIVESTATE");
            String billno = this.getPageCache().get("BILLNO");
            TaskHelper.validateTaskStatus(billno, suspensionState, activeState);

            if (flow != null && ((flow.getClass().getTypeName().equalsIgnoreCase(AuditTask.class.getTypeName()))
                    || (flow.getClass().getTypeName().equalsIgnoreCase(YunzhijiaTask.class.getTypeName())))) {

                BillSetting billSetting = ((AuditTask)flow).getBillSetting();
                if (billSetting != null) {
                    validateOp = TaskBehaviorUtil.getValidateByAuditTypeForBillSetting(billSetting, auditType);
                    if (WfUtils.isNotEmpty(validateOp)) {
                        String entityNumber = this.getPageCache().get("entitynumber");
                        String businessKey = this.getPageCache().get("businesskey");

                        // mutil convert bill type
                        if (WfUtils.isNotEmpty(realFormkey) && !realFormkey.contains("billSummary")
                                && !realFormkey.endsWith("$")) {

                            isSaveBillSuccess = invokeValidate(entityNumber, businessKey,
                                    this.getPageCache().get("billPageId"), validateOp, variable);

                        } else {
                            // billSummary convert bill type
                            if (WfUtils.isNotEmpty(realFormkey) && realFormkey.endsWith("$")) {
                                isSaveBillSuccess = invoteBillOperateForBillSummary(validateOp, realFormkey, false,
                                        taskId, variable);
                            } else {
                                // Operation values that ExternalInterfaceUtil accepts are external
                                // validators run against freshly loaded bill data, not bill
                                // operations.
                                if (ExternalInterfaceUtil.isValidValue(validateOp)) {

                                    // try to get bill data
                                    DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(businessKey, entityNumber);

                                    return ExternalInterfaceUtil.invokeValidateExtItf(billInfo, validateOp);
                                }

                                // ignoreIdempotent is sent so that the runtime service runs this
                                // operation even though it is invoked in the middle of the
                                // approval.
                                variable.put("ignoreIdempotent", String.valueOf(true));
                                OperationResult ret = this.getRuntimeService().invokeBusinessOperation(Long.valueOf(taskId),
                                        validateOp, variable);
                                if (!ret.isSuccess()) {
                                    this.getView().showOperationResult(ret);
                                }

                                return ret.isSuccess();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw e;
        }
        return isSaveBillSuccess;
    }

    // invoke validate
    private boolean invokeValidate(String entityNumber, String businessKey, String billPageId, String extItfValue,
                                   Map<String, String> variable) {
        if (ExternalInterfaceUtil.isValidValue(extItfValue)) {

            // try to get bill data
            DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(businessKey, entityNumber);
            return ExternalInterfaceUtil.invokeValidateExtItf(billInfo, extItfValue);
        }

        return doBillOperation(billPageId, extItfValue, variable);
    }

    // save bill info by the save operation of the bill setting
    private boolean saveBillInfo(Map<String, String> variable, FlowElement flow) {
        Boolean isSaveBillSuccess = true;
        String realFormkey = this.getPageCache().get("realFormKey");

        try {
            if (flow != null && WfUtils.isNotEmpty(realFormkey)) {
                BillSetting billSetting = ((AuditTask) flow).getBillSetting();
                if (billSetting != null && billSetting.isFieldModified() &&
                        WfUtils.isNotEmpty(billSetting.getOperationWhenSave())) {

                    // mulVersion
                    if (!realFormkey.contains("billSummary") && !realFormkey.endsWith("$")) {
                        String operation = ((AuditTask) flow).getBillSetting().getOperationWhenSave();
                        isSaveBillSuccess = doBillOperation(this.getPageCache().get("billPageId"), operation, variable);

                        // for saveBill
                        if (isSaveBillSuccess) {
                            // entitynumber and businesskey in this log come from the same map,
                            // because invokeBillOperation put them there before running the
                            // operation.
                            String nodeId = variable.get("nodeId");
                            String entitynumber = variable.get("entitynumber");
                            String CURNODE = variable.get("CURNODE");
                            String businesskey = variable.get("businesskey");
                            String taskid = variable.get("taskid");
                            String result = "CURNODE:" + CURNODE + ",businesskey:" + businesskey + ",nodeId: " + nodeId
                                    + ",entitynumber:" + entitynumber + ",taskid:" + taskid + ",operation：" + operation;
                            WfUtils.addLog(realFormkey, "Workflow document modification", result);
                        }
                    } else {
                        // billSummary saveBill
                        if (realFormkey.endsWith("$")) {
                            String operation = ((AuditTask) flow).getBillSetting().getOperationWhenSave();
                            isSaveBillSuccess = invoteBillOperateForBillSummary(operation, realFormkey, true,
                                    variable.get("taskid"), variable);
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw e;
        }
        return isSaveBillSuccess;
    }

    // bill operation for billSummary
    private Boolean invoteBillOperateForBillSummary(String operation, String realFormkey, boolean isSaveBill,
                                                    String taskId, Map<String, String> variable) {
        String billSummaryNumber = realFormkey.substring(0, realFormkey.length() - 1);
        String businesskey = this.getPageCache().get("businesskey");

        QFilter qfilter = new QFilter("number", "=", billSummaryNumber);
        DynamicObject mobileConfig = BusinessDataServiceHelper.loadSingleFromCache("wf_mbillsummary_cfg",
                "defaultrows,defaultdatarows,billtype,entryentity.fieldid,entryentity.fieldkey,entryentity.fieldname,entryentity.isheadfield,entryentity.isdefaultshow,"

                        + "entryentity.entrylocation,entryentity.entrylocationid,entryentity.entrylocationname,entryentity.editable,"
                        + "entryentity.fieldpercent,entryentity.fontcolor,entryentity.fontsize",
                new QFilter[] { qfilter });

        // The configuration's bill type is the entity the summary was built from. The bill is
        // loaded and operated on under that entity, not under the summary number.
        String entityNumber = mobileConfig.getString("billtype_id"); // parent bill type
        boolean setEditable = WFBillSummaryUtil.editable(mobileConfig);
        if (!setEditable && isSaveBill) {
            return true;
        }
        if (!setEditable && !isSaveBill) {
            if (ExternalInterfaceUtil.isValidValue(operation)) {
                // try to get bill data
                DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(businesskey, entityNumber);
                return ExternalInterfaceUtil.invokeValidateExtItf(billInfo, operation);
            } else {
                variable.put("ignoreIdempotent", String.valueOf(true));
                OperationResult ret = this.getRuntimeService().invokeBusinessOperation(Long.valueOf(taskId),
                        operation, variable);
                if (!ret.isSuccess()) {
                    throw new KDBizException(ret.getMessage());
                }
                return true;
            }
        }
        // get bill data
        String dynamicObjectInfo = (String) this.getView().getFormShowParameter().getCustomParam("dynamicObjectInfo");
        if (!WfUtils.isNotEmpty(dynamicObjectInfo)) {
            return true;
        }

        DynamicObject editBillInfo =
                DynamicObjectJsonSerializer.parseDynamicObjectJson(dynamicObjectInfo, entityNumber);
        DynamicObject billInfo =
                ApprovalPluginUtil.initBillInfo(businesskey, entityNumber, editBillInfo, mobileConfig);
        // validate
        if (ExternalInterfaceUtil.isValidValue(operation)) {
            return ExternalInterfaceUtil.invokeValidateExtItf(billInfo, operation);
        } else {
            // The direct operation runs with rights assumed, non-strict mode and the standard
            // signature and verification steps cancelled.
            OperateOption options = OperateOption.create();
            options.setVariableValue("ishasright", String.valueOf(true));
            options.setVariableValue("isStrict", String.valueOf(false));
            options.setVariableValue("cancle_standard_caSign", String.valueOf(true));
            options.setVariableValue("cancle_standard_caVerify", String.valueOf(true));
            // invoke operation
            OperationResult ret = OperationServiceHelper.executeOperate(operation, entityNumber,
                    new DynamicObject[] { billInfo }, options);

            if (!ret.isSuccess()) {
                throw new KDBizException(ret.getMessage());
            }
        }
        return true;
    }

    /**
     * Copies edits from the open summary view back into the stored bill and writes the bill JSON
     * into customParam under "dynamicObjectInfo". This happens only for "$" keys with editable
     * fields. The summary view is found through the "pageid" that showBillPageForSummary cached.
     * Head fields come from that view's model. Entry fields come from the model when the entry has
     * one row, and from the view's own dynamicObjectInfo row by row when it has two or more.
     */
    protected void initBillSummaryBillInfo(Map<String, Object> customParam) {
        String realFormKey = this.getPageCache().get("realFormKey");
        if (WfUtils.isNotEmpty(realFormKey) && realFormKey.endsWith("$")) {
            String billSummaryNumber = realFormKey.substring(0, realFormKey.length() - 1);
            String businesskey = this.getPageCache().get("businesskey");

            QFilter qfilter = new QFilter("number", "=", billSummaryNumber);
            DynamicObject mobileConfig = BusinessDataServiceHelper.loadSingleFromCache("wf_mbillsummary_cfg",
                    "defaultrows,defaultdatarows,billtype,entryentity.fieldid,entryentity.fieldkey,entryentity.fieldname,entryentity.isheadfield,entryentity.isdefaultshow,entryentity.entrylocation,"
                            + "entryentity.entrylocationid,entryentity.entrylocationname,entryentity.editable,entryentity.fieldpercent,entryentity.fontcolor,entryentity.fontsize",
                    new QFilter[] {qfilter});
            boolean setEditable = WFBillSummaryUtil.editable(mobileConfig);
            if (!setEditable) {
                return;
            }
            String billType = mobileConfig.getString("billtype_id");
            DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(businesskey, billType);
            String pageId = this.getPageCache().get("pageid");
            IFormView view = this.getView().getView(pageId);
            PageCache pageCache = (PageCache) view.getService(IPageCache.class);
            String dynamicObjectInfo = pageCache.get("dynamicObjectInfo");
            DynamicObject editBillInfo = null;
            if (dynamicObjectInfo != null) {
                editBillInfo = DynamicObjectJsonSerializer.parseDynamicObjectJson(dynamicObjectInfo, billType);
            }
            DynamicObjectCollection entries = mobileConfig.getDynamicObjectCollection("entryentity");

            for (DynamicObject object : entries) {
                boolean editable = object.getBoolean("editable");
                // A failure on one field is logged and skipped, so the remaining editable fields
                // are still copied.
                if (editable) {
                    try {
                        String fieldkey = object.getString("fieldkey");
                        if (object.getBoolean("isheadfield")) {
                            billInfo.set(fieldkey, view.getModel().getValue(fieldkey));
                        } else {
                            String entryKey = object.getString("entrylocation");
                            DynamicObjectCollection datas = billInfo.getDynamicObjectCollection(entryKey);
                            // With exactly one row, the single model value belongs to that row.
                            // With zero rows nothing is written, and with several rows the values
                            // come by index from the edited bill JSON.
                            if (datas.size() == 1) {
                                datas.get(0).set(fieldkey, view.getModel().getValue(fieldkey));
                            } else if (datas.size() >= 2 && editBillInfo != null) {
                                for (int i = 0; i < datas.size(); i++) {
                                    datas.get(i).set(fieldkey,
                                            editBillInfo.getDynamicObjectCollection(entryKey).get(i).get(fieldkey));
                                }
                            }
                        }
                    } catch (Exception e) {
                        logger.info(e.getMessage());
                    }
                }
            }
            customParam.put("dynamicObjectInfo", DynamicObjectJsonSerializer.convertDynamicObjectToJson(billInfo));
        }
    }

    /**
     * Runs a bill operation on a page, writes an operation log entry, and turns the result into a
     * boolean. Failures from the result analysis propagate as WFBizOperationException.
     */
    private Boolean doBillOperation(String billPageId, String operation, Map<String, String> variable){
        try {
            Object result = invokeBillOperation(billPageId, operation, variable);
            WfUtils.addLog("wf_task",
                    ResManager.loadKDString("执行业务操作", "ApprovalPluginNew_17", "bos-wf-formplugin", new Object[0]), operation);
            return getResultForBillOperation(result, billPageId, operation);
        } catch(Exception e){
            throw e;
        }
    }


    /**
     * Calls FormService.invokeOperationFromService remotely in the bill page's own application,
     * with the page id, the operation key and string options. A null or empty map is replaced by a
     * new one, so an empty caller map stays empty. A non-empty map is filled in place with the
     * entity, business key, display mode, workflow marker, logging, rights and signature-cancel
     * flags.
     */
    private Object invokeBillOperation(String billPageId, String operation, Map<String, String> variable) {
        String appId = this.getView().getServiceAppId(billPageId);

        logger.info("ApprovalPluginNew invokeBillOperation :   " + operation + "_" + appId);

        // parameters passed to the bill operation
        if (WfUtils.isEmptyForMap(variable)) {
            variable = new HashMap<String, String>();
        }
        variable.put("entitynumber", this.getPageCache().get("entitynumber"));
        variable.put("businesskey", this.getPageCache().get("businesskey"));
        variable.put("isPCShow", this.getPageCache().get("isPCShow"));
        variable.put("ignoreAssignPerson", "true");
        variable.put("WF", "TRUE");

        // add needlog to way
        variable.put("needlog", String.valueOf(true));
        variable.put("ishasright", String.valueOf(Boolean.TRUE));

        variable.put("cancle_standard_caSign", String.valueOf(true));
        variable.put("cancle_standard_caVerify", String.valueOf(true));

        return DispatchServiceHelper.invokeBOSService(appId, FormService.class.getSimpleName(),
                "invokeOperationFromService", new Object[] {billPageId, operation, variable});
    }

    /**
     * Reads the serialized OperationResult under "operationResult" and decides the outcome. On
     * failure it collects messages from fatal-level and error-level infos and throws
     * WFBizOperationException with [message, level]. A failure that has only warnings counts as
     * success. A non-map or missing result gives FALSE. Full-width exclamation marks are replaced
     * with full-width periods in the message.
     */
    private Boolean getResultForBillOperation(Object result, String billPageId, String operation) {
        //result of operation in bill pagee
        logger.info("ApprovalPluginNew savebill :   " + SerializationUtils.toJsonString(result));
        try {
            if (null != result) {
                if (result instanceof Map) {
                    Map<String, Object> map = (Map) result;
                    String operationResult = (String) map.get("operationResult");
                    Object objectResult = DataEntitySerializer.deSerializerFromString(operationResult,
                            OrmUtils.getDataEntityType(OperationResult.class));

                    if (objectResult != null && OperationResult.class.isInstance(objectResult)) {
                        OperationResult ret = (OperationResult) objectResult;
                        if (ret != null && !ret.isSuccess()) {
                            StringBuilder sb = new StringBuilder();
                            ErrorLevel errorLevel = null;
                            boolean isRedError = false;
                            boolean isYellowError = false;
                            boolean isWarning = false;
                            List<IOperateInfo> errs = ret.getAllErrorOrValidateInfo();
                            if (errs != null && errs.size() > 0) {
                                // Levels are re-read on each info until a fatal one is found.
                                // After that, every later info is appended whatever its level.
                                // Example: [Warning "w", Error "e"] appends only "e " and throws
                                // at Error level. [Fatal "a", Warning "b"] appends both at
                                // FatalError level.
                                for (IOperateInfo info : errs) {
                                    if ((!isRedError) && (info instanceof OperateErrorInfo)) {
                                        errorLevel = ((OperateErrorInfo) info).getLevel();
                                        if(null != errorLevel) {
                                            isRedError = ErrorLevel.FatalError.getValue() == errorLevel.getValue();
                                            isYellowError = ErrorLevel.Error.getValue() == errorLevel.getValue();
                                            isWarning = ErrorLevel.Warning.getValue() == errorLevel.getValue();
                                        }
                                    }
                                    if(isRedError || isYellowError){
                                        sb.append(info.getMessage()).append(" ");
                                    }
                                }
                            } else {
                                // When the result has no info entries, its own message counts as
                                // an Error-level failure. An empty message leaves no level set,
                                // and the method then returns the failed result as false.
                                String cancelMsg = ret.getMessage();
                                if(WfUtils.isNotEmpty(cancelMsg)){
                                    sb.append(cancelMsg);
                                    errorLevel = ErrorLevel.Error;
                                    isYellowError = true;
                                }
                            }

                            // When configuration allows, an interaction message is appended and
                            // the failure is always raised as FatalError.
                            if (null != ret.getInteractionContext() && WfConfigurationUtil.isShowInteractionMessage()) {
                                Object sMsg = ret.getInteractionContext().getSimpleMessage();
                                if (WfUtils.isNotEmptyString(sMsg)) {
                                    sb.append(sMsg);
                                    errorLevel = ErrorLevel.Error;
                                    isRedError = true;
                                }
                            }

                            if (isRedError || isYellowError) {
                                WFBizOperationException bizErr = new WFBizOperationException(null,
                                        WFErrorCode.businessBizOperationError(), new Object[]{sb.toString().replaceAll("！", "。"), errorLevel});
                                bizErr.setOperationResult(ret);
                                throw bizErr;
                            }else if(isWarning){
                                //If the ret is only warning,then is success.
                                return true;
                            }
                        }
                        return ret.isSuccess();
                    }
                }else{
                    logger.info("the return value of [ApprovalPluginNew bill operation] is illegal.");
                }
            }

        } catch (Exception e) {
            throw e;
        }

        return Boolean.FALSE;
    }

    /**
     * Passes the "actionResult" list from a remote operation to the client as a
     * "sendDynamicFormAction" addressed to the bill page, so the bill view applies the changes the
     * operation made. An empty or missing list sends nothing.
     */
    private void sendActionResultForBillOperation(Object result, String billPageId) {
        //form model action
        logger.info("ApprovalPluginNew actionResult :   " + SerializationUtils.toJsonString(result));
        try {
            if (null != result) {
                if (result instanceof Map) {
                    Map<String, Object> map = (Map) result;
                    List<Object> actionResult = (List) map.get("actionResult");
                    if (actionResult != null && actionResult.size() > 0) {
                        HashMap arg = new HashMap();
                        arg.put("pageId", billPageId);
                        arg.put("actions", actionResult);
                        this.getView().getService(IClientViewProxy.class).addAction("sendDynamicFormAction", arg);
                    }
                }else{
                    logger.info("the return value of [ApprovalPluginNew bill operation] is illegal.");
                }
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Turns the submit JSON into workflow variables. A filled-in opinion is required, or an
     * "error" entry is returned. The checked value "text_and_number_and_type" gives the decision
     * number and audit type. For non-terminate decisions, each chosen next node is checked: empty
     * participants where not allowed, several people where only one is allowed, or missing people.
     * Each check either returns "error" or adds "confirmTips". Valid choices become
     * "nextnodedealperson" and per-node participant maps.
     */
    private Map<String, Object> getSubmitData(JSONObject arg) {
        Map<String, Object> variables = new HashMap(2);
        String nextDealPerson = null;
        String[] nextDealPersons = null;
        String nextDealPersonNumber = null;
        int personNum = 0;
        String nodeId = null;
        String userIds = null;
        Map<String, String> dynParticipantMap = null;
        List<Map<String, String>> nextNodeDealPersonList = new ArrayList();
        ILocaleString auditMessage = (ILocaleString) arg.get("textAreaValue");
        String checkedValue = arg.getString("checkedValue");
        String nextNodeNumber = arg.getString("nextNodeNumber");
        boolean subscribeSign = arg.getBoolean("subscribeSign");
        // The third part is the audit type. For "Agree_and_D01_and_approve" this is "approve", and
        // a literal "null" becomes null.
        String auditType = checkedValue.split("_and_")[2].equals("null") ? null : checkedValue.split("_and_")[2];
        Object denyConfirm = arg.get("denyConfirm");

        if (null != auditMessage && (null == auditMessage || !WfUtils.isEmpty(auditMessage.getLocaleValue()))) {
            if (null == auditMessage.getLocaleValue_zh_CN()) {
                auditMessage.setLocaleValue_zh_CN("");
            }

            Map<String, List<String>> nodeInfo = new LinkedHashMap();
            Boolean isPCShow = true;
            if (arg.get("isPCShow") != null) {
                isPCShow = Boolean.valueOf((String) arg.get("isPCShow"));
            }

            String auditNumber = checkedValue.split("_and_")[1].equals("null") ? null : checkedValue.split("_and_")[1];
            List<Map<String, Object>> dataItems = new ArrayList();
            long cuttentTime = System.currentTimeMillis();
            if (!"terminate".equals(auditType)) {
                String argForDataItems = arg.getString("dataItems");
                if (WfUtils.isNotEmpty(argForDataItems)) {
                    dataItems = (List) SerializationUtils.fromJsonString(arg.getString("dataItems"), List.class);
                    if (dataItems.size() != 0) {
                        StringBuilder validAllowNextPersonTips = new StringBuilder();
                        StringBuilder checkParticipantEmpty = new StringBuilder();
                        StringBuilder checkParticipantSingle = new StringBuilder();
                        String nextNodeType = null;
                        boolean isPersonNotExist = true;

                        for (Map<String, Object> data : dataItems) {
                            isPersonNotExist = true;
                            // A person value from getNextUserTaskNode looks like
                            // "1001、1002、_and_UT2_and_false". The ids before the first "_and_"
                            // lose their trailing mark and become "1001,1002", and the node id is
                            // the second part, "UT2".
                            if (!WfUtils.isEmptyString(data.get("nextDealPersonValue"))) {
                                nextDealPerson = data.get("nextDealPersonValue").toString();
                                logger.info("nextDealPerson:" + nextDealPerson);
                                nextDealPersons = nextDealPerson.split("、");
                                personNum = nextDealPersons.length;
                                if (0 != personNum) {
                                    nextDealPersonNumber = nextDealPerson.split("_and_")[0];
                                    Boolean isEmptyParticipant = (Boolean) data.get("isemptyparticipant");
                                    // A node that forbids empty participants and has no ids is
                                    // collected into the empty-participant message and skipped.
                                    // Names are joined with the list mark, so two such nodes give
                                    // "[A、B]".
                                    if (isEmptyParticipant && nextDealPersonNumber.length() == 0) {
                                        String nextNodeName = (String) data.get("nextNodeText");
                                        if (nextNodeName != null && checkParticipantEmpty.length() > 0) {
                                            checkParticipantEmpty.append('、');
                                            checkParticipantEmpty.append(nextNodeName);
                                            continue;
                                        }
                                        if (nextNodeName != null) {
                                            checkParticipantEmpty.append(nextNodeName);
                                        }
                                        continue;
                                    }
                                    if (0 < nextDealPersonNumber.length()) {
                                        isPersonNotExist = false;
                                        dynParticipantMap = new HashMap();
                                        userIds = nextDealPersonNumber.substring(0, nextDealPersonNumber.length() - 1).replaceAll("、", ",");
                                        String[] userArray = userIds.split(",");
                                        Boolean isSinglePersonAssign = (Boolean) data.get("issinglepersonassign");
                                        // A single-participant node with more than one chosen id
                                        // is collected into the single-person message instead of
                                        // being submitted.
                                        if (isSinglePersonAssign && userArray.length > 1) {
                                            String nextNodeName = (String) data.get("nextNodeText");
                                            if (nextNodeName != null && checkParticipantSingle.length() > 0) {
                                                checkParticipantSingle.append('、');
                                                checkParticipantSingle.append(nextNodeName);
                                                continue;
                                            }
                                            if (nextNodeName != null) {
                                                checkParticipantSingle.append(nextNodeName);
                                            }
                                            continue;
                                        }
                                        nodeId = nextDealPerson.split("_and_")[1];
                                        nodeInfo.put(nodeId, Arrays.asList(userArray));
                                        dynParticipantMap.put("nodeId", nodeId);
                                        dynParticipantMap.put("userIds", userIds);
                                        nextNodeDealPersonList.add(dynParticipantMap);
                                    }
                                }
                            }

                            // A node with no chosen person is checked only when the user has not
                            // already passed denyConfirm and the node is an audit-type node that
                            // does not allow no participants.
                            if (isPersonNotExist && denyConfirm == null) {
                                nextNodeType = (String) data.get("nextNodeType");
                                if (WfUtils.isAuditTypeNode(nextNodeType)) {
                                    String way = this.getPageCache().get("allowNextPersonWayAssign");
                                    if(!allowNoneParticipant((String) data.get("nextNodeValue"))) {
                                        // With the "empty" way, a missing person stops the submit
                                        // immediately. With other ways, the node name is gathered
                                        // for a confirm question, unless the user already
                                        // confirmed submitting without a next person.
                                        if ("empty".equals(way)) {
                                            String format = String.format(ResManager.loadKDString("%s节点参与人为空，请指定参与人。", "ApprovalPluginNew_51", "bos-wf-formplugin", new Object[0]), data.get("nextNodeText"));
                                            variables.put("error", format);
                                            return variables;
                                        } else {
                                            String isSubmitWhenNoNextNode = getPageCache().get("isSubmitWhenNoNextPerson");
                                            if (!(WfUtils.isEmpty(isSubmitWhenNoNextNode) || !Boolean.parseBoolean(isSubmitWhenNoNextNode))){
                                                continue;
                                            }
                                            validAllowNextPersonTips.append(data.get("nextNodeText")).append(ResManager.loadKDString("节点、", "ApprovalPluginNew_21", "bos-wf-formplugin", new Object[0]));
                                        }
                                    }
                                }
                            }
                        }
                        logger.info("getSubmitData participant verify cost:" + (System.currentTimeMillis() - cuttentTime) + "ms");

                        // The empty-participant error is checked before the single-person error,
                        // so only the first of the two is reported.
                        if (checkParticipantEmpty.length() > 0) {
                            checkParticipantEmpty.insert(0, '[');
                            checkParticipantEmpty.insert(checkParticipantEmpty.length(), ']');
                            checkParticipantEmpty.append(ResManager.loadKDString("参与人为空时不允许提交，请重新指定审批人。",
                                    "ApprovalPluginNew_54", "bos-wf-formplugin", new Object[0]));
                            variables.put("error", checkParticipantEmpty.toString());
                            return variables;
                        }

                        if (checkParticipantSingle.length() > 0) {
                            checkParticipantSingle.insert(0, '[');
                            checkParticipantSingle.insert(checkParticipantSingle.length(), ']');
                            checkParticipantSingle.append(ResManager.loadKDString("仅允许单人审批，请重新指定审批人。",
                                    "ApprovalPluginNew_55", "bos-wf-formplugin", new Object[0]));
                            variables.put("error", checkParticipantSingle.toString());
                            return variables;
                        }

                        // The confirm tip drops the trailing mark of the gathered names, and is
                        // not produced at all when the "ignorenextnode" configuration is on.
                        Boolean ignoreNextNode = WfConfigurationUtil.ignoreNextNode("ignorenextnode");
                        if (!ignoreNextNode && WfUtils.isNotEmpty(validAllowNextPersonTips.toString())) {
                            String tips = String.format(ResManager.loadKDString("%s参与人为空，是否确定提交？", "ApprovalPluginNew_22", "bos-wf-formplugin", new Object[0]), validAllowNextPersonTips.substring(0, validAllowNextPersonTips.length() - 1));
                            variables.put("confirmTips", tips);
                        }
                    }
                }
            }

            if (WfUtils.isNotEmptyForCollection(nextNodeDealPersonList)) {
                variables.put("nextnodedealperson", SerializationUtils.toJsonString(nextNodeDealPersonList));
            }

            String taskDefinitionKey = this.getPageCache().get("taskdefinitionkey");
            Map<String, Map<String, List<String>>> dynParticipant = new HashMap();
            String participantVariable = getPageCache().get("participantvariable");
            // Per-node participant maps are sent for decisions other than approve, when the user
            // changed persons (originalDatas is cached), or when a participant variable is cached.
            // The participant variable wins. Otherwise nodeInfo is used on mobile or for reject.
            // An approve on PC without a participant variable therefore sends none, even after
            // persons were changed.
            if (!"approve".equals(auditType) || WfUtils.isNotEmpty(getPageCache().get("originalDatas")) ||
                    StringUtils.isNotBlank(participantVariable)) {
                if (StringUtils.isNotBlank(participantVariable)) {
                    Map<String, List<String>> selectRowInfo = (Map) SerializationUtils.fromJsonString(participantVariable, Map.class);
                    dynParticipant.put(taskDefinitionKey, selectRowInfo);
                } else if (!isPCShow && nodeInfo.size() > 0) {
                    // opened outside the PC client
                    dynParticipant.put(taskDefinitionKey, nodeInfo);
                } else if ("reject".equals(auditType) && nodeInfo.size() > 0) {
                    dynParticipant.put(taskDefinitionKey, nodeInfo);
                }
            }

            // A reject with a target node and chosen persons is sent as "<target
            // lower-case>rejectParticipant". Otherwise the maps go to "<task key
            // lower-case>assignparticipant", for example "ut1assignparticipant" for task key
            // "UT1".
            if ("reject".equals(auditType) && WfUtils.isNotEmpty(nextNodeNumber) && CollectionUtil.isNotEmpty(nextNodeDealPersonList)) {
                variables.put(nextNodeNumber.toLowerCase() + "rejectParticipant", SerializationUtils.toJsonString(nextNodeDealPersonList));
            } else if (0 != dynParticipant.size()) {
                variables.put(taskDefinitionKey.toLowerCase() + "assignparticipant", SerializationUtils.toJsonString(dynParticipant));
            }

            variables.put("auditNumber", auditNumber);
            variables.put("auditName", getAuditNameByNumber(auditNumber));
            variables.put("auditType", auditType);
            variables.put("auditMessage", auditMessage);
            cuttentTime = System.currentTimeMillis();
            List<HistoricAttachmentEntity> procAttachInfos = getAttachmentInfos("process_attachment");
            logger.info("getSubmitData getAttachmentInfos verify cost:" + (System.currentTimeMillis() - cuttentTime) + "ms");
            if (WfUtils.isNotEmptyForCollection(procAttachInfos)) {
                variables.put("procAttachInfos", SerializationUtils.toJsonString(procAttachInfos));
            }

            if (subscribeSign) {
                variables.put("subscribeSign", subscribeSign);
            }

            if ("reject".equals(auditType)) {
                variables.put("nextNodeId", nextNodeNumber);
                variables.put("dynType", "dynReject");
                //驳回退回兼容
                AuditTask auditTask = (AuditTask) getAuditTaskElements();
                if (null != auditTask && !((Object) auditTask instanceof YunzhijiaTask)) {
                    variables.put("allowRejectAndGoBack", String.valueOf(auditTask.isAllowRejectAndGoBack()));
                    variables.put("rejectBackToNode", String.valueOf(this.getModel().getValue("rejectbacktonode")));
                }
            } else if ("terminate".equals(auditType)) {
                variables.put("dynType", "auditAbort");
            }

            String senstiveFieldInfoStr = this.getPageCache().get("sensitivefieldinfo");
            if (StringUtils.isNotBlank(senstiveFieldInfoStr)) {
                Map<String, Object> sensitiveFieldInfoMap = (Map) SerializationUtils.fromJsonString(senstiveFieldInfoStr, Map.class);
                // The sensitive-field info is sent under the variable named by its params
                // "changkey" entry. Without that entry it is not sent.
                Map<String, Object> params = (Map) sensitiveFieldInfoMap.get("params");
                if (params != null && params.get("changkey") != null) {
                    variables.put((String) params.get("changkey"), senstiveFieldInfoStr);
                }
            }

            return variables;
        } else {

            //审批意见不能为空！
            variables.put("error", ResManager.loadKDString("请填写审批意见。", "ApprovalPluginNew_19", "bos-wf-formplugin", new Object[0]));
            return variables;
        }
    }

   /**
    * Computes the next nodes and their participants for one decision, caches them for the page,
    * and returns {dataItems, isShowHref}. Each data item holds the node id, text and type, the
    * person ids, a person value string "ids_and_node_and_flag", display names, an avatar, an
    * end-event flag and single or empty participant rules. Per-node maps go under auditNumber +
    * node id (plus a "recall" copy), and the whole result goes under auditNumber + "pcMode".
    */
   protected Map<String, Object> getNextUserTaskNode(String auditType, String auditNumber, AuditTask elements, String businesskey, Long taskid, TaskInfo taskInfo) {
            // 批量设置缓存的参数
            Map<String,String> cacheMap = new HashMap<>();
            Map<String,Object> mapParam = new HashMap<>();
            boolean isYunzhijiaTask = false;// 是否是云之家节点：投票节点
            // 是否选择下一节点处理人
            boolean isOpenAfterParticipant = false;
            // 指定节点参与规则
            String personScene = "";
            String presonWay = "";
            if (null != elements) {
                AllowNextPersonSettingModel allowNextPersonSettingModel = elements.getAllowNextPersonSettingModel();
                // Next-person selection is open only when the node's setting matches. Its way and
                // scene are then cached for later checks in getSubmitData and isAllowNextPerson.
                if (null != allowNextPersonSettingModel) {
                    isOpenAfterParticipant = allowNextPersonSettingModel.isAllowNextPersonWhenMatch();
                    if (isOpenAfterParticipant) {
                        AllowNextPersonSetting allownextpersonsetting = allowNextPersonSettingModel.getAllowNextPersonSetting();
                        presonWay = allownextpersonsetting.getAllowNextPersonWayAssign();
                        personScene = allownextpersonsetting.getAllowNextPersonScene();
                        getPageCache().put("allowNextPersonWayAssign", presonWay);
                        getPageCache().put("allowNextPersonScene", personScene);
                        getPageCache().put("sceneNextNodeAssignValue", allownextpersonsetting.getSceneNextNodeAssignValue());
                    }
                }

            }
            Boolean isEndEvent = Boolean.FALSE;
            List<Map<String, Object>> dataItems = new ArrayList<>();
            String nextNodeValue=null;
            String nextNodeText=null;
            String nextNodeType= null;
            String nextDealPersonValue=null;
            String nextDealPersonText=null;
            StringBuilder nextDealPersonValueSb= null;
            StringBuilder nextDealPersonValueMsg= null;
            StringBuilder nextDealPersonTextMsg= null;
            String avatar = null;
            Map<String,Object> nextUserTaskNode=null;
            List currentNodeForNextDealPersonItems = null;
            List isChangePersonByNodeList = new ArrayList<>();
            if (null == getPageCache().get("currentNodeForNextDealPersonItems")) {
                currentNodeForNextDealPersonItems = new ArrayList<>();
            } else {
                currentNodeForNextDealPersonItems = (List) SerializationUtils.fromJsonString(getPageCache().get("currentNodeForNextDealPersonItems"), List.class);
            }
            mapParam = new HashMap<>();
            mapParam.put("auditType", auditType);
            mapParam.put("auditNumber", auditNumber);
            mapParam.put("isPreAssign",true);
            logger.info("ApprovalPluginNew getNextUserTaskNode businesskey:"+businesskey+"；taskid:"+taskid+"；mapParam:"+mapParam);
            TaskService taskService = super.getTaskService();
            List<Map<String,Object>> nextUserTaskNodeList= new ArrayList<>();
            Set<Map<String,Object>> nextUserTaskNodeFilter= new HashSet<>();
            try {
                if(taskInfo!=null) {
                    nextUserTaskNodeList = taskService.getNextUserTaskNode(elements, taskInfo, mapParam);
                }
                else {
                    nextUserTaskNodeList = taskService.getNextUserTaskNode(elements, businesskey, taskid, mapParam);
                }
                if(nextUserTaskNodeList!=null&&nextUserTaskNodeList.size()>0) {
                    for(Map<String,Object> nextUserTask : nextUserTaskNodeList) {
                        nextUserTaskNodeFilter.add(nextUserTask);
                    }
                }
            }
            catch(Exception e) {
                logger.info("ApprovalPluginNew getNextUserTaskNode Exception:"+e.getMessage());
                if(e instanceof KDException && WFErrorCode.getNextNodeErrorProcessDesigenEr().equals(((KDException)e).getErrorCode())) {
                    getView().showErrorNotification(((KDException)e).getMessage());
                }
            }
            logger.info("ApprovalPluginNew getNextUserTaskNode nextUserTaskNodeFilter:"+nextUserTaskNodeFilter);
            logger.info("ApprovalPluginNew getNextUserTaskNode nextUserTaskNodeList:"+nextUserTaskNodeList);
            boolean matchNextParticipantWay=false;
            boolean editParticipant = false;
            if (null != nextUserTaskNodeList && !nextUserTaskNodeList.isEmpty()) {
                // A first entry of type "notFindNode" turns selection off and produces no data
                // items.
                if (nextUserTaskNodeList.get(0).get("type") != null && "notFindNode".equals(nextUserTaskNodeList.get(0).get("type"))) {
                    isOpenAfterParticipant = false;
                } else {

                    // Reject targets never allow choosing the next person.
                    if ("reject".equals(auditType)) {
                        isOpenAfterParticipant = false;
                    }
                    // 存储节点参与者信息
                    List<Map<String, Object>> nextNodeParticipantInfo = new ArrayList<>(nextUserTaskNodeFilter.size());
                    FlowNode node = null;
                    // The loop runs over indices below the size of the HashSet built from the list
                    // and reads each entry from the list by index.
                    for(int i=0;i<nextUserTaskNodeFilter.size();i++) {
                        Map<String,Object> nextNodeInfo = new LinkedHashMap<>();
                        nextNodeValue=null;
                        nextNodeText=null;
                        nextNodeType= null;
                        nextDealPersonValue=null;
                        nextDealPersonText=null;
                        avatar = null;
                        isYunzhijiaTask = false;// 是否是云之家节点：投票节点
                        nextDealPersonValueSb = new StringBuilder();
                        nextDealPersonValueMsg= new StringBuilder();
                        nextDealPersonTextMsg= new StringBuilder();
                        nextUserTaskNode = nextUserTaskNodeList.get(i);
                        Object nextNode = nextUserTaskNode.get("nextNode");
                        Boolean isSinglePersonAssign = Boolean.FALSE;
                        Boolean isEmptyparticipant = Boolean.FALSE;
                        if(null != nextNode){
                            if (UserTask.class.isAssignableFrom(nextNode.getClass())) {
                                UserTask userTask = (UserTask) nextNode;
                                nextNodeValue=(userTask.getId());
                                nextNodeText=(userTask.getName());
                                nextNodeType = userTask.getType();
                            }
                            // Persons can be edited for audit-type nodes, or when the scene is
                            // "assign".
                            if (WfUtils.isAuditTypeNode(nextNodeType) || "assign".equals(personScene)) {
                                editParticipant = true;
                            }
                            if (AuditTask.class.isAssignableFrom(nextNode.getClass()) && isOpenAfterParticipant) {
                                AuditTask auditTask = (AuditTask) nextNode;
                                ParticipantStrategy participantStrategy = auditTask.getParticipantStrategy();
                                if(participantStrategy != null){
                                    isSinglePersonAssign = participantStrategy.isSingleParticipant();
                                    isEmptyparticipant = participantStrategy.isEmptyParticipant();
                                }
                            }
                            // A YunzhijiaTask marks the item as a vote node only for the
                            // "voteOnProportion" business model. That flag becomes the last part
                            // of the person value and of the change-tracking key.
                            if(YunzhijiaTask.class.isAssignableFrom(nextNode.getClass())){
                                YunzhijiaTask yunzhijiaTask = (YunzhijiaTask)nextNode;
                                if("voteOnProportion".equals(yunzhijiaTask.getBusinessModel())){
                                    isYunzhijiaTask = true;
                                }
                                ParticipantStrategy participantStrategy = yunzhijiaTask.getParticipantStrategy();
                                if(participantStrategy != null && isOpenAfterParticipant){
                                    isEmptyparticipant = participantStrategy.isEmptyParticipant();
                                }
                            }
                            // A called sub-process ends selection for the whole result and counts
                            // as an end for display. isEndEvent is declared outside the loop, so
                            // once set it stays true for the items that follow.
                            if (CallActivity.class.isAssignableFrom(nextNode.getClass())) {
                                CallActivity callActivity = (CallActivity) nextNode;
                                nextNodeValue  = callActivity.getId();
                                nextNodeText = callActivity.getName();
                                nextNodeType = callActivity.getType();
                                isOpenAfterParticipant = false;
                                isEndEvent = Boolean.TRUE;
                            }
                            if (EndEvent.class.isAssignableFrom(nextNode.getClass())) {
                                EndEvent e = (EndEvent) nextNode;
                                nextNodeValue = ( e.getId());
                                nextNodeText =  (e.getName());
                                nextNodeType =  (e.getType());
                                isEndEvent = Boolean.TRUE;
                                AllowNextPersonSettingModel allowNextPersonSettingModel = elements.getAllowNextPersonSettingModel();

                                // An end event is editable only in the "assign" scene with a
                                // configured assign value. Otherwise it turns editing off.
                                if(allowNextPersonSettingModel!=null
                                        && allowNextPersonSettingModel.isAllowNextPersonWhenMatch()
                                        && allowNextPersonSettingModel.getAllowNextPersonSetting()!=null
                                        && "assign".equals(allowNextPersonSettingModel.getAllowNextPersonSetting().getAllowNextPersonScene())
                                        && WfUtils.isNotEmpty(allowNextPersonSettingModel.getAllowNextPersonSetting().getSceneNextNodeAssignValue()))
                                {
                                    editParticipant = true;
                                } else {
                                    editParticipant = false;
                                }
                            } else if (AutoTask.class.isAssignableFrom(nextNode.getClass()) || NotifyTask.class.isAssignableFrom(nextNode.getClass())) {
                                // 处理自动任务和通知任务
                                nextNodeText = ((FlowNode) nextNode).getName();
                                nextNodeType = ((FlowNode) nextNode).getType();
                                nextNodeValue = ((FlowNode) nextNode).getId();

                            }
                            node = (FlowNode) nextNode;
                            // A join node that waits for all branches ("enterwhenallarrive") shows
                            // its own name and type.
                            if (node.getJoin() != null && node.getJoin() && "enterwhenallarrive".equals(node.getInSet())) {
                                nextNodeText = node.getName();
                                nextNodeType = node.getType();
                            }
                        } else {
                            // nextNode 不存在
                            nextNodeText = (String) nextUserTaskNode.get("reason");
                            nextNodeValue = (String) nextUserTaskNode.get("nextNodeId");
                        }
                        // For example, node "UT2" on a non-vote node gives the change flag key
                        // "_and_UT2_and_false", initialized to "false" and listed in
                        // isChangePersonByNodeList.
                        cacheMap.put("_and_"+nextNodeValue+"_and_"+isYunzhijiaTask, "false");
                        isChangePersonByNodeList.add("_and_"+nextNodeValue+"_and_"+isYunzhijiaTask);
                        DynamicObjectCollection collection = (DynamicObjectCollection) nextUserTaskNode.get("users");
                        if(null!=collection){
                            // In the "only" scene, selection is offered when the candidate count
                            // fits the way: "empty" with 0 users, "mul" with more than 1,
                            // "multiorempty" with 0 or more than 1, and "allow" always. For
                            // example, "mul" with 3 users matches.
                            if(isOpenAfterParticipant && "only".equals(personScene)){

                                if("empty".equals(presonWay) && collection.size()==0){
                                    matchNextParticipantWay = true;
                                }
                                else if("mul".equals(presonWay) && collection.size()>1){
                                    matchNextParticipantWay = true;
                                }
                                else if("multiorempty".equals(presonWay) && (collection.size()==0 || collection.size()>1)){
                                    matchNextParticipantWay = true;
                                }
                                else if("allow".equals(presonWay)){
                                    matchNextParticipantWay = true;
                                }
                            }
                        }
                        logger.info("得到下一步处理人"+collection);
                        StringBuilder nextDealPersonTextBySetting=new StringBuilder();
                        List<Long> participantInfo = new ArrayList<>();
                        if (null!=collection && !collection.isEmpty()){
                            for (DynamicObject obj : collection) {
                                nextDealPersonValue=obj.getString("id");
                                participantInfo.add(Long.valueOf(nextDealPersonValue));
                                nextDealPersonText=obj.getString("name");
                                // The avatar is the first non-empty picture field among the users,
                                // then the first avatar found through the task service, and
                                // finally the NOBODY image when the node has users but none has
                                // one.
                                if(WfUtils.isEmpty(avatar)) {
                                    avatar = obj.getString("picturefield");
                                }
                                nextDealPersonValueSb.append(nextDealPersonValue).append('、');
                                nextDealPersonValueMsg.append(nextDealPersonValue).append('、');
                                nextDealPersonTextMsg.append(nextDealPersonText).append('、');
                                // A per-user display name supplied under the user id in the result
                                // map is collected separately and replaces the plain names when
                                // any exists.
                                if(WfUtils.isNotEmpty((String) nextUserTaskNode.get(nextDealPersonValue))) {
                                    nextDealPersonTextBySetting.append(nextUserTaskNode.get(nextDealPersonValue)).append('、');
                                }
                                if(WfUtils.isEmpty(avatar)) {
                                    Map<String,Object> userInfo = taskService.getUserInfosByUserId(Long.valueOf(nextDealPersonValue));
                                    if(WfUtils.isNotEmptyForMap(userInfo)) {
                                        Object avatarObj = userInfo.get("avatar");
                                        if(WfUtils.isNotEmptyString(avatarObj)) {
                                            avatar = avatarObj.toString();
                                        }
                                    }
                                }

                            }
                            if(WfUtils.isEmpty(avatar)) {
                                avatar = PictureResourceEnum.NOBODY.getValue();
                            }
                        }
                        // For approve, the participant snapshot of all nodes so far is rewritten
                        // to "nextparticipantinfo" on each pass, so the final entry holds every
                        // node.
                        if("approve".equals(auditType)) {
                            nextNodeInfo.put("nextnodeid", nextNodeValue);
                            nextNodeInfo.put("nextnodetext", nextNodeText);
                            nextNodeInfo.put("nextnodetype", nextNodeType);
                            nextNodeInfo.put("nextparticipant", participantInfo);
                            nextNodeParticipantInfo.add(nextNodeInfo);
                            getPageCache().put("nextparticipantinfo", SerializationUtils.toJsonString(nextNodeParticipantInfo));
                        }
                        nextDealPersonValueMsg.append("_and_").append(nextNodeValue).append("_and_").append(isYunzhijiaTask);
                        mapParam = new HashMap<>();
                        mapParam.put("nextNodeValue", nextNodeValue);
                        mapParam.put("nextNodeText", nextNodeText);
                        mapParam.put("nextNodeType", nextNodeType);
                        mapParam.put("nextDealPersonValueSb", nextDealPersonValueSb.toString());
                        mapParam.put("nextDealPersonValue", nextDealPersonValueMsg.toString());
                        mapParam.put("nextDealPersonText", nextDealPersonTextMsg.toString());
                        if(WfUtils.isNotEmpty(nextDealPersonTextBySetting.toString())) {
                            mapParam.put("nextDealPersonText", nextDealPersonTextBySetting.toString());
                        }
                        mapParam.put("avatar", avatar);
                        mapParam.put("isEndEvent", isEndEvent);
                        mapParam.put("issinglepersonassign",isSinglePersonAssign);
                        mapParam.put("isemptyparticipant",isEmptyparticipant);
                        cacheMap.put(auditNumber+nextNodeValue,SerializationUtils.toJsonString(mapParam));
                        cacheMap.put(auditNumber+nextNodeValue+"recall",SerializationUtils.toJsonString(mapParam));
                        currentNodeForNextDealPersonItems.add(auditNumber+nextNodeValue);

                        dataItems.add(mapParam);
                    }
                }


            } else {
                isOpenAfterParticipant = false;
            }
            cacheMap.put("currentNodeForNextDealPersonItems",SerializationUtils.toJsonString(currentNodeForNextDealPersonItems));
            cacheMap.put("isChangePersonByNodeList",SerializationUtils.toJsonString(isChangePersonByNodeList));
            //接口返回结果内容
            mapParam = new HashMap<>();
            mapParam.put("dataItems", dataItems);
            // Visibility of the choose-person icon is set here on each call, but it is cached as
            // isshoworhidepariticipant only for approve.
            Boolean isShowOrHidePariticipant = calcShowOrHideParticipant(elements,taskInfo, isOpenAfterParticipant, editParticipant, personScene,matchNextParticipantWay);
            getView().setVisible(isShowOrHidePariticipant, "imageap_showchoosepage");
            if("approve".equals(auditType)) {
                getPageCache().put("isshoworhidepariticipant", String.valueOf(isShowOrHidePariticipant));
            }
            mapParam.put("isShowHref", isShowOrHidePariticipant);
            cacheMap.put(auditNumber+"pcMode",SerializationUtils.toJsonString(mapParam));
            if(WfUtils.isNotEmptyForMap(cacheMap)){
                getPageCache().put(cacheMap);
            }
            return mapParam;
        }

    /**
     * Decides whether the user may pick next persons. When the node allows re-assigning and a
     * finished historic activity of this node already exists for the same business key, the choice
     * is hidden. Otherwise it is shown only when selection is open and editable, and either the
     * scene is "only" with a matched way, or the scene is "assign" and the page is on PC.
     */
    private Boolean calcShowOrHideParticipant(AuditTask elements, TaskInfo taskInfo,boolean isOpenAfterParticipant, boolean editParticipant, String personScene,boolean matchNextParticipantWay) {
            Boolean isShowOrHidePariticipant = Boolean.FALSE;
            // Without a task, the cached task id is looked up as a "toHandle" task so the history
            // check below can run.
            if(taskInfo==null) {
                String taskId = getPageCache().get("taskid");
                if(WfUtils.isNotEmpty(taskId)) {
                    TaskService taskService = ServiceFactory.getService(WorkflowService.class).getTaskService();
                    taskInfo = taskService.findTaskByIdAndType(Long.valueOf(taskId), "toHandle");
                }
            }
            // 可再指派的节点已有结束的历史活动时不显示
            if(taskInfo != null && elements!=null
                    && elements.getAllowNextPersonSettingModel()!=null
                    && elements.getAllowNextPersonSettingModel().getAllowNextPersonSetting()!=null
                    && elements.getAllowNextPersonSettingModel().getAllowNextPersonSetting().getReAssignPerson()!=null
                    && elements.getAllowNextPersonSettingModel().getAllowNextPersonSetting().getReAssignPerson() )
            {
                QFilter q1 = new QFilter("businessKey", "=", taskInfo.getBusinessKey());
                QFilter q2 = new QFilter("activityId", "=", elements.getId());
                QFilter q3 = new QFilter("endTime", "is not null", null);
                boolean exists = QueryServiceHelper.exists("wf_hiactinst", new QFilter[]{q1, q2, q3});
                if(exists) {
                    return isShowOrHidePariticipant;
                }
            }
            // 在显不显示中判断是否可以编辑下一节点
            if (isOpenAfterParticipant && editParticipant) {
                if ("only".equals(personScene) && matchNextParticipantWay){
                    isShowOrHidePariticipant = Boolean.TRUE;
                }
                else if (("assign").equals(personScene)) {
                    String isPCShow = getPageCache().get("isPCShow");
                    if(isPCShow!=null && Boolean.parseBoolean(isPCShow)) {
                        isShowOrHidePariticipant = Boolean.TRUE;
                    }
                    else {
                        isShowOrHidePariticipant = Boolean.FALSE;
                    }
                }
                else{
                    isShowOrHidePariticipant = Boolean.FALSE;
                }
            }
            else {
                isShowOrHidePariticipant = Boolean.FALSE;
            }
            return isShowOrHidePariticipant;
        }

    /**
     * Returns the feedback entries of the cached process instance from the task service.
     */
    public List<Map<String,Object>>getFeedbackInfo(){
            String processInstanceId=getPageCache().get("processInstanceId");
            TaskService taskService = super.getTaskService();
            return taskService.getFeedbackInfosByProcessInstanceId(processInstanceId);
        }

    /**
     * Saves a feedback message for the cached business key and process instance. The cached
     * instance id must parse as a long.
     */
    public void saveFeedbackInfo(ILocaleString feedbackMsg) {
            HashMap<String,Object> customParam=new HashMap<>();
            customParam.put("businesskey",getPageCache().get("businesskey"));
            customParam.put("processInstanceId",Long.parseLong(getPageCache().get("processInstanceId")));
            customParam.put("feedbackMsg",feedbackMsg);
            getTaskService().saveFeedbackInfo(customParam);
        }

    public void deleteFeedbackInfoById(String feedbackId) {
            getTaskService().deleteFeedbackInfoById(feedbackId);
        }

    /**
     * Returns the map value as text, or null when the map is empty or the key is missing.
     */
    protected String getValueFromMap(Map<String,Object> map,String key) {
            if(WfUtils.isNotEmptyForMap(map)){
                Object value = map.get(key);
                if(null!=value){
                    return value.toString();
                }
            }
            return null;
        }

    /**
         *生成新的pageId
         */
    protected String getPageId(String taskId){
            String tabItemPageid = UUID.randomUUID().toString();
            getPageCache().put("hasCurrentPageTab"+taskId, tabItemPageid);
            return tabItemPageid;
        }

    /**
         * 检查当前是否有tab页
         *
         */
    protected boolean hasCurrentPageTab(String taskId) {
            String pageId = getPageCache().get("hasCurrentPageTab"+taskId);
            if(WfUtils.isNotEmpty(pageId)) {
                IFormView formView = getView().getViewNoPlugin(pageId);
                if(formView != null) {
                    formView.activate();
                    getView().sendFormAction(formView);
                    return true;
                }else {
                    getPageCache().remove("hasCurrentPageTab"+taskId);
                }
            }
            return false;
        }

    /**
     * Returns the entry row that has focus in the named grid, read from the model's entry
     * collection at the same index. Returns null when the grid is missing or no row has focus
     * (index -1).
     */
    protected DynamicObject getSelectRowData(String entryEntityName) {
            AbstractGrid grid = this.getView().getControl(entryEntityName);
            if (grid != null ) {
                int row = grid.getEntryState().getFocusRow();
                logger.info("getSelectRowData -- row:"+row);
                if (row > -1 ){
                    IDataModel model = (IDataModel)this.getModel();
                    DynamicObject dataEntity = model.getDataEntity(true);
                    DynamicObjectCollection entrys = (DynamicObjectCollection)dataEntity.get(entryEntityName);
                    logger.info("getSelectRowData -- entrys:"+entrys);
                    return entrys.get(row);
                }
            }
            return null;
        }

    /**
     * Returns the next-node map for a decision, from the auditNumber + "pcMode" cache when
     * possible. It recomputes when an "addsign" flag exists, nothing is cached, or
     * "auditCacheUnUsable" is true (set by showAddSignPageMobile). It clears that flag after
     * recomputing. The cached task id must be numeric.
     */
    protected Map<String,Object> getNextNodeData(String auditNumber,String auditType,TaskHandleContext context) {
            Map<String,Object> nextUserTaskNodeMap = null;
            String auditNumberCache = getPageCache().get(auditNumber+"pcMode");
            String auditCacheUnUsable = getPageCache().get("auditCacheUnUsable");
            String addsign = getPageCache().get("addsign");// 加签标识
            if(addsign != null || (auditNumberCache == null || (WfUtils.isNotEmpty(auditCacheUnUsable) && Boolean.parseBoolean(auditCacheUnUsable)))) {
                AuditTask auditTask = null;
                if(context==null) {
                    auditTask = (AuditTask) getAuditTaskElements();
                }
                else {
                    auditTask = (AuditTask) context.getFlowElement();
                }
                nextUserTaskNodeMap = getNextUserTaskNode(auditType, auditNumber,auditTask , getPageCache().get("businesskey"), Long.valueOf(getPageCache().get("taskid")),context==null?null:context.getTask());
                getPageCache().remove("auditCacheUnUsable");
            }else {
                nextUserTaskNodeMap = (Map<String, Object>)SerializationUtils.fromJsonString(auditNumberCache, Map.class);
            }

            return nextUserTaskNodeMap;

        }

    // 获取下个节点页面要显示的内容
    protected Map<String, Object> getNextNodeEntryEntityData(Map<String, Object> nextUserTaskNodeMap, String auditType,
        String auditNumber, TaskHandleContext context) {
        // 需要写入的缓存
        Map<String, String> cacheMap = new HashMap<String, String>();
        Map<String, Object> getNextNodeMap = new HashMap<String, Object>();
        // 取出结果集list节点详细内容
        List<Map<String, Object>> nextNodeData = (List<Map<String, Object>>)nextUserTaskNodeMap.get("dataItems");
        // 是否显示切换链接
        Boolean isShowHref = Boolean.FALSE;
        // 要放在页面对象中的list
        List<Map<String, Object>> nextNodeMapList = new ArrayList<Map<String, Object>>();
        // 缓存中当前选中的驳回节点
        String nextNodeMapByReject = getPageCache().get(auditNumber + "_currentrow");
        Map<String, Object> nextNodeRejectMap = null;
        if (null != nextNodeMapByReject) {
            nextNodeRejectMap = (Map<String, Object>)SerializationUtils.fromJsonString(nextNodeMapByReject, Map.class);
        }
        // 当前审批节点
        AuditTask auditTask =
            context == null ? (AuditTask)this.getAuditTaskElements() : (AuditTask)context.getFlowElement();
        if (0 < nextNodeData.size()) {
            if ("approve".equals(auditType) || ("reject".equals(auditType) && !auditTask.isDynamicReject())) {
                nextNodeMapList = nextNodeData;
                isShowHref = (Boolean)nextUserTaskNodeMap.get("isShowHref");
                // For a plain reject, the first target becomes the current row, overwriting any
                // earlier choice.
                if ("reject".equals(auditType)) {
                    cacheMap.put(auditNumber + "_currentrow", SerializationUtils.toJsonString(nextNodeData.get(0)));
                }
            } else if ("reject".equals(auditType)) {
                // 过滤驳回列表中未流经到的节点
                List<Map<String, Object>> nextNodeDataList = this
                    .filterUnFlowThrough(nextNodeData, Long.valueOf(getPageCache().get("processInstanceId")));
                // A previously chosen reject target is kept. Only when none is cached does the
                // first remaining target become current.
                if (null == nextNodeRejectMap) {
                    nextNodeRejectMap = nextNodeDataList.get(0);
                }
                nextNodeMapList.add(nextNodeRejectMap);
                cacheMap.put(auditNumber + "_currentrow", SerializationUtils.toJsonString(nextNodeRejectMap));
                if (null != nextNodeDataList && nextNodeDataList.size() > 1) {
                    isShowHref = Boolean.TRUE;
                } else {
                    isShowHref = Boolean.FALSE;
                }
                getNextNodeMap.put("dataItems", nextNodeDataList);
            }
        }
        getNextNodeMap.put("isShowHref", isShowHref);
        cacheMap.put("isShowHref", isShowHref.toString());
        getNextNodeMap.put("nextNodeMapList", nextNodeMapList);
        if (WfUtils.isNotEmptyForMap(cacheMap)) {
            getPageCache().put(cacheMap);
        }
        return getNextNodeMap;
    }

    // 返回参数,处理审批意见和审批类型
    public JSONObject showSubmitApprovalData(ILocaleString approvalMsg, Boolean subscribeSign, String pageId,
        String checkedValue, String dataItems) {
        String auditType = checkedValue.split("_and_")[2].equals("null") ? null : checkedValue.split("_and_")[2];
        String auditNumber = checkedValue.split("_and_")[1].equals("null") ? null : checkedValue.split("_and_")[1];
        String nextNodeNumber = null;
        String nextNodeText = null;
        if ("reject".equals(auditType)) {
            String nextNodeMapByReject = this.getPageCache().get(auditNumber + "_currentrow");
            if (null != nextNodeMapByReject) {
                Map<String, Object> nextNodeMap =
                    (Map<String, Object>)SerializationUtils.fromJsonString(nextNodeMapByReject, Map.class);
                nextNodeNumber = (String)nextNodeMap.get("nextNodeValue");
                nextNodeText = (String)nextNodeMap.get("nextNodeText");
            }
        }
        // 参数存储与JSONObject
        JSONObject arg = new JSONObject();
        arg.put("textAreaValue", approvalMsg);
        arg.put("subscribeSign", subscribeSign);
        arg.put("pageId", pageId);
        arg.put("checkedValue", checkedValue);
        arg.put("nextNodeNumber", nextNodeNumber);
        arg.put("nextNodeText", nextNodeText);
        arg.put("dataItems", dataItems);
        return arg;
    }

    /**
     * Applies the persons chosen in the selection page to one next-node item and returns the
     * updated list. The node comes from the row at the cached "selectPersonIndex", removed after
     * use, or from the focused row. The item's original state is saved for undo, display names are
     * built from the node's participant display setting, and the rebuilt person value keeps the
     * node suffix. It also marks isShowRecall true.
     */
    protected List<Map<String, Object>> setCloseModifyPageDataItems(String entryentity_nextnode,
        String textfield_nextnodevalue, List<Map<String, Object>> returnDataList) {
        // 新增nextDealPersonValue、nextDealPersonText、avatar三个字段并保存
        String nextDealPersonValue = null, nextDealPersonText = null, avatar = null;
        StringBuilder nextDealPersonValueMsg = new StringBuilder();
        StringBuilder nextDealPersonTextMsg = new StringBuilder();
        Map<String, Object> selectData = new HashMap<String, Object>();
        List<Map<String, Object>> dataItems =
            (List<Map<String, Object>>)SerializationUtils.fromJsonString(getPageCache().get("dataItems"), List.class);
        logger.info("setCloseModifyPageDataItems -- dataItems:" + dataItems);
        int index = 0;
        String nextDealPersonValues = "";
        String selectPersonIndex = getPageCache().get("selectPersonIndex");
        if (selectPersonIndex != null) {
            Integer personIndex = Integer.valueOf(selectPersonIndex);
            nextDealPersonValues = (String)getModel().getValue("textfield_nextnodevalue", personIndex.intValue());
            getPageCache().remove("selectPersonIndex");
        } else {
            // 获取当前所选择的节点处理人
            DynamicObject object = this.getSelectRowData(entryentity_nextnode);
            logger.info("setCloseModifyPageDataItems -- DynamicObject:" + object);
            if (null != object && null != object.get(textfield_nextnodevalue)) {
                nextDealPersonValues = object.get(textfield_nextnodevalue).toString();
            }
        }
        logger.info("setCloseModifyPageDataItems -- nextDealPersonValues:" + nextDealPersonValues);
        // 2125844429148291_and_7967
        String nodeValue = nextDealPersonValues.split("_and_")[1];
        // 拿到所选择的处理人值
        int personValueIndex = nextDealPersonValues.indexOf("_and_");
        String nodeValues = nextDealPersonValues.substring(personValueIndex, nextDealPersonValues.length());
        for (Map<String, Object> data : dataItems) {
            if (null != data.get("nextNodeValue") && data.get("nextNodeValue").equals(nodeValue)) {
                selectData = data;
                index = dataItems.indexOf(data);
                break;
            }
        }
        dataItems.remove(index);
        logger.info("setCloseModifyPageDataItems -- selectData:" + selectData);
        this.setOriginalData(nodeValue, selectData);
        String processDefinitionId = getPageCache().get("processDefinitionId");
        String processInstanceId = getPageCache().get("processInstanceId");
        BpmnModel bpmnModel =
            this.getRepositoryService().getBpmnModel(Long.valueOf(processDefinitionId), Long.valueOf(processInstanceId));
        kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();
        String displayInfo = null;
        // 获取节点处理人设置信息
        if (null != nodeValue && !"null".equals(nodeValue) && process.getFlowElement(nodeValue) instanceof UserTask) {
            UserTask userTask = (UserTask)process.getFlowElement(nodeValue);
            ParticipatantModel participant = userTask.getParticipant();
            displayInfo = participant.getDisplayInfo();
        }
        VariableScope execution = super.getTaskService().getTaskExecutionById(Long.parseLong(getPageCache().get("taskid")));
        boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
        String entityNumber = getPageCache().get("entitynumber");
        // 遍历所有所选择的处理人
        for (Map<String, Object> returnDataMap : returnDataList) {
            // 拿到处理人信息
            nextDealPersonValue = null == returnDataMap.get("returnDataUserId") ? "" : returnDataMap.get("returnDataUserId").toString();
            // 拿到处理人名信息
            nextDealPersonText = null == returnDataMap.get("returnDataUserName") ? "" : returnDataMap.get("returnDataUserName").toString();
            // 多个处理人用顿号分割
            nextDealPersonValueMsg.append(nextDealPersonValue).append('、');
            if (WfUtils.isNotEmpty(nextDealPersonValue)) {
                String[] nextDealPersonValueArray = nextDealPersonValue.split(",");
                List<Long> nextDealPersonValueList = new LinkedList<Long>();
                for (String string : nextDealPersonValueArray) {
                    nextDealPersonValueList.add(Long.valueOf(string));
                }
                DynamicObject user = QueryServiceHelper.queryOne("bos_user",
                    "id,name,entryentity.position,entryentity.dpt,simplepinyin,fullpinyin,number,usertype,phone,email",
                    new QFilter[] {new QFilter("id", "in", nextDealPersonValueList)});
                RepositoryService repositoryService = ServiceFactory.getService(WorkflowService.class).getRepositoryService();
                Object expression = repositoryService
                    .getParticipantDisplayValue(user, execution, RequestContext.get().getLang().toString(), displayInfo,
                        entityNumber, getPageCache().get("businesskey"), isDisplaySetting);
                if (null != expression && WfUtils.isNotEmpty((String)expression)) {
                    nextDealPersonTextMsg.append(expression).append('、');
                }
            }
            avatar = null == avatar && WfUtils.isNotEmpty(nextDealPersonValue) ? (String)super.getTaskService().getUserInfosByUserId(Long.valueOf(nextDealPersonValue.split(",")[0].trim())).get("avatar")
                : avatar;
        }
        if (null == selectData) {
            selectData = new HashMap<String, Object>();
        }
        // 处理人值后追加节点信息
        selectData.put("nextDealPersonValue", nextDealPersonValueMsg.append(nodeValues).toString());
        selectData.put("nextDealPersonText", nextDealPersonTextMsg.toString());
        if (WfUtils.isEmpty(avatar)) {
            avatar = PictureResourceEnum.NOBODY.getValue();
        }
        selectData.put("avatar", avatar);
        dataItems.add(index, selectData);
        getPageCache().put("isShowRecall", "true");
        return dataItems;
    }

    // 审批时更改指定人,保存原信息作为撤销撤回操作
    @SuppressWarnings("unchecked")
    private void setOriginalData(String nodeValue, Map<String, Object> selectData) {
        Stack<Map<String, Object>> originalDatas = null;
        Map<String, Object> originalMap = null;
        if (null != getPageCache().get("originalDatas")) {
            originalDatas =
                (Stack<Map<String, Object>>)SerializationUtils.fromJsonString(getPageCache().get("originalDatas"), Stack.class);
        } else {
            originalDatas = new Stack<Map<String, Object>>();
        }
        if (0 != originalDatas.size()) {
            for (Map<String, Object> map : originalDatas) {
                if (map.containsKey(nodeValue)) {
                    originalMap = map;
                    break;
                }
            }
        }
        if (null != originalMap) {
            originalDatas.remove(originalMap);
        } else {
            originalMap = new HashMap<String, Object>();
            originalMap.put(nodeValue, selectData);
        }
        originalDatas.push(originalMap);
        getPageCache().put("originalDatas", SerializationUtils.toJsonString(originalDatas));
    }

    /**
     * Undoes the latest person change. It pops the top node, puts its saved item back at that
     * node's position, and updates "originalDatas" and "isShowRecall". When the stack becomes
     * empty, the cache entry is removed and recall is hidden. It needs a non-empty "originalDatas"
     * entry, since Stack.pop throws EmptyStackException on an empty stack.
     */
    protected List<Map<String, Object>> setChangePersonRecall() {
        Stack<Map<String, Object>> originalDatas =
            (Stack<Map<String, Object>>)SerializationUtils.fromJsonString(getPageCache().get("originalDatas"), Stack.class);
        Map<String, Object> originalMap = originalDatas.pop();
        String nodeValue = null;
        Map<String, Object> selectData = null;
        if (null != originalMap) {
            Set<Map.Entry<String, Object>> entrySet = originalMap.entrySet();
            if (null != entrySet) {
                for (Map.Entry<String, Object> entry : entrySet) {
                    if (WfUtils.isEmpty(nodeValue)) {
                        nodeValue = entry.getKey();
                        selectData = (Map<String, Object>)entry.getValue();
                    }
                }
            }
        }
        List<Map<String, Object>> dataItems =
            (List<Map<String, Object>>)SerializationUtils.fromJsonString(getPageCache().get("dataItems"), List.class);
        int index = 0;
        for (Map<String, Object> data : dataItems) {
            if (null != data.get("nextNodeValue") && data.get("nextNodeValue").equals(nodeValue)) {
                index = dataItems.indexOf(data);
                break;
            }
        }
        dataItems.remove(index);
        dataItems.add(index, selectData);
        Boolean isShowRecall = Boolean.TRUE;
        if (originalDatas.isEmpty()) {
            isShowRecall = Boolean.FALSE;
            getPageCache().remove("originalDatas");
        } else {
            getPageCache().put("originalDatas", SerializationUtils.toJsonString(originalDatas));
        }
        // 记录是否显示撤回控件
        getPageCache().put("isShowRecall", isShowRecall.toString());
        return dataItems;
    }

    /**
     * Shows the vote progress and subscribe panels only for a YunzhijiaTask. Flags come from the
     * page cache when param is empty and from param otherwise. Subscribe is hidden for
     * back-to-back votes. The label reads "first to approve" when no one has approved yet, and
     * otherwise "approved/participants", for example 2 of 5.
     */
    public void showYunzhijiaPage(Boolean isShowYunzhijiaPage, Map<String, Object> param,
        String flexpanelap_cameprogresspanel, String flexpanelap_subscribepanel, String progresslabel) {
        // 处理意见下方判断显示内容
        if (isShowYunzhijiaPage) {
            Boolean isYunzhijiaTask = null, isBackToBackVote = null;
            String parentTaskIdString = null;
            Long parentTaskId = null;
            if (param.isEmpty()) {
                parentTaskIdString = getPageCache().get("parenttaskid");
                isYunzhijiaTask = Boolean.parseBoolean(getPageCache().get("isYunzhijiaTask"));
                isBackToBackVote = Boolean.parseBoolean(getPageCache().get("isBackToBackVote"));
            } else {
                parentTaskIdString = (String)param.get("parenttaskid");
                isYunzhijiaTask = Boolean.parseBoolean(param.get("isYunzhijiaTask").toString());
                isBackToBackVote = Boolean.parseBoolean(param.get("isBackToBackVote").toString());
            }
            if (isYunzhijiaTask) {
                getView().setVisible(Boolean.TRUE, flexpanelap_cameprogresspanel);
                getView().setVisible(!isBackToBackVote, flexpanelap_subscribepanel);
                Label label = (Label)this.getControl(progresslabel);
                parentTaskId = Long.parseLong(parentTaskIdString);
                Map<String, Integer> ParticipantAndApproverCount = this.getTaskService().getSignParticipantAndApproverCount(parentTaskId);
                if (null == label) {
                    return;
                }
                int approvaledUserCount = ParticipantAndApproverCount.get("approver");
                if (0 == approvaledUserCount) {
                    label.setText((ResManager.loadKDString("您是第一个审批的人", "ApprovalPluginNew_23", "bos-wf-formplugin", new Object[0])));
                } else {
                    int yzjParticipantCount = ParticipantAndApproverCount.get("participant");
                    String text =
                        String.format(ResManager.loadKDString("%1$s/%2$s人已处理", "ApprovalPluginNew_59", "bos-wf-formplugin", new Object[0]),
                            approvaledUserCount, yzjParticipantCount);
                    label.setText(text);
                }
            } else {
                getView().setVisible(Boolean.FALSE, flexpanelap_cameprogresspanel, flexpanelap_subscribepanel);
            }
        } else {
            getView().setVisible(Boolean.FALSE, flexpanelap_cameprogresspanel, flexpanelap_subscribepanel);
        }
    }

    // 去掉最后一个顿号及其后的内容
    protected Object getRealValue(String value) {
        String realValue = null;
        int index = 0;
        if (value.contains("、")) {
            index = value.lastIndexOf('、');
            realValue = value.substring(0, index);
        }
        return realValue;
    }

    // 清空下个节点信息,审批时选择下个节点
    protected void showClearEntryEntity(IDataModel model, String entryName) {
        ApprovalPluginUtil.clearEntryEntity(this.getView(), entryName);
    }

    // 设置意见类型文本
    protected void setNextNodeTitle(String auditType, String controlName, Boolean isYunzhijiaTask) {
        Label labelap_nextnode = (Label)this.getControl(controlName);
        String title = null;
        if ("approve".equals(auditType)) {
            title = ResManager.loadKDString("下一步节点", "ApprovalPluginNew_5", "bos-wf-formplugin", new Object[0]);
        } else if ("reject".equals(auditType)) {
            if (isYunzhijiaTask) {
                title = ResManager.loadKDString("最终结果不同意驳回至", "ApprovalPluginNew_7", "bos-wf-formplugin", new Object[0]);
            } else {
                title = ResManager.loadKDString("驳回至", "ApprovalPluginNew_6", "bos-wf-formplugin", new Object[0]);
            }
        } else if ("auditType_transfer".equals(auditType)) {
            title = String.format(ResManager.loadKDString("%s意见", "ApprovalPluginNew_8", "bos-wf-formplugin", new Object[0]),
                WfConfigurationUtil.getTransferName());
        } else if ("audittype_circulation".equals(auditType)) {
            title = String.format(ResManager.loadKDString("%s内容", "ApprovalPluginNew_9", "bos-wf-formplugin", new Object[0]),
                WfConfigurationUtil.getCirculationName());
        } else if ("audittype_reminder".equals(auditType)) {
            title = String.format(ResManager.loadKDString("%s内容", "ApprovalPluginNew_10", "bos-wf-formplugin", new Object[0]),
                WfConfigurationUtil.getUrgeName());
        } else if ("audittype_coordinate".equals(auditType)) {
            title = String.format(ResManager.loadKDString("%s内容", "ApprovalPluginNew_11", "bos-wf-formplugin", new Object[0]),
                WfConfigurationUtil.getCoordinateName());
        } else if ("audittype_coordinaterp".equals(auditType)) {
            title = String.format(ResManager.loadKDString("%s意见", "ApprovalPluginNew_12", "bos-wf-formplugin", new Object[0]),
                WfConfigurationUtil.getCoordinateName());
        }
        labelap_nextnode.setText(title);
    }

    // 审批转办提交
    public String showSubmitTransfer(Map<String, Object> returnData, String taskid, ILocaleString transferopinion,
        Boolean transferSubscribe) {
        String transfererId = returnData.get("returnDataUserId").toString();
        try {
            super.getTaskService().taskTransfer(Long.parseLong(taskid), Long.parseLong(transfererId), transferopinion,
                transferSubscribe, Long.parseLong(RequestContext.get().getUserId()), Boolean.FALSE);
            return returnData.get("returnDataUserName").toString();
        } catch (Exception e) {
            if (e instanceof WFEngineException) {
                getView().showErrorNotification(e.getMessage());
            } else {
                getView().showErrMessage(WfUtils.getExceptionStacktrace(e),
                    ResManager.loadKDString("系统异常。", "ApprovalPluginNew_25", "bos-wf-formplugin", new Object[0]));
            }
        }
        return null;
    }

    // 获取审批记录
    protected List<Map<String, Object>> setApprovalRecordItems(Long parenttaskid) {
        List<Map<String, Object>> approvalRecordChildren = super.getTaskService().getApprovalRecordItemsByParentTaskId(parenttaskid);
        List<Map<String, Object>> approvalRecordItems = new ArrayList<>();
        Map<String, Object> approvalRecordItem = new HashMap<>();
        approvalRecordItem.put("group", parenttaskid);
        approvalRecordItem.put("groupDecisionType", "wait");
        approvalRecordItem.put("children", approvalRecordChildren);
        approvalRecordItems.add(approvalRecordItem);
        return approvalRecordItems;
    }

    /**
     * Shows "node-persons" without the last character. For example, "UT2" with "Alice、" gives
     * "UT2-Alice". With no person text the trailing dash is dropped and only "UT2" remains.
     */
    protected String getNextNodeEntryEntityText(Map<String, Object> map) {
        String showText = null;
        StringBuilder showTextMsg = null;
        showTextMsg = new StringBuilder();
        showTextMsg.append(map.get("nextNodeText")).append('-');
        if (!WfUtils.isEmptyString(map.get("nextDealPersonText"))) {
            showTextMsg.append(map.get("nextDealPersonText"));
        }
        showText = (String)showTextMsg.toString().subSequence(0, showTextMsg.toString().length() - 1);
        return showText;
    }

    // 获取扩展按钮
    public List<ExtendBtn> getExtendBtns() {
        AuditTask auditTask = (AuditTask)this.getAuditTaskElements();
        BtnModel btnModel = auditTask.getBtnModel();
        if (null != btnModel) {
            boolean extendBtnsWhenMatch = btnModel.isExtendBtnsWhenMatch();
            if (extendBtnsWhenMatch) {
                return btnModel.getExtendBtns();
            }
        }
        return null;
    }

    /**
     * Runs an extension button's operation on the bill page. If no bill page is cached, the hidden
     * page from showMobileBillForExtendBtn is used, and without either an error is shown. The
     * operation key is the text after the last dot, so "a.b.audit" runs "audit". Failures are
     * wrapped with the operation's localized name and passed to dealWithException.
     */
    public void showExtenBtns(String operation) {
        try {
            String billPageId = getPageCache().get("billPageId");
            if (WfUtils.isEmpty(billPageId)) {
                billPageId = getPageCache().get("billSummmaryForExtendBtn");
                if (WfUtils.isEmpty(billPageId)) {
                    getView()
                        .showErrorNotification(
                            ResManager.loadKDString("缺少pageId，请确保该单据或基础资料是否存在移动表单。", "ApprovalPluginNew_53",
                                "bos-wf-formplugin", new Object[0]));
                    return;
                }
            }
            Object result = invokeBillOperation(billPageId,
                operation.substring(operation.lastIndexOf('.') + 1), null);

            sendActionResultForBillOperation(result, billPageId);
        } catch (Exception e) {
            // 抛出的异常交给工作流框架处理
            Exception bizOperationException =
                new WFBizOperationException(e, WFErrorCode.businessOperationError(),
                    new Object[] {
                        WfUtils
                            .getOperationLocaleName(getPageCache().get("entitynumber"), operation)
                            .getLocaleValue(),
                        e.getMessage()});
            dealWithException(bizOperationException, null);
        }
    }

    /**
     * For bill summaries, opens the entity's "<entitynumber>_mob" form in the hidden
     * "flex_forbillsummary" container and caches its page id, which showExtenBtns uses as its
     * target. It runs only when configuration supports extension buttons on summaries and the
     * AuditTask has enabled, non-empty extension buttons.
     */
    protected void showMobileBillForExtendBtn(final TaskHandleContext taskHandleContext) {
        getView().setVisible(Boolean.FALSE, new String[] {"flex_forbillsummary"});
        if (!WfConfigurationUtil.getMBillSummaryIsSupportExtendBtns()) {
            return;
        }
        String formkey = getPageCache().get("realFormKey");
        if (WfUtils.isNotEmpty(formkey)
            && (formkey.endsWith("$") || formkey.contains("billSummary"))
            && taskHandleContext.getFlowElement() instanceof AuditTask) {
            AuditTask at = (AuditTask)taskHandleContext.getFlowElement();
            BtnModel btnModel = at.getBtnModel();
            if (btnModel == null || !btnModel.isExtendBtnsWhenMatch()
                || btnModel.getExtendBtns().isEmpty()) {
                return;
            }
            String entitynumber = getPageCache().get("entitynumber");
            String businesskey = getPageCache().get("businesskey");
            String mobFormKey = entitynumber + "_mob";
            if (BillPagePluginUtil.isExistForFormId(mobFormKey)) {
                BillShowParameter parameter =
                    getBillShowParameter(Boolean.valueOf(false), businesskey, mobFormKey,
                        entitynumber);
                parameter.getOpenStyle().setTargetKey("flex_forbillsummary");
                parameter.getOpenStyle().setShowType(ShowType.InContainer);
                parameter.addCustPlugin("kd.bos.workflow.runtime.plugin.ApprovalBillControlPlugIn");
                parameter.setPkId(WfUtils.getBusinessKeyFromEntityType(businesskey, entitynumber));
                String pageId = UUID.randomUUID().toString();
                parameter.setPageId(pageId);

                showForm(parameter);// 展示表单
                getPageCache().put("billSummmaryForExtendBtn", pageId);
            }
        }
    }

    /**
     * Submits a coordinate reply for a task that still exists in "wf_task". Bill edits are saved
     * first when the node's auto-coordinate model allows field changes. The request client is set
     * to getTerminalWay for the service call and restored in finally. Any failure returns FALSE
     * after showing a message.
     */
    public Boolean showSubmitTaskCoordinate(final String taskId,
        final ILocaleString taskCoordinateOpinion, final String taskCoordinateAttachmentName) {
        // 确认任务是否存在
        boolean exists = WfUtils.exist("wf_task", taskId);
        if (!exists) {
            getView().showTipNotification(ResManager.loadKDString("该任务不存在，可能已经被处理！",
                "ApprovalPluginNew_33", "bos-wf-formplugin", new Object[0]));
            return Boolean.FALSE;
        }
        Boolean isSuccess = Boolean.TRUE;
        try {
            FlowElement flow = getAuditTaskElements();
            if (flow instanceof UserTask && null != ((UserTask)flow).getAutoCoordinateModel()
                && ((UserTask)flow).getAutoCoordinateModel().isAutoCoordianteFieldModify()) {
                saveBillInfo(new HashMap<>(), flow);
            }
            // 流程接口调用要传移动或PC标识
            String client = RequestContext.get().getClient();
            RequestContext requestContext = RequestContext.get();
            requestContext.setClient(getTerminalWay());
            try {
                super.getTaskService().taskCoordinateReply(Long.parseLong(taskId), taskCoordinateOpinion,
                    getAttachmentInfos(taskCoordinateAttachmentName));
            } finally {
                RequestContext rc = RequestContext.get();
                rc.setClient(client);
            }
        } catch (Exception e) {
            isSuccess = Boolean.FALSE;
            // 工作流的异常提示
            if (e instanceof WFEngineException) {
                getView().showErrorNotification(e.getMessage());
            } else {
                getView().showErrMessage(
                    ResManager.loadKDString("系统异常。", "ApprovalPluginNew_25",
                        "bos-wf-formplugin", new Object[0]),
                    WfUtils.getExceptionStacktrace(e));
            }
        }
        return isSuccess;
    }

    /**
     * Turns the rows of an attachment field into HistoricAttachmentEntity objects (URL id and
     * name) and saves this page's temporary attachments. Returns null, not an empty list, when the
     * field has no rows.
     */
    protected List<HistoricAttachmentEntity> getAttachmentInfos(final String attachmentKey) {
        List<HistoricAttachmentEntity> taskCoordinateAttachmentInfos = null;
        DynamicObjectCollection cols =
            (DynamicObjectCollection)getModel().getValue(attachmentKey);
        if (cols.size() > 0) {
            // 设置附件
            taskCoordinateAttachmentInfos = new ArrayList<>();
            HistoricAttachmentEntity attachmentInfo = null;
            DynamicObject dynamicObject = null;
            Long attachmentId = null;
            ILocaleString attachmentName = null;
            for (final DynamicObject obj : cols) {
                // 获取附件id
                attachmentId = obj.getLong("fbasedataid_id");
                // 获取附件名称
                dynamicObject = (DynamicObject)obj.get("fbasedataid");
                // 设置HistoricAttachmentEntityImpl
                attachmentInfo = new HistoricAttachmentEntityImpl();
                if (null != dynamicObject) {
                    attachmentName = dynamicObject.getLocaleString("name");
                    attachmentInfo.setName(attachmentName);
                }
                attachmentInfo.setUrlId(attachmentId);
                taskCoordinateAttachmentInfos.add(attachmentInfo);
            }
            AttachmentFieldServiceHelper.saveTempAttachments(getView().getPageId());
        }
        return taskCoordinateAttachmentInfos;
    }

    /**
     * Builds the completed-invitation message, replacing the user name "administrator" with the
     * localized "system" label.
     */
    protected String getTaskCoordinaterpSucMsg(String userName) {
        // 当前处理人为系统
        if ("administrator".equals(userName)) {
            userName = ResManager.loadKDString("系统", "ApprovalPluginNew_47",
                "bos-wf-formplugin", new Object[0]);
        }
        return String.format(
                ResManager.loadKDString("已完成%1$s的邀请%2$s。", "ApprovalPluginNew_26",
                    "bos-wf-formplugin", new Object[0]),
                userName, WfConfigurationUtil.getCoordinateName());
    }

    // 获取标题
    public ILocaleString getCaptainForInitial(Map<String, Object> customParams,
        Boolean isPCShow) {
        ILocaleString caption = null;
        Object object = customParams.get("taskHandleContext");
        TaskHandleContext context =
            null != object ? (TaskHandleContext)object : null;
        customParams.remove("queryScene");// 清除不必要的参数
        if (null != context && context.getTask() != null) {
            caption = getCaptain(isPCShow, context);
        }
        return caption;
    }

    /**
     * On PC the caption is "<applicant>的<entity>" in simplified and traditional Chinese, and
     * English puts the connecting word between spaces. With no applicant, only the entity name is
     * used. On mobile the caption is the entity name, or a "bill deleted" message when the bill no
     * longer exists.
     */
    protected ILocaleString getCaptain(final Boolean isPCShow,
        final TaskHandleContext context) {
        TaskInfo entity = context.getTask();// 任务信息
        ILocaleString captain = null;
        ILocaleString entityNameLocal = entity.getEntityName();
        final ILocaleString entityName = WfUtils.isNotEmpty(entityNameLocal)
            ? entityNameLocal
            : WfUtils.getMultiLangValue("");
        if (isPCShow) {
            // 默认名称= 申请人+单据名称。
            ILocaleString bizApplier = entity.getStartName();
            ILocaleString de = WfUtils.getPromptWordLocaleString("的",
                "MessageServiceUtil_1", "bos-wf-engine");
            String zhValue = String.format("%s%s",
                WfUtils.isNotEmpty(bizApplier.getLocaleValue_zh_CN())
                    ? bizApplier.getLocaleValue_zh_CN() + de.getLocaleValue_zh_CN()
                    : "",
                entityName.getLocaleValue_zh_CN());
            String twValue = String.format("%s%s",
                WfUtils.isNotEmpty(bizApplier.getLocaleValue_zh_TW())
                    ? bizApplier.getLocaleValue_zh_TW() + de.getLocaleValue_zh_TW()
                    : "",
                entityName.getLocaleValue_zh_TW());
            String enValue = String.format("%s%s",
                WfUtils.isNotEmpty(bizApplier.getLocaleValue_en())
                    ? bizApplier.getLocaleValue_en() + " " + de.getLocaleValue_en() + " "
                    : "",
                entityName.getLocaleValue_en());
            captain = WfUtils.getMultiLangValue(zhValue, twValue, enValue);

        } else {
            if (!context.getBillExist()) {
                captain =
                    WfUtils.getPromptWordLocaleString("单据不存在,可能已被删除",
                        "WFMultiLangConstants_12", "bos-wf-engine");
            } else {
                captain = entityName;
            }
        }
        return captain;
    }

    // 获取流程实例对应的业务申请人信息
    public Map<String, Object> getBizApplierInfo(final Long processInstanceId) {
        final RuntimeService runtimeService = getRuntimeService();
        return runtimeService.findBizApplierInfoByProcessInstanceId(processInstanceId);
    }

    /**
     * Runs before the form opens. It loads the task with queryScene "getCaptain" to build the
     * caption and sets app "wf" when none is given. It then removes the context so it does not
     * stay in the show parameter. When a task exists, it adds entityNumber and control and lets
     * ApprovalPluginUtil add extra approval plugins. It calls getTaskInfo directly, so neither the
     * memoized context nor the page cache is touched.
     */
    public void setPreOpenForm(final PreOpenFormEventArgs e, Boolean isPCShow) {
        final FormShowParameter parameter = (FormShowParameter)e.getSource();
        Map<String, Object> customParams = parameter.getCustomParams();
        if (WfUtils.isEmptyForMap(customParams)) {
            customParams = new HashMap<>();
        }
        customParams.put("queryScene", "getCaptain");
        final TaskHandleContext context = getTaskInfo(customParams);
        customParams.put("taskHandleContext", context);
        final ILocaleString captain = getCaptainForInitial(customParams, isPCShow);

        if (null != captain && !WfUtils.isEmpty(captain.getLocaleValue())) {
            parameter.setCaption(captain.getLocaleValue());// 设置标题
        }
        // 未传appId时设置应用
        if (null == parameter.getAppId()) {
            parameter.setAppId("wf");
        }
        customParams.remove("taskHandleContext");
        if (null != context && context.getTask() != null) {
            TaskInfo taskInfo = context.getTask();
            customParams.put("entityNumber", taskInfo.getEntityNumber());
            customParams.put("control", taskInfo.getControl());

            // 将自定义插件添加上去
            ApprovalPluginUtil.addExtraApprovalPluginsBeforeShowForm(parameter);
        }
    }

    /**
     * 设置任务处理界面的元素。
     */
    public void setTaskDealPanelDetail() {
        // 展示右侧处理面板设置部分
        Boolean showTaskDealPanel =
            Boolean.parseBoolean(getPageCache().get("showTaskDealPanel"));
        getView().setVisible(showTaskDealPanel, new String[] {"flexpanelap3"});

        if (showTaskDealPanel) {
            // 转交
            getView().setVisible(Boolean.parseBoolean(getPageCache().get("btntransfer")),
                new String[] {"btntransfer"});
        }
    }

    /**
     * Submits from a separate mobile decision view. The task keys passed in its parameters are
     * copied into this page cache first, because submitData and getSubmitData read them from
     * there. A sensitive-field prompt can stop the submit. Subscribe is always false here. A
     * successful submit opens the mobile success page.
     */
    public void showSubmitDataForMob(final IFormView view, final ILocaleString approvalMsg) {

        final Map<String, Object> params = view.getFormShowParameter().getCustomParams();
        final String checkedValue = params.get("decision").toString();

        final String isPCShow = (String)params.get("isPCShow");
        getPageCache().put("taskid", (String)params.get("taskid"));
        getPageCache().put("executionid", (String)params.get("executionid"));
        getPageCache().put("businesskey", (String)params.get("businesskey"));
        getPageCache().put("isPCShow", isPCShow);
        final Object realFormKey = params.get("realFormKey");
        if (null != realFormKey) {
            getPageCache().put("realFormKey", realFormKey.toString());
        }

        boolean subscribeSign = false;
        Boolean isBackToBackVote =
            Boolean.valueOf(Boolean.parseBoolean(params.get("isBackToBackVote").toString()));
        Boolean isYunzhijiaTask =
            Boolean.parseBoolean(params.get("isYunzhijiaTask").toString());
        String nodeType =
            isYunzhijiaTask ? "YunzhijiaTask" : "AuditTask";

        // 添加对敏感提交的提示
        final boolean senstiveFieldChangeShow =
            ApprovalPluginUtil.senstiveFieldChangeShowForm(getView(), this, getTaskService(),
                getAuditType(checkedValue), "mob", nodeType);
        if (senstiveFieldChangeShow) {
            return;
        }

        final JSONObject arg = showSubmitApprovalData(approvalMsg, subscribeSign, view.getPageId(),
            checkedValue, getPageCache().get("dataItems"));
        arg.put("isPCShow", isPCShow);
        Boolean isSubmitSuccess = submitData(arg);
        if (isSubmitSuccess) {
            final String preTitle =
                ResManager.loadKDString("操作", "ApprovalPluginNew_29",
                    "bos-wf-formplugin", new Object[0]);
            ApprovalPluginUtil.showApprovalMobSuccessPage(preTitle, null, view);
        }
    }

    /**
     * Copies the listed task, node, state and person-range keys from parameters into this page
     * cache as text, skipping missing ones, so a child page can use the same cache-based methods
     * as the main page.
     */
    protected void setPageCacheData(final Map<String, Object> params) {
        Map<String, String> cacheMap = new HashMap<>(15);
        Object object = params.get("billPageId");
        if (null != object) {
            cacheMap.put("billPageId", object.toString());
        }
        object = params.get("realFormKey");
        if (null != object) {
            cacheMap.put("realFormKey", object.toString());
        }
        object = params.get("processDefinitionId");
        if (null != object) {
            cacheMap.put("processDefinitionId", object.toString());
        }
        object = params.get("processInstanceId");
        if (null != object) {
            cacheMap.put("processInstanceId", object.toString());
        }
        object = params.get("taskdefinitionkey");
        if (null != object) {
            cacheMap.put("taskdefinitionkey", object.toString());
        }
        object = params.get("taskid");
        if (null != object) {
            cacheMap.put("taskid", object.toString());
        }
        object = params.get("user_ids");
        if (null != object) {
            cacheMap.put("user_ids", object.toString());
        }

        object = params.get("validateOperation");
        if (null != object) {
            cacheMap.put("validateOperation", object.toString());
        }

        object = params.get("currenttaskdefinitionkey");
        if (null != object) {
            cacheMap.put("currenttaskdefinitionkey", object.toString());
        }
        object = params.get("btnAllowNextPerson_blackList_list");
        if (null != object) {
            cacheMap.put("btnAllowNextPerson_blackList_list", object.toString());
        }
        object = params.get("btnAllowNextPerson_allowAnyOne");
        if (null != object) {
            cacheMap.put("btnAllowNextPerson_allowAnyOne", object.toString());
        }
        object = params.get("btnAllowNextPerson_allow_list");
        if (null != object) {
            cacheMap.put("btnAllowNextPerson_allow_list", object.toString());// 允许其它指定的人员
        }
        object = params.get("btnAllowNextPerson_allow_required_list");
        if (null != object) {
            cacheMap.put("btnAllowNextPerson_allow_required_list", object.toString());// 允许指定的人员必须选择
        }
        object = params.get("btnAllowNextPerson_allow_list_exist");
        if (null != object) {
            cacheMap.put("btnAllowNextPerson_allow_list_exist", object.toString());// 是否存在允许指定的人员
        }

        object = params.get("SUSPENSIONSTATE");
        if (object != null) {
            cacheMap.put("SUSPENSIONSTATE", object.toString());// 流程挂起状态
        }
        object = params.get("ACTIVESTATE");
        if (object != null) {
            cacheMap.put("ACTIVESTATE", object.toString());// 流程激活状态
        }
        object = params.get("BILLNO");
        if (object != null) {
            cacheMap.put("BILLNO", object.toString());// 单据编号
        }
        object = params.get("entitynumber");
        if (object != null) {
            cacheMap.put("entitynumber", object.toString());// 表单号
        }

        object = params.get("decisionsInfoMap");
        if (object != null) {
            cacheMap.put("decisionsInfoMap", object.toString());// 操作信息记录
        }
        object = params.get("businesskey");
        if (object != null) {
            cacheMap.put("businesskey", object.toString());// 业务数据标识
        }

        if (WfUtils.isNotEmptyForMap(cacheMap)) {
            getPageCache().put(cacheMap);
        }
    }

    // 获取当前选中行的下一处理人，并排除黑名单中的人员
    private List<Object> getCurrentSelectedPersonValue(String entryEntityName, String textFieldName,
        List blackList) {

        List<Object> selectedPersonValueForCurrentFinal = new ArrayList<>();
        List<Object> selectedPersonValueForCurrent = null;
        DynamicObject object = getSelectRowData(entryEntityName);
        if (null != object) {
            String nextNodeValue = object.get(textFieldName).toString();
            String nextDealPersonNumber = nextNodeValue.split("_and_")[0];
            if (WfUtils.isNotEmpty(nextDealPersonNumber)) {
                String[] selectedPersonValues = nextDealPersonNumber.split("、");
                Object[] params = Arrays.copyOf(selectedPersonValues, selectedPersonValues.length);
                selectedPersonValueForCurrent = Arrays.asList(params);
                getPageCache().put("selectedPersonValueForCurrent",
                    SerializationUtils.toJsonString(selectedPersonValueForCurrent));

                if (WfUtils.isEmptyForCollection(blackList) && null != selectedPersonValueForCurrent) {
                    for (String value : selectedPersonValues) {
                        if (null != value)
                            selectedPersonValueForCurrentFinal.add(Long.valueOf(value));
                    }
                } else {
                    Long personL = null;
                    boolean exist = false;
                    for (final String person : selectedPersonValues) {
                        exist = false;
                        personL = Long.valueOf(person);
                        for (final Object bl : blackList) {
                            // Blacklist entries are compared as Long, so a blacklist read back as
                            // strings or numbers still matches.
                            exist = null != bl ? (Long.valueOf(bl.toString()).equals(personL)) : false;
                            if (exist)
                                break;
                        }
                        if (!exist)
                            selectedPersonValueForCurrentFinal.add(personL);
                    }
                }
                return selectedPersonValueForCurrentFinal;
            }
        }
        return null;
    }

    // 获取选中的人员：当前选中行的人员加上必选人员，去重
    public List<Object> getSelectedPersonValues(final String entryEntityName, final String textFieldName) {
        List<Object> selectedPersonValuesForFinal = new ArrayList<>();
        // taskdefinitionkey
        String taskdefinitionkey = getPageCache().get("currenttaskdefinitionkey");
        // 删除人员处理
        List blackList = (List)WfUtils.transferToTypeValueFromStringValue(
            getPageCache().get("btnAllowNextPerson_blackList_list"
                + taskdefinitionkey),
            List.class);

        // 当前选中行的人员
        List<Object> selectedPersonValueForCurrent =
            getCurrentSelectedPersonValue(entryEntityName, textFieldName, blackList);
        if (WfUtils.isNotEmptyForCollection(selectedPersonValueForCurrent)) {
            selectedPersonValuesForFinal.addAll(selectedPersonValueForCurrent);
        }

        List requiredPerson = (List)WfUtils.transferToTypeValueFromStringValue(
            getPageCache().get(
                "btnAllowNextPerson_allow_required_list" + taskdefinitionkey),
            List.class);
        // 必选人员
        List<Object> selectedPersonValueForRequired =
            ParticipantRangeUtil.getRequiredSelectedPersonValues(blackList, taskdefinitionkey,
                requiredPerson);
        if (WfUtils.isNotEmptyForCollection(selectedPersonValueForRequired)) {
            getPageCache().put(
                "selectedPersonValueForRequired" + taskdefinitionkey,
                SerializationUtils.toJsonString(selectedPersonValueForRequired));
            selectedPersonValuesForFinal.addAll(selectedPersonValueForRequired);
        }

        return selectedPersonValuesForFinal.stream().distinct()
            .collect(Collectors.toList());
    }
	
	/**
	 * Returns a warning text when required persons are missing from the chosen list, and ""
	 * otherwise. This applies only when the node is flagged to show required persons. It counts
	 * matches of required ids against returned ids, and when the count differs from the number of
	 * required persons it lists every required person's name, not only the missing ones.
	 */
	public String getTipsForModifyPerson(List<Map<String,Object>> returnDataList){
		StringBuilder tips = new StringBuilder();
		int requiredNum = 0;
		String taskdefinitionkey = this.getPageCache().get("currenttaskdefinitionkey");
		String isShowRequiredPerson = this.getPageCache().get("isShowRequiredPerson"+taskdefinitionkey);
		if(WfUtils.isNotEmpty(isShowRequiredPerson) && Boolean.parseBoolean(isShowRequiredPerson)){
			List requiredPerson = (List) WfUtils.transferToTypeValueFromStringValue(this.getPageCache().get("btnAllowNextPerson_allow_required_list"+taskdefinitionkey), List.class);
			if(null != requiredPerson && 0 != requiredPerson.size()){
				for (Object value:requiredPerson){
					for(Map<String,Object> map : returnDataList){
						if(value.toString().equals(map.get("returnDataUserId").toString())){
							requiredNum++;
						}
					}
				}
				if(requiredNum != requiredPerson.size()){
					tips.append(ResManager.loadKDString("其中 ","ApprovalPluginNew_30", "bos-wf-formplugin"));
					Map<String,Object> userInfo = null;
					for(Object value:requiredPerson){
						// Required ids come back from the page cache as numbers or strings and are
						// read through their text form.
						userInfo = UserServiceHelper.getUserInfoByID(Long.parseLong(value.toString()));
						tips.append(userInfo.get("name")).append('、');
					}
					tips.deleteCharAt(tips.length()-1).append(ResManager.loadKDString(" 为必选人员，不可以删除，请重新选择。", "ApprovalPluginNew_31", "bos-wf-formplugin"));
				}
			}
		}
		return tips.toString();
	}
	
	/**
	 * 过滤的子类实现
	 */
	public List<QFilter> getFilterForPlugin() {
		return null;
	}
	/**
	 * 关掉云之家操作
	 */
	protected boolean isHideYzj(){
		boolean isShowByURL = Boolean.parseBoolean(this.getPageCache().get("isShowByURL"));
		logger.info("isHideYzj isShowByURL:" + isShowByURL);
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		logger.info("isHideYzj customParams:" + customParams);
		if(isShowByURL){
			Object appType = customParams.get("apptype");
			if(null != appType && "yunzhijiaup".equalsIgnoreCase((String) appType)){
				logger.info("isHideYzj yzjup");
				return Boolean.FALSE;
			}else{
				Object fromYzj = customParams.get("fromyzj");
				logger.info("isHideYzj fromYzj:" + fromYzj);
				return WfUtils.isEmptyString(fromYzj) || !Boolean.parseBoolean(fromYzj.toString());
			}
		}else{
			return isFromDingDing() || isFromWxqyh() || isFromWeLink();
		}
	}
	
	protected boolean isFromDingDing(){
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		return isFromDingDing(customParams);
	}
	
	/**
	 * True only for a non-empty parameter map whose "apptype" equals "dd".
	 */
	protected boolean isFromDingDing(Map<String, Object> customParams) {
		if(WfUtils.isNotEmptyForMap(customParams)) {
			Object appType = customParams.get("apptype");
			return WfUtils.isNotEmptyString(appType) && "dd".equals(appType);
		}
		return false;
	}
	
	/**
	 * 是否以查看模式展示页面
	 */
	public boolean isShowPageForView(){
		return isFromDingDing() || showViewAfterDoOperation() || isFromWeLink() || isFromDynApply();
	}
	
	private boolean isFromDynApply() {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		if(WfUtils.isNotEmptyForMap(customParams)) {
			Object type = customParams.get("type");
			return WfUtils.isNotEmptyString(type) && "dynApply".equals(type);
		}
		return false;
		
	}

	public boolean isFromWxqyh(){
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		if(WfUtils.isNotEmptyForMap(customParams)) {
			Object appType = customParams.get("apptype");
			return WfUtils.isNotEmptyString(appType) && "wxqyh".equals(appType);
		}
		return false;
	}

	/**
	 * False only when "fromyzj" is present and parses to true, so a missing flag counts as not
	 * coming from that client.
	 */
	public boolean isNotFromYZJ() {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		if(WfUtils.isNotEmptyForMap(customParams)) {
			Object fromyzj = customParams.get("fromyzj");
			if(WfUtils.isNotEmptyString(fromyzj) && Boolean.parseBoolean(fromyzj.toString()))
				return false;
		}
		return true;
	}

	/**
	 * 以查看模式重新展示当前页面
	 */
	public void showPageForView(String mToolBarButtonsName) {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		parameter.setCustomParam("onlyView", Boolean.TRUE);
		parameter.setCustomParam("mToolBarButtonsName", mToolBarButtonsName);
		parameter.setCustomParam("showPageForView", true);
		if(!"dynApply".equals(parameter.getCustomParam("type"))){
			parameter.setCustomParam("type", "handled");
		}
		this.getModel().createNewData();
		this.getView().updateView();
	}

	public boolean isHideWidthdraw(){
		return isFromDingDing() || isFromWxqyh();
	}

	protected void showViewFlowChartFunc() {
		ViewFlowchartUtil.viewFlowChartOnMobile(this.getView(), this.getPageCache().get("processInstanceId"));
	}
	
	/**
	 * Opens a chat group with the given open ids through the approval record control. The user's
	 * own open id is removed first (List.remove drops its first occurrence). The group's business
	 * key is the parent task id for vote nodes and the task id otherwise, and no group owner is
	 * assigned.
	 */
	protected void showDiscussFunc(List openIds,String groupName,String controlName){
		LinkedHashMap param = this.getParameterForYzjChat(false);
		if(0 != openIds.size()){
			openIds.remove(RequestContext.get().getUserOpenId());//避免自己给自己发消息
		}
		param.put("openIds", openIds);
		param.put("groupName", groupName);
		//云之家待办使用父任务ID作为讨论组业务键，否则使用当前任务ID
		String businessKeyForGroup = null;
		Boolean isYunzhijiaTask = Boolean.valueOf(this.getPageCache().get("isYunzhijiaTask"));
		if(isYunzhijiaTask){
			businessKeyForGroup = this.getPageCache().get("parenttaskid");
		}else{
			businessKeyForGroup = this.getPageCache().get("taskid");
		}
    	param.put("businesskey", businessKeyForGroup);
		param.put("assignGroupOwner", Boolean.FALSE);	// 不指派讨论组群主
		ApprovalRecord approvalRecord = (ApprovalRecord) this.getControl(controlName);
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("isPC", "false");
		approvalRecord.setParameters(parameters);
		approvalRecord.itemClick(param);
	}
	
	/**
	 * 云之家小群聊天参数
	 */
	protected LinkedHashMap<String, Object> getParameterForYzjChat(boolean isPC){
		String content = null;
		if(isPC){
			content = this.getPageCache().get("subject");
		}else{
			content = this.getPageCache().get("subjectformob");
		}
		if(WfUtils.isEmpty(content)){
			content = String.format(ResManager.loadKDString("单据编码：%s", "ApprovalPluginNew_42", "bos-wf-formplugin"),this.getPageCache().get("BILLNO"));
		}
		String title = null;
		String entityName = this.getPageCache().get("entityname");//单据表单名称
		String startName = this.getPageCache().get("startName");//流程发起人名称
		if(WfUtils.isEmpty(startName) || "null".equals(startName)){
			title = entityName;
		}else{
			title = String.format(ResManager.loadKDString("%1$s的%2$s", "ApprovalPluginNew_28", "bos-wf-formplugin"), startName,entityName);
		}
		LinkedHashMap<String,Object> parameters = new LinkedHashMap<String, Object>();
		parameters.put("openChatForMob", Boolean.TRUE);
		parameters.put("content", content);
		parameters.put("title", title);
		parameters.put("webpageUrl", this.getTaskService().getWebPageUrlByTaskId(Long.valueOf(this.getPageCache().get("taskid")), this.getPageCache().get("processingMobilePage")));
		String lightAppId = "";
		if(WfConfigurationUtil.isEnabled("yunzhijia")){
			lightAppId = WfConfigurationUtil.getLightAppId("yunzhijia", "flowassist", null);
		}else{
			lightAppId = WfConfigurationUtil.getLightAppId("yunzhijiaeco", "flowassist", null);
		}
		if(WfUtils.isNotEmpty(lightAppId)){
			parameters.put("lightAppId", YunzhijiaCommonUtil.encode(lightAppId));
		}
		parameters.put("thumbUrl", PictureResourceEnum.DISCUSS_YZJ_YDSP.getValue());
		return parameters;
	}
	
	/***************移动审批门户通用根据标识跳转界面********************/
	/************************待办任务处理页面展示通用方法开始********************************/
	/**
	 * 根据标识跳转移动端单据汇总展示界面
	 * @param isPCShow 当前是否为PC端展示
	 */
	protected void showBillPageForSummary(String formkey, String businesskey,
			TaskInfo task, TaskHandleContext context,Boolean isPCShow,String targetKey) {
		UserTask flowElement = context.getFlowElement();
		String type = context.getType();
		//显示单据汇总移动端界面
		String billSummaryNumber = formkey.substring(0, formkey.length()-1);
		//单据汇总是以移动模式进行的展示
		MobileFormShowParameter showParameter = new MobileFormShowParameter();
		showParameter.setFormId(billSummaryNumber);
		showParameter.setCustomParam("billid", businesskey);
		QFilter qfilter = new QFilter("number", "=", billSummaryNumber);
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
				"wf_mbillsummary_cfg",
				"defaultrows,defaultdatarows,billtype,entryentity.fieldid,entryentity.fieldkey,entryentity.fieldname,entryentity.fieldtype,entryentity.isheadfield,entryentity.isdefaultshow,entryentity.entrylocation,entryentity.entrylocationid,entryentity.entrylocationname,entryentity.editable,entryentity.fieldpercent,entryentity.fontcolor,entryentity.fontsize",
				new QFilter[] { qfilter });
		DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(businesskey,dynamicObject.getString("billtype_id"));
		showParameter.setCustomParam("dynamicObjectInfo", DynamicObjectJsonSerializer.convertDynamicObjectToJson(billInfo));
		showParameter.setCustomParam("billtype", dynamicObject.getString("billtype_id"));
		showParameter.setCustomParam("configfields", dynamicObject.get("entryentity"));
		showParameter.setCustomParam("defaultrows", dynamicObject.get("defaultrows"));
		showParameter.setCustomParam("defaultdatarows", dynamicObject.get("defaultdatarows"));
		showParameter.setCustomParam("applier", task.getStarterId());
		showParameter.setCustomParam("billsummaryid", dynamicObject.get("id"));
		showParameter.setCustomParam("billsummarynumber", billSummaryNumber);
		showParameter.setCustomParam("disvisblenumber", getDisVisbleNumbersForBill(flowElement,isPCShow));
		showParameter.setCustomParam("appliername", task.getStartName().getLocaleValue());
		showParameter.setCustomParam("type", type);
		showParameter.getOpenStyle().setTargetKey(targetKey);
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		if ("toHandle".equals(type) && WFBillSummaryUtil.editable(dynamicObject)) {
			showParameter.setStatus(OperationStatus.EDIT);
			//协办且又都是查看权限，那么就都设置为查看状态
			if(context.getTaskCoordinate() && (null == flowElement.getAutoCoordinateModel() || !flowElement.getAutoCoordinateModel().isAutoCoordianteFieldModify())){
				showParameter.setStatus(OperationStatus.VIEW);
				showParameter.setCustomParam("type", "handled");
			}
		}else {
			showParameter.setStatus(OperationStatus.VIEW);
			showParameter.setCustomParam("type", "handled");
		}
		// 流程实例挂起，单据必须以查看状态打开
		if(ManagementConstants.SUSPENDED.getStateCode().equals(this.getPageCache().get("SUSPENSIONSTATE"))){
			showParameter.setCustomParam("type", "handled");
			showParameter.setStatus(OperationStatus.VIEW);
		}
		//生成新的pageid并记入页面缓存
		String pageId = UUID.randomUUID().toString();
		this.getPageCache().put("pageid",pageId );
		showParameter.setPageId(pageId );
		this.showForm(showParameter);
	}
	
	
	/**
	 * Caches the node's bizIdentifyKey when present, and for an AuditTask its advanced approval
	 * scheme numbers. A null node caches nothing.
	 */
	private void setPageCacheInfoFlowElement(UserTask element, Map<String,String> cacheMap){
	   //缓存单据唯一标识业务键和高级审批方案
		if(null == element){
			return;
		}

		String bizIdentifyKey = element.getBizIdentifyKey();
		if(WfUtils.isNotEmpty(bizIdentifyKey)) {
			cacheMap.put("bizIdentifyKey", bizIdentifyKey);
		}
		if(element instanceof AuditTask){
			AuditTask task = (AuditTask)element;
			setPageCacheForAdvAppScheme(task, cacheMap);
		}

	}
	
	/**
	 * Opens the mobile add-sign form, after marking the cached next-node data unusable so that
	 * getNextNodeData recomputes it on the next use. A suspended task is refused with a message.
	 * On close, the form calls back "showAddSignPageCallBack".
	 */
	protected void showAddSignPageMobile(){
		this.getPageCache().put("auditCacheUnUsable", "true");
		String taskId = this.getPageCache().get("taskid");
		//判断是否为挂起状态，挂起状态不能加签
		if(TaskUtils.isTaskSuspended(Long.valueOf(taskId))){
			this.getView().showErrorNotification(ResManager.loadKDString("该任务为挂起状态，不能加签，请稍后再试或联系管理员解决。", "ApprovalPluginNew_", "bos-wf-formplugin"));
			return;
		}
		MobileFormShowParameter parameter = new MobileFormShowParameter();
    	parameter.getOpenStyle().setShowType(ShowType.Floating);
		parameter.setCaption(WFMultiLangConstants.getTitleAddSign());
		parameter.setFormId("wf_addsignmobile");
		parameter.setCustomParam("device", "mobile");
		parameter.setCustomParam("taskid",taskId);
		parameter.setCustomParam("processInstanceId", this.getPageCache().get("processInstanceId"));
		parameter.setCloseCallBack(new CloseCallBack(this,"showAddSignPageCallBack"));
		this.showForm(parameter);
	}
	
	/**
	 * Uses the review open ids cached under "approvalRecordOpenIdsForReview", or loads them by
	 * parent task and caches them when any are found, then opens the review discussion.
	 */
	protected void showReviewDiscussFunc(){
    	List openIds = null;
		String pagecache = this.getPageCache().get("approvalRecordOpenIdsForReview");//加一个缓存，避免重复的加载
		if(WfUtils.isNotEmpty(pagecache)) {
			openIds = (List) SerializationUtils.fromJsonString(pagecache, List.class);
		}else {
	    	Long parenttaskid = WfUtils.normalizeId(this.getPageCache().get("parenttaskid"));
			openIds = ApprovalPluginUtil.getOpenIdsForApprovalRecordReview(super.getTaskService(), parenttaskid);
			if(WfUtils.isNotEmptyForCollection(openIds)) {
				this.getPageCache().put("approvalRecordOpenIdsForReview", SerializationUtils.toJsonString(openIds));
			}
		}
		this.showDiscussFunc(openIds, ResManager.loadKDString("会审讨论", "ApprovalPluginNew_46", "bos-wf-formplugin"), "approvalrecordap");
    }
	
	/**
	 * Shares the "approvalRecordItems" key with showApprovalRecord, so ids loaded there are reused
	 * here. Otherwise they are loaded for the cached instance, business key and task.
	 */
	protected void showGroupDiscussFunc(){
		List openIds = null;
		String pagecache = this.getPageCache().get("approvalRecordItems");//加一个缓存，避免重复的加载
		if(WfUtils.isNotEmpty(pagecache)) {
			openIds = (List) SerializationUtils.fromJsonString(pagecache, List.class);
		}else {
			
	    	Long processInstanceId = WfUtils.normalizeId(super.getPageCache().get("processInstanceId"));
	    	String businesskey = super.getPageCache().get("businesskey");
	    	String curTaskId = this.getPageCache().get("taskid");
	    	openIds = ApprovalPluginUtil.getOpenIdsForApprovalRecord(super.getTaskService(), processInstanceId, businesskey,curTaskId,Boolean.FALSE);
	    	if(WfUtils.isNotEmptyForCollection(openIds)) {
	    		this.getPageCache().put("approvalRecordItems", SerializationUtils.toJsonString(openIds));
	    	}
		}
		this.showDiscussFunc(openIds, ResManager.loadKDString("群组讨论", "ApprovalPluginNew_45", "bos-wf-formplugin"), "approvalrecordap");
    }
	
	/**
	 * True when the current user is a "participant" or "coordinate" participant of the cached
	 * task. The tip is shown only when the user is neither and isShowTips is true.
	 */
	protected boolean canDoOperation(String entityName,boolean isShowTips){
		String taskId = this.getPageCache().get("taskid");
		boolean isParticipant = CoordinateRecordUtil.isParticipant(WfUtils.isEmpty(taskId)? null:Long.valueOf(taskId), RequestContext.get().getUserId(), 
				new String[]{"participant", "coordinate"}, entityName);
		if(!isParticipant && isShowTips){
			this.getView().showTipNotification(ResManager.loadKDString("您已经不是任务的处理人，不能操作。", "ApprovalPluginNew_44", "bos-wf-formplugin"));
		}
		return isParticipant;
	}

	protected boolean showViewAfterDoOperation(){
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		if(WfUtils.isNotEmptyForMap(customParams)) {
			Object appType = customParams.get("ado");
			return WfUtils.isNotEmptyString(appType) && "view".equals(appType);
		}
		return false;
	}
	
	protected boolean isFromWeLink(){
		return isExpectValueFromParams("apptype", "wl");
	}

	/**
	 * True only when the parameter map is non-empty and its value under the key equals the
	 * expected text.
	 */
	protected boolean isExpectValueFromParams(String customParamKey,String expectValue){
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		if(WfUtils.isNotEmptyForMap(customParams)) {
			Object customParamValue = customParams.get(customParamKey);
			return WfUtils.isNotEmptyString(customParamValue) && expectValue.equals(customParamValue);
		}
		return false;
	}
	
	/**
	 * 是否隐藏群组讨论/会审讨论
	 */
	protected Boolean isHideDiscuess(){
		boolean hideDiscuss = true;
		if(WfConfigurationUtil.isEnabled("yunzhijia") || WfConfigurationUtil.isEnabled("yunzhijiaup")){
			hideDiscuss = false;
		}else if(WfConfigurationUtil.isEnabled("yunzhijiaeco")){//如果是云之家生态版，应该是主企业的用户才能看到群聊天操作
			//记录主企业的id
			String ecoMainEid = WfConfigurationUtil.getEcoMainEid("yunzhijiaeco", "flowassist", null);
			logger.info("isHideDiscuess ecoMainEid:" + ecoMainEid);
			if(null != ecoMainEid && WfUtils.isNotEmpty(ecoMainEid)){
				DynamicObject userDynObj = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(RequestContext.get().getUserId()), "bos_user", "id,eid");
				if(null != userDynObj){
					Object eidObj = userDynObj.get("eid");
					logger.info("isHideDiscuess eidObj:" + eidObj);
					if(null != eidObj && ecoMainEid.equals(eidObj.toString())){
						hideDiscuss = false;
					}
				}
			}
		}
		logger.info("isHideDiscuess hideDiscuss:" + hideDiscuss);
		return hideDiscuss;
	}
	
	/**
	 * Caches the advanced scheme numbers as one comma-separated text, for example "S1,S2" after
	 * dropping the trailing comma. This happens only when the node's scheme model matches and has
	 * schemes.
	 */
	private void setPageCacheForAdvAppScheme(AuditTask task, Map<String,String> cacheMap){
		if(null != task){
			AdvAppSchemeModel advAppSchemeModel = task.getAdvAppSchemeModel();
			if(null != advAppSchemeModel && advAppSchemeModel.isAdvAppSchemeWhenMatch()){
				List<AdvAppScheme> advAppSchemes = advAppSchemeModel.getAdvAppSchemes();
				if(null != advAppSchemes && !advAppSchemes.isEmpty()){
					StringBuilder advAppSchemeSb = new StringBuilder();
					for(AdvAppScheme advAppScheme : advAppSchemes){
						if(null != advAppScheme){
							advAppSchemeSb.append(advAppScheme.getSchemeNumber()).append(",");
						}
					}
					if(null != advAppSchemeSb && WfUtils.isNotEmptyString(advAppSchemeSb)){
						cacheMap.put("schemeNumber", advAppSchemeSb.substring(0, advAppSchemeSb.length()-1));
					}
				}
			}
		}
	}
	/************************待办任务处理页面展示通用方法结束********************************/

	/***************移动审批门户通用根据标识跳转界面end********************/


	protected List<Map<String, Object>> filterUnFlowThrough(List<Map<String, Object>> list, Long procId) {
		List<Map<String, Object>> nodeList = new ArrayList<>();
		if (list != null && !list.isEmpty() && WfConfigurationUtil.isIgnoreNoThroughNode()) {
			if (list.size() == 1 && list.get(0).get("nextNodeValue") == null) {
				return list;
			}
			Map<String, Object> data = null;
			List<HistoricActivityInstanceEntity> entities = getHistoryService()
					.getHistoricActivityByProcessInstanceId(procId);
			int len = list.size();
			for (int i = 0; i < len; i++) {
				data = list.get(i);
				String nextNodeId = (String) data.get("nextNodeValue");
				int length = entities.size();
				for (int j = 0; j < length; j++) {
					if (nextNodeId.equals(entities.get(j).getActivityId())) {
						nodeList.add(data);
						break;
					}
				}
			}
			if (nodeList.isEmpty()) {
				LinkedHashMap<String, Object> map = new LinkedHashMap<>();
				map.put("nextNodeValue", null);
				map.put("nextDealPersonValueSb", "");
				map.put("nextNodeType", null);
				map.put("nextDealPersonText", "");
				map.put("isEndEvent", false);
				map.put("nextNodeText", ResManager.loadKDString("没有设置可驳回节点。", "ApprovalPluginNew_50",
						"bos-wf-formplugin", new Object[0]));
				map.put("avatar", "");
				nodeList.add(map);
			}
			// 传递可驳回节点列表
			getView().getFormShowParameter().getCustomParams().put("rejectNode", nodeList);
			getView().cacheFormShowParameter();
		} else if (list != null) {
			nodeList.addAll(list);
		}
		return nodeList;
	}

	/**
	 * 节点的参与者设置是否允许参与者为空
	 * 
	 * @param taskDefinitionKey
	 * @return
	 */
	private boolean allowNoneParticipant(String taskDefinitionKey) {
		Long processDefinitionId = WfUtils.normalizeId(getPageCache().get("processDefinitionId"));
		Long processInstanceId = WfUtils.normalizeId(getPageCache().get("processInstanceId"));
		UserTask nextUserTaskEle = ParticipantRangeUtil.getFlowElement(processDefinitionId, processInstanceId,
				taskDefinitionKey, null);
		if (null != nextUserTaskEle) {
			ParticipatantModel participant = nextUserTaskEle.getParticipant();
			if (null != participant) {
				return participant.isAllowNoneParticipant();
			}
		}
		return false;
	}

	/**
	 * 校验是否允许选择下一步处理人
	 * 
	 * @param allowNextPersonSettingModel
	 * @return
	 */
	protected boolean isAllowNextPerson(AllowNextPersonSettingModel allowNextPersonSettingModel,
			boolean isParticipantEmpty) {
		boolean isAllowNextPerson = true;
		String way = getPageCache().get("allowNextPersonWayAssign");
		if (WfUtils.isNotEmpty(way)) {
			if (!isParticipantEmpty) {
				if ("empty".equals(way)) {
					isAllowNextPerson = false;
				}
			}
		} else {
			if (null != allowNextPersonSettingModel) {
				AllowNextPersonSetting allowNextPersonSetting = allowNextPersonSettingModel
						.getAllowNextPersonSetting();
				if (null != allowNextPersonSetting) {
					way = allowNextPersonSetting.getAllowNextPersonWayAssign();
					getPageCache().put("allowNextPersonWayAssign", way);
					if (!isParticipantEmpty) {
						if ("empty".equals(way)) {
							isAllowNextPerson = false;
						}
					}
				}
			} else {
				isAllowNextPerson = false;
			}
		}
		return isAllowNextPerson;
	}

	/**
	 * 获取工作流待办单据变量
	 * 
	 * @param isPCShow
	 * @param businesskey
	 * @param formkey
	 * @param entitynumber
	 * @param context
	 * @return
	 */
	private BillShowParameter getBillShowParameter(Boolean isPCShow, String businesskey, String formkey,
			String entitynumber, TaskHandleContext context) {
		BillShowParameter parameter = getBillShowParameter(isPCShow, businesskey, formkey, entitynumber);
		if (null != context) {
			// 获取外部传入的页面参数
			String pageParameter = context.getPageParameter();
			if (WfUtils.isNotEmpty(pageParameter)) {
				try {
					Map<String, Object> customParams = parameter.getCustomParams();
					if (WfUtils.isEmptyForMap(customParams)) {
						customParams = new HashMap<>();
					}
					customParams.putAll((Map) SerializationUtils.fromJsonString(pageParameter, Map.class));
					parameter.setCustomParams(customParams);
				} catch (Exception e) {
					logger.info(WfUtils.getExceptionStacktrace(e));
				}
			}
		}
		return parameter;
	}

	/**
	 * 根据意见编码获取名称
	 * 
	 * @param auditNumber
	 * @return
	 */
	private Object getAuditNameByNumber(String auditNumber) {
		Map<String, Object> decisionsInfoMap = (Map) SerializationUtils
				.fromJsonString(getPageCache().get("decisionsInfoMap"), Map.class);
		/*
		 * [{"1":"通过","2":"不通过","3":"驳回","5":"弃权"}]
		 */
		List<Map<String, Object>> decisionList = (List<Map<String, Object>>) decisionsInfoMap.get("decisionList");
		if (WfUtils.isNotEmptyForCollection(decisionList)) {
			for (Map<String, Object> map : decisionList) {
				if (null != map) {
					Set<Map.Entry<String, Object>> entrySet = map.entrySet();
					if (null != entrySet) {
						Iterator<Map.Entry<String, Object>> ite = entrySet.iterator();
						if (null != ite) {
							while (ite.hasNext()) {
								Map.Entry<String, Object> entry = ite.next();
								if (null != entry && null != auditNumber && auditNumber.equals(entry.getKey())) {
									return entry.getValue();
								}
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * 判断是否已经缓存,未缓存时缓存一下
	 *
	 * @param colorKey
	 * @param defaultColor
	 * @param cacheMap
	 */
	protected void getCacheMapForColor(String colorKey, String defaultColor, Map<String, String> cacheMap) {
		if (WfUtils.isEmpty(getPageCache().get(colorKey))) {
			cacheMap.put(colorKey, defaultColor);
		}
	}

	/**
	 * 
	 * 缓存节点的可选参与者范围（每个节点只加载一次）
	 * 
	 * @param taskDefinitionKey
	 */
	protected void setPageCacheForPersonRange(String taskDefinitionKey) {
		if (null != taskDefinitionKey) {
			Map<String, String> cacheMap = new HashMap<>();
			String loadPageCacheForPersonRange = getPageCache().get("loadPageCacheForPersonRange" + taskDefinitionKey);
			cacheMap.put("currenttaskdefinitionkey", taskDefinitionKey);
			if (WfUtils.isEmpty(loadPageCacheForPersonRange) || !Boolean.parseBoolean(loadPageCacheForPersonRange)) {
				Long processDefinitionId = Long.parseLong(getPageCache().get("processDefinitionId"));
				Long processInstanceId = Long.parseLong(getPageCache().get("processInstanceId"));
				UserTask element = ParticipantRangeUtil.getFlowElement(processDefinitionId, processInstanceId,
						taskDefinitionKey, null);
				VariableScope taskExecution = getTaskService()
						.getTaskExecutionById(Long.parseLong(getPageCache().get("taskid")));
				if (null != taskExecution) {
					cacheMap.putAll(ParticipantRangeUtil.setPageCacheForAllowNextPerson(element, taskExecution,
							taskDefinitionKey, getPageCache().get("businesskey")));
				}
				cacheMap.put("loadPageCacheForPersonRange" + taskDefinitionKey, "true");
			}
			getPageCache().put(cacheMap);
		}
	}

	/**
	 * 
	 * 合并传入的参与者与已缓存的可选参与者并缓存
	 * 
	 * @param returnList
	 */
	protected void setPageCacheForAllPersonList(List<Object> returnList) {
		String taskdefinitionkey = getPageCache().get("currenttaskdefinitionkey");
		List<Long> allowList = (List) WfUtils.transferToTypeValueFromStringValue(
				getPageCache().get("btnAllowNextPerson_allow_list" + taskdefinitionkey), List.class);
		List<Object> newAllowList = new ArrayList<>();
		if (returnList != null) {
			newAllowList.addAll(returnList);
		}
		if (allowList != null) {
			newAllowList.addAll(allowList);
		}
		getPageCache().put("btnAllowNextPerson_allow_list_new" + taskdefinitionkey,
				SerializationUtils.toJsonString(newAllowList));
	}

	/**
	 *
	 * @return ShowBillBtnsWhenToApplyOrApplyed
	 */
	private Object getShowBillBtnsWhenToApplyOrApplyedValue(Boolean isPCShow) {
		String showBillBtnsWhenToApplyOrApplyed = getPageCache().get("showBillBtnsWhenToApplyOrApplyed");
		if (WfUtils.isEmpty(showBillBtnsWhenToApplyOrApplyed) && null != isPCShow) {
			showBillBtnsWhenToApplyOrApplyed = isPCShow.toString();
		}
		return showBillBtnsWhenToApplyOrApplyed;
	}

	/**
	 * Uses the toolbar name passed in by showPageForView, or the given default when none was
	 * passed.
	 */
	public String getMToolbarName(IFormView view, String defaultMtoolbarap) {
		String mToolbarName = (String) view.getFormShowParameter().getCustomParam("mToolBarButtonsName");
		if (WfUtils.isEmpty(mToolbarName)) {
			mToolbarName = defaultMtoolbarap;
		}
		return mToolbarName;
	}

	/**
	 * 是否应该做控制。<br/>
	 * 在签名成功时应不做控制。
	 */
	public boolean needCheck() {
		String singSucess = getPageCache().get("signSucess");
		return null == singSucess;
	}

	public String getTaskNotExistInfo(String taskNotExistReason) {
		return ApprovalPluginUtil.getTaskNotExistInfo(taskNotExistReason);
	}

	/**
	 * Implements SignCallbackLisenter with no action here. Subclasses can override it to handle
	 * the signature result.
	 */
	@Override
	public void signCallback(SignCallbackEvent evt) {
	}

	/**
	 * Fires the decision-level before-submit event with the variables, scene, clicked decision and
	 * current node. doSubmitData reads isCancel, the verify message and the replaced variables
	 * from the returned event.
	 */
	protected BeforeSubmitCustomEvent getExtraVariablesBeforeSubmit(Map<String, Object> variables,
			DecisionOption decisionOption, String scene) {
		BeforeSubmitCustomEvent args = new BeforeSubmitCustomEvent(this.getView(), "keyForAppointBeforeSubmit",
				"beforeSubmitCustomEvent", null, variables, scene, decisionOption, getAuditTaskElements());
		FormViewPluginProxy proxy = this.getView().getService(FormViewPluginProxy.class);
		proxy.fireCustomEvent(args);
		return args;
	}

	/**
	 * 获取点击按钮对应的 decisionOption
	 * 
	 * @param key
	 * @return
	 */
	protected DecisionOption getClickDecisionOption(String key) {
		DecisionOption decisionOption = null;
		decisionOptionList = getDecisionOptionList();
		if (decisionOptionList != null && decisionOptionList.size() > 0) {
			Iterator iterator = decisionOptionList.iterator();
			DecisionOption decisionOptionOne;
			do {
				if (!iterator.hasNext()) {
					return decisionOption;
				}
				decisionOptionOne = (DecisionOption) iterator.next();
			} while (!key.equalsIgnoreCase(decisionOptionOne.getNumber()));
			decisionOption = decisionOptionOne;
		}
		return decisionOption;
	}

	/**
	 * 例如【rejectApproveIsPassOptions_and_rejectApprove_and_通过】
	 * 
	 * @param str
	 * @return
	 */
	protected String getAuditType(String str) {
		String auditType = "";
		if (WfUtils.isNotEmpty(str)) {
			String[] strArray = str.split("_and_");
			if (WfUtils.isNotEmptyForArrays(strArray) && strArray.length > 2) {
				auditType = strArray[2];
			}
		}
		return auditType;
	}

	/**
	 * Loads the option list from the "decisionOptionList" cache entry only while the field is null
	 * or empty, so a loaded list is reused for the rest of this plugin instance.
	 */
	protected List<DecisionOption> getDecisionOptionList() {
		if (decisionOptionList == null || decisionOptionList.isEmpty()) {
			String decisionOptions = getPageCache().get("decisionOptionList");
			if (WfUtils.isNotEmpty(decisionOptions)) {
				decisionOptionList = SerializationUtils.fromJsonStringToList(decisionOptions, DecisionOption.class);
			}
		}
		return decisionOptionList;
	}
}
