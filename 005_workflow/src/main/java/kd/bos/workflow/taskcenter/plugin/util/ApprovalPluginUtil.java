/*
 * Static helpers that approval form plugins call to open, close and refresh approval pages,
 * withdraw tasks and send reminders through the workflow TaskService, hide bill toolbar buttons,
 * filter users picked for added signers, and collect approval-record openIds. They also drive
 * client data signing and sensitive-field checks. Several helpers share state only through the
 * view's IPageCache. isSignCallBackSucess writes "sign", "signTextsStr" and "clearTextStr", which
 * saveSignOperate later reads back. setCloseSensitiveFieldPageData sets the callback flag that
 * makes the next senstiveFieldChangeShowForm call return at once. Bill-control hiding walks the
 * control tree recursively and sorts matched buttons into top-level and card-entry lists before
 * hiding them.
 */
package kd.bos.workflow.taskcenter.plugin.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.ca.SignService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ca.VerifySignInfo;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.form.ClientMethodResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.SignCallbackEvent;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.MenuItem;
import kd.bos.form.control.Toolbar;
import kd.bos.form.operate.SignOperateCallback;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.utils.personalSetting.MessageBussinessInfo;
import kd.bos.message.utils.personalSetting.MessageBussinessPublishUtil;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.MobileFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.ca.SignServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BillSetting;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SensitiveFieldInfo;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.component.approvalrecord.ApprovalAttachmentInfo;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.BillPagePluginUtil;
import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.AgentTaskHandleContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.util.DynamicObjectJsonSerializer;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.util.MessageUtils;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.archive.ArchiveFormService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.taskcenter.plugin.validate.AddPersonFiltersCustomEvent;

/**
 * Every member is static and the class keeps no per-call state, so each helper depends only on its
 * arguments, the view it is given and the services it looks up.
 */
public class ApprovalPluginUtil {

    private static Log logger = LogFactory.getLog(ApprovalPluginUtil.class);
    /**
     * 流程助手前端列表页标识
     */
    private static final String WF_MOBILELIST_MOB = "wf_mobilelist_mob";
    /**
     * 关闭页面后显示页面标识key
     */
    public final static String DEVICE = "device";
    /**
     * Custom-param key read by showAfterClosePage; its value is only honoured when it is non-empty
     * and parses as the boolean true.
     */
    public final static String FROMYZJ = "fromyzj";
    private final static String OPERATION = "operation";
    public final static String AUDITTYPE_BILLSAVE = "audittype_billsave";
    /**
     * 业务参数 TASKENTITY
     */
    public final static String TASKENTITY = "taskEntity";
    public final static String ONLYVIEW = "onlyView";
    /**
     * 页面参数type
     */
    public final static String TYPE = "TYPE";
    public final static String BILLSUMMARY = "billSummary";
    /**
     * Key whose value is a comma-separated list of user ids, both in the maps handed to
     * getNotRepeatDataForUser and in the map it returns.
     */
    public static final String RETURN_DATA_USERID = "returnDataUserId";
    /**
     * Companion key for the comma-separated user names; position n in this list must name the user
     * at position n in the id list.
     */
    public static final String RETURN_DATA_USERNAME = "returnDataUserName";
    public static final String AVATAR = "avatar";
    /**
     * Key under which getNotRepeatDataForUser stores its message about dropped users; the value is
     * null when nothing was dropped.
     */
    public static final String ERRORTIPS = "errorTips";
    /**
     * 敏感字段缓存
     */
    private static final String WFSENSITIVECALLBACKFLAG = "WfSensitiveCallBackFlag";

    /**
     * 数据签名-验签
     */
    public static final String DATASIGNEDVERIFY = "dataSignedVerify";
    /**
     * 数据签名-添加签名
     */
    public static final String DATASIGNEDADD = "dataSignedAdd";

    /**
     * Parses a JSON object of node entries and joins its values with a full-width comma. For
     * example, {"a":"Review","b":"Pay"} gives "Review，Pay", in the map's iteration order. Blank
     * input returns an empty builder. The builder is returned rather than a String so callers can
     * keep appending to it.
     */
    public static StringBuilder getAssignNodeNames(String nodeNames) {
        StringBuilder nodeNameBuilder = new StringBuilder();
        if (StringUtils.isNotBlank(nodeNames)) {
            Map<String, String> nextNodeObject = (Map<String, String>)SerializationUtils.fromJsonString(nodeNames, Map.class);
            for (Map.Entry<String, String> entry : nextNodeObject.entrySet()) {
                String nodeName = entry.getValue();
                nodeNameBuilder.append(nodeName);
                nodeNameBuilder.append('，');
            }
            // 去掉末尾的分隔符
            if (nodeNameBuilder.length() > 0) {
                // Drops the '，' that follows the last value; the length check covers a JSON object
                // with no entries, which appends nothing.
                nodeNameBuilder.deleteCharAt(nodeNameBuilder.length() - 1);
            }
        }
        return nodeNameBuilder;
    }

    /**
     * 根据单据加载手机端页面或表单
     * @param showType 打开类型 @ShowType
     * @param formId 表单Id
     * @param customParam 参数
     * @param captain 标题
     * @param pluginName 回调插件
     * @param callBackId 回调标识
     * @param formView 视图 {@IFormView}
     */
    public static void showMobileFormByClickEvent(ShowType showType, String formId, Map<String, Object> customParam,
        String captain, String pluginName, String callBackId, IFormView formView) {
        MobileFormShowParameter para_base = new MobileFormShowParameter();
        para_base.getOpenStyle().setShowType(showType);
        para_base.setFormId(formId);
        // Each optional argument is applied only when non-null, so a null leaves the parameter's
        // default in place.
        if (null != customParam) {
            para_base.setCustomParams(customParam);
        }
        if (null != captain) {
            para_base.setCaption(captain);
        }
        // The close callback is registered only when a callback id is given; pluginName is not
        // checked on its own.
        if (null != callBackId) {
            para_base.setCloseCallBack(new CloseCallBack(pluginName, callBackId));
        }
        formView.showForm(para_base);
    }

    /**
     * 审批提交成功后，展示页面处理
     * @param formView
     */
    public static void showAfterClosePage(IFormView formView) {
        // The DEVICE custom param chooses the path. When it is present, the page closes the
        // browser window or replaces the home page with the process-assistant list. When it is
        // absent, the parent is told to refresh and this view is closed.
        Map<String, Object> customParams = formView.getFormShowParameter().getCustomParams();
        Object device = customParams.get(DEVICE);
        if (null != device) {
            Object fromyzj = customParams.get(FROMYZJ);
            // The fromyzj flag must be non-empty and parse as true; any other text, such as "yes",
            // counts as false and leads to closeExploreWindow.
            if (WfUtils.isNotEmptyString(fromyzj) && Boolean.parseBoolean(fromyzj.toString())) {
                if (WfConfigurationUtil.getReturnToYjzTodo() && "phone".equals((String)customParams.get("source"))) {
                    closeExploreWindow(formView);
                } else {
                    showProcessAssistantPage(formView);
                }
            } else {
                closeExploreWindow(formView);
            }
        } else {
            // With no device param, the parent receives {operation: "refresh"} through
            // returnDataToParent before the close, so its close callback can see this map.
            Map<String, Object> map = new HashMap<>();
            map.put(OPERATION, "refresh");
            formView.returnDataToParent(map);
            logger.info("流程助手关闭页面，参数传递map:" + map);
            formView.close();
        }
    }

    /**
     * 通知客户端关闭当前窗口
     * @param formView
     */
    public static void closeExploreWindow(IFormView formView){
        logger.debug("向客户端发送一个关闭窗口的指令+pageid:"+formView.getPageId());
        Map<String, Object> arg = new HashMap<>();
        arg.put("pageId",formView.getPageId());
        // Queues a client action carrying the page id; this does not close the server-side view
        // itself.
        formView.getService(IClientViewProxy.class).addAction("closeExploreWindow",arg);
    }

    /**
     * 显示成功提示
     * @param successInfo 成功文字信息
     * @param successDetailInfo 成功文字详细信息
     * @param formView 表单视图 {@IFormView}
     */
    public static void showApprovalMobSuccessPage(String successInfo, String successDetailInfo, IFormView formView) {
        // The notification text comes from getSuccessTips. The request thread then sleeps for one
        // second before the view closes. An interruption is logged, and the close still happens.
        formView.showSuccessNotification(getSuccessTips(successInfo, successDetailInfo));
        try {
            Thread.currentThread();
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            logger.error(WfUtils.getExceptionStacktrace(e));
        }
        formView.close();
    }

    /**
     * 获取成功提示文字
     * @param successInfo
     * @param successDetailInfo
     * @return
     */
    public static String getSuccessTips(String successInfo, String successDetailInfo){
        // Fills the resource template with the action name and a suffix. With the default
        // template, ("Submit", empty) gives "Submit成功。" and ("Submit", "sent") gives
        // "Submit成功：sent". The empty-detail test decides between the plain full stop and the
        // colon-plus-detail form.
        return String.format(ResManager.loadKDString("%1$s成功%2$s", "ApprovalPluginUtil_3",
            "bos-wf-formplugin"), successInfo,
            WfUtils.isEmptyString(successDetailInfo) ? "。" : "：" + successDetailInfo);
    }

    /**
     * 显示流程助手
     * @param formView {@IFormView}
     */
    public static void showProcessAssistantPage(IFormView formView) {
        MobileFormShowParameter para_base = new MobileFormShowParameter();
        para_base.getOpenStyle().setShowType(ShowType.ReplaceHomePage);
        para_base.setFormId(WF_MOBILELIST_MOB);// 前端列表页面标识
        formView.executeClientCommand("setCaption", new Object[] {
            ResManager.loadKDString("待办任务", "ApprovalPluginUtil_11", "bos-wf-formplugin")});
        formView.showForm(para_base);
    }

    /**
     * 显示撤单
     * @param type 当前页面类型
     * @param taskId 任务Id
     * @param executionId 执行Id
     * @param formView 表单视图 {@IFormView}
     */
    public static String showWithdrawFunc(String type, Long taskId, Long executionId, IFormView formView) {
        // "handled" withdraws by task id and "toApply" withdraws by execution id; any other type
        // returns null without calling the service. A KDException from the service is shown as a
        // three-second tip and null is returned, while other exceptions propagate to the caller.
        try {
            WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
            if ("handled".equals(type)) {// 已办撤回
                logger.info("已办任务的撤回查询的taskId：" + taskId);
                return doWithdrawForHandled(wfService, taskId, formView);
            } else if ("toApply".equals(type)) { // 在办申请撤回
                logger.info("在办申请的撤回获取的executionId：" + executionId);
                return doWithdrawForToApply(wfService, executionId, formView);
            }
        } catch (KDException e) {
            formView.showTipNotification(e.getMessage(), 3000);
        }
        return null;
    }

    private static String doWithdrawForToApply(WorkflowService wfService, Long executionId, IFormView formView) {
        // Passes null as the task id so the service withdraws by execution id alone; the returned
        // text is a fixed success message, not read from the service.
        wfService.getTaskService().withdrawTask(null, executionId);
        return ResManager.loadKDString("撤销流程成功。", "ApprovalPluginUtil_6", "bos-wf-formplugin");
    }

    private static String doWithdrawForHandled(WorkflowService wfService, Long taskId, IFormView formView) {
        TaskService taskService = wfService.getTaskService();
         // Mirror of the apply case: the task id is passed and the execution id is null.
         taskService.withdrawTask(taskId, null);
        return ResManager.loadKDString("撤回任务成功。", "ApprovalPluginUtil_12", "bos-wf-formplugin");
    }

    /**
     * 单据页面隐藏按钮
     * @param billView
     */
    public static void hideBillControls(BillView billView) {
        hideBillControls(billView, false);
    }

    /**
     * 单据页面隐藏按钮
     * @param billView
     * @param isOnleHideEntryBtn
     */
    public static void hideBillControls(BillView billView, boolean isOnleHideEntryBtn) {
        // A bill whose root has no items returns without doing anything.
        List<Control> items = billView.getRootControl().getItems();
        if (0 == items.size()) {
            return;
        } else {
            List<Control> controlsForBtn = new ArrayList<>();
            List<Control> controlsForCardEntryBtn = new ArrayList<>();
            // The walk starts outside any card entry, so the flag is FALSE and the entry key is
            // null. Buttons found inside a card entry are collected separately with keys of the
            // form "entry.button".
            getAllDefaultHideControlsByView(items, controlsForBtn, controlsForCardEntryBtn, Boolean.FALSE, null);

            // When isOnleHideEntryBtn is true, top-level buttons are left visible and only buttons
            // inside card entries are hidden.
            if (0 != controlsForBtn.size() && !isOnleHideEntryBtn) {
                for (Control control : controlsForBtn) {
                    setHideControl(billView, control.getKey());
                }
            }
            if (0 != controlsForCardEntryBtn.size()) {
                for (Control control : controlsForCardEntryBtn) {
                    // Splits the "entryKey.controlKey" form built by
                    // setAllDefaultHideControlsByView: index 0 is the card entry and index 1 is
                    // the control inside it.
                    String[] controlKeys = control.getKey().split("\\.");
                    setControlVisibleForCardEntry(billView, controlKeys[0], false, controlKeys[1]);
                }
            }
        }
    }
    private static void setHideControl(BillView billView, String key) {
        billView.setVisible(Boolean.FALSE, key);
    }

    /**
     * 单据的Entry里面的按钮的隐藏
     * @param view
     * @param entryKey
     * @param isVisible
     * @param ctlKeys
     */
    public static void setControlVisibleForCardEntry(IFormView view, String entryKey, boolean isVisible,
                                                     String... ctlKeys) {
        // Sets the children's visibility row by row for every current entry row, then also sets
        // view-level visibility for the same keys. With zero rows, only the view-level call runs.
        CardEntry cardEntry = view.getControl(entryKey);
        int rowCount = view.getModel().getEntryRowCount(entryKey);
        if (0 != rowCount) {
            for(int i= 0;i < rowCount;i++){
                cardEntry.setChildVisible(isVisible, i, ctlKeys);
            }
        }
        view.setVisible(isVisible, ctlKeys);
    }

    /**
     * Compares exact runtime classes, so subclasses of Toolbar, Button or MenuItem are not matched
     * here.
     */
    private static boolean defaultHide(Control item) {
        Class<?> clazz = item.getClass();
        return Toolbar.class.equals(clazz) || Button.class.equals(clazz) || MenuItem.class.equals(clazz);
    }

    /**
     * Depth-first walk that sorts hideable controls into two lists. A Toolbar is treated as a
     * leaf, so it is collected whole and its items are not visited one by one. Other containers
     * are descended into. Containers with no items are checked as leaves.
     */
    private static void getAllDefaultHideControlsByView(List<Control> items, List<Control> controlsForBtn,
                                                        List<Control> controlsForCardEntryBtn, Boolean isFromCardEntry, String entryKeyForCardEntry) {
        Container container = null;
        List<Control> controlItems = null;
        for (Control control : items) {
            if (Container.class.isAssignableFrom(control.getClass())) {
                if (Toolbar.class.isInstance(control)) {
                    setAllDefaultHideControlsByView(isFromCardEntry, control, entryKeyForCardEntry,
                        controlsForCardEntryBtn, controlsForBtn);
                    continue;
                }
                container = (Container)control;
                controlItems = container.getItems();
                if (0 != controlItems.size()) {
                    // Only the outermost CardEntry starts a card-entry scope. Inside it the entry
                    // key is already set, so nested card entries pass on the outer key rather than
                    // their own.
                    boolean isNewCardEntry = CardEntry.class.isInstance(control) && WfUtils.isEmpty(entryKeyForCardEntry);
                    getAllDefaultHideControlsByView(controlItems, controlsForBtn, controlsForCardEntryBtn,
                        isNewCardEntry ? Boolean.TRUE : isFromCardEntry,
                        isNewCardEntry ? control.getKey() : entryKeyForCardEntry);
                } else {
                    setAllDefaultHideControlsByView(isFromCardEntry, control, entryKeyForCardEntry,
                        controlsForCardEntryBtn, controlsForBtn);
                }
            } else {
                setAllDefaultHideControlsByView(isFromCardEntry, control, entryKeyForCardEntry, controlsForCardEntryBtn,
                    controlsForBtn);
            }
        }
    }

    /**
     * @param isFromCardEntry
     *            该控件是否来自单据的Entry
     * @param control
     *            控件
     * @param entryKeyForCardEntry
     *            该控件为CardEntry时,存的则是CardEntry的key,否则,存控件所在的CardEntry的key
     * @param controlsForCardEntryBtn
     * @param controlsForBtn
     */
    private static void setAllDefaultHideControlsByView(Boolean isFromCardEntry, Control control,
                                                        String entryKeyForCardEntry, List<Control> controlsForCardEntryBtn, List<Control> controlsForBtn) {
        // Example: a Button "btnDel" inside card entry "entryA" gets its key rewritten to
        // "entryA.btnDel" and goes to the card-entry list. The same button outside any card entry
        // keeps its key and goes to the plain list.
        if (defaultHide(control)) {
            if (isFromCardEntry) {
                control.setKey(entryKeyForCardEntry+"."+control.getKey());
                controlsForCardEntryBtn.add(control);
            } else {
                controlsForBtn.add(control);
            }
        }
    }

    /**
     * 显示催办的相关信息
     * @param executionId 执行Id
     * @param reminderMsg 催办信息
     * @param type 发送消息类型
     * @return 返回消息。
     */
    public static Map<String, Object> showTaskReminderResult(Long executionId, ILocaleString reminderMsg, String type) {
        // Looks up the workflow TaskService and returns whatever map its taskReminders produces
        // for this execution, message and send type.
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        TaskService taskService = wfService.getTaskService();
        return taskService.taskReminders(executionId, reminderMsg, type);
    }

    /**
     * 显示催办的相关信息
     *
     * @param executionId
     * @param reminderMsg
     * @param type
     * @param taskId
     * @return
     */
    public static Map<String, Object> showTaskReminderResult(Long executionId, ILocaleString reminderMsg, String type,
        Long taskId) {
        // Same as the overload above, but also passes the task id so the reminder can target a
        // single task.
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        TaskService taskService = wfService.getTaskService();
        return taskService.taskReminders(executionId, reminderMsg, type, taskId);
    }

    /**
     * 移动知会是否存在
     * @param formId
     * @return
     */
    public static boolean isExistForFormId(String formId){
        return BillPagePluginUtil.isExistForFormId(formId);
    }

    /**
     * 加签类型，取得type
     * @param customParams
     * @return
     */
    public static String getTypeFromParams(Map customParams) {
        // A non-empty test param overrides the real type. Otherwise a missing or empty "type"
        // becomes "". For example, {type: "addSign"} gives "addSign", and {} gives "". The map
        // itself must not be null.
        Object type = customParams.get("type");
        Object wfUnitTest = customParams.get("WFApprovalPageTestPlugin_Type");
        if (!WfUtils.isEmptyString(wfUnitTest)) {
            type = wfUnitTest;
        } else {
            type = WfUtils.isNotEmptyString(type) ? type : "";
        }
        return type.toString();
    }

    public static String getBillPageId() {
        // A random UUID with its hyphens removed, which gives 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 传阅协调是否存在执行过的用户Id
     * @param taskId
     * @return
     */
    public static List<Long> getExistUserIdsForCoordinate(Long taskId) {
        // Returns the assignee ids from this task's "coordinate" handle logs that the current user
        // owns. It returns an empty list when no logs exist or none are owned by the current user.
        List<Long> existUserIds = new ArrayList<>();
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        TaskService taskService = wfService.getTaskService();
        List<TaskHandleLogEntity> entities = taskService.getTaskHandleLogEntitiesByTaskIdAndType(taskId,
            "coordinate");
        if (null == entities || 0 == entities.size()) {
            return existUserIds;
        } else {
            // The request user id must be numeric, since it is parsed with Long.parseLong and
            // compared with each log's owner id as a Long.
            Long currentUserId = Long.parseLong(RequestContext.get().getUserId());
            for (TaskHandleLogEntity entity : entities) {
                if (entity.getOwnerId().equals(currentUserId)) {
                    existUserIds.add(entity.getAssigneeid());
                }
            }
            return existUserIds;
        }
    }

    /**
     * 移动端加签加减签选人（去掉重复的和本次已经执行过的）
     * 
     * @param returnDataList
     *            返回数据集合
     * @param existUserIds
     *            已执行过的用户
     * @param taskOwnerIds
     * @return
     */
    public static Map<String, Object> getNotRepeatDataForUser(List<Map<String, Object>> returnDataList, List<Long> existUserIds, List<Long> taskOwnerIds) {
        // Splits each returned id and name list, and drops users already handled in this round or
        // already task owners. It returns the kept ids and names plus an error tip naming the
        // dropped users. Example: ids "1,2,3", names "A,B,C", existUserIds [2] and owners [3] give
        // ids "1", names "A" and a tip naming "B,C".
        Map<String, Object> data = new HashMap<>();
        StringBuilder userNames = new StringBuilder();
        StringBuilder userIds = new StringBuilder();
        String errorTips = null;
        StringBuilder userNamesForExist = new StringBuilder();
        Object returnId = null;
        Object returnName = null;
        boolean isExist = null != existUserIds && 0 != existUserIds.size();
        boolean isOwner = null != taskOwnerIds && 0 != taskOwnerIds.size();
        Boolean isExistBreak = null;
        Boolean isOwnerBreak = null;
        char comma = ',';
        for (Map<String, Object> returnDataMap : returnDataList) {
            returnId = returnDataMap.get(RETURN_DATA_USERID);
            returnName = returnDataMap.get(RETURN_DATA_USERNAME);
            // Id and name lists are aligned by the index i, so the name list must have at least as
            // many entries as the id list. Each id must parse as a long, or Long.parseLong throws.
            if (WfUtils.isNotEmptyString(returnId)) { // 多选
                String[] returnUserIds = returnId.toString().split(",");
                String[] returnUserNames = returnName.toString().split(",");
                int i = 0;
                for (String id : returnUserIds) {
                    isExistBreak = false;
                    isOwnerBreak = false;
                    if (isExist) {
                        for (Long userId : existUserIds) {
                            if (userId.equals(Long.parseLong(id))) {
                                isExistBreak = true;
                                break;
                            }
                        }
                    }
                    if (isOwner) {
                        for (Long userId : taskOwnerIds) {
                            if (userId.equals(Long.parseLong(id))) {
                                isOwnerBreak = true;
                                break;
                            }
                        }
                    }
                    // Ids already handled and ids of owners are treated the same way: only the
                    // name is recorded, for the error tip.
                    if (isExistBreak) {
                        userNamesForExist.append(returnUserNames[i]).append(comma);
                    } else if (isOwnerBreak) {
                        userNamesForExist.append(returnUserNames[i]).append(comma);
                    } else {
                        userIds.append(returnUserIds[i]).append(comma);
                        userNames.append(returnUserNames[i]).append(comma);
                    }
                    i++;
                }
            } else { // 选中取消框,则赋值为空
                userIds.append(returnId).append(comma);
                userNames.append(returnName).append(comma);
            }

        }
        // Removes the trailing comma before the names go into the formatted error tip.
        if (0 != userNamesForExist.length()) {
            errorTips = String.format(ResManager.loadKDString("其中：%s,为任务的参与人,不能重复设置。",
                "ApprovalPluginUtil_9", "bos-wf-formplugin"),
                userNamesForExist.substring(0, userNamesForExist.length() - 1));
        }
        data.put(ERRORTIPS, errorTips);
        // Trailing commas are trimmed. For example, a single cleared selection with id "" builds
        // "," and yields "" here, and an empty builder also yields "".
        data.put(RETURN_DATA_USERID,
            (WfUtils.isEmptyString(userIds)) ? "" : userIds.substring(0, userIds.length() - 1));
        data.put(RETURN_DATA_USERNAME,
            (WfUtils.isEmptyString(userNames)) ? "" : userNames.substring(0, userNames.length() - 1));
        return data;
    }

    /**
     * 清空分录数据并刷新视图
     * @param model
     * @param entryName
     * @param view
     */
    public static void showClearEntryEntity(IDataModel model, String entryName, IFormView view) {
        // Clears every row of the named entry collection on the data entity. The view is refreshed
        // only if rows existed, so an already empty entry causes no client update.
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection entrys = (DynamicObjectCollection)dataEntity.get(entryName);
        int size = entrys.size();
        if (size > 0) {
            entrys.clear();
            view.updateView(entryName);
        }
    }

    /**
     * 手机端隐藏处理按钮处理
     * @param view
     * @param panelName
     */
    public static void showMtoolbarStyleForHide(IFormView view, String panelName) {
        // Sends a metadata update for the panel whose "s" style holds an "m" margin: 11px top and
        // bottom, with left and right left empty.
        JSONObject style = new JSONObject();
        JSONObject margin = new JSONObject();
        margin.put("r", "");
        margin.put("b", "11px");
        margin.put("t", "11px");
        margin.put("l", "");
        style.put("m", margin);
        Map<String, Object> prop = new HashMap<>(1);
        prop.put("s", style);
        view.updateControlMetadata(panelName, prop);
    }

    /**
     * 获取审批记录
     * @param taskService
     * @param processInstanceId 流程实例id
     * @param businesskey 单据主键Id
     * @param curTaskId 当前任务id
     * @param isNewApprovalRecord 判断是新的审批记录还是旧的审批记录,true表示新的审批记录，false则表示旧的审批记录
     * @return
     */
    public static List<IApprovalRecordGroup> getApprovalRecordItems(TaskService taskService, Long processInstanceId,
        String businesskey, String curTaskId, Boolean isNewApprovalRecord) {
        // Delegates straight to TaskService.queryApprovalRecord with the same arguments.
        return taskService.queryApprovalRecord(processInstanceId, businesskey, curTaskId, isNewApprovalRecord);
    }

    /**
     * 获取审批记录的openId，为了头像获取
     * @param approvalRecordItems
     * @return
     */
    public static List getOpenIdsForApprovalRecord(List<IApprovalRecordGroup> approvalRecordItems) {
        // Collects the openIds of every child record across all groups, skipping empty values and
        // duplicates and keeping first-seen order. An empty or null group list gives an empty
        // list.
        List openIds = new ArrayList<>();
        if (WfUtils.isNotEmptyForCollection(approvalRecordItems)) {
            Object openId = null;
            for (IApprovalRecordGroup approvalRecordItem : approvalRecordItems) {
                List<IApprovalRecordItem> children = approvalRecordItem.getChildren();
                for (IApprovalRecordItem child : children) {
                    openId = child.getOpenId();
                    if (!WfUtils.isEmptyString(openId) && !openIds.contains(openId)) {
                        openIds.add(openId);
                    }
                }
            }
        }
        return openIds;
    }

    /**
     * 获取审批记录的openId，为了头像获取
     * @param taskService
     * @param processInstanceId 流程实例id
     * @param businesskey 单据主键Id
     * @param curTaskId 当前任务id
     * @param isNewApprovalRecord 判断是新的审批记录还是旧的审批记录,true表示新的审批记录，false则表示旧的审批记录
     */
    public static List getOpenIdsForApprovalRecord(TaskService taskService, Long processInstanceId,
        String businesskey, String curTaskId, Boolean isNewApprovalRecord) {
        // Fetches the approval record groups first, then reduces them to openIds with the overload
        // above.
        List<IApprovalRecordGroup> approvalRecordItems =
            getApprovalRecordItems(taskService, processInstanceId, businesskey, curTaskId, isNewApprovalRecord);
        return getOpenIdsForApprovalRecord(approvalRecordItems);
    }

    /**
     * 获取审批记录
     * @param taskService
     * @param parenttaskid  父任务id
     * @return
     */
    public static List<Map<String, Object>> getApprovalRecordItemsByParentTaskId(TaskService taskService,
            Long parenttaskid) {
        // Delegates to TaskService for the record rows under the given parent task.
        return taskService.getApprovalRecordItemsByParentTaskId(parenttaskid);
    }

    /**
     * 获取审批记录中的openId
     * @param approvalRecordChildren
     * @return
     */
    private static List getOpenIdsForApprovalRecordReview(List<Map<String, Object>> approvalRecordChildren) {
        // Same de-duplication as the group-based version, but each row is a map and the id is read
        // from its "openId" key.
        List openIds = new ArrayList<>();
        if (WfUtils.isNotEmptyForCollection(approvalRecordChildren)) {
            Object openId = null;
            for (Map<String, Object> child : approvalRecordChildren) {
                openId = child.get("openId");
                if (!WfUtils.isEmptyString(openId) && !openIds.contains(openId)) {
                    openIds.add(openId);
                }
            }
        }
        return openIds;
    }

    /**
     * 获取审批记录的openId，为了头像获取
     * @param taskService
     * @param parenttaskid  父任务id
     * @return
     */
    public static List getOpenIdsForApprovalRecordReview(TaskService taskService, Long parenttaskid) {
        // Loads the child rows for the parent task, then extracts their distinct openIds.
        List<Map<String, Object>> approvalRecordChildren = getApprovalRecordItemsByParentTaskId(taskService, parenttaskid);
        return getOpenIdsForApprovalRecordReview(approvalRecordChildren);
    }

    /**
     * 为视图增加插件
     * @param pluginName 插件路径名
     * @param view 表单视图
     */
    public static boolean addPluginsForView(String pluginName, IFormView view) {
        // Loads the class by name and creates an instance through its no-argument constructor,
        // then adds it to the view only if it implements IFormPlugin. Any failure while loading or
        // creating it is logged and turns into a false result.
        try {
            Class pluginClass = Class.forName(pluginName);
            if (null == pluginClass) {
                return false;
            }
            Object plugin = pluginClass.newInstance();
            if (!(plugin instanceof IFormPlugin)) {
                return false;
            }
            view.addPlugin((IFormPlugin)plugin);
            return true;
        } catch (Exception e) {
            logger.error(WfUtils.getExceptionStacktrace(e));
        }
        return false;
    }

    /**
     * 查找customParam
     * @param view 表单视图
     */
    public static Object getCustomParamFromFormShowParameter(IFormView view, String customName) {
        // A null view or a null show parameter gives null instead of an exception.
        if (null != view) {
            FormShowParameter formShowParameter = view.getFormShowParameter();
            if (null != formShowParameter) {
                return formShowParameter.getCustomParam(customName);
            }
        }
        return null;
    }

    /**
     * 客户端签名回调是否成功
     * @param evt kd.bos.form.SignCallbackEvent
     * @param view 
     * @return boolean
     */
    public static boolean isSignCallBackSucess(SignCallbackEvent evt, IFormView view) {
        // A null event shows the generic error and returns false. A null result returns false
        // without any notification. A success flag that is null or false shows the generic error.
        // On success, the signatures and the clear text are cached for saveSignOperate.
        if (null == evt) {
            logger.info(
                "kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil.isSignSucess(SignCallbackEvent, IFormView) evt is null.");
            view.showErrorNotification(getErrorNotificationMsgForSign());
            return false;
        }
        ClientMethodResult ret = evt.getResult();
        if (null == ret) {
            logger.info(
                "kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil.isSignSucess(SignCallbackEvent) ret is null.");
            return false;
        }
        Boolean signSucess = ret.getSuccess();
        logger.info(
            "kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil.isSignSucess(SignCallbackEvent, IFormView) result signSucess: "
                + signSucess);
        // Unboxing is guarded by the null check, so a missing success flag counts as failure.
        if (null != signSucess && signSucess) {
            Map<String, String> signInfoMap = new HashMap<>();
            String signTextsStr = null;
            String clearTextStr = null;
            Map<Object, Object> signTextsMap = ret.getResult();
            if (null != signTextsMap && !signTextsMap.isEmpty()) {
                // The signature map is stored as JSON so that saveSignOperate can parse it back
                // into a map.
                signTextsStr = SerializationUtils.toJsonString(signTextsMap);
                logger.info(
                    "kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil.isSignSucess(SignCallbackEvent, IFormView) result signTextsStr: "
                        + signTextsStr);
                if (WfUtils.isNotEmpty(signTextsStr)) {
                    signInfoMap.put("signTextsStr", signTextsStr);
                }
            }
            clearTextStr = evt.getClearText();
            if (WfUtils.isNotEmpty(clearTextStr)) {
                logger.info(
                    "kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil.isSignSucess(SignCallbackEvent, IFormView) result clearTextStr: "
                        + clearTextStr);
                signInfoMap.put("clearTextStr", clearTextStr);
            }
            // The page cache is written, together with sign=true, only when at least one of the
            // two values exists. If neither exists, true is still returned, but saveSignOperate
            // later finds no "sign" entry and does nothing.
            if (!signInfoMap.isEmpty()) {
                signInfoMap.put("sign", "true");
                view.getPageCache().put(signInfoMap);
            }
            return true;
        }
        view.showErrorNotification(getErrorNotificationMsgForSign());
        return false;
    }

    /**
     * 客户端签名失败的提示信息
     */
    public static String getErrorNotificationMsgForSign() {
        // The same message is used for every client-signing failure path in this class.
        return ResManager.loadKDString("客户端签名失败。", "ApprovalPluginUtil_15", "bos-wf-formplugin");
    }

    /**
     * 是否执行签名操作
     * @param flow 节点元素
     * @return
     * boolean
     */
    public static boolean doSignOperate(FlowElement flow, IFormView view, String entityNumber,
        String businessKey) {
        // Returns true only on paths that showed an error: a missing sign scheme, or failed
        // verification, where isVerifySignSucess shows its own message. Otherwise it returns
        // false. For example, with verify off, add on and a scheme present, the result is false.
        boolean verifySign = needDoSignOperate(flow, ApprovalPluginUtil.DATASIGNEDVERIFY);
        boolean sign = needDoSignOperate(flow, ApprovalPluginUtil.DATASIGNEDADD);
        logger.info(
            "kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil.doSignOperate(FlowElement, IFormView, String, Long, String, SignOperateCallback) getSignConfig verifySign: "
                + verifySign + ";sign: " + sign);
        if (!verifySign && !sign) {
            return false;
        }
        
        // Whether a sign scheme exists for this form is queried once and reused by both the verify
        // check and the add check.
        QFilter[] qFilter = {new QFilter("formnumber", "=", entityNumber)};
        boolean configSignScheme = QueryServiceHelper.exists("sign_scheme", qFilter);
        
        if (verifySign) {
            if (!configSignScheme) {
                view.showErrorNotification(
                    ResManager.loadKDString("客户端验签失败：缺少【签名配置方案】。", "ApprovalPluginUtil_17", "bos-wf-formplugin"));
                return true;
            }
            boolean verifySignSucess = isVerifySignSucess(view, entityNumber,businessKey);
            if (!verifySignSucess) {
                return true;
            }
        }
        // With verification passed or not required, a form that does not need signing has nothing
        // more to check.
        if (!sign) {
            return false;
        }
        if (!configSignScheme) {
            view.showErrorNotification(
                ResManager.loadKDString("客户端签名失败：缺少【签名配置方案】。", "ApprovalPluginUtil_18", "bos-wf-formplugin"));
            return true;
        }
        return false;
    }

    /**
     * boolean 验签是否成功
     */
    public static boolean isVerifySignSucess(IFormView view, String entityNumber, String businessKey) {
        // A null result from the sign service counts as passed. A failure shows the service's
        // message, or the default text when the message is null or an exception was thrown and
        // logged.
        String verifySignFailedMsg = null;
        try {
            logger.info(
                "kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil.isVerifySignSucess(IFormView, String, Long) params entityNumber: "
                    + entityNumber + ";businessKey: " + businessKey);
            VerifySignInfo verifyInfo = SignServiceHelper.verifySignById(entityNumber, businessKey);
            if (null == verifyInfo) {
                return true;
            }
            // 验签是否通过
            boolean verifySignSucess = verifyInfo.isSuccess();
            logger.info(
                "kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil.isVerifySignSucess(IFormView, String, Long) result verifySignSucess: "
                    + verifySignSucess);
            if (verifySignSucess) {
                return true;
            }
            verifySignFailedMsg = verifyInfo.getMessage();
            logger.info(
                "kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil.isVerifySignSucess(IFormView, String, Long) result verifySignFailedMsg: "
                    + verifySignFailedMsg);
        } catch (Exception e) {
            logger.info(
                "kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil.isVerifySignSucess(IFormView, String, Long) Exception： "
                    + WfUtils.getExceptionStacktrace(e));
        }
        // Reached both after a failed verification and after an exception; in the exception case
        // the message is still null, so the default text is used.
        if (null == verifySignFailedMsg) {
            verifySignFailedMsg =
                ResManager.loadKDString("验签失败，请联系管理员处理。", "ApprovalPluginUtil_16", "bos-wf-formplugin");
        }
        view.showErrorNotification(verifySignFailedMsg);
        return false;
    }

    /**
     * 签名是否成功
     * @param view
     * @param entityNumber
     * @param billPageId
     * @param signOperateCallback
     * @return
     * boolean
     */
    public static boolean isSignOperateSucess(IFormView view, String entityNumber, String billPageId,
        SignOperateCallback signOperateCallback) {
        // Returns true when the sign callback succeeds. It also returns true after any failure
        // that ends in an error notification. It returns false only when computeDigests gives no
        // digests, and in that case no notification is shown.
        String opResultFailedMessage = null;
        try {
            DynamicObjectCollection docs = new DynamicObjectCollection();
            // The bill view is looked up by page id and its current data entity is what gets
            // digested. If that view is gone, the exception is caught and the generic message is
            // shown.
            IFormView billView = view.getViewNoPlugin(billPageId);
            DynamicObject billInfo = billView.getModel().getDataEntity();
            docs.add(billInfo);
            logger.info(
                "kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil.isSignOperateSucess(IFormView, String, String, SignOperateCallback) clearTextMap params entityNumber: "
                    + entityNumber);
            Map<Object, Object> clearTextMap = SignService.computeDigests(entityNumber, docs);
            if (null == clearTextMap || clearTextMap.isEmpty()) {
                return false;
            }
            String clearText = SerializationUtils.toJsonString(clearTextMap);
            logger.info(
                "kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil.isSignOperateSucess(IFormView, String, String, SignOperateCallback) clearTextMap result clearText: "
                    + clearText);

            // The serialized digests travel as the clear text of the OperationResult handed to the
            // callback.
            OperationResult opResult = new OperationResult();
            opResult.setClearText(clearText);

            // The option variables are attached to the callback before sign is called, so the
            // signing operation sees them.
            OperateOption options = OperateOption.create();
            options.setVariableValue("isStrict", "false");
            options.setVariableValue("signCallbackFlag", "true");
            options.setVariableValue("signFirstSave", "false");
            options.setVariableValue("isStrict", "false");
            signOperateCallback.setOption(options);
            logger.info(
                "kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil.isSignOperateSucess(IFormView, String, String, SignOperateCallback) SignOperateCallback start.");
            opResult = signOperateCallback.sign(opResult);
            // A null result from the callback leaves the message null, so the generic signing
            // error is shown.
            if (null != opResult) {
                boolean opResultIsSuccess = opResult.isSuccess();
                logger.info(
                    "kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil.isSignOperateSucess(IFormView, String, String, SignOperateCallback) SignOperateCallback end opResultIsSuccess: "
                        + opResultIsSuccess);
                if (opResultIsSuccess) {
                    return true;
                }
                opResultFailedMessage = opResult.getMessage();
                logger.info(
                    "kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil.isSignOperateSucess(IFormView, String, String, SignOperateCallback) SignOperateCallback end opResultIsShowMessage: "
                        + opResult.isShowMessage() + ";opResultMessage: " + opResultFailedMessage);
            }
        } catch (Exception e) {
            logger.info(
                "kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil.isSignOperateSucess(IFormView, String, String, SignOperateCallback) Exception： "
                    + WfUtils.getExceptionStacktrace(e));
        }
        if (WfUtils.isEmpty(opResultFailedMessage)) {
            opResultFailedMessage = getErrorNotificationMsgForSign();
        }
        view.showErrorNotification(opResultFailedMessage);
        return true;
    }

    /**
     * 保存签名信息
     * @param view
     * @param entityNumber
     * void
     */
    public static void saveSignOperate(IFormView view, String entityNumber) {
        // Runs only if isSignCallBackSucess earlier cached a non-empty "sign" entry. Each cached
        // JSON string is parsed back to a map, and a missing string becomes an empty map. The
        // message is saved before the log is written. Any exception is logged and rethrown to the
        // caller.
        if (WfUtils.isEmpty(view.getPageCache().get("sign"))) {
            return;
        }

        // 签名信息
        try {
            Map<Object, Object> signTextsMap = new HashMap<>();
            String signTextsStr = view.getPageCache().get("signTextsStr");
            if (WfUtils.isNotEmpty(signTextsStr)) {
                signTextsMap = (Map<Object, Object>)SerializationUtils.fromJsonString(signTextsStr,Map.class);
            }
            Map<Object, Object> clearTextsMap = new HashMap<>();
            String clearTextStr = view.getPageCache().get("clearTextStr");
            if (WfUtils.isNotEmpty(clearTextStr)) {
                clearTextsMap = (Map<Object, Object>)SerializationUtils.fromJsonString(clearTextStr, Map.class);
            }
            logger.info(
                "kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil.saveSignOperate(IFormView, String) params entityNumber: "
                    + entityNumber + ";signTextsStr: " + signTextsStr + ";clearTextStr: " + clearTextStr);
            SignService.saveSignMessage(entityNumber, signTextsMap, clearTextsMap);
            logger.info(
                "kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil.saveSignOperate(IFormView, String) SignService.saveSignMessage sucess.");
            SignService.writeLog(entityNumber, signTextsMap, clearTextsMap);
            logger.info(
                "kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil.saveSignOperate(IFormView, String) SignService.writeLog sucess.");
        } catch (Exception e) {
            logger.info(
                "kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil.saveSignOperate(IFormView, String) Exception： "
                    + WfUtils.getExceptionStacktrace(e));
            throw e;
        }
    }

    /**
     * 敏感字段值变化，需弹窗处理
     * @param view 表单视图
     * @param form 表单插件
     * @return
     */
    public static Boolean senstiveFieldChangeShowForm(IFormView view, IFormPlugin form, TaskService taskService,
        String auditType, String scene, String nodeType) {
        // Returns true only when a sensitive-field dialog was opened. The checks run in order: the
        // callback flag already set, the switch turned off, or a non-approve audit type each
        // return false before any data is read.
        IPageCache pageCache = view.getPageCache();
        Object callBackFlag = pageCache.get(WFSENSITIVECALLBACKFLAG);
        // A "true" flag means the user already went through the dialog for this page, so the check
        // is skipped.
        if (Boolean
            .valueOf(callBackFlag == null ? "false" : callBackFlag.toString())) {
            return false;
        }
        // 1、判断是否需要开启敏感变化检测，未开启直接返回false。
        if (!WfConfigurationUtil.sensitiveChangeSwitch()) {
            return false;
        }

        // 2、非审批操作（此时没有敏感字段变更控制）.
        if (WfUtils.isEmpty(auditType) || !"approve".equalsIgnoreCase(auditType)) {
            return false;
        }

        DynamicObject dataEntity = null;
        String entityId = null;

        // 3、流程详情页面敏感字段检测
        String pageId = pageCache.get("billPageId");
        // When a bill page id is cached, its model supplies both the entity and the entity alias.
        // Otherwise the data is rebuilt from the bill-summary parameters.
        if (WfUtils.isNotEmpty(pageId)) {// 审批详情
            IDataModel model = view.getViewNoPlugin(pageId).getModel();
            dataEntity = model.getDataEntity(true);
            entityId = model.getDataEntityType().getAlias();
        } else {// 单据汇总以及手机待办列表
            Map<String, Object> params = initParamsFromBillSummary(pageCache, view);
            dataEntity = (DynamicObject)params.get("dataEntity");
            entityId = (String)params.get("entityId");
        }

        // The summary path may return an empty map, and in that case there is nothing to check.
        if (dataEntity == null || entityId == null) {
            return false;
        }

        // 4、判断是否有变更敏感字段
        Long taskId = WfUtils.isNotEmpty(pageCache.get("taskid"))
            ? Long.valueOf(pageCache.get("taskid")) : null;
        if (WfUtils.isEmpty(taskId)) {
            taskId = WfUtils.isNotEmpty(pageCache.get("taskId"))
                ? Long.valueOf(pageCache.get("taskId")) : null;
        }
        SensitiveFieldInfo sensitiveFieldInfo = taskService.getSensitiveFieldInfo(entityId, dataEntity, "approve",
            nodeType, taskId);

        // 是否变更敏感字段
        if (sensitiveFieldInfo != null && sensitiveFieldInfo.getIsSensitiveChange()) {

            // 是否需要弹窗通知
            if (WfConfigurationUtil.isShowSensitiveChange()) {

                // 移动端
                if ("mob".equals(scene)) {

                    MobileFormShowParameter mFormShowParameter = new MobileFormShowParameter();
                    mFormShowParameter.setFormId("wf_sensitivfiledmobile");
                    mFormShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                    StyleCss sc = new StyleCss();
                    sc.setHeight("180px");
                    sc.setWidth("260px");
                    mFormShowParameter.getOpenStyle().setInlineStyleCss(sc);
                    Map<String, String> m = new HashMap<>(1);
                    m.put("position", "center");
                    mFormShowParameter.getOpenStyle().setCustParam(m);
                    mFormShowParameter.setCloseCallBack(new CloseCallBack(form, "WfSensitiveCallBackFlag"));
                    mFormShowParameter.setCustomParam("sensitivefieldinfo",
                        SerializationUtils.toJsonString(sensitiveFieldInfo));
                    view.showForm(mFormShowParameter);
                    return true;
                }

                // PC端
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("wf_sensitivfiledchange");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setCloseCallBack(new CloseCallBack(form, WFSENSITIVECALLBACKFLAG));
                formShowParameter.setCustomParam("sensitivefieldinfo",
                    SerializationUtils.toJsonString(sensitiveFieldInfo));
                view.showForm(formShowParameter);
                return true;
            }

            // 不需要弹窗通知，存入pageCache,提交时判断。
            pageCache.put("sensitivefieldinfo", SerializationUtils.toJsonString(sensitiveFieldInfo));
        }

        return false;
    }

    /**
     * 单据汇总或者手机端待办列表点击审批，初始化敏感字段参数
     * @param pageCache IPageCache
     * @param view IFormView
     * @return map
     */
    private static Map<String, Object> initParamsFromBillSummary(IPageCache pageCache, IFormView view) {
        // Needs a realFormKey that ends in "$"; the part before it is the summary config number,
        // so "sumcfg$" gives "sumcfg". The map is filled only when dynamicObjectInfo and
        // entitynumber are both present, and otherwise stays empty.
        Map<String, Object> params = new HashMap<>(2);
        // 单据摘要,获取实体数据
        DynamicObject dataEntity;
        String realFormKey = pageCache.get("realFormKey");
        if (WfUtils.isNotEmpty(realFormKey) && realFormKey.endsWith("$")) {
            String billSummaryNumber = realFormKey.substring(0, realFormKey.length() - 1);
            String businesskey = pageCache.get("businesskey");
            // 获取移动单据汇总配置信息
            QFilter qfilter = new QFilter("number", "=", billSummaryNumber);
            // Loads only the config fields that initBillInfo and the summary layout read, using
            // the cached loader.
            DynamicObject mobileConfig = BusinessDataServiceHelper.loadSingleFromCache("wf_mbillsummary_cfg",
                (new StringBuilder()).append("defaultrows,defaultdatarows,billtype,entryentity.fieldid,entryentity")
                    .append(".fieldkey,entryentity.fieldname,entryentity.isheadfield,entryentity.isdefaultshow")
                    .append(",entryentity.entrylocation,entryentity.entrylocationid,entryentity.entrylocationname")
                    .append(",entryentity.editable,entryentity.fieldpercent,entryentity.fontcolor")
                    .append(",entryentity.fontsize").toString(),
                new QFilter[] {qfilter});
            String dynamicObjectInfo = (String)view.getFormShowParameter().getCustomParam("dynamicObjectInfo");
            String entityNumber = pageCache.get("entitynumber");
            if (WfUtils.isNotEmpty(dynamicObjectInfo) && WfUtils.isNotEmpty(entityNumber)) {
                // 解析单据信息,单据id和billType不用初始化
                DynamicObject editBillInfo =
                    DynamicObjectJsonSerializer.parseDynamicObjectJson(dynamicObjectInfo, entityNumber);
                dataEntity = initBillInfo(businesskey, entityNumber, editBillInfo, mobileConfig);
                params.put("entityId", entityNumber);
                params.put("dataEntity", dataEntity);
            }
        }
        return params;
    }

    /**
     * 对于可编辑的字段初始化到单据信息中
     * 
     * @param businesskey
     * @param entityNumber
     * @param editBillInfo
     * @param mobileConfig
     * @return
     */
    public static DynamicObject initBillInfo(String businesskey, String entityNumber, DynamicObject editBillInfo,
        DynamicObject mobileConfig) {
        // Loads the stored bill and copies every field marked editable in the summary config from
        // the edited copy. Header fields are copied directly. Entry fields are copied row by row
        // by index, so for entry "e1" and field "qty" with two stored rows, row 0 and row 1 take
        // the edited rows' qty values. The edited collection needs at least as many rows as the
        // stored one.
        DynamicObject billInfo =
            BusinessDataServiceHelper.loadSingle(businesskey, entityNumber);
        DynamicObjectCollection entries = mobileConfig.getDynamicObjectCollection("entryentity");
        for (DynamicObject object : entries) {
            boolean editable = object.getBoolean("editable");
            // 可编辑的才会在单据汇总中显示
            if (editable) {
                String fieldkey = object.getString("fieldkey");
                if (object.getBoolean("isheadfield")) { // 表头
                    billInfo.set(fieldkey, editBillInfo.get(fieldkey));
                } else { // 分录、表格
                    String entryKey = object.getString("entrylocation");
                    DynamicObjectCollection datas = billInfo.getDynamicObjectCollection(entryKey);
                    if (!datas.isEmpty()) {
                        for (int i = 0; i < datas.size(); i++) {
                            datas.get(i).set(fieldkey,
                                editBillInfo.getDynamicObjectCollection(entryKey).get(i).get(fieldkey));
                        }
                    }
                }
            }
        }
        return billInfo;
    }

    /**
     * 存储弹窗数据到pageCache.不是Map类型数据或者数据为空，不做任何处理
     * @param returnData 弹窗中返回的数据
     * @param pageCache IPageCache
     * @return boolean
     */
    public static boolean setCloseSensitiveFieldPageData(Object returnData, IPageCache pageCache) {
        // A non-empty map stores the returned change info, which may be null if absent, and sets
        // the flag to "true". This makes the next senstiveFieldChangeShowForm call return false at
        // once.
        if (returnData instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> returnDataMap = (Map<String, Object>)returnData;
            if (!returnDataMap.isEmpty()) {
                String sensitiveFieldInfoStr = (String)returnDataMap.get("sensitivefieldinfo");
                pageCache.put("sensitivefieldinfo", sensitiveFieldInfoStr);
                pageCache.put(WFSENSITIVECALLBACKFLAG, "true");
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a new LocaleString whose only entry is the current language mapped to the message's
     * locale value. A null input gives a LocaleString built from "".
     */
    public static ILocaleString getDefaultApprovalMsg(ILocaleString approvalMessage) {
        ILocaleString defaultApprovalMsg = new LocaleString("");
        if (null == approvalMessage) {
            return defaultApprovalMsg;
        }
        defaultApprovalMsg.put(Lang.get().toString(), approvalMessage.getLocaleValue());
        return defaultApprovalMsg;
    }

    /**
     * 是否需要执行签名操作
     * @param flow
     * @param type
     * @return
     * boolean
     */
    public static boolean needDoSignOperate(FlowElement flow, String type) {
        // The global data-signing switch is checked first; when it is off, no node setting is
        // read.
        if (!WfConfigurationUtil.needDataSigned()) {
            return false;
        }

        // Compares type names, ignoring case, so only an element whose exact class is AuditTask
        // qualifies, and subclasses do not. An AuditTask that has no bill setting returns false.
        if (null != flow && flow.getClass().getTypeName().equalsIgnoreCase(AuditTask.class.getTypeName())) {
            // 根据节点类型获取单据节点签名设置信息对象
            BillSetting billSetting = ((AuditTask)flow).getBillSetting();

            // 如果没有点击编辑过单据签名设置，则默认为false
            if (null == billSetting) {
                return false;
            } else if (ApprovalPluginUtil.DATASIGNEDVERIFY.equals(type)) {
                return billSetting.isDataSignedVerify();
            } else {
                return billSetting.isDataSignedAdd();
            }
        } else {
            return false;
        }
    }
    
    /**
     * 判断消息中带的apptype是否是消息通道，如果是则消息通道编码返回，不是则原使用
     * @param apptype
     * @return apptype
     */
    public static Object checkApptype(Object apptype) {
        // Loads every msg_channel record's number and returns the first number found inside the
        // apptype text. For example, "x_mail" with a channel numbered "mail" gives "mail". The
        // result depends on load order when several numbers match. Blank input, or no match,
        // returns the argument unchanged.
        if (StringUtils.isNotBlank(apptype)) {
            DynamicObject[] channelObjects = BusinessDataServiceHelper.load("msg_channel", " number", null);
            if (channelObjects != null && channelObjects.length > 0) {
                for (DynamicObject channelObject : channelObjects) {
                    String number = String.valueOf(channelObject.get("number"));
                    if (apptype.toString().contains(number)) {
                        apptype = number;
                        return apptype;
                    }
                }
            }
        }
        return apptype;
    }
    
    /**
     * 记录阅读时间
     * @param context
     * @param customParams
     */
    public static void callRecordReadTime(AgentTaskHandleContext context, Map<String, Object> customParams) {
        // The task id is taken from the context first, then from "taskId", then from "tId". A map
        // value must already be a Long, because it is cast directly.
        Long taskId = null;
        if (context != null) {
            taskId = context.getTaskId();
        } else if (!WfUtils.isNullObject(customParams.get("taskId"))) {
            taskId = (Long)customParams.get("taskId");
        } else if (!WfUtils.isNullObject(customParams.get("tId"))) {
            taskId = (Long)customParams.get("tId");
        }
        // The apptype may arrive as a list, an array or a string; getApptype reduces it to a
        // single string.
        Object msgId = WfUtils.isNotEmptyForMap(customParams) ? customParams.get("msgId") : null;
        Object apptype =
            WfUtils.isNotEmptyForMap(customParams) ? getApptype(customParams.get("apptype")) : null;
        callRecordReadTime(taskId, msgId, apptype);
    }

    /**
     * 发布记录阅读时间的业务消息
     * @param taskId
     * @param msgId
     * @param apptype
     */
    @SuppressWarnings("unchecked")
    public static void callRecordReadTime(Long taskId, Object msgId, Object apptype) {
        // Publishes a RECORDREADTIME business message carrying taskId, msgId and the resolved
        // apptype. Any exception is logged and swallowed, so the caller never sees a failure.
        try {
            logger.info("recordReadTime, taskId:" + taskId + "msgId:" + msgId + "apptype:" + apptype);
            Map<String, Object> map = new HashMap<>(3);
            map.put("taskId", taskId);
            map.put("msgId", msgId);
            map.put("apptype", MessageUtils.getApptypeOrChannelNumber(null, apptype != null ? apptype.toString() : ""));
            MessageBussinessInfo messageBussinessInfo = new MessageBussinessInfo();
            messageBussinessInfo.setType(MessageBussinessInfo.Type.RECORDREADTIME.getNumber());
            messageBussinessInfo.setData(map);

            MessageBussinessPublishUtil.publishBizMessage(messageBussinessInfo);
        } catch (Exception e) {
            logger.info("recordReadTime:" + e);
        }
    }
    
    /**
     * 获取任务不存在原因
     * @param taskNotExistReason
     * @return
     */
    public static String getTaskNotExistInfo(String taskNotExistReason) {
        // Unknown reason codes give null. A null reason throws NullPointerException, because
        // Java's switch on a String does not accept null.
        String tips = null;
        switch (taskNotExistReason) {
            case "taskNotExistReason_notExist":
                tips = ResManager.loadKDString("该任务已不存在，不能查看。", "ApprovalPluginUtil_15", "bos-wf-formplugin");
                break;
            case "taskNotExistReason_checkRight":
                tips = ResManager.loadKDString("您不是任务的参与人，不能查看。", "ApprovalPluginUtil_58", "bos-wf-formplugin");
                break;
            case "taskNotExistReason_userAccount":
                tips = ResManager.loadKDString("您的账号已被禁用，不能查看。", "ApprovalPluginNew_57", "bos-wf-formplugin");
                break;
            default:
        }
        return tips;
    }
    
    /**
     * 过滤掉未走过的节点
     * @param list
     * @param procId
     * @param historyService
     * @return
     */
    public static List<Map<String, Object>> filterUnFlowThrough(List<Map<String, Object>> list, Long procId,
        HistoryService historyService) {
        // Returns the list unchanged when it is empty, when historyService is null, when it holds
        // a single entry with no next node, or when the ignore setting is off. Otherwise it keeps
        // only the entries whose next FlowNode id appears as an activity id in the process
        // history. No history at all gives an empty list.
        if (null == list || list.isEmpty() || null == historyService) {
            return list;
        }
        // 开始节点下新建退回的场景
        if (list.size() == 1 && list.get(0).get("nextNode") == null) {
            return list;
        }
        // 不忽略未走过的节点，则返回原列表
        if (!WfConfigurationUtil.isIgnoreNoThroughNode()) {
            return list;
        }
        List<Map<String, Object>> nodeList = new ArrayList<>();
        // 已经走过的节点
        List<HistoricActivityInstanceEntity> entities =
            historyService.getHistoricActivityByProcessInstanceId(procId);
        if (null == entities || entities.isEmpty()) {
            return nodeList;
        }
        Object nextNodeObj = null;
        String nextNodeId = null;
        for (Map<String, Object> nodeMap : list) {
            if (null == nodeMap || nodeMap.isEmpty()) {
                continue;
            }
            nextNodeObj = nodeMap.get("nextNode");
            if (!(nextNodeObj instanceof FlowNode)) {
                continue;
            }
            nextNodeId = ((FlowNode)nextNodeObj).getId();
            if (null == nextNodeId || nextNodeId.isEmpty()) {
                continue;
            }
            // One matching history entry is enough; the break stops the same node map from being
            // added twice.
            for (HistoricActivityInstanceEntity entity : entities) {
                if (null == entity || !nextNodeId.equals(entity.getActivityId())) {
                    continue;
                }
                nodeList.add(nodeMap);
                break;
            }
        }
        return nodeList;
    }

    /**
     * 解析流程引擎控制台配置的，额外审批按钮插件，并添加到插件列表
     *
     * @param parameter
     * @return void
    */
    @SuppressWarnings("unchecked")
    public static void addExtraApprovalPluginsBeforeShowForm(FormShowParameter parameter) {
        // Each config entry maps a key to {appids, approveplugin: {model, class}}. Only entries
        // whose appids text contains the form's app number, ignoring case, are considered. Model
        // "always" adds the plugin unconditionally. Model "prop" adds it only when the "control"
        // param's extras hold "true" under the entry key. Any exception is logged and no further
        // plugins are added.
        try {
            String entityNumber = (String)parameter.getCustomParam("entityNumber");
            if (WfUtils.isEmpty(entityNumber)) {
                return;
            }
            Map<String, Object> extraPluginsMap = getExtraPluginInConfcenter();
            for (Map.Entry<String, Object> entry : extraPluginsMap.entrySet()) {
                Map<String, Object> entryMap = (Map<String, Object>)entry.getValue();
                // String.valueOf turns a missing value into "null", so appids is never null here,
                // and a missing entry simply fails the contains test.
                String appids = String.valueOf(entryMap.get("appids"));
                String appNumber = FormMetadataCache.getFormConfig(entityNumber).getBizAppNumber();
                Map<String, Object> approvepluginMap = (Map<String, Object>)entryMap.get("approveplugin");
                if (appids == null || appNumber == null || !appids.toLowerCase().contains(appNumber.toLowerCase())
                    || WfUtils.isEmptyForMap(approvepluginMap)) {
                    continue;
                }
                Object model = approvepluginMap.get("model");
                Object pluginName = approvepluginMap.get("class");
                if (model != null && pluginName != null) {
                    // 添加额外的审批插件
                    if ("prop".equalsIgnoreCase((String)model)) {
                        // The control param is a JSON object. Its "extras" map holds per-plugin
                        // "true"/"false" strings, keyed like the config entries.
                        String control = (String)parameter.getCustomParam("control");
                        Map<String, Object> controlMap = WfUtils.isNotEmpty(control)
                            ? (Map<String, Object>)SerializationUtils.fromJsonString(control, Map.class) : new HashMap<>();
                        Map<String, Object> extrasMap = WfUtils.isNotEmptyForMap(controlMap)
                            ? (Map<String, Object>)controlMap.get("extras") : new HashMap<>();
                        Object value = WfUtils.isNotEmptyForMap(extrasMap) ? extrasMap.get(entry.getKey()) : null;
                        if (value != null && "true".equalsIgnoreCase((String)value)) {
                            parameter.addCustPlugin((String)pluginName);
                        }
                        continue;
                    }
                    if ("always".equalsIgnoreCase((String)model)) {
                        parameter.addCustPlugin((String)pluginName);
                    }
                }
            }
        } catch (Exception e) {
            logger.info("ApprovalPluginUtil.addExtraApprovalPluginsBeforeShowForm Exception： "
                + WfUtils.getExceptionStacktrace(e));
        }
    }

    /**
     * 获取额外的审批插件
    */
    public static Map<String, Object> getExtraPluginInConfcenter() {
        // Reads the global "extraApprovalPlugins" config-center property as a JSON string and
        // returns fastjson's map of it. When the property is absent, an empty map is returned.
        Map<String, Object> extraPluginsMap = new HashMap<>();
        Object extraPluginsObj = MessageServiceUtil.getConfigCenterProperty("global", "extraApprovalPlugins");
        if (extraPluginsObj != null) {
            extraPluginsMap = JSON.parseObject((String)extraPluginsObj);
        }
        return extraPluginsMap;
    }

    /**
     * 显示转交记录
     * @param view
     * @param taskId 任务ID
     * @param userId    用户ID
     * @param coordinate 协调
     */
    public static void showTransferRecord(IFormView view, String taskId, String userId, boolean coordinate) {
        // Mobile views open the mobile transfer-record form and all other views open the PC one;
        // both are modal and receive the same three custom params.
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        if (view instanceof MobileFormView) {
            parameter.setFormId("wf_mobiletransferrecord");
        } else {
            parameter.setFormId("wf_viewtransferrecord");
        }
        parameter.setCustomParam("taskId", taskId);
        parameter.setCustomParam("userId", userId);
        parameter.setCustomParam("coordinate", coordinate);

        // Archive routing is applied to the parameter before the page id is cached and the form
        // shown.
        ArchiveFormService.create().setArchiveRouteInfo(view, parameter);

        // The new dialog's page id is recorded under "transferRecordPageId" in this view's page
        // cache.
        IPageCache pageCache = view.getService(IPageCache.class);
        pageCache.put("transferRecordPageId", parameter.getPageId());
        view.showForm(parameter);
    }

    /**
     * 新加签时,新增加签审批人过滤字段过滤插件
     * 
     * @param view
     * @param qFilters
     * @return
     */
    public static List<QFilter> addPersonFiltersCustomEvent(IFormView view, List<QFilter> qFilters) {
        // Fires a custom event through the view's plugin proxy so that plugins can change the
        // filter list, and returns the event's list. A null view gives null, and a null list is
        // replaced by an empty one first.
        if (null == view) {
            return null;
        }
        if (qFilters == null) {
            qFilters = new ArrayList<>(1);
        }
        AddPersonFiltersCustomEvent args =
            new AddPersonFiltersCustomEvent(view, "addPersonFiltersCustomEvent", "addPersonFiltersCustomEventName", null,
                qFilters);
        FormViewPluginProxy proxy = view.getService(FormViewPluginProxy.class);
        proxy.fireCustomEvent(args);
        return args.getQFilters();
    }

    /**
     * Takes the first element of a List or String[], or the String itself. Any other type gives
     * null. An empty list or array throws an index exception.
     */
    public static String getApptype(Object apptypeObj) {
        String apptype = null;
        if (apptypeObj == null) {
            return apptype;
        }
        if (apptypeObj instanceof List) {
            apptype = ((List<String>)apptypeObj).get(0);
        } else if (apptypeObj instanceof String[]) {
            apptype = ((String[])apptypeObj)[0];
        } else if (apptypeObj instanceof String) {
            apptype = (String)apptypeObj;
        }
        return apptype;
    }
    
    /**
     * The task's JSON control, when present, overrides the node setting. Its "transfer" value must
     * be a JSON boolean, since it is cast to Boolean, and a missing value means false.
     */
    public static boolean isAllowTransfer(UserTask element, TaskInfo task) {
        if (task != null && StringUtils.isNotBlank(task.getControl())) {
            Map<String, Object> map = (Map<String, Object>)SerializationUtils.fromJsonString(task.getControl(), Map.class);
            Object transfer = map.get("transfer");
            return transfer == null ? false : (Boolean)transfer;
        } else if (element != null) {
            return element.isAllowTransfer();
        }
        return false;
    }
    
    /**
     * Unlike transfer, "circulate" is cast to String and parsed, so it is expected as the text
     * "true" or "false". Without task control, it falls back to the node's circulate model.
     */
    public static boolean isAllowCirculate(UserTask element, TaskInfo task) {
        if (task != null && StringUtils.isNotBlank(task.getControl())) {
            Map<String, Object> map = (Map<String, Object>)SerializationUtils.fromJsonString(task.getControl(), Map.class);
            Object circulate = map.get("circulate");
            return circulate == null ? false : Boolean.parseBoolean((String)circulate);
        } else if (element != null && element.getCirculateModel() != null) {
            return element.getCirculateModel().isCirculateWhenMatch();
        }
        return false;
    }

    /**
     * 获取批注附件
     * @param attachmentInfos
     * @return
     */
    public static Object[] getAttachment(List<ApprovalAttachmentInfo> attachmentInfos) {
        // Returns the attachment ids as Longs parsed from each info's id. The array keeps the
        // list's size, so each null info is skipped and leaves a null slot at the end.
        if (null == attachmentInfos || attachmentInfos.isEmpty()) {
            return new Object[] {};
        }
        Object[] attIds = new Object[attachmentInfos.size()];
        int i = 0;
        for (ApprovalAttachmentInfo approvalAttachmentInfo : attachmentInfos) {
            if (null == approvalAttachmentInfo) {
                continue;
            }
            attIds[i] = Long.valueOf(approvalAttachmentInfo.getId());
            i++;
        }
        return attIds;
    }

    /**
     * 清除分录的全部记录
     * @param view
     * @param entryName
     */
    public static void clearEntryEntity(IFormView view, String entryName) {
        // Null-tolerant form of showClearEntryEntity: a missing view, model, data entity or entry,
        // or an empty entry, returns without refreshing.
        if (null == view) {
            return;
        }
        IDataModel model = view.getModel();
        if (null == model) {
            return;
        }
        DynamicObject dataEntity = model.getDataEntity(true);
        if (null == dataEntity) {
            return;
        }
        DynamicObjectCollection entrys = (DynamicObjectCollection)dataEntity.get(entryName);
        if (null == entrys || 0 == entrys.size()) {
            return;
        }
        entrys.clear();
        view.updateView(entryName);
    }

    /**
     * 流水行写入entry
     * @param view
     * @param entryEntityName
     * @param entryEntityDatas List<Map>
     * entryEntityDatas单个map的格式为:
     * {fieldname1:value1,fieldname2:value2}
     * 例如：
     * {field1:"重复录入",field2:"经理"}
     */
    public static void setEntryEntity(IFormView view, String entryEntityName, List<Map<String, Object>> entryEntityDatas) {
        // Replaces the entry with one row per map, and each map's keys become field names set on
        // row i. Null or empty maps are skipped without moving i forward, so for [m1, {}, m2],
        // three rows are created, m1 fills row 0, m2 fills row 1 and row 2 stays blank.
        if (null == entryEntityDatas || entryEntityDatas.isEmpty()) {
            return;
        }
        IDataModel model = view.getModel();
        if (null == model) {
            return;
        }
        // 清除已有的 实体
        clearEntryEntity(view, entryEntityName);
        // Rows are created in one batch after clearing, so the row index i lines up with positions
        // 0..n-1 of the new rows.
        model.batchCreateNewEntryRow(entryEntityName, entryEntityDatas.size());
        int i = 0;
        Set<Map.Entry<String, Object>> entrySet = null;
        Iterator<Map.Entry<String, Object>> iterator = null;
        Map.Entry<String, Object> entry = null;
        for (Map<String, Object> map : entryEntityDatas) {
            if (null == map || map.isEmpty()) {
                continue;
            }
            entrySet = map.entrySet();
            iterator = entrySet.iterator();
            while (iterator.hasNext()) {
                entry = iterator.next();
                model.setValue(entry.getKey(), entry.getValue(), i);
            }
            i ++;
        }
    }

}
