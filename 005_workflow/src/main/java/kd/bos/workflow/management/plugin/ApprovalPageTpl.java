/*
 * Abstract approval-page form plugin that turns a workflow task into an approval screen and
 * carries the user's decision back to the workflow engine. Task and process identifiers live in
 * string page caches. Most lookups go through the approval page's cache, which getApprovalPageId
 * locates, and completeTask copies that cache into this page's own cache before the submit helpers
 * read it. Submitting runs completeTask, then addAuditInfo, then agreeTask, rejectTask or
 * terminateTask, which all reach agreeTask's distributed lock and then doAgreeTask. doAgreeTask
 * validates and saves the embedded bill and then completes the task. Dialogs for add-sign and
 * next-person choice put their results into the page cache through close callbacks, and
 * customEvent routes the listener events to handler methods.
 */
package kd.bos.workflow.management.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.base.MobileBaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.SignCallbackEvent;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.plugin.utils.MobileFormUtils;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.mservice.form.FormService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.bpmn.model.AdvAppScheme;
import kd.bos.workflow.bpmn.model.AdvAppSchemeModel;
import kd.bos.workflow.bpmn.model.AllowNextPersonSetting;
import kd.bos.workflow.bpmn.model.AllowNextPersonSettingModel;
import kd.bos.workflow.bpmn.model.AuditCommentModel;
import kd.bos.workflow.bpmn.model.AuditPointModel;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BillSetting;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.BtnModel;
import kd.bos.workflow.bpmn.model.CirculateModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.ExtendBtn;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.calculator.ParticipantRangeUtil;
import kd.bos.workflow.engine.impl.cmd.task.AgentTaskHandleContext;
import kd.bos.workflow.engine.impl.cmd.task.TashHandleParam;
import kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillPageAttributeConfigEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.impl.util.SensitiveFieldUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.auditpoint.AuditPointCheckResult;
import kd.bos.workflow.exception.WFBizException;
import kd.bos.workflow.exception.WFBizOperationException;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.exception.WFObjectNotFoundException;
import kd.bos.workflow.exception.WFTaskException;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.taskcenter.plugin.DynamicParticipateModel;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForApprovalCustomEvent;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForCoordinateCustomEvent;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForHandledCustomEvent;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterSubmitCustomEvent;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.BeforeSubmitCustomEvent;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.IApproverPageEventListener;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

/**
 * Subclasses must implement getApprovalPageId, getBillPageId and isPCShow; every cache lookup,
 * bill operation and PC-or-mobile choice below depends on those three answers.
 */
public abstract class ApprovalPageTpl extends AbstractFormPlugin implements IApproverPageEventListener, SignCallbackLisenter {
    private static final long serialVersionUID = -4739000519033283002L;
    /**
     * Built from getClass(), so log lines appear under the concrete subclass's name rather than
     * this template's.
     */
    protected Log logger = LogFactory.getLog(getClass());

    /**
     * Keys used in the page cache and in form custom parameters. Most methods below write the
     * literal strings directly instead of these constants, so changing a value here does not
     * change those lookups.
     */
    public static final String TASKNOTEXISTREASON = "taskNotExistReason";
    public static final String TYPE = "type";
    public static final String ONLYVIEW = "onlyView";
    public static final String TASKID = "taskId";
    public static final String TASKEXIST = "taskExist";
    public static final String BILLEXIST = "billExist";
    public static final String PCSHOW = "pcShow";
    public static final String TASKCOORDINATE = "taskCoordinate";
    public static final String SHOWBYURL = "showByURL";
    public static final String RELATETASKINFOS = "relateTaskInfos";
    public static final String BUSINESSKEY = "businesskey";
    public static final String FORMKEY = "formKey";
    public static final String MOBILEFORMKEY = "mobileFormKey";
    public static final String DOCUMENTATION = "documentation";
    public static final String PROCESSINSTANCEID = "processInstanceId";
    public static final String PROCESSDEFINITIONID = "processDefinitionId";
    public static final String TASKDEFINITIONKEY = "taskDefinitionKey";
    public static final String APPLIERID = "applierId";
    public static final String APPLIERNAME = "applierName";
    public static final String ENTITYNUMBER = "entityNumber";
    public static final String BILLVIEW = "billView";
    public static final String FROMHISTORY = "fromHistory";
    public static final String HITASKDESCRIPTION = "hiTaskDescription";
    public static final String STARTAPPID = "startAppId";
    public static final String BILLPAGEID = "billPageId";
    public static final String SUBJECT = "subject";
    public static final String PAGEPARAMETER = "pageParameter";
    /**
     * Upper-case keys for the task's suspension state, activity state and bill number;
     * validateBillInfo passes them to TaskHelper.validateTaskStatus, and getEmbeddedPageParameter
     * and isManualSuspend compare the suspension state with ManagementConstants.SUSPENDED.
     */
    protected static final String SUSPENSIONSTATE = "SUSPENSIONSTATE";
    protected static final String ACTIVESTATE = "ACTIVESTATE";
    protected static final String BILLNO = "BILLNO";

    protected static final String REALFORMKEY = "realFormKey";
    protected static final String PARENTTASKID = "parentTaskId";
    protected static final String NODEID = "nodeId";
    protected static final String ISYUNZHIJIATASK = "isYunzhijiaTask";
    protected static final String ISBACKTOBACKVOTE = "isBackToBackVote";
    protected static final String ISTASKCOORDINATE = "is_taskcoordinate";
    protected static final String ISMULTILINE = "isMultiLine";
    protected static final String DECISIONOPTIONS = "decisionOptionList";
    /**
     * Priority levels that addPriorityForCompleteTask and addPriorityForOperate map to the
     * lower-case values "urgency" and "important".
     */
    public static final String URGENCY = "URGENCY";
    public static final String IMPORTANT = "IMPORTANT";
    /**
     * Reminder types that taskReminders maps to the engine's "query" and "submit".
     */
    public static final String REMINDQUERY = "remindQuery";
    public static final String REMINDSUBMIT = "remindSubmit";

    private static final String NEXTUSERTASKNODE = "nextUserTaskNode";

    public static final String BACKCOLORFORAPPROVAL = "backColorForApproval";
    public static final String FORECOLORFORAPPROVAL = "forColorForApproval";
    public static final String BACKCOLORFORAPPROVALNOT = "backColorForApprovalNot";
    public static final String FORECOLORFORAPPROVALNOT = "forColorForApprovalNot";
    public static final String BACKCOLORFORDYNBTN = "backColorForDynBtn";
    public static final String FORECOLORFORDYNBTN = "forColorForDynBtn";
    private static final String ISADVAPPSCHEME = "isAdvAppScheme";
    protected static final String SCHEMENUMBER = "schemeNumber";

    /**
     * Page-cache flag that showAdvAppSchemeInfo reads to decide whether the scheme panel can be
     * shown or a configuration tip is needed.
     */
    protected static final String SUCCESSFORADDINGPLUGIN = "successForAddingPlugin";

    /**
     * Form id of the user list, plus the cache keys for the modify-person callback id and for its
     * JSON result, which addModifyPerson reads back.
     */
    protected static final String MODIFYPERSON_BOS_USER = "bos_user";
    protected static final String MODIFYPERSON_CLOSECALLBACKIDFORMODIFYPERSON = "closeCallBackIdForModifyPerson";
    protected static final String MODIFYPERSON_PARTICIPANTVARIABLE = "participantVariable";

    /**
     * Cache key holding the action id passed to the add-sign dialog's close callback.
     */
    protected static final String ADDSIGN_CLOSECALLBACKIDFORADDSIGN = "closeCallBackIdForAddSign";

    /**
     * Progress-bar control and the cache key for the success message that showClosePageForView
     * stores before starting the bar.
     */
    protected static final String KEY_PROGRESSBAR = "progressbarap";
    protected static final String SUCCESSMSG = "successMsg";

    protected static final String NEXTNODE = "nextNode";

    /**
     * getAddSignPageCallBack uses this text both as the key and as the expected value in the
     * dialog's returned map to spot a clear request.
     */
    private static final String ADDSIGNCLEARCALLBACK = "addSignClearCallBack";

    /**
     * Keys used by addAuditInfo to dig apptype and device out of the JSON-serialized
     * FormShowParameter in the page cache.
     */
    private static final String FORMSHOWPARAMETER = "FormShowParameter";
    private static final String CUSTOMPARAMS = "CustomParams";
    private static final String APPTYPE = "apptype";
    private static final String DEVICE = "device";

    public static final String WFSENSITIVECALLBACKFLAG = "WfSensitiveCallBackFlag";

    public static final String CUSTOMEPARAMFLEXPANEL = "customeparamflexpanel";

    /**
     * Asks the workflow task service to assemble the handling context (task, bill existence and
     * related data) for the given parameters; getTaskInfo does the same for callers inside the
     * class.
     */
    public AgentTaskHandleContext getAgentTaskHandleContext(TashHandleParam param) {
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        return wfService.getTaskService().setUpAgentTaskHandleContext(param);
    }

    /**
     * Returns null when no BPMN model is found for the definition and instance, otherwise the
     * model's element for the node key, which may itself be null.
     */
    public FlowElement getFlowElement(Long processDefinitionId, Long processInstanceId, String taskDefinitionKey) {
        BpmnModel model = getBpmnModel(processDefinitionId, processInstanceId);
        return model == null ? null : model.getFlowElement(taskDefinitionKey);
    }

    /**
     * Passing the instance id as well as the definition id lets the repository return the model
     * bound to that running instance.
     */
    public BpmnModel getBpmnModel(Long processDefinitionId, Long processInstanceId) {
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        return wfService.getRepositoryService().getBpmnModel(processDefinitionId, processInstanceId);
    }

    /**
     * Resolves the current node from the approval page's cache, not this page's own cache. Returns
     * null when the element is missing or is not an AuditTask, which many callers below use as the
     * signal that approval features do not apply.
     */
    public AuditTask getAuditTaskElements() {
        IPageCache pageCache = getApprovalPageCache();
        if (null != pageCache) {
            // normalizeId turns the cached strings into Long ids without the Long.valueOf parsing
            // used elsewhere in this class.
            Long processDefinitionId = WfUtils.normalizeId(pageCache.get("processDefinitionId"));
            Long processInstanceId = WfUtils.normalizeId(pageCache.get("processInstanceId"));
            String taskdefinitionkey = pageCache.get("taskDefinitionKey");
            FlowElement t = getFlowElement(processDefinitionId, processInstanceId, taskdefinitionkey);
            if (t instanceof AuditTask) return (AuditTask)t;
        }
        return null;
    }

    /**
     * Pre-fills a new comment with the current user's id and name, the task id and the current
     * time; the caller adds the result and message before saving it.
     */
    protected Comment createComment(Long taskId) {
        Comment comment = WorkflowServiceHelper.createNewComment();
        comment.setUserId(Long.valueOf(RequestContext.get().getUserId()));
        comment.setTaskId(taskId);
        comment.setTime(WfUtils.now());
        comment.setAssignee(new LocaleString(RequestContext.get().getUserName()));
        return comment;
    }

    /**
     * Defaults to ascending order; the four-argument overload can flip it.
     */
    public List<IApprovalRecordGroup> queryApprovalRecord(Long processInstanceId, String businesskey, String curTaskId) {
        return queryApprovalRecord(processInstanceId, businesskey, curTaskId, false);
    }

    /**
     * The list returned by the task service is reordered in place by sortRecordItems before it is
     * handed back.
     */
    public List<IApprovalRecordGroup> queryApprovalRecord(Long processInstanceId, String businesskey, String curTaskId, boolean isDesc) {
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        List<IApprovalRecordGroup> approvalRecordItems = wfService.getTaskService().queryApprovalRecord(processInstanceId, businesskey, curTaskId);
        sortRecordItems(approvalRecordItems, isDesc);
        return approvalRecordItems;
    }

    /**
     * Defaults to the service's order.
     */
    public List<ApprovalRecordItem> queryAllApprovalRecord(Long processInstanceId, String businesskey) {
        return queryAllApprovalRecord(processInstanceId, businesskey, false);
    }

    public List<ApprovalRecordItem> queryAllApprovalRecord(Long processInstanceId, String businesskey, boolean isDesc) {
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        List<ApprovalRecordItem> approvalRecordItems = wfService.getTaskService().queryAllApprovalRecord(processInstanceId, businesskey);

        // Only the top-level list is reversed here; unlike sortRecordItems there are no groups
        // whose children need flipping.
        if (isDesc) {
            Collections.reverse(approvalRecordItems);
        }

        return approvalRecordItems;
    }

    /**
     * Reverses the groups in place and then each group's children. Example: groups [g1(c1,c2),
     * g2(c3)] become [g2(c3), g1(c2,c1)]. With isDesc false the list is left untouched.
     */
    private void sortRecordItems(List<IApprovalRecordGroup> arData, boolean isDesc) {
        if (isDesc) {
            Collections.reverse(arData);

            for (IApprovalRecordGroup item : arData) {
                List<IApprovalRecordItem> children = item.getChildren();

                // Groups with null or single-element children are skipped, since reversing them
                // would change nothing.
                if (children != null && children.size() > 1) {
                    Collections.reverse(children);
                }
            }
        }
    }

    /**
     * Only user tasks carry decision options; any other element yields null rather than an empty
     * list.
     */
    public List<DecisionOption> getDecisionOptions(FlowElement element) {
        if (element instanceof UserTask) {
            return ((UserTask)element).getDecisionOptions();
        }
        return null;
    }

    /**
     * Flattens a user task's settings into string flags for the page: isAuditTask, isTransfer,
     * isCoordinate, isCirculate and isAllowAssignNextPerson, plus auditComments, isAuditPoint,
     * schemeNumber, isAdvAppScheme and allowaddsign for audit tasks. Any other element yields an
     * empty map.
     */
    public Map<String, String> getFlementConfigInfo(FlowElement element) {
        Map<String, String> info = new HashMap<>();
        if (element instanceof UserTask) {
            UserTask uTask = (UserTask)element;
            Boolean isAuditTask = Boolean.valueOf(AuditTask.class.isInstance(element));
            Boolean isTransfer = uTask.isAllowTransfer();
            Boolean isCoordinate = uTask.isAllowCoordinate();
            // Circulation counts as allowed when the node has no circulate model at all; only an
            // existing model can switch it off through isCirculateWhenMatch.
            Boolean isCirculate = Boolean.FALSE;

            CirculateModel circulateModel = uTask.getCirculateModel();

            if (null != circulateModel) {
                isCirculate = circulateModel.isCirculateWhenMatch();
            } else {
                isCirculate = Boolean.TRUE;
            }
            // True only when the node has a next-person setting model whose
            // isAllowNextPersonWhenMatch is true.
            Boolean isAllowAssignNextPerson = Boolean.valueOf((uTask.getAllowNextPersonSettingModel() != null && uTask
                .getAllowNextPersonSettingModel().isAllowNextPersonWhenMatch()));

            info.put("isAuditTask", isAuditTask.toString());
            info.put("isTransfer", isTransfer.toString());
            info.put("isCoordinate", isCoordinate.toString());
            info.put("isCirculate", isCirculate.toString());
            info.put("isAllowAssignNextPerson", isAllowAssignNextPerson.toString());

            if (isAuditTask.booleanValue()) {
                AuditTask aTask = (AuditTask)element;
                AuditCommentModel auditCommentModel = aTask.getAuditCommentModel();
                // Stored as a JSON string, and only when the comment model exists and matches;
                // otherwise the key is absent rather than empty.
                if (null != auditCommentModel && auditCommentModel.isAuditCommentWhenMatch()) {
                    info.put("auditComments",
                        SerializationUtils.toJsonString(auditCommentModel.getAuditComments()));
                }

                AuditPointModel auditPointModel = aTask.getAuditPointModel();
                Boolean isAuditPoint =
                    Boolean.valueOf((auditPointModel != null && auditPointModel.isAuditPointWhenMatch()));
                info.put("isAuditPoint", isAuditPoint.toString());

                // Stays false unless an advanced-app scheme model exists and matches, and it is
                // written to the map even when false.
                boolean isAdvAppSchemeWhenMatch = false;
                AdvAppSchemeModel advAppSchemeModel = aTask.getAdvAppSchemeModel();
                if (null != advAppSchemeModel) {
                    isAdvAppSchemeWhenMatch = advAppSchemeModel.isAdvAppSchemeWhenMatch();
                    if (isAdvAppSchemeWhenMatch) {
                        List<AdvAppScheme> advAppSchemes = advAppSchemeModel.getAdvAppSchemes();
                        if (null != advAppSchemes && !advAppSchemes.isEmpty()) {
                            // Joins the scheme numbers with commas and skips null schemes; the
                            // check below trims the trailing comma. Example: schemes A, null, B
                            // give "A,B,", stored as "A,B".
                            StringBuilder advAppSchemeSb = new StringBuilder();
                            for (AdvAppScheme advAppScheme : advAppSchemes) {
                                if (null != advAppScheme) {
                                    advAppSchemeSb.append(advAppScheme.getSchemeNumber()).append(",");
                                }
                            }

                            // When every scheme was null the builder is empty, so no schemeNumber
                            // key is written.
                            if (null != advAppSchemeSb && WfUtils.isNotEmptyString(advAppSchemeSb)) {
                                info.put("schemeNumber", advAppSchemeSb.substring(0, advAppSchemeSb.length() - 1));
                            }
                        }
                    }
                }

                info.put("isAdvAppScheme", String.valueOf(isAdvAppSchemeWhenMatch));
                // The add-sign permission is taken from the audit task's countersign flag.
                info.put("allowaddsign", String.valueOf(aTask.isCountersigned()));
            }
        }

        return info;
    }

    /**
     * Asks the task service for the nodes the chosen decision leads to, each as a map such as
     * "nextNode" and "users". Non-audit elements return an empty list, not null.
     */
    public List<Map<String, Object>> getNextUserTaskNode(String auditType, String auditNumber, FlowElement element, String businesskey, Long taskid, boolean throwException) {
        List<Map<String, Object>> nextUserTaskNode = null;
        if (!(element instanceof AuditTask)) {
            return new ArrayList<>();
        }
        Map<String, Object> mapParam = new HashMap<>();
        mapParam.put("auditType", auditType);
        mapParam.put("auditNumber", auditNumber);

        // The flag is added only when true, so the service sees no throwException key at all in
        // the default case.
        if (throwException) mapParam.put("throwException", throwException);

        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        nextUserTaskNode =
            wfService.getTaskService().getNextUserTaskNode((AuditTask)element, businesskey, taskid, mapParam);

        // For a reject decision, nodes the process instance has not already flowed through are
        // filtered out. The instance id comes from this page's own cache and is parsed with
        // Long.valueOf, so it must be present there.
        if ("reject".equals(auditType)) {
            nextUserTaskNode =
                ApprovalPluginUtil.filterUnFlowThrough(nextUserTaskNode,
                    Long.valueOf(getPageCache().get("processInstanceId")), getHistoryService());
        }

        return nextUserTaskNode;
    }

    public List<Map<String, Object>> getNextUserTaskNode(String auditType, String auditNumber, FlowElement element, String businesskey, Long taskid) {
        return getNextUserTaskNode(auditType, auditNumber, element, businesskey, taskid, false);
    }

    /**
     * Reads the JSON list of next nodes from this page's cache first and falls back to the
     * approval page's cache; returns null when neither holds a value.
     */
    public List<Map<String, Object>> getNextUserTaskNodeFromCache() {
        List<Map<String, Object>> nextUserTaskNode = null;
        String nextUserTaskNodeStr = getPageCache().get("nextUserTaskNode");
        if (WfUtils.isEmpty(nextUserTaskNodeStr)) {
            IPageCache approvalPageCache = getApprovalPageCache();
            if (null != approvalPageCache) {
                nextUserTaskNodeStr = approvalPageCache.get("nextUserTaskNode");
            }
        }
        if (WfUtils.isNotEmpty(nextUserTaskNodeStr)) {
            nextUserTaskNode =
                (List<Map<String, Object>>)SerializationUtils.fromJsonString(nextUserTaskNodeStr, List.class);
        }
        return nextUserTaskNode;
    }

    /**
     * Finds the first decision option whose number equals auditNumber, ignoring case; returns null
     * when the task is null or nothing matches.
     */
    protected DecisionOption getDecisionOption(AuditTask auditTask, String auditNumber) {
        if (auditTask == null)
            return null;
        List<DecisionOption> dos = auditTask.getDecisionOptions();
        for (DecisionOption d : dos) {
            if (d.getNumber().equalsIgnoreCase(auditNumber))
                return d;
        }
        return null;
    }

    /**
     * Builds the show parameter for the business page embedded in the approval page. It throws
     * when realFormKey is empty or the bill no longer exists, and otherwise chooses among a
     * new-style summary, an old-style summary and the real bill form. It returns null when the
     * form key matches none of these or the entity is not a bill entity.
     */
    protected FormShowParameter getEmbeddedPageParameter() throws Exception {
        String formkey = getPageCache().get("realFormKey");

        if (WfUtils.isEmpty(formkey)) {
            throw new WFException(ResManager.loadKDString("该单据未定义业务显示页面。", "ApprovalPageTpl_0",
                "bos-wf-formplugin", new Object[0]));
        }

        // billExist is parsed with Boolean.parseBoolean, so a missing value counts as false and
        // leads to the deleted-bill exception.
        boolean billExist = Boolean.parseBoolean(getPageCache().get("billExist"));
        if (!billExist) {
            throw new KDBizException(ResManager.loadKDString("单据已删除。", "ApprovalPageTpl_1", "bos-wf-formplugin",
                new Object[0]));
        }

        boolean pcShow = Boolean.parseBoolean(getPageCache().get("pcShow"));
        String businesskey = getPageCache().get("businesskey");
        // These Long.valueOf calls need applierId, processDefinitionId, processInstanceId and
        // taskId in this page's cache; a missing value makes them throw before any branch runs.
        Long applierId = Long.valueOf(getPageCache().get("applierId"));
        String applierName = getPageCache().get("applierName");
        String entitynumber = getPageCache().get("entityNumber");
        Long processDefinitionId = Long.valueOf(getPageCache().get("processDefinitionId"));
        Long processInstanceId = Long.valueOf(getPageCache().get("processInstanceId"));
        String taskDefinitionKey = getPageCache().get("taskDefinitionKey");
        Long taskId = Long.valueOf(getPageCache().get("taskId"));
        boolean billView = Boolean.parseBoolean(getPageCache().get("billView"));
        boolean fromHistory = Boolean.parseBoolean(getPageCache().get("fromHistory"));
        // The task counts as suspended when the cached suspension state equals the SUSPENDED code;
        // that forces onlyView further down.
        boolean suspended =
            ManagementConstants.SUSPENDED.getStateCode().equals(getPageCache().get("SUSPENSIONSTATE"));
        String startAppId = getPageCache().get("startAppId");

        UserTask flowElement = getAuditTaskElements();

        // On mobile, a form key ending in "$" names a new-style summary configuration. Example:
        // "sum01$" is looked up as number "sum01" in wf_mbillsummary_cfg, and a missing
        // configuration raises a KDBizException instead of falling through.
        if (!pcShow && formkey.endsWith("$")) {// 新摘要页
            String billSummaryNumber = formkey.substring(0, formkey.length() - 1);
            QFilter qfilter = new QFilter("number", "=", billSummaryNumber);
            boolean exists = QueryServiceHelper.exists("wf_mbillsummary_cfg", new QFilter[] {qfilter});

            if (exists) {
                return getEmbeddedPageParameterForSummary(formkey, businesskey, flowElement, Boolean.valueOf(pcShow),
                    applierId, applierName);
            }

            throw new KDBizException(ResManager.loadKDString("单据摘要不存在。", "ApprovalPageTpl_2",
                "bos-wf-formplugin", new Object[0]));
        }

        // Remaining keys must either contain "billSummary" or be a form that
        // ApprovalPluginUtil.isExistForFormId recognises, and the entity metadata must be a
        // BillEntityType.
        if (formkey.contains("billSummary") || ApprovalPluginUtil.isExistForFormId(formkey)) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entitynumber);
            if (entityType instanceof BillEntityType) {
                FormShowParameter para_base = null;

                if (formkey.contains("billSummary")) {// 旧摘要页
                    List<String> disVisbleNumber = getDisVisbleNumbersForBill(flowElement, Boolean.valueOf(pcShow));
                    String billSummaryKey = "billSummary_@_";
                    String billSummaryNumber = null;

                    // Example: "billSummary_@_S1" selects summary S1. A key without the separator
                    // takes the first key of the entity's summaries in the map's iteration order,
                    // and stays null when there are none.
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
                    // An empty string replaces a null or empty applier id.
                    para_base = getEmbeddedPageParameterForSummaryOld(entitynumber, businesskey, disVisbleNumber,
                        billSummaryNumber, WfUtils.isNotEmpty(applierId) ? applierId.toString() : "", applierName);
                } else {
                    // The real bill page gets the approval control plugin and the process, node,
                    // task and view-only context it needs. onlyView is true when the page was
                    // opened as a bill view, from history, or for a suspended task.
                    para_base = getBillShowParameter(Boolean.valueOf(pcShow), businesskey, formkey, entitynumber, flowElement);
                    para_base.addCustPlugin("kd.bos.workflow.runtime.plugin.ApprovalBillControlPlugIn");
                    para_base.setCustomParam("processDefinitionId", processDefinitionId);
                    para_base.setCustomParam("processInstanceId", processInstanceId);
                    para_base.setCustomParam("taskDefinitionKey", taskDefinitionKey);
                    para_base.setCustomParam("formkey", formkey);
                    para_base.setCustomParam("businessKey", businesskey);
                    para_base.setCustomParam("onlyView",
                        Boolean.valueOf((billView || fromHistory || suspended)));
                    para_base.setCustomParam("pcShow", Boolean.valueOf(pcShow));
                    para_base.setCustomParam("taskid", taskId);
                }
                // Common to both bill branches: view status, the entity's service app, and a
                // freshly generated page id.
                para_base.setStatus(OperationStatus.VIEW);
                String appId = WfUtils.getAppIdForEntity(entitynumber);
                if (WfUtils.isNotEmptyString(appId)) {
                    para_base.getCustomParams().put("ServiceAppId", appId);
                }
                // The generated id is also cached under billPageId, which validateBillInfo later
                // passes to invokeValidate.
                String billPageId = ApprovalPluginUtil.getBillPageId();
                para_base.setPageId(billPageId);
                getPageCache().put("billPageId", billPageId);
                // When the process instance exists and a start app id is cached, rights are
                // checked against the app that started the process rather than the entity's app;
                // no checkRightAppId is set for "bos".
                if (WfUtils.isNotEmpty(processInstanceId) && WfUtils.isNotEmpty(startAppId))
                    appId = startAppId;
                if (!"bos".equalsIgnoreCase(appId))
                    para_base.setCustomParam("checkRightAppId", appId);
                // Rights and licence checks are switched off for the embedded page; the same two
                // settings are applied in getEmbeddedPageParameterForSummary and showForm.
                para_base.setHasRight(true);
                para_base.getCustomParams().put("isIgnoreLicense", Boolean.TRUE);

                return para_base;
            }
        }
        return null;
    }

    /**
     * Picks the show-parameter class from the form's model type read from cached bos_formmeta
     * metadata: base-data forms get the base variant and others the bill variant, each in a PC or
     * mobile flavour. The element must be non-null, because its number and business identity key
     * are read at the end.
     */
    protected BillShowParameter getBillShowParameter(Boolean isPCShow, String businesskey, String formId, String entitynumber, UserTask element) {
        BillShowParameter para_base = null;

        QFilter q = new QFilter("number", "=", entitynumber);
        QFilter[] filters = {q};
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", "modeltype", filters);
        String modelType = dynamicObject.getString("modeltype");
        if (isPCShow.booleanValue()) {
            if ("BaseFormModel".equals(modelType)) {
                para_base = (BillShowParameter)new BaseShowParameter();
            } else {
                para_base = new BillShowParameter();
            }
        } else {
            if ("BaseFormModel".equals(modelType)) {
                para_base = (BillShowParameter)new MobileBaseShowParameter();
            } else {
                para_base = (BillShowParameter)new MobileBillShowParameter();
            }
        }

        para_base.setBillStatus(BillOperationStatus.VIEW);
        // The primary key is set only for a non-empty business key, converted to the entity's key
        // type by WfUtils.
        if (0 != businesskey.length()) {
            para_base.setPkId(WfUtils.getBusinessKeyFromEntityType(businesskey, entitynumber));
        }

        para_base.setFormId(formId);
        // A cached pageParameter JSON map replaces the custom parameters wholesale; a parse
        // failure is only logged, leaving the previous parameters in place.
        String pageParameter = getPageCache().get("pageParameter");
        if (WfUtils.isNotEmpty(pageParameter)) {
            try {
                para_base.setCustomParams((Map)SerializationUtils.fromJsonString(pageParameter, Map.class));
            } catch (Exception e) {
                logger.info(WfUtils.getExceptionStacktrace(e));
            }
        }
        // These four keys are set after the replacement above so that a cached pageParameter
        // cannot overwrite them.
        para_base.setCustomParam("SOURCE", "WF");
        para_base.setCustomParam("SCENE", "AUDITFLOW");
        para_base.setCustomParam("CURNODE", element.getNumber());
        para_base.setCustomParam("bizIdentifyKey", element.getBizIdentifyKey());
        return para_base;
    }

    /**
     * Collects the field numbers that the node's bill setting marks as hidden, from the PC or the
     * mobile attribute list depending on pcShow. Returns an empty list when there is no bill
     * setting.
     */
    private List<String> getDisVisbleNumbersForBill(UserTask currentNode, Boolean pcShow) {
        List<String> disVisbleNumber = new ArrayList<>();

        BillSetting billSetting = currentNode.getBillSetting();

        if (billSetting == null) {
            return disVisbleNumber;
        }
        if (pcShow.booleanValue()) {
            List<BillPageAttributeConfigEntity> pcConfigs = billSetting.getPageAttrConfig();
            if (pcConfigs != null && !pcConfigs.isEmpty()) {
                for (BillPageAttributeConfigEntity cfg : pcConfigs) {
                    if (cfg.isHide()) {
                        disVisbleNumber.add(cfg.getFieldnumber());
                    }
                }
            }
        } else {
            List<BillPageAttributeConfigEntity> mobileConfigs = billSetting.getMobilePageAttrConfig();

            if (mobileConfigs != null && !mobileConfigs.isEmpty()) {
                for (BillPageAttributeConfigEntity cfg : mobileConfigs) {
                    if (cfg.isHide()) {
                        disVisbleNumber.add(cfg.getFieldnumber());
                    }
                }
            }
        }
        return disVisbleNumber;
    }

    /**
     * Static builder for the old-style mobile summary page wf_billsummary_mob; every input is
     * passed through as a custom parameter, and the page is flagged as a preview on the client
     * side.
     */
    public static FormShowParameter getEmbeddedPageParameterForSummaryOld(String entitynumber, String businesskey, List<String> disVisbleNumber, String billSummaryNumber, String bizApplierId, String bizApplierName) {
        HashMap para = new HashMap<>();
        para.put("formId", "wf_billsummary_mob");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        Map<String, Object> customParam = new HashMap<>();
        customParam.put("number", "bos_mobileform");
        customParam.put("businessPkId", businesskey);
        customParam.put("businessNumber", entitynumber);
        customParam.put("billSummaryNumber", billSummaryNumber);
        // configNumber carries the four-character text "null", not a Java null.
        customParam.put("configNumber", "null");
        customParam.put("disVisbleNumber", disVisbleNumber);
        customParam.put("bizApplier", bizApplierId);
        customParam.put("bizApplierName", bizApplierName);
        showParameter.setCustomParams(customParam);
        showParameter.setClientParam("preview", "true");
        return showParameter;
    }

    /**
     * Builds the new-style summary page by dropping the trailing "$" from the form key and loading
     * that number's configuration from wf_mbillsummary_cfg. The configuration must exist, as
     * getEmbeddedPageParameter has already checked, because dynamicObject is used without a null
     * test.
     */
    public FormShowParameter getEmbeddedPageParameterForSummary(String formkey, String businesskey, UserTask flowElement, Boolean isPCShow, Long applierId, String applierName) {
        String billSummaryNumber = formkey.substring(0, formkey.length() - 1);

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(billSummaryNumber);
        showParameter.setCustomParam("billid", businesskey);

        QFilter qfilter = new QFilter("number", "=", billSummaryNumber);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("wf_mbillsummary_cfg",
            "defaultrows,defaultdatarows,billtype,entryentity.fieldid,entryentity.fieldkey,entryentity.fieldname,entryentity.isheadfield,entryentity.isdefaultshow,entryentity.entrylocation,entryentity.entrylocationid,entryentity.entrylocationname,entryentity.fieldpercent,entryentity.fontcolor,entryentity.fontsize",
            new QFilter[] {qfilter});
        // billtype_id is the id of the configuration's billtype reference, and entryentity hands
        // the whole field configuration collection to the summary page.
        showParameter.setCustomParam("billtype", dynamicObject.getString("billtype_id"));
        showParameter.setCustomParam("configfields", dynamicObject.get("entryentity"));
        showParameter.setCustomParam("defaultrows", dynamicObject.get("defaultrows"));
        showParameter.setCustomParam("defaultdatarows", dynamicObject.get("defaultdatarows"));
        showParameter.setCustomParam("applier", applierId);
        showParameter.setCustomParam("billsummarynumber", billSummaryNumber);
        showParameter.setCustomParam("disvisblenumber", getDisVisbleNumbersForBill(flowElement, isPCShow));
        showParameter.setCustomParam("appliername", applierName);

        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setHasRight(true);
        showParameter.getCustomParams().put("isIgnoreLicense", Boolean.TRUE);

        return showParameter;
    }

    /**
     * Sets the window caption from the task before the form opens, only when one can be computed
     * and it is non-empty, and gives the form the "wf" app id when it has none.
     */
    public void preOpenForm(PreOpenFormEventArgs e, Boolean isPCShow) {
        FormShowParameter parameter = (FormShowParameter)e.getSource();
        ILocaleString captain = getCaptainForInitial(parameter.getCustomParams(), isPCShow);
        if (captain != null &&
            !WfUtils.isEmpty(captain.getLocaleValue())) {
            parameter.setCaption(captain.getLocaleValue());
        }
        if (parameter.getAppId() == null)
            parameter.setAppId("wf");
    }

    /**
     * Marks the lookup with queryScene "getCaptain" only while the handle parameter and context
     * are built. Note that the caller's map is modified and then cleaned; an empty or missing map
     * is swapped for a private one.
     */
    public ILocaleString getCaptainForInitial(Map<String, Object> customParams, Boolean isPCShow) {
        ILocaleString caption = null;
        if (WfUtils.isEmptyForMap(customParams)) {
            customParams = new HashMap<>();
        }
        customParams.put("queryScene", "getCaptain");
        TashHandleParam param = getTaskHandleParam(customParams);
        AgentTaskHandleContext context = getTaskInfo(param);
        // Removing the marker afterwards keeps the caller's parameters as they were apart from the
        // lookup.
        customParams.remove("queryScene");
        if (null != context && context.getTask() != null)
            caption = getCaptain(isPCShow, context);
        return caption;
    }

    /**
     * Same result as getCaptainForInitial, but it reuses a context already stored under
     * "taskHandleContext" instead of querying the service; without one it returns null.
     */
    public ILocaleString getCaptainForInitialCopy(Map<String, Object> customParams, Boolean isPCShow) {
        ILocaleString caption = null;
        Object object = customParams.get("taskHandleContext");
        AgentTaskHandleContext context = (null != object) ? (AgentTaskHandleContext)object : null;
        customParams.remove("queryScene");
        if (null != context && context.getTask() != null)
            caption = getCaptain(isPCShow, context);
        return caption;
    }

    protected AgentTaskHandleContext getTaskInfo(TashHandleParam param) {
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        return wfService.getTaskService().setUpAgentTaskHandleContext(param);
    }

    /**
     * On PC the caption reads applier, connective word and entity name for each language. Example
     * with an English applier "Ann" and entity "Order": "Ann <word> Order", with spaces. On mobile
     * it is the entity name, or a bill-not-exist prompt when the context says the bill is gone.
     */
    private ILocaleString getCaptain(Boolean isPCShow, AgentTaskHandleContext context) {
        TaskInfo entity = context.getTask();
        ILocaleString captain = null;
        ILocaleString entityNameLocal = entity.getEntityName();
        // A missing entity name becomes an empty multi-language value, so the getLocaleValue calls
        // below never see a null entity name.
        ILocaleString entityName =
            WfUtils.isNotEmpty(entityNameLocal) ? entityNameLocal : WfUtils.getMultiLangValue("");
        if (isPCShow.booleanValue()) {
            String zhValue = null, twValue = null, enValue = null;
            ILocaleString bizApplier = entity.getStartName();
            ILocaleString de =
                WfUtils.getPromptWordLocaleString("的", "MessageServiceUtil_1", "bos-wf-engine");
            // For Simplified Chinese an empty applier name drops the applier part altogether,
            // leaving only the entity name.
            zhValue =
                String.format("%s%s", new Object[] {WfUtils.isNotEmpty(bizApplier.getLocaleValue_zh_CN())
                    ? (String.valueOf(bizApplier.getLocaleValue_zh_CN()) + de.getLocaleValue_zh_CN()) : "",
                    entityName.getLocaleValue_zh_CN()});
            // Traditional Chinese and English fall back to the Simplified Chinese applier name
            // when their own is empty, yet still use their own connective word.
            twValue =
                String.format("%s%s", new Object[] {WfUtils.isNotEmpty(bizApplier.getLocaleValue_zh_TW())
                    ? (String.valueOf(bizApplier.getLocaleValue_zh_TW()) + de.getLocaleValue_zh_TW())
                    : (String.valueOf(bizApplier.getLocaleValue_zh_CN()) + de.getLocaleValue_zh_TW()),
                    entityName.getLocaleValue_zh_TW()});
            enValue =
                String.format("%s%s", new Object[] {WfUtils.isNotEmpty(bizApplier.getLocaleValue_en()) ? (String
                    .valueOf(bizApplier.getLocaleValue_en()) + " " + de.getLocaleValue_en() + " ") : (String
                    .valueOf(bizApplier.getLocaleValue_zh_CN()) + " " + de.getLocaleValue_en() + " "), entityName
                    .getLocaleValue_en()});
            captain = WfUtils.getMultiLangValue(zhValue, twValue, enValue);
        } else {
            if (!context.getBillExist()) {
                captain = WfUtils.getPromptWordLocaleString("单据不存在,可能已被删除", "WFMultiLangConstants_12",
                    "bos-wf-engine");
            } else {
                captain = entityName;
            }
        }
        return captain;
    }

    /**
     * Translates the page's custom parameters into a TashHandleParam. activityId and taskId go
     * through getLongValueFromObj, billExist and onlyView are parsed from their string form when
     * present, and the PC flag comes from the subclass.
     */
    public TashHandleParam getTaskHandleParam(Map<String, Object> customParams) {
        TashHandleParam param = new TashHandleParam();
        Object activityId = customParams.get("activityId");
        param.setActivityId(WfUtils.getLongValueFromObj(activityId));

        // An empty taskId falls back to the shorter tId parameter, so pages opened with either
        // name resolve the same task.
        Object taskId = customParams.get("taskId");
        if (WfUtils.isEmptyString(taskId)) {
            taskId = customParams.get("tId");
        }
        param.setTaskId(WfUtils.getLongValueFromObj(taskId));

        Object billExist = customParams.get("billExist");
        if (billExist != null) {
            param.setBillExist(Boolean.parseBoolean(billExist.toString()));
        }

        Object onlyView = customParams.get("onlyView");
        if (onlyView != null) {
            param.setOnlyView(Boolean.valueOf(onlyView.toString()));
        }

        Object type = customParams.get("type");
        if (type != null) {
            param.setType(type.toString());
        }

        param.setPCShow(isPCShow());

        // queryScene and checkRight are forwarded only when non-empty; getCaptainForInitial relies
        // on queryScene being copied here.
        Object queryScene = customParams.get("queryScene");
        if (WfUtils.isNotEmptyString(queryScene)) {
            param.setCustomParams("queryScene", queryScene);
        }
        Object checkRight = customParams.get("checkRight");
        if (WfUtils.isNotEmptyString(checkRight)) {
            param.setCustomParams("checkRight", checkRight);
        }
        return param;
    }

    /**
     * Shows the advanced-app scheme only when the plugin was added successfully and a scheme
     * number is given. On PC the target scene, tab and tab page are also cached. When the plugin
     * is missing but a scheme exists, a configuration tip is shown instead and false is returned.
     */
    public boolean showAdvAppSchemeInfo(String schemeNumber) {
        boolean successForAddingPlugin =
            Boolean.parseBoolean(getPageCache().get("successForAddingPlugin"));
        boolean isShowAdvAppSchemeInfo = (successForAddingPlugin && WfUtils.isNotEmpty(schemeNumber));
        if (isShowAdvAppSchemeInfo) {
            Map<String, String> schemeInfo = new HashMap<>();
            schemeInfo.put("schemenumber", schemeNumber);
            if (isPCShow()) {
                schemeInfo.put("schemescene", "wfforpc");
                schemeInfo.put("schemetab", "tabap");
                schemeInfo.put("schemetabdetail", "tabpageap_advappscheme");
            }
            getPageCache().put(schemeInfo);
        } else if (!successForAddingPlugin && WfUtils.isNotEmpty(schemeNumber)) {
            getView()
                .showTipNotification(
                    ResManager.loadKDString("智能洞察缺少配置，无法正常加载，请联系管理员更新环境。", "ApprovalAdvAppSchemePlugin_1", "bos-wf-formplugin",
                        new Object[0]));
        }
        return isShowAdvAppSchemeInfo;
    }

    /**
     * Runs an extension button's bill operation using the text after the last dot. Example:
     * "a.b.submit" runs "submit", and a name without a dot is used whole. Failures are shown to
     * the user through dealWithException, not rethrown.
     */
    public void invokeBillOperationForExtenBtns(String operation, String entityNumber, String businessKey) {
        try {
            Object result =
                invokeBillOperation(operation.substring(operation.lastIndexOf('.') + 1), null, entityNumber,
                    businessKey);
            sendActionResultForBillOperation(result);
        } catch (Exception e) {
            // Wraps the cause together with the operation's localized name and message, so
            // dealWithException takes its WFBizOperationException branch.
            Exception bizOperationException = new WFBizOperationException(e, WFErrorCode.businessOperationError(),
                new Object[] {WfUtils.getOperationLocaleName(entityNumber, operation).getLocaleValue(),
                    e.getMessage()});
            dealWithException(bizOperationException, null);
        }
    }

    /**
     * Invokes a bill operation on the embedded bill page through the BOS dispatch service, in the
     * service app that owns that page. A null or empty variable map is replaced; otherwise the
     * caller's map is changed in place by the flags below.
     */
    private Object invokeBillOperation(String operation, Map<String, String> variable, String entityNumber, String businessKey) {
        String billPageId = getBillPageId();
        String appId = getView().getServiceAppId(billPageId);

        if (WfUtils.isEmptyForMap(variable)) {
            variable = new HashMap<>();
        }
        variable.put("entitynumber", entityNumber);
        variable.put("businesskey", businessKey);
        // These flags tell the bill operation that it runs from workflow with rights granted,
        // skips next-person assignment and skips the standard CA sign and verify steps.
        variable.put("ignoreAssignPerson", "true");
        variable.put("ishasright", String.valueOf(Boolean.TRUE));
        variable.put("WF", "TRUE");
        variable.put("cancle_standard_caSign", String.valueOf(true));
        variable.put("cancle_standard_caVerify", String.valueOf(true));

        // invokeOperationFromService receives the page id, the operation key and the variables,
        // and returns whatever result the form service produces.
        return DispatchServiceHelper.invokeBOSService(appId, FormService.class.getSimpleName(),
                "invokeOperationFromService", new Object[] {billPageId, operation, variable});
    }

    /**
     * Forwards any client actions the bill operation produced to the embedded bill page, so its UI
     * refreshes. Non-map results are only logged.
     */
    @SuppressWarnings("unchecked")
    private void sendActionResultForBillOperation(Object result) {
        String billPageId = getBillPageId();
        logger.info("ApprovalPluginNew actionResult :   " + SerializationUtils.toJsonString(result));

        try {
            if (null != result) {
                if (result instanceof Map) {
                    Map<String, Object> map = (Map<String, Object>)result;

                    List<Object> actionResult = (List)map.get("actionResult");

                    // A missing or empty actionResult list sends nothing to the client.
                    if (actionResult != null && actionResult.size() > 0) {
                        HashMap arg = new HashMap<>();
                        arg.put("pageId", billPageId);
                        arg.put("actions", actionResult);
                        getView().<IClientViewProxy>getService(IClientViewProxy.class)
                            .addAction("sendDynamicFormAction", arg);
                    }

                } else {
                    logger.info("the return value of [ApprovalPluginNew bill operation] is illegal.");
                }
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Logs the stack trace and then chooses how to tell the user. A missing task gets an
     * already-processed message; business-operation errors get a red error only for FatalError and
     * a yellow tip otherwise; other workflow and business exceptions show their message; anything
     * else opens a system-error dialog with the stack trace.
     */
    protected void dealWithException(Exception e, String otherInfo) {
        logger.error(WfUtils.getExceptionStacktrace(e));

        if (e instanceof WFObjectNotFoundException) {
            getView().showErrorNotification(String
                .format(ResManager.loadKDString("该任务已被处理，不能够再次提交。%s", "ApprovalPluginNew_2",
                    "bos-wf-formplugin", new Object[0]), new Object[] {WfUtils.isNotEmpty(otherInfo)
                    ? otherInfo : ""}));

        } else if (e instanceof WFBizOperationException) {
            String tips = e.getMessage() + (WfUtils.isNotEmpty(otherInfo) ? otherInfo : "");
            Object[] args = ((WFBizOperationException)e).getArgs();
            boolean isRedError = false;
            // Index 1 of the exception's args holds the ErrorLevel because
            // getResultForBillOperation builds the args as message then level; args with another
            // layout end up as a tip.
            if (null != args && args.length > 1 && args[1] instanceof ErrorLevel)
                isRedError = (ErrorLevel.FatalError == (ErrorLevel)args[1]);
            if (isRedError) {
                getView().showErrorNotification(tips);
            } else {
                getView().showTipNotification(tips);
            }
        } else if (e instanceof WFBizException ||
            e instanceof WFEngineException ||
            e instanceof KDBizException) {
            getView().showErrorNotification(e.getMessage() + (WfUtils.isNotEmpty(otherInfo) ? otherInfo : ""));

        } else {
            getView().showErrMessage(WfUtils.getExceptionStacktrace(e),
                ResManager.loadKDString("系统异常！", "ApprovalPluginNew_25", "bos-wf-formplugin", new Object[0]));
        }
    }

    /**
     * Returns the node's extension buttons only when its button model exists and matches;
     * otherwise null.
     */
    public List<ExtendBtn> getExtendBtns() {
        AuditTask auditTask = getAuditTaskElements();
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
     * Adds the node's extension buttons to the named toolbar, skipping those whose display type is
     * "mobile". Nothing is added when the current node is not an audit task or has no buttons.
     */
    protected void addExtendBtns(String toolBarName) {
        if (AuditTask.class.isInstance(getAuditTaskElements())) {
            List<ExtendBtn> extendBtns = getExtendBtns();
            if (null != extendBtns && 0 != extendBtns.size()) {
                ArrayList toolbars = new ArrayList<>();
                BarItemAp itemAp = null;
                for (ExtendBtn extendBtn : extendBtns) {
                    if (!"mobile".equals(extendBtn.getDisplayType())) {
                        // The button number serves as both id and key, so a click arrives under
                        // that number.
                        itemAp = getBarItemAp(extendBtn.getBtnName(), extendBtn.getBtnNumber(),
                            extendBtn.getBtnNumber());
                        toolbars.add(itemAp.createControl());
                    }
                }

                if (WfUtils.isNotEmptyForCollection(toolbars)) {
                    Toolbar toolbar = (Toolbar)getControl(toolBarName);
                    toolbar.addControls(toolbars);
                }
            }
        }
    }

    public BarItemAp getBarItemAp(String btnName, String btnId, String btnKey) {
        BarItemAp itemAp = new BarItemAp();
        itemAp.setName(new LocaleString(btnName));
        itemAp.setId(btnId);
        itemAp.setKey(btnKey);
        // Button style 1 and radius "0" give the extension buttons a fixed look that does not
        // depend on the caller.
        itemAp.setButtonStyle(1);
        itemAp.setRadius("0");
        return itemAp;
    }

    /**
     * Maps the page's reminder types to the engine's: remindQuery becomes "query", remindSubmit
     * becomes "submit", and an empty type defaults to "submit". Any other value is passed through
     * unchanged.
     */
    public Map<String, Object> taskReminders(Long processInstanceId, ILocaleString reminderMsg, String type) {
        if ("remindQuery".equals(type)) {
            type = "query";
        } else if ("remindSubmit".equals(type)) {
            type = "submit";
        }

        if (WfUtils.isEmpty(type)) {
            type = "submit";
        }
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        return wfService.getTaskService().taskReminders(processInstanceId, reminderMsg, type);
    }

    /**
     * The parameter is named executionId but is passed where the three-argument overload expects a
     * process instance id, with the type fixed to a submit reminder.
     */
    public Map<String, Object> taskReminders(Long executionId, ILocaleString reminderMsg) {
        return taskReminders(executionId, reminderMsg, "remindSubmit");
    }

    /**
     * Sends a coordination reply, with attachments from the named attachment field serialized
     * under procAttachInfos when there are any.
     */
    public void taskCoordinateReply(Long taskId, ILocaleString taskCoordinateOpinion, String attachmentKey) {
        Map<String, Object> attch = new HashMap<>();
        addAttachment(attachmentKey, attch);

        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        wfService.getTaskService().taskCoordinateReply(taskId, taskCoordinateOpinion, attch);
    }

    /**
     * Same as taskCoordinateReply but forwards rich-text content along with the plain opinion.
     */
    public void taskCoordinateReplyWithRichTextMessage(Long taskId, ILocaleString taskCoordinateOpinion, String richTextMessage, String attachmentKey) {
        Map<String, Object> attch = new HashMap<>();
        addAttachment(attachmentKey, attch);

        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        wfService.getTaskService().taskCoordinateReply(taskId, taskCoordinateOpinion, richTextMessage, attch);
    }

    /**
     * The current user is passed as the sender of the circulation.
     */
    public Map<String, Object> taskCirculation(Long taskId, List<Long> circulationPersons, ILocaleString circulationMsg) {
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        return wfService.getTaskService().taskCirculation(taskId, circulationPersons, circulationMsg,
            Long.valueOf(RequestContext.get().getUserId()));
    }

    public List<Map<String, Object>> getOperationLogsForCirculation(Long processInstanceId) {
        return getOperationLogs(processInstanceId, "circulation");
    }

    private List<Map<String, Object>> getOperationLogs(Long processInstanceId, String type) {
        return null;
    }

    /**
     * Opens the next-person picker for the current node. The approval page's cache must exist, but
     * the ids are read from this page's own cache. The node's scene is mapped to the picker's
     * terms: all is afterNode, assign is afterAssignNode, only is nextNode. An assign scene
     * without configured target nodes shows a tip and opens nothing.
     */
    public void showModifyPersonForm(String closeCallBackIdForModifyPerson) {
        IPageCache pageCache = getApprovalPageCache();
        if (null != pageCache) {
            Long processDefinitionId = WfUtils.normalizeId(getPageCache().get("processDefinitionId"));
            Long processInstanceId = WfUtils.normalizeId(getPageCache().get("processInstanceId"));
            String businessKey = getPageCache().get("businesskey");
            String formKey = getPageCache().get("formKey");
            String taskDefinitionKey = getPageCache().get("taskDefinitionKey");
            FlowElement flowElement =
                getFlowElement(processDefinitionId, processInstanceId, taskDefinitionKey);

            if (flowElement instanceof UserTask) {
                UserTask element = (UserTask)flowElement;
                // This chain assumes a user task with both a next-person setting model and a
                // setting object.
                AllowNextPersonSettingModel allowNextPersonSettingModel =
                    element.getAllowNextPersonSettingModel();
                AllowNextPersonSetting allowNextPersonSetting =
                    allowNextPersonSettingModel.getAllowNextPersonSetting();
                String personScence = allowNextPersonSetting.getAllowNextPersonScene();
                String nodeAssignValue = allowNextPersonSetting.getSceneNextNodeAssignValue();
                if ("all".equals(personScence)) {
                    personScence = "afterNode";
                } else if ("assign".equals(personScence)) {
                    personScence = "afterAssignNode";
                    if (StringUtils.isBlank(nodeAssignValue)) {
                        getView().showTipNotification(
                            ResManager.loadKDString(
                                "节点控制中的指定下一步参与人没有配置后续指定节点，请先配置后续指定节点！", "ApprovalFollowNodePlugin_0",
                                "bos-wf-formplugin", new Object[0]));

                        return;
                    }
                } else if ("only".equals(personScence)) {
                    personScence = "nextNode";
                }

                // The "empty" way is passed as "emptyallow"; other ways are passed unchanged.
                String personWay = allowNextPersonSetting.getAllowNextPersonWayAssign();
                if ("empty".equals(personWay)) {
                    personWay = "emptyallow";
                }
                // The callback id is cached so getModifyPersonCallBack can accept only the close
                // event that belongs to this dialog.
                getPageCache().put("closeCallBackIdForModifyPerson", closeCallBackIdForModifyPerson);
                ListShowParameter para = ShowFormHelper.createShowListForm("bos_user", false);
                para.setCustomParam("processDefinitionId", processDefinitionId);
                para.setCustomParam("processInstanceId", processInstanceId);
                para.setCustomParam("taskDefinitionKey", taskDefinitionKey);
                para.setCustomParam("personScence", personScence);
                para.setCustomParam("personWay", personWay);
                para.setCustomParam("nodeAssignValue", nodeAssignValue);
                para.setCustomParam("formKey", formKey);
                para.setCustomParam("businessKey", businessKey);
                para.setMultiSelect(true);
                // The parameter is built as a bos_user list and then given the form id
                // wf_tasknodehandlerlistf7.
                para.setFormId("wf_tasknodehandlerlistf7");
                CloseCallBack callBack =
                    new CloseCallBack((AbstractFormPlugin)this, closeCallBackIdForModifyPerson);
                para.setCloseCallBack(callBack);

                getView().showForm((FormShowParameter)para);
            }
        }
    }

    /**
     * Accepts the picker's result only when the action id matches the cached one and the data is a
     * map from node id to user ids. Null data or a plain row selection is ignored. The map is
     * cached as JSON under participantVariable for addModifyPerson.
     */
    public void getModifyPersonCallBack(ClosedCallBackEvent e) {
        if (!e.getActionId().equals(getPageCache().get("closeCallBackIdForModifyPerson"))) {
            return;
        }
        if (e.getReturnData() == null) {
            return;
        }
        if (e.getReturnData() instanceof ListSelectedRowCollection) {
            return;
        }
        Map<String, List<String>> selectRowInfo = (Map<String, List<String>>)e.getReturnData();

        String participantCache = SerializationUtils.toJsonString(selectRowInfo);

        getPageCache().put("participantVariable", participantCache);
    }

    /**
     * Opens the add-sign dialog modally with the task and process instance from the approval
     * page's cache, and caches the callback id the same way as showModifyPersonForm.
     */
    public void showAddSignPage(String closeCallBackIdForAddSign) {
        IPageCache pageCache = getApprovalPageCache();
        if (null != pageCache) {
            getPageCache().put("closeCallBackIdForAddSign", closeCallBackIdForAddSign);
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("wf_addsignpage");
            parameter.setCustomParam("taskid", pageCache.get("taskId"));
            parameter.setCustomParam("processInstanceId", pageCache.get("processInstanceId"));
            parameter.setCloseCallBack(new CloseCallBack((AbstractFormPlugin)this, closeCallBackIdForAddSign));
            getView().showForm(parameter);
        }
    }

    /**
     * Handles three outcomes of the add-sign dialog. Success with type 1 closes this page. Success
     * with type 2 shows the added signers in the next-node field and recomputes the next nodes. A
     * clear request restores the earlier next-node text and ids. Null return data does nothing.
     */
    public void getAddSignPageCallBack(ClosedCallBackEvent e, String nextNodeId) {
        Object returnData = e.getReturnData();
        if (returnData == null) {
            return;
        }

        Map<String, Object> result = (Map<String, Object>)returnData;

        // addsigntype arrives as a string; a missing value counts as 0, which matches neither
        // success branch.
        int addSignType = (result.get("addsigntype") != null) ? Integer.parseInt((String)result.get("addsigntype")) : 0;

        IPageCache pageCache = getPageCache();
        Long processDefinitionId = Long.valueOf(pageCache.get("processDefinitionId"));
        Long processInstanceId = Long.valueOf(pageCache.get("processInstanceId"));
        String taskDefinitionKey = pageCache.get("taskDefinitionKey");

        FlowElement element = getFlowElement(processDefinitionId, processInstanceId, taskDefinitionKey);
        String businesskey = pageCache.get("businesskey");
        Long taskid = Long.valueOf(pageCache.get("taskId"));
        String currDecisionOptionString = pageCache.get("currDecisionOption");
        String consentDecisionString = pageCache.get("currConsentDecisionList");

        // Type 1: the parent page, if any, gets the success notice, and the data-changed flag is
        // cleared so closing does not prompt about unsaved changes.
        if ("addsignsucces".equals((String)result.get("addsignsucces")) && addSignType == 1) {
            if (getView().getParentView() != null) {
                getView().getParentView().showSuccessNotification(WFMultiLangConstants.getTitleAddSignSuccess());
            }
            getModel().setDataChanged(false);
            getView().close();
        } else if ("addsignsucces".equals((String)result.get("addsignsucces")) && addSignType == 2 && nextNodeId != null) {
            // Type 2 also requires a field key for the next-node text. The text is built from the
            // signers the dialog returned, with no display rule.
            VariableScope execution = getTaskService().getTaskExecutionById(Long.parseLong(pageCache.get("taskId")));
            List<Long> nextNodeUserId = (List<Long>)result.get("nextNodeUserId");
            StringBuilder nextNodeTextSB = getNextNodeText(null, execution, nextNodeUserId);
            String nextNodeText = nextNodeTextSB.toString();
            // The trailing comma is trimmed and the dialog's sign name is prefixed. Example: name
            // "Extra" and users "A,B," give "Extra: A,B ; ".
            nextNodeText = (String)result.get("addsignname") + ": " + nextNodeText.substring(0, nextNodeTextSB.length() - 1) + " ; ";
            getModel().setValue(nextNodeId, nextNodeText);
            getPageCache().put("addsign", nextNodeText);

            // With a cached current decision the next nodes are computed again, and the previous
            // nextNodeIds are kept under nextNodeIdsBeforeAddsign so a clear request can restore
            // them.
            if (currDecisionOptionString != null) {
                List<Map<String, Object>> nextNodeList = new ArrayList<>();
                DecisionOption currDecisionOption =
                    SerializationUtils.fromJsonString(currDecisionOptionString, DecisionOption.class);
                String auditType = currDecisionOption.getAuditType();
                String auditNumber = currDecisionOption.getNumber();
                try {
                    nextNodeList =
                        getNextUserTaskNode(auditType, auditNumber, element, pageCache.get("businesskey"),
                            Long.valueOf(pageCache.get("taskId")));
                } catch (Exception e1) {
                    // A failure is logged and rethrown as a WFTaskException whose message names
                    // the current node key.
                    String message = String.format(ResManager.loadKDString("计算下一步 参与人异常，节点Id : %s",
                        "AbstractApprovalPageUDPlugin_3", "bos-wf-formplugin", new Object[0]), new Object[] {pageCache
                        .get("taskDefinitionKey")});

                    ErrorCode errorCode = new ErrorCode("bos.wf.getNextNodeErrorProcessDesigenEr", message);

                    logger.info(WfUtils.getExceptionStacktrace(e1));
                    throw new WFTaskException((Throwable)e1, errorCode, new Object[] {e1.getMessage()});
                }

                // Only entries whose "nextNode" value is present contribute an id.
                List<String> nextNodeIdList = new ArrayList<>(nextNodeList.size());
                for (Map<String, Object> nextNodeMap : nextNodeList) {
                    FlowElement nextNodeFlowelement = (FlowElement)nextNodeMap.get("nextNode");
                    if (nextNodeFlowelement != null) {
                        String nextNodId = nextNodeFlowelement.getId();
                        nextNodeIdList.add(nextNodId);
                    }
                }
                pageCache.put("nextNodeIdsBeforeAddsign", pageCache.get("nextNodeIds"));
                pageCache.put("nextNodeIds", SerializationUtils.toJsonString(nextNodeIdList));
            }
        } else if ("addSignClearCallBack".equals(result.get("addSignClearCallBack"))) {
            // Clear request with a single current decision: the first next node's text is shown
            // again and the saved id list is moved back into nextNodeIds.
            if (currDecisionOptionString != null) {
                DecisionOption currDecisionOption =
                    SerializationUtils.fromJsonString(currDecisionOptionString, DecisionOption.class);

                String auditType = currDecisionOption.getAuditType();
                String auditNumber = currDecisionOption.getNumber();
                List<Map<String, Object>> nextUserTaskNode =
                    getNextUserTaskNode(auditType, auditNumber, element, businesskey, taskid);

                String nextNodeText = getNextNodeText(nextUserTaskNode.get(0), taskid.longValue());
                getModel().setValue(nextNodeId, nextNodeText);
                pageCache.put("nextNodeIds", pageCache.get("nextNodeIdsBeforeAddsign"));
                pageCache.remove("nextNodeIdsBeforeAddsign");
            } else if (consentDecisionString != null) {
                // Without a current decision the first consent decision is used instead; the
                // view-all-next-nodes control is shown only when there is more than one.
                List<DecisionOption> consentDecisionList =
                    SerializationUtils.fromJsonStringToList(consentDecisionString, DecisionOption.class);
                if (consentDecisionList == null || consentDecisionList.isEmpty()) {
                    getView().setVisible(Boolean.FALSE, new String[] {"viewallnextnodes"});
                    return;
                }
                if (consentDecisionList.size() > 1) {
                    getView().setVisible(Boolean.TRUE, new String[] {"viewallnextnodes"});
                } else {
                    getView().setVisible(Boolean.FALSE, new String[] {"viewallnextnodes"});
                }

                List<Map<String, Object>> nextUserTaskNode =
                    getNextUserTaskNode(consentDecisionList.get(0).getAuditType(),
                        consentDecisionList.get(0).getNumber(), element, businesskey, taskid);

                String nextNodeText = getNextNodeText(nextUserTaskNode.get(0), taskid.longValue());
                getModel().setValue(nextNodeId, nextNodeText);
            }
            // Whichever way the clear is resolved, the cached participant, consent and add-sign
            // entries are dropped so they are not sent with the next submit.
            getPageCache().remove("decisionparticipant");
            getPageCache().remove("participantvariable");
            getPageCache().remove("Consent");
            getPageCache().remove("addsign");
        }
    }

    /**
     * The process-attachment panel is visible only for an audit task that allows uploading process
     * attachments.
     */
    protected void initProcessAttachment(String processAttachPanel) {
        Boolean showProcAttach = Boolean.FALSE;
        AuditTask auditTask = getAuditTaskElements();

        if (null != auditTask && auditTask.isAllowUploadProcAttach()) {
            showProcAttach = Boolean.TRUE;
        }

        getView().setVisible(showProcAttach, new String[] {processAttachPanel});
    }

    /**
     * Reads the named attachment field and returns one map per attachment with its id and
     * localized name; returns null when the field is empty.
     */
    protected List<Map<String, Object>> getAttachmentInfos(String attachmentKey) {
        List<Map<String, Object>> taskCoordinateAttachmentInfos = null;

        DynamicObjectCollection cols = (DynamicObjectCollection)getModel().getValue(attachmentKey);
        if (cols != null && !cols.isEmpty()) {
            taskCoordinateAttachmentInfos = new ArrayList<>();
            DynamicObject dynamicObject = null;
            Long attachmentId = null;
            ILocaleString attachmentName = null;

            for (DynamicObject obj : cols) {
                attachmentId = Long.valueOf(obj.getLong("fbasedataid_id"));
                // The name stays null when the linked base-data object is missing, and otherwise
                // carries over from the previous row because the variable is declared outside the
                // loop.
                dynamicObject = (DynamicObject)obj.get("fbasedataid");

                if (null != dynamicObject) {
                    attachmentName = dynamicObject.getLocaleString("name");
                }

                Map<String, Object> t = new HashMap<>();
                t.put("attachmentId", attachmentId);
                t.put("attachmentName", attachmentName);

                taskCoordinateAttachmentInfos.add(t);
            }

            // The page's temporary attachments are saved through AttachmentFieldServiceHelper once
            // the list has been collected.
            AttachmentFieldServiceHelper.saveTempAttachments(getView().getPageId());
        }

        return taskCoordinateAttachmentInfos;
    }

    /**
     * A comment without an attachment field goes through the plain helper; otherwise the field's
     * attachments travel with it as procAttachInfos.
     */
    protected void addCommentWithAttachment(Comment comment, String attachmentKey) {
        if (WfUtils.isEmpty(attachmentKey)) {
            WorkflowServiceHelper.addComment(comment);
        } else {
            Map<String, Object> attch = new HashMap<>();
            addAttachment(attachmentKey, attch);
            WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
            wfService.getTaskService().addCommentWithAttachment(comment, attch);
        }
    }

    /**
     * Completes the task as the current user with no page-side validation, bill save or lock.
     */
    public void completeTask(Long taskId, String decOptionNumber, String auditMessage) {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        WorkflowServiceHelper.completeTask(taskId, userId, decOptionNumber, auditMessage);
    }

    /**
     * Full submit from outside the page. It copies every entry of the approval page's cache into
     * this page's cache, because the helpers below read taskId, nodeId and businesskey from there.
     * It then resolves the decision option, fills params and dispatches on the audit type. params
     * must be non-null, and an audit type other than approve, reject or terminate does nothing.
     */
    public void completeTask(Long taskId, String decOptionNumber, String auditMessage, Map<String, Object> params) {
        Map<String, String> approvalPageCacheMap = null;
        IPageCache approvalPageCache = getApprovalPageCache();
        if (null != approvalPageCache) {
            approvalPageCacheMap = approvalPageCache.getAll();
        }
        // The copy must not be empty; otherwise the page is treated as stale and must be
        // refreshed.
        if (WfUtils.isEmptyForMap(approvalPageCacheMap)) {
            throw new KDBizException(
                "cannot find right approvalPageCache information, please refresh the page!");
        }
        getPageCache().put(approvalPageCacheMap);
        AuditTask ut = getAuditTaskElements();

        if (ut == null) {
            throw new KDBizException("cannot find right node information!");
        }
        DecisionOption op = getDecisionOption(ut, decOptionNumber);
        if (op == null) {
            throw new KDBizException("Invalid decisionNumber Parameters!");
        }
        addAuditInfo(auditMessage, params, op);
        // The sensitive-field information is stored under a key built from the business key and
        // the lower-cased node id; nodeId must be cached or toLowerCase fails.
        String buildSensitiveFieldKey = SensitiveFieldUtil.buildSensitiveFieldKey(getPageCache()
            .get(BUSINESSKEY), getPageCache().get("nodeId").toLowerCase());
        params.put(buildSensitiveFieldKey, getPageCache().get("sensitivefieldinfo"));

        if ("approve".equalsIgnoreCase(op.getAuditType())) {
            agreeTask(decOptionNumber, auditMessage, params, taskId);

        } else if ("reject".equalsIgnoreCase(op.getAuditType())) {
            // The reject target node is taken from params only when it is a non-empty value.
            String nextNodeId = null;
            if (WfUtils.isNotEmptyForMap(params)) {
                Object nextNodeIdObj = params.get("nextNodeId");
                if (WfUtils.isNotEmptyString(nextNodeIdObj)) {
                    nextNodeId = nextNodeIdObj.toString();
                }
            }
            rejectTask(decOptionNumber, auditMessage, nextNodeId, params, taskId);

        } else if ("terminate".equalsIgnoreCase(op.getAuditType())) {
            terminateTask(decOptionNumber, auditMessage, params, taskId);
        }
    }

    /**
     * Finds the approval page's view through this view and returns its cache service. An empty
     * approval page id throws instead of returning null.
     */
    private IPageCache getApprovalPageCache() {
        String approvalPageId = getApprovalPageId();
        if (WfUtils.isEmpty(approvalPageId)) {
            throw new KDBizException("cannot find right approvalPageId information!");
        }
        return this.getView().getView(approvalPageId)
            .getService(IPageCache.class);
    }

    /**
     * Guards completion with a distributed lock keyed by task id. Example: task 42 locks
     * "wf/taskcomplete/42". When lock info already exists, or the lock cannot be acquired within
     * 60 seconds, a task-locked exception is thrown. The try-with-resources block releases the
     * lock after doAgreeTask returns or throws.
     */
    protected void agreeTask(String decisionNumber, String auditMessage, Map<String, Object> variables, Long taskId) {

        String key = String.format("wf/taskcomplete/%s", new Object[] {taskId});
        DLockInfo lockInfo = DLock.getLockInfo(key);

        if (lockInfo == null) {
            logger.info(String.format("taskApproval_thread, begine newThread deal data, taskId[%s]",
                new Object[] {getPageCache().get("taskId")}));
            try (DLock lock = DLock.create(key, "completeTaskOuterSet[" + taskId + ']').fastMode()) {
                boolean lockSuccess = lock.tryLock(60000L);

                if (!lockSuccess) {
                    logger.info("find lockinfo and the deal thread exist");
                    new ResManager();
                    throw new WFTaskException(
                        new ErrorCode("taskHasLock", ResManager.loadKDString("当前任务被锁定,可能正在被处理，请稍后再试。",
                            "AbstractApprovalPageUDPlugin_15", "bos-wf-formplugin", new Object[0])));
                }
                logger.info(String.format("taskApproval_thread, get lock, taskId[%s] ",
                    new Object[] {taskId}));
                doAgreeTask(decisionNumber, auditMessage, variables, taskId);
            }
        } else {
            new ResManager();
            throw new WFTaskException(
                new ErrorCode("taskHasLock", ResManager.loadKDString("当前任务被锁定,可能正在被处理，请稍后再试。",
                    "AbstractApprovalPageUDPlugin_15", "bos-wf-formplugin", new Object[0])));
        }
    }

    /**
     * Completes an approve, reject or terminate decision. It refuses a task that is gone or not
     * displayed, fills audit info if the caller did not, validates the bill except on terminate,
     * and saves it on approve. Only when both checks pass does it record the sign operation and
     * complete the task. A false validation or save result returns silently.
     */
    protected void doAgreeTask(String decisionNumber, String auditMessage, Map<String, Object> variables, Long taskId) {
        Long userId = Long.valueOf(Long.parseLong(RequestContext.get().getUserId()));
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        TaskService taskService = wfService.getTaskService();

        // The existence check uses the task id cached on this page, while completion below uses
        // the taskId argument.
        TaskEntity task =
            (TaskEntity)taskService.getTask(Long.parseLong(getPageCache().get("taskId")));

        if (task == null || !task.isDisplay()) {
            new ResManager();
            throw new WFTaskException(new ErrorCode("taskCompleted",
                ResManager.loadKDString("该任务已被处理。", "AbstractApprovalPageUDPlugin_16",
                    "bos-wf-formplugin", new Object[0])));
        }

        if (variables == null) {
            variables = new HashMap<>();
        }
        AuditTask auditTask = getAuditTaskElements();
        // An auditNumber already in the map means addAuditInfo has run, as in completeTask, so it
        // is not repeated.
        if (variables.get("auditNumber") == null) {
            DecisionOption op = getDecisionOption(auditTask, decisionNumber);
            addAuditInfo(auditMessage, variables, op);
        }
        // A localized audit message set by the caller is kept; anything else is replaced by the
        // plain string.
        Object auditMessageVariables = variables.get("auditMessage");
        if (!(auditMessageVariables instanceof ILocaleString)) {
            variables.put("auditMessage", auditMessage);
        }
        boolean isValidateSuccess = true;
        // The bill validation and save receive only the decision type, decision number and current
        // node, as strings.
        Map<String, String> variableForBill = new HashMap<>();
        variableForBill.put("auditType", (String)variables.get("auditType"));
        variableForBill.put("auditNumber", (String)variables.get("auditNumber"));
        variableForBill.put("CURNODE", getPageCache().get("CURNODE"));
        if (!"terminate".equals(variables.get("auditType"))) {
            isValidateSuccess = validateBillInfo(taskId, variableForBill, auditTask);
        }

        if (isValidateSuccess) {
            Boolean isSaveBillSuccess = Boolean.TRUE;
            if ("approve".equals(variables.get("auditType"))) {
                isSaveBillSuccess = Boolean.valueOf(saveBillInfo(variableForBill, auditTask));
            }

            if (isSaveBillSuccess.booleanValue()) {
                ApprovalPluginUtil.saveSignOperate(getView(), getPageCache().get("entityNumber"));
                // verify is forced to false before handing over to the engine.
                variables.put("verify", Boolean.valueOf(false));
                // The terminal defaults to the request's client type and becomes "device_apptype"
                // when both are present. Example: device "mobile" and apptype "app" give
                // "mobile_app".
                String terminal = RequestContext.get().getClient();
                if (WfUtils.isNotEmptyString(variables.get("device")) &&
                    WfUtils.isNotEmptyString(variables.get("apptype"))) {
                    terminal = String.format("%s_%s", new Object[] {variables.get("device"), variables.get("apptype")});
                }
                variables.put("terminal", terminal);
                wfService.completeTaskForNewPage(taskId, userId, decisionNumber, auditMessage, variables);
            }
        }
    }

    /**
     * Runs the node's configured save operation on the embedded bill, but only for a real bill
     * page (neither a billSummary key nor a "$" summary key) and only when the bill setting
     * reports modified fields and names an operation. Otherwise it returns true without doing
     * anything.
     */
    protected boolean saveBillInfo(Map<String, String> variables, FlowElement flow) {
        Boolean isSaveBillSuccess = Boolean.TRUE;
        String realFormkey = getPageCache().get("realFormKey");

        if (WfUtils.isNotEmpty(realFormkey) && !realFormkey.contains("billSummary") &&
            !realFormkey.endsWith("$")) {

            try {
                if (flow != null) {
                    // flow is cast to AuditTask, so it must be an AuditTask or a subtype when
                    // non-null.
                    BillSetting billSetting = ((AuditTask)flow).getBillSetting();
                    if (billSetting != null && billSetting.isFieldModified() &&
                        WfUtils.isNotEmpty(billSetting.getOperationWhenSave())) {

                        String operation = ((AuditTask)flow).getBillSetting().getOperationWhenSave();

                        isSaveBillSuccess = doBillOperation(operation, variables);
                    }
                }
            } catch (Exception e) {
                throw e;
            }
        }

        return isSaveBillSuccess.booleanValue();
    }

    /**
     * Checks that the task may still be handled and then runs the node's validation for the
     * decision type. A real bill page validates through invokeValidate against the embedded page.
     * A summary or keyless page validates on the server, against the task or an external
     * interface. Returns true when no validation applies.
     */
    protected boolean validateBillInfo(Long taskId, Map<String, String> variables, FlowElement flow) {

        Boolean isSaveBillSuccess = Boolean.TRUE;
        String realFormkey = getPageCache().get("realFormKey");
        String auditType = variables.get("auditType");

        String validateOp = null;
        try {
            String suspensionState = getPageCache().get("SUSPENSIONSTATE");
            String activeState = getPageCache().get("ACTIVESTATE");
            String billno = getPageCache().get("BILLNO");
            String entityNumber = getPageCache().get("entityNumber");
            String businessKey = getPageCache().get("businesskey");
            // validateTaskStatus runs first, so a suspended or inactive task fails before any bill
            // validation.
            TaskHelper.validateTaskStatus(billno, suspensionState, activeState);
            if (WfUtils.isNotEmpty(realFormkey) && !realFormkey.contains("billSummary") &&
                !realFormkey.endsWith("$")) {
                // The node type is compared by exact class name, so only AuditTask and
                // YunzhijiaTask themselves qualify, not other subclasses.
                if (flow != null &&
                    (flow.getClass().getTypeName().equalsIgnoreCase(AuditTask.class.getTypeName()) ||
                    flow.getClass().getTypeName().equalsIgnoreCase(YunzhijiaTask.class.getTypeName()))) {

                    BillSetting billSetting = ((AuditTask)flow).getBillSetting();
                    if (billSetting != null) {
                        validateOp = TaskBehaviorUtil.getValidateByAuditTypeForBillSetting(billSetting, auditType);
                        if (WfUtils.isNotEmpty(validateOp)) {
                            isSaveBillSuccess = Boolean.valueOf(invokeValidate(entityNumber, businessKey, getPageCache()
                                .get("billPageId"), validateOp, variables));
                        }
                    }
                }
            } else if (flow != null &&
                (flow.getClass().getTypeName().equalsIgnoreCase(AuditTask.class.getTypeName()) ||
                flow.getClass().getTypeName().equalsIgnoreCase(YunzhijiaTask.class.getTypeName()))) {

                BillSetting billSetting = ((AuditTask)flow).getBillSetting();
                // Server-side validation needs a task id; without one the method returns true.
                if (billSetting != null && WfUtils.isNotEmpty(taskId)) {
                    validateOp = TaskBehaviorUtil.getValidateByAuditTypeForBillSetting(billSetting, auditType);
                    if (WfUtils.isNotEmpty(validateOp)) {
                        // A value that ExternalInterfaceUtil accepts is run as an external
                        // validation against the freshly loaded bill.
                        if (ExternalInterfaceUtil.isValidValue(validateOp)) {
                            DynamicObject billInfo =
                                BusinessDataServiceHelper.loadSingle(businessKey, entityNumber);
                            return ExternalInterfaceUtil.invokeValidateExtItf(billInfo, validateOp);
                        }
                        // Otherwise the engine runs the validation operation for the task with
                        // idempotency checks ignored; a failed result is shown to the user before
                        // false is returned.
                        variables.put("ignoreIdempotent", String.valueOf(true));
                        WorkflowService wfService =
                            ServiceFactory.getService(WorkflowService.class);
                        OperationResult ret =
                            wfService.getRuntimeService().invokeBusinessOperation(taskId, validateOp, variables);
                        if (!ret.isSuccess())
                            getView().showOperationResult(ret);
                        return ret.isSuccess();
                    }
                }
            }
        } catch (Exception e) {
            throw e;
        }
        return isSaveBillSuccess.booleanValue();
    }

    /**
     * Uses the external-interface validation when the value qualifies, and otherwise runs the
     * value as a bill operation on the embedded page and converts its result.
     */
    private boolean invokeValidate(String entityNumber, String businessKey, String billPageId, String extItfValue, Map<String, String> variable) {
        if (ExternalInterfaceUtil.isValidValue(extItfValue)) {
            DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(businessKey, entityNumber);
            return ExternalInterfaceUtil.invokeValidateExtItf(billInfo, extItfValue);
        }
        return doBillOperation(extItfValue, variable).booleanValue();
    }

    /**
     * Runs a bill operation on the embedded page, records a wf_task log entry naming the
     * operation, and turns the raw result into success or failure.
     */
    protected Boolean doBillOperation(String operation, Map<String, String> variable) {
        try {
            Object result =
                invokeBillOperation(operation, variable, getPageCache().get("entityNumber"),
                    getPageCache().get("businesskey"));
            WfUtils.addLog("wf_task",
                ResManager.loadKDString("执行业务操作", "ApprovalPluginNew_17", "bos-wf-formplugin", new Object[0]),
                operation);
            return getResultForBillOperation(result, operation);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Interprets a bill operation's raw result. It expects a map whose "operationResult" entry
     * holds a serialized OperationResult. A non-map result, a null result or one that cannot be
     * deserialized counts as failure. A failed result with errors worth showing is thrown as a
     * WFBizOperationException; otherwise the result's success flag is returned.
     */
    @SuppressWarnings("unchecked")
    protected Boolean getResultForBillOperation(Object result, String operation) {
        logger.info("ApprovalPluginNew savebill :   " + SerializationUtils.toJsonString(result));

        try {
            if (null != result) {
                if (!(result instanceof Map)) {
                    logger.info("the return value of [ApprovalPluginNew bill operation] is illegal.");
                } else {
                    Map<String, Object> map = (Map<String, Object>)result;
                    String operationResult = (String)map.get("operationResult");
                    Object objectResult =
                        DataEntitySerializer.deSerializerFromString(operationResult,
                            OrmUtils.getDataEntityType(OperationResult.class));
                    if (objectResult == null || !OperationResult.class.isInstance(objectResult))
                        return Boolean.FALSE;
                    OperationResult ret = (OperationResult)objectResult;
                    if (ret != null && !ret.isSuccess()) {
                        StringBuilder sb = new StringBuilder();
                        ErrorLevel errorLevel = null;
                        boolean isRedError = false;
                        boolean isYellowError = false;
                        // Every error or validation message is appended with a trailing space,
                        // whatever its level.
                        List<IOperateInfo> errs = ret.getAllErrorOrValidateInfo();
                        if (errs != null && errs.size() > 0) {
                            for (IOperateInfo info : errs) {
                                // Once a FatalError is seen the flags stop changing; until then
                                // each OperateErrorInfo overwrites them, so the last level seen
                                // decides between error and tip.
                                if (!isRedError && info instanceof OperateErrorInfo) {
                                    errorLevel = ((OperateErrorInfo)info).getLevel();
                                    if (null != errorLevel) {
                                        isRedError = (ErrorLevel.FatalError.getValue() == errorLevel.getValue());
                                        isYellowError = (ErrorLevel.Error.getValue() == errorLevel.getValue());
                                    }
                                }
                                sb.append(info.getMessage()).append(" ");
                            }
                        } else {
                            // With no individual errors, a non-empty overall message is treated as
                            // a plain Error so it is still reported.
                            String cancelMsg = ret.getMessage();
                            if (WfUtils.isNotEmpty(cancelMsg)) {
                                sb.append(cancelMsg);
                                errorLevel = ErrorLevel.Error;
                                isYellowError = true;
                            }
                        }
                        // Only FatalError or Error levels are thrown; the arguments are the joined
                        // text with full-width exclamation marks turned into full-width full
                        // stops, and the level, which dealWithException reads at index 1.
                        if (isRedError || isYellowError) {
                            WFBizOperationException bizErr = new WFBizOperationException(null,
                                WFErrorCode.businessBizOperationError(),
                                new Object[] {sb.toString().replaceAll("！", "。"), errorLevel});
                            bizErr.setOperationResult(ret);
                            throw bizErr;
                        }
                    }

                    // Reached for success, or for a failure that produced no reportable level,
                    // which then returns false.
                    return Boolean.valueOf(ret.isSuccess());
                }
            }
        } catch (Exception e) {
            throw e;
        }
        return Boolean.FALSE;
    }

    /**
     * Marks the completion as an audit abort and reuses the locked approval path, so validation is
     * skipped by audit type terminate but the same lock applies.
     */
    protected void terminateTask(String decOptionNumber, String auditMessage, Map<String, Object> variables, Long taskId) {
        if (variables == null) {
            variables = new HashMap<>();
        }
        variables.put("dynType", "auditAbort");

        agreeTask(decOptionNumber, auditMessage, variables, taskId);
    }

    /**
     * Marks the completion as a dynamic reject and adds the target node only when one is given,
     * then goes through the same locked path as approval.
     */
    protected void rejectTask(String decisionNumber, String auditMessage, String nextNodeId, Map<String, Object> variables, Long taskId) {
        if (variables == null) {
            variables = new HashMap<>();
        }

        if (WfUtils.isNotEmpty(nextNodeId)) {
            variables.put("nextNodeId", nextNodeId);
        }

        variables.put("dynType", "dynReject");

        agreeTask(decisionNumber, auditMessage, variables, taskId);
    }

    /**
     * Adds a comment that always records the reject decision type and result number "Reject", with
     * the caller's result name and message.
     */
    protected void addComment(Long taskId, String resultName, String commentMessage) {
        Comment comment = WorkflowServiceHelper.createNewComment();
        comment.setUserId(Long.valueOf(RequestContext.get().getUserId()));
        comment.setTaskId(taskId);
        comment.setTime(WfUtils.now());
        comment.setAssignee(new LocaleString(RequestContext.get().getUserName()));
        comment.setResultName(new LocaleString(resultName));
        comment.setMessage(new LocaleString(commentMessage));
        comment.setResultNumber("Reject");
        comment.setDecisionType("reject");
        WorkflowServiceHelper.addComment(comment);
    }

    /**
     * Adds a comment whose result name, number and type come from the current node's decision
     * option; the option must exist for decisionNumber.
     */
    protected void addCommentByDecisionNumber(Long taskId, String decisionNumber, String commentMessage) {
        Comment comment = WorkflowServiceHelper.createNewComment();
        comment.setUserId(Long.valueOf(RequestContext.get().getUserId()));
        comment.setTaskId(taskId);
        comment.setTime(WfUtils.now());
        comment.setAssignee(new LocaleString(RequestContext.get().getUserName()));
        comment.setMessage(new LocaleString(commentMessage));
        AuditTask auditTask = getAuditTaskElements();
        DecisionOption op = getDecisionOption(auditTask, decisionNumber);
        comment.setResultName(new LocaleString(op.getName()));
        comment.setResultNumber(op.getNumber());
        comment.setDecisionType(op.getAuditType());
        WorkflowServiceHelper.addComment(comment);
    }

    /**
     * Computes the allowed next-person range for the given node with the task's execution and
     * caches the related values through ParticipantRangeUtil. The "allow_list_new" entry for this
     * node is dropped from the returned map. Returns null when there is no approval page cache or
     * no execution.
     */
    public Map<String, String> getPersonRangeForAllowNextPerson(String taskDefinitionKey) {
        Map<String, String> personRangeMap = null;
        IPageCache pageCache = getApprovalPageCache();
        if (null != pageCache) {
            Long processDefinitionId = Long.parseLong(pageCache.get("processDefinitionId"));
            Long processInstanceId = Long.parseLong(pageCache.get("processInstanceId"));

            UserTask element =
                ParticipantRangeUtil.getFlowElement(processDefinitionId, processInstanceId,
                    taskDefinitionKey, null);

            WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
            VariableScope taskExecution =
                wfService.getTaskService().getTaskExecutionById(
                    Long.parseLong(pageCache.get("taskId")));
            if (null != taskExecution) {
                personRangeMap =
                    ParticipantRangeUtil.setPageCacheForAllowNextPerson(element, taskExecution,
                        taskDefinitionKey, pageCache.get("businesskey"));
                if (WfUtils.isNotEmptyForMap(personRangeMap)) {
                    personRangeMap.remove("btnAllowNextPerson_allow_list_new" + taskDefinitionKey);
                }
            }
        }
        return personRangeMap;
    }

    /**
     * Loads the task's audit-point instances when the node has an audit-point model that matches.
     * Automatic checks marked immediate are recalculated unless the page was opened from history,
     * and the instance is saved with the new result, failure reason and description. Other types
     * are left as stored.
     */
    public List<AuditPointInstanceEntity> getAuditPoint() {
        List<AuditPointInstanceEntity> auditPointIntances = null;
        IPageCache pageCache = getApprovalPageCache();
        if (null != pageCache) {
            String taskIdStr = pageCache.get("taskId");
            if (WfUtils.isNotEmpty(taskIdStr)) {
                Long taskId = Long.valueOf(taskIdStr);
                AuditTask auditTask = getAuditTaskElements();
                if (null != auditTask) {
                    AuditPointModel auditPointModel = auditTask.getAuditPointModel();
                    if (auditPointModel != null && auditPointModel.isAuditPointWhenMatch()) {
                        WorkflowService wfService =
                            ServiceFactory.getService(WorkflowService.class);
                        auditPointIntances =
                            wfService.getTaskService().getAuditPointInstancesByTaskId(taskId);
                        if (WfUtils.isNotEmptyForCollection(auditPointIntances)) {
                            for (AuditPointInstanceEntity auditPointIntance : auditPointIntances) {
                                String type = auditPointIntance.getType();
                                ILocaleString description = auditPointIntance.getDescription();

                                switch (type) {
                                    // Only automatic checks are recalculated; text reminders,
                                    // manual checks and untyped points continue unchanged.
                                    case "automaticchecks":
                                        ILocaleString failedReason = auditPointIntance.getFailedReason();
                                        String checkResult = auditPointIntance.getCheckResult();

                                        if (auditPointIntance.isImmediately() &&
                                            !Boolean.parseBoolean(pageCache.get("fromHistory"))) {
                                            TaskEntity taskEntity =
                                                (TaskEntity)wfService.getTaskService().getTask(taskId);
                                            RepositoryService service = wfService.getRepositoryService();
                                            // The condition key ties the recalculation to this
                                            // node's number and the auditPoint scene.
                                            String key =
                                                ConditionUtil.getConInstKey(auditTask.getNumber(), "auditPoint");
                                            Map<String, Object> resultAndFailedReason =
                                                service.calculateAuditPointCheckResult(auditPointIntance
                                                    .getBusinessRule(), taskEntity, key);
                                            Boolean isPassed = (Boolean)resultAndFailedReason.get("isPassed");
                                            String exceptionMessage =
                                                (String)resultAndFailedReason.get("failedReason");
                                            AuditPointInstanceEntity auditPointInstanceEntity =
                                                (AuditPointInstanceEntity)service.findEntityById(
                                                    auditPointIntance.getId(), "wf_auditpointinstance");
                                            // A pass stores the APPROVE result number; a failure
                                            // stores FAILED and then works out a reason.
                                            if (isPassed.booleanValue()) {
                                                checkResult = AuditPointCheckResult.APPROVE.getNumber();
                                                auditPointInstanceEntity.setCheckResult(checkResult);
                                            } else {
                                                checkResult = AuditPointCheckResult.FAILED.getNumber();
                                                auditPointInstanceEntity.setCheckResult(checkResult);
                                                if (!WfUtils.isEmpty(exceptionMessage)) {
                                                    // Failure text longer than 2000 characters is cut to
                                                    // its first 1999. Example: a 2500-character message
                                                    // keeps characters 0 to 1998.
                                                    if (exceptionMessage.length() > 2000) {
                                                        exceptionMessage = exceptionMessage.substring(0, 1999);
                                                    }
                                                    failedReason = WfUtils.getMultiLangValue(exceptionMessage);
                                                } else {
                                                    // Without an exception message the reason comes from
                                                    // the instance's failure-reason expression, parsed
                                                    // against the bill once per language and cut the
                                                    // same way.
                                                    ILocaleString failedReasonExpression =
                                                        auditPointInstanceEntity.getFailedReasonExpression();
                                                    if (WfUtils.isNotEmpty(failedReasonExpression)) {
                                                        for (String langKey : failedReasonExpression.keySet()) {
                                                            String failedReasonParsed =
                                                                service.getBillExpressionParsedValue(taskEntity
                                                                    .getBusinessKey(), taskEntity.getEntityNumber(),
                                                                    failedReasonExpression.get(langKey), taskEntity);
                                                            if (failedReasonParsed.length() > 2000) {
                                                                failedReasonParsed = failedReasonParsed.substring(0, 1999);
                                                            }
                                                            failedReason.setItem(langKey, failedReasonParsed);
                                                        }
                                                        auditPointInstanceEntity.setFailedReason(failedReason);
                                                    }
                                                }
                                            }
                                            ILocaleString descriptionExpression =
                                                auditPointIntance.getDescriptionExpression();
                                            if (WfUtils.isNotEmpty(descriptionExpression)) {
                                                for (String langKey : descriptionExpression.keySet()) {
                                                    String descriptionParsed =
                                                        service.getBillExpressionParsedValue(taskEntity.getBusinessKey(),
                                                            taskEntity.getEntityNumber(),
                                                            descriptionExpression.get(langKey), taskEntity);
                                                    // Parsed descriptions longer than 510 characters are
                                                    // cut to their first 509.
                                                    if (descriptionParsed.length() > 510) {
                                                        descriptionParsed = descriptionParsed.substring(0, 509);
                                                    }
                                                    description.setItem(langKey, descriptionParsed);
                                                }
                                                auditPointInstanceEntity.setDescription(description);
                                            }

                                            // The recalculated entity is saved right away, so
                                            // opening the page persists fresh check results.
                                            service.saveOrUpdateEntity(auditPointInstanceEntity);
                                            auditPointIntance = auditPointInstanceEntity;
                                        }
                                        continue;

                                    case "textreminder":
                                    case "":
                                    case "manualchecks":
                                    default:
                                        continue;
                                }
                            }
                        }
                    }
                }
            }
        }
        return auditPointIntances;
    }

    /**
     * Shows the outcome of an operation and closes or dims the page. A null message gets a default
     * success text unless the isClose flag is cached. The progress-bar view path is used for pages
     * opened with fromyzj, for email links with ado "view" on an existing task, and for apptype
     * "wl"; everything else uses showClosePageNormal.
     */
    protected void showClosePage(String message) {
        FormShowParameter parameter = getView().getFormShowParameter();
        String isCloseStr = getPageCache().get("isClose");
        boolean isClose =
            WfUtils.isEmpty(isCloseStr) ? false : Boolean.parseBoolean(isCloseStr);
        if (null == message && !isClose) {
            message = ResManager.loadKDString("操作成功。", "ApprovalPagePluginNew_24", "bos-wf-formplugin",
                new Object[0]);
        }
        Object opParamYzj = parameter.getCustomParam("fromyzj");
        Object opParamEmail = parameter.getCustomParam("ado");
        boolean isTaskExist =
            WfUtils.isEmpty(getPageCache().get("isTaskExist")) ? false :
                Boolean.parseBoolean(getPageCache().get("isTaskExist"));
        if (WfUtils.isNotEmptyString(opParamYzj) || (
            WfUtils.isNotEmptyString(opParamEmail) && "view".equals(opParamEmail) && isTaskExist) ||
            isFromWeLink()) {
            showClosePageForView(message);

        } else {
            showClosePageNormal(message);
        }
    }

    /**
     * True only when the form's custom parameters carry apptype "wl".
     */
    protected boolean isFromWeLink() {
        FormShowParameter parameter = getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        if (WfUtils.isNotEmptyForMap(customParams)) {
            Object customParamValue = customParams.get("apptype");
            return (WfUtils.isNotEmptyString(customParamValue) && "wl".equals(customParamValue));
        }
        return false;
    }

    /**
     * Instead of closing, the message is cached under successMsg and the progress bar is shown and
     * started; other handling of the bar then shows it.
     */
    protected void showClosePageForView(String message) {
        getPageCache().put("successMsg", message);
        getView().setVisible(Boolean.TRUE, new String[] {"progressbarap"});
        ProgressBar progressBar = (ProgressBar)getView().getControl("progressbarap");
        if (null != progressBar)
            progressBar.start();
    }

    /**
     * With a device parameter, the message is shown and then either the browser window closes (PC
     * with closeType closeWin) or the progress-bar path is taken. Without one, the message goes to
     * the parent only when that parent is wf_msg_center, and the page closes without an
     * unsaved-changes prompt.
     */
    protected void showClosePageNormal(String message) {
        FormShowParameter parameter = getView().getFormShowParameter();
        Object device = parameter.getCustomParam("device");
        if (null != device) {
            if (WfUtils.isNotEmpty(message)) {
                getView().showSuccessNotification(message);
            }
            String closeType = (String)parameter.getCustomParam("closeType");
            if ("pc".equalsIgnoreCase(device.toString()) && "closeWin"
                .equalsIgnoreCase(closeType)) {
                ApprovalPluginUtil.closeExploreWindow(getView());

            } else {
                showClosePageForView(message);
            }
        } else {
            if (WfUtils.isNotEmpty(message)) {
                String parentFormId = getView().getFormShowParameter().getParentFormId();
                if ("wf_msg_center".equals(parentFormId)) {
                    IFormView parentView = getView().getParentView();
                    if (null != parentView) {
                        parentView.showSuccessNotification(message);
                    }
                }
            }
            getModel().setDataChanged(false);
            getView().close();
        }
    }

    /**
     * Checks through CoordinateRecordUtil whether the current user is still a participant or
     * coordinator of the cached task, and optionally shows a tip when not; an empty task id is
     * passed as null.
     */
    protected boolean canDoOperation(String entityName, boolean isShowTips) {
        String taskId = getPageCache().get("taskId");
        boolean isParticipant =
            CoordinateRecordUtil.isParticipant(
                WfUtils.isEmpty(taskId) ? null : Long.valueOf(taskId),
                RequestContext.get().getUserId(), new String[] {"participant", "coordinate"}, entityName);

        if (!isParticipant && isShowTips) {
            getView().showTipNotification(
                ResManager.loadKDString("您已经不是任务的处理人，不能进行操作。", "ApprovalPluginNew_44",
                    "bos-wf-formplugin", new Object[0]));
        }

        return isParticipant;
    }

    /**
     * Fills the decision fields that completion needs: auditNumber, auditName, auditType,
     * auditMessage, CURNODE, apptype and device. The decision name is taken from the process
     * instance's multi-language values when available, with the option's own name as fallback.
     */
    protected void addAuditInfo(String auditMessage, Map<String, Object> params, DecisionOption op) {
        params.put("auditNumber", op.getNumber());
        Object decisionName = null;
        AuditTask auditTask = getAuditTaskElements();
        if (null != auditTask) {
            // The multi-language key combines the node id and the option id.
            String multiKey =
                BpmnModelUtil.getDecisionNameMultiKey(auditTask.getId(), op.getId());
            IPageCache pageCache = getApprovalPageCache();
            if (null != pageCache) {
                Long processInstanceId =
                    WfUtils.normalizeId(pageCache.get("processInstanceId"));
                decisionName =
                    BpmnModelUtil.getMultiLangFieldValue(processInstanceId, multiKey, op.getName());
            }
        }

        if (null == decisionName) {
            decisionName = op.getName();
        }

        params.put("auditName", decisionName);
        params.put("auditType", op.getAuditType());
        // A localized audit message already in params wins over the plain string.
        Object auditMessageVariables = params.get("auditMessage");
        if (!(auditMessageVariables instanceof ILocaleString)) {
            params.put("auditMessage", auditMessage);
        }

        params.put("CURNODE", getPageCache().get("CURNODE"));

        // Expects the serialized form show parameter in this page's cache with a CustomParams map;
        // its apptype and device feed the terminal name in doAgreeTask.
        String formShowParameter = getPageCache().get("FormShowParameter");
        Map<String, Map<String, String>> mapData =
            (Map<String, Map<String, String>>)SerializationUtils.fromJsonString(formShowParameter, Map.class);
        Object apptype = mapData.get("CustomParams").get("apptype");
        String device = mapData.get("CustomParams").get("device");
        params.put("apptype", apptype);
        params.put("device", device);
    }

    /**
     * Collects the named field's attachments and stores them as JSON under procAttachInfos;
     * nothing is added for an empty key or an empty field.
     */
    protected void addAttachment(String attachmentKey, Map<String, Object> variables) {
        if (WfUtils.isNotEmpty(attachmentKey)) {
            List<Map<String, Object>> procAttachInfos = getAttachmentInfos(attachmentKey);
            if (WfUtils.isNotEmptyForCollection(procAttachInfos)) {
                variables.put("procAttachInfos", SerializationUtils.toJsonString(procAttachInfos));
            }
        }
    }

    /**
     * Converts per-node participant choices into the dynParticipant JSON list. Example: node N1
     * with user ids [1, "", 2] gives {nodeId: N1, userIds: "1,2"}. Nodes with no non-empty ids are
     * left out, and nothing is written when the list ends up empty.
     */
    public void addDynParticipant(List<DynamicParticipateModel> dynamicParticipateModels, Map<String, Object> variables) {
        if (WfUtils.isNotEmptyForCollection(dynamicParticipateModels)) {
            List<Map<String, String>> dynParticipantList = new ArrayList<>(dynamicParticipateModels.size());
            Map<String, String> dynParticipantMap = null;
            StringBuilder userIdSb = null;
            List<Object> userIds = null;

            for (DynamicParticipateModel model : dynamicParticipateModels) {
                userIdSb = new StringBuilder();
                userIds = model.getUserIds();
                if (WfUtils.isNotEmptyForCollection(userIds)) {
                    for (Object userId : userIds) {
                        if (WfUtils.isNotEmptyString(userId)) {
                            userIdSb.append(userId.toString()).append(",");
                        }
                    }
                }
                if (WfUtils.isNotEmptyString(userIdSb)) {
                    dynParticipantMap = new HashMap<>(1);
                    dynParticipantMap.put("nodeId", model.getNodeId());
                    dynParticipantMap.put("userIds", userIdSb.substring(0, userIdSb.length() - 1));
                    dynParticipantList.add(dynParticipantMap);
                }
            }
            if (WfUtils.isNotEmptyForCollection(dynParticipantList)) {
                variables.put("dynParticipant", SerializationUtils.toJsonString(dynParticipantList));
            }
        }
    }

    /**
     * Sets the same priority on every listed node as dynNodeInfo JSON. Example: URGENCY with [n1,
     * n2] gives {"n1":{"priority":"urgency"},"n2":{"priority":"urgency"}}. Any other level, or no
     * nodes, writes nothing.
     */
    protected void addPriorityForCompleteTask(String level, List<String> nodeIds, Map<String, Object> variables) {
        String priority = null;

        if ("URGENCY".equals(level)) {
            priority = "urgency";
        } else if ("IMPORTANT".equals(level)) {
            priority = "important";
        }

        if (priority != null && WfUtils.isNotEmptyForCollection(nodeIds)) {
            Map<String, Object> nodeInfoDetail = new HashMap<>(1);
            nodeInfoDetail.put("priority", priority);

            Map<String, Object> dynNodeInfo = new HashMap<>(nodeIds.size());

            for (String nodeId : nodeIds) {
                dynNodeInfo.put(nodeId, nodeInfoDetail);
            }

            if (WfUtils.isNotEmptyForMap(dynNodeInfo)) {
                variables.put("dynNodeInfo", SerializationUtils.toJsonString(dynNodeInfo));
            }
        }
    }

    /**
     * Unlike addPriorityForCompleteTask, an unknown level still writes the priority key, with a
     * null value.
     */
    protected void addPriorityForOperate(String level, Map<String, Object> variables) {
        String taskLevel = null;

        if ("URGENCY".equals(level)) {
            taskLevel = "urgency";
        } else if ("IMPORTANT".equals(level)) {
            taskLevel = "important";
        }

        variables.put("priority", taskLevel);
    }

    /**
     * Turns the cached modify-person result into the dynParticipant JSON list, one entry per node
     * with its user ids joined by commas. This replaces any dynParticipant already in the
     * variables.
     */
    @SuppressWarnings("unchecked")
    protected void addModifyPerson(Map<String, Object> variables) {
        String participantVariable = getPageCache().get("participantVariable");
        if (StringUtils.isNotBlank(participantVariable)) {
            Map<String, List<String>> selectRowInfo =
                (Map<String, List<String>>)SerializationUtils.fromJsonString(participantVariable, Map.class);
            List<Map<String, String>> returnInfo = new ArrayList<>(selectRowInfo.size());
            for (Map.Entry<String, List<String>> entry : selectRowInfo.entrySet()) {
                Map<String, String> map = new HashMap<>();
                StringBuilder userIdBuilder = new StringBuilder();
                String nodeId = entry.getKey();
                List<String> userIds = entry.getValue();
                for (String userId : userIds) {
                    userIdBuilder.append(userId);
                    userIdBuilder.append(',');
                }

                map.put("nodeId", nodeId);
                map.put("userIds", userIdBuilder.substring(0, userIdBuilder.length() - 1));
                returnInfo.add(map);
            }
            if (0 != returnInfo.size()) {
                variables.put("dynParticipant", SerializationUtils.toJsonString(returnInfo));
            }
        }
    }

    public String getTaskNotExistInfo() {
        return ApprovalPluginUtil.getTaskNotExistInfo(getPageCache().get("taskNotExistReason"));
    }

    /**
     * Opens a form with rights and licence checks switched off, logging the parameter first.
     */
    public void showForm(FormShowParameter parameter) {
        parameter.setHasRight(true);
        parameter.getCustomParams().put("isIgnoreLicense", Boolean.TRUE);
        logger.info("showForm-parameters:" + parameter);
        getView().showForm(parameter);
    }

    public void addRejectNodeIdForCompleteTask(String nextNodeId, Map<String, Object> variables) {
        variables.put("nextNodeId", nextNodeId);
    }

    /**
     * Page id of the hosting approval page; getApprovalPageCache throws when this is empty.
     */
    public abstract String getApprovalPageId();

    /**
     * Page id of the embedded bill page, used as the target of bill operations and of forwarded
     * client actions.
     */
    public abstract String getBillPageId();

    /**
     * Decides PC versus mobile behaviour in getTaskHandleParam and showAdvAppSchemeInfo.
     */
    public abstract boolean isPCShow();

    /**
     * Dispatches layout events to the listener methods by the event's exact class name, so
     * subclasses of these event types fall through unhandled. A cancelled before-submit event is
     * not forwarded, and a null event is ignored.
     */
    public void customEvent(CustomEventArgs e) {
        if (e == null)
            return;
        switch (e.getClass().toString()) {
            case "class kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForApprovalCustomEvent":
                afterCreatNewDataForApprovalCustomEvent((AfterCreatNewDataForApprovalCustomEvent)e);
                break;
            case "class kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForCoordinateCustomEvent":
                afterCreatNewDataForCoordinateCustomEvent((AfterCreatNewDataForCoordinateCustomEvent)e);
                break;
            case "class kd.bos.workflow.taskcenter.plugin.udlayout.entity.BeforeSubmitCustomEvent":
                BeforeSubmitCustomEvent event = (BeforeSubmitCustomEvent)e;
                if (!event.isCancel()) {
                    beforeSubmitCustomEvent(event);
                }
                break;
            case "class kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterSubmitCustomEvent":
                afterSubmitCustomEvent((AfterSubmitCustomEvent)e);
                break;
            case "class kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForHandledCustomEvent":
                afterCreatNewDataForHandledApprovalCustomEvent((AfterCreatNewDataForHandledCustomEvent)e);
                break;
        }
    }

    /**
     * Each service getter looks up WorkflowService afresh and returns one of its sub-services.
     */
    protected RepositoryService getRepositoryService() {
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        return wfService.getRepositoryService();
    }

    protected HistoryService getHistoryService() {
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        return wfService.getHistoryService();
    }

    protected TaskService getTaskService() {
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        return wfService.getTaskService();
    }

    /**
     * Builds the next-node text for one entry from getNextUserTaskNode. Without a FlowElement it
     * returns the pending text. An audit-type node lists its users by the node's display rule, for
     * example "Review：A,B; ", or "Review ; " when no users are listed. Other nodes give "Name;".
     */
    public String getNextNodeText(Map<String, Object> nextNodeMap, long taskId) {
        final Object nextNodeObject = nextNodeMap.get("nextNode");

        if (!(nextNodeObject instanceof FlowElement)) {
            return ResManager.loadKDString("待定（无下一步节点）", "AbstractApprovalPageUDPlugin_4",
                "bos-wf-formplugin", new Object[0]);
        }
        final FlowElement flowElement = (FlowElement)nextNodeObject;
        String type = flowElement.getType();
        if (WfUtils.isAuditTypeNode(type)) {
            UserTask nextNode = (UserTask)nextNodeMap.get("nextNode");
            StringBuilder nextNodeText = new StringBuilder();
            DynamicObjectCollection users =
                (DynamicObjectCollection)nextNodeMap.get("users");
            ParticipatantModel participant = nextNode.getParticipant();
            String displayInfo = null;
            if (participant != null) {
                displayInfo = participant.getDisplayInfo();
            }
            // The task's execution lets the display rule resolve values against the running
            // process.
            VariableScope execution = getTaskService().getTaskExecutionById(taskId);
            if (users != null && !users.isEmpty()) {
                List<Long> userIdList = new LinkedList<>();
                for (DynamicObject user : users)
                    userIdList.add(Long.valueOf(user.getLong("id")));
                nextNodeText = getNextNodeText(displayInfo, execution, userIdList);
            }
            // The trailing comma from getNextNodeText is trimmed before the full-width colon form
            // is built.
            return WfUtils.isEmpty(nextNodeText.toString()) ? (nextNode.getName() + " ; ") : (nextNode
                .getName() + "：" + nextNodeText.substring(0, nextNodeText.length() - 1) + "; ");
        }
        return String.valueOf(flowElement.getName()) + ";";
    }

    /**
     * Renders each user through the repository's participant display rule in the request language
     * and joins the non-empty results, each followed by a comma that callers trim. Each user costs
     * one bos_user query.
     */
    protected StringBuilder getNextNodeText(String displayInfo, VariableScope execution, List<Long> userIdList) {
        StringBuilder nextNodeText = new StringBuilder();
        String entitynumber = getPageCache().get("entitynumber");
        String businesskey = getPageCache().get("businesskey");
        // The display-setting switch is read once and applied to every user.
        boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
        for (Long userId : userIdList) {
            DynamicObject userDynamic = QueryServiceHelper.queryOne("bos_user",
                "id,name,entryentity.position,entryentity.dpt,simplepinyin,fullpinyin,number,usertype,phone,email", new QFilter[] {
                new QFilter("id", "=", userId)});

            RepositoryService repositoryService =
                ServiceFactory.getService(WorkflowService.class).getRepositoryService();
            Object expression =
                repositoryService.getParticipantDisplayValue(userDynamic, execution, RequestContext
                    .get().getLang().toString(), displayInfo, entitynumber, businesskey, isDisplaySetting);
            if (WfUtils.isNotEmpty((String)expression))
                nextNodeText.append(expression).append(',');
        }
        return nextNodeText;
    }

    /**
     * Unlike getAttachmentInfos this returns an empty list for no attachments, omits the name when
     * base data is missing, and saves no temporary attachments.
     */
    protected List<Map<String, Object>> getAttachmentInfoList(DynamicObjectCollection attachments) {
        List<Map<String, Object>> attachmentInfoList = new ArrayList<>();
        for (DynamicObject attachment : attachments) {
            Map<String, Object> procAttachInfo = new HashMap<>(2);
            Long attachmentId = Long.valueOf(attachment.getLong("fbasedataid_id"));
            procAttachInfo.put("attachmentId", attachmentId);
            DynamicObject dynamicObject = (DynamicObject)attachment.get("fbasedataid");
            if (dynamicObject != null) {
                ILocaleString attachmentName = dynamicObject.getLocaleString("name");
                procAttachInfo.put("attachmentName", attachmentName);
            }
            attachmentInfoList.add(procAttachInfo);
        }
        return attachmentInfoList;
    }

    /**
     * The sign is delegated to ApprovalPluginUtil for the current audit node.
     */
    protected boolean doSignOperate(String entityNumber, String businessKey, String signOperateCallBackId) {
        return ApprovalPluginUtil.doSignOperate(getAuditTaskElements(), getView(), entityNumber, businessKey);
    }

    public boolean isSignCallBackSucess(SignCallbackEvent evt) {
        return ApprovalPluginUtil.isSignCallBackSucess(evt, getView());
    }

    /**
     * True only when the cached suspension state equals the SUSPENDED code.
     */
    protected boolean isManualSuspend() {
        boolean isManualSuspend = false;
        String suspensionState = getPageCache().get("SUSPENSIONSTATE");

        if (WfUtils.isNotEmpty(suspensionState) &&
            ManagementConstants.SUSPENDED.getStateCode().equals(suspensionState)) {
            isManualSuspend = true;
        }

        return isManualSuspend;
    }

    /**
     * Adds the reject-and-go-back setting and the user's choice as strings, only for an audit task
     * that is not a YunzhijiaTask.
     */
    public void addRejectBackToNodeForCompleteTask(boolean rejectBackToNode, Map<String, Object> variables) {
        AuditTask auditTask = getAuditTaskElements();

        if (null != auditTask && !(auditTask instanceof YunzhijiaTask)) {
            variables.put("allowRejectAndGoBack", String.valueOf(auditTask.isAllowRejectAndGoBack()));
            variables.put("rejectBackToNode", String.valueOf(rejectBackToNode));
        }
    }

    /**
     * Offers rejecting back to this node only for a reject decision on an audit task (not a
     * YunzhijiaTask) that allows it, when both the source and target nodes have fork-join models
     * with equal fork structures.
     */
    protected boolean showRejectBackToNode(String auditType, String nextNodeId) {
        Long processDefinitionId = WfUtils.normalizeId(getPageCache().get("processDefinitionId"));
        Long processInstanceId = WfUtils.normalizeId(getPageCache().get("processInstanceId"));
        String srcNodeId = getPageCache().get("taskDefinitionKey");

        RepositoryService repositoryService = WfUtils.getWfService().getRepositoryService();
        BpmnModel bpmnModel = repositoryService.getBpmnModel(processDefinitionId, processInstanceId);

        AuditTask auditTask = (AuditTask)bpmnModel.getFlowElement(srcNodeId);

        Map<String, NodeForkJoinModel> models = bpmnModel.getMainProcess().getForkJoinModels();

        if (null != auditTask && !(auditTask instanceof YunzhijiaTask) &&
            auditTask.isAllowRejectAndGoBack() && "reject".equals(auditType) && srcNodeId != null &&
            nextNodeId != null && models.get(srcNodeId) != null && models.get(nextNodeId) != null &&
            models.get(srcNodeId).getForkStructure().equals(models
            .get(nextNodeId).getForkStructure())) {
            return true;
        }

        return false;
    }

    /**
     * Sensitive-field form handling is delegated to ApprovalPluginUtil.
     */
    protected Boolean senstiveFieldChangeShowForm(IFormView view, IFormPlugin form, TaskService taskService, String decisionStr, String scene, String nodeType) {
        return ApprovalPluginUtil.senstiveFieldChangeShowForm(view, form, taskService, decisionStr, scene, nodeType);
    }

    /**
     * The sensitive-field dialog's returned data is written into the given page cache by
     * ApprovalPluginUtil.
     */
    protected boolean setCloseSensitiveFieldPageData(Object returnData, IPageCache pageCache) {
        return ApprovalPluginUtil.setCloseSensitiveFieldPageData(returnData, pageCache);
    }
}
