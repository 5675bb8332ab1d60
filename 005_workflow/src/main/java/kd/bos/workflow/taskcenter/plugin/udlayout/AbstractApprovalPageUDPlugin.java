/*
 * Drives a customisable approval page for one workflow task. On page creation it loads the task
 * context and caches task identifiers and the JSON decision options in the page cache. It then
 * picks one of three layouts (handled, coordination or audit), and each layout fires a custom
 * event so extension plugins can add content. A submitted decision passes through handleTask: it
 * gathers variables from the form, runs the built-in checks, an optional sensitive-field form, an
 * extension BeforeSubmit event, confirmation prompts and data signing. Unless a prompt or
 * signature is pending, the task is then completed; otherwise the decision waits in the page cache
 * for a callback to resume it.
 */
package kd.bos.workflow.taskcenter.plugin.udlayout;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.ErrorCode;
import kd.bos.form.ClientCallback;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.SignCallbackEvent;
import kd.bos.form.control.Button;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.SignOperateCallback;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.lang.Lang;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.entity.commonfield.RadioGroupField;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BillSetting;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.AgentTaskHandleContext;
import kd.bos.workflow.engine.impl.cmd.task.TashHandleParam;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.exception.WFBizOperationException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFTaskException;
import kd.bos.workflow.management.plugin.ApprovalPageTpl;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForApprovalCustomEvent;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForCoordinateCustomEvent;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForHandledCustomEvent;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.BeforeSubmitCustomEvent;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

import org.jsoup.Jsoup;

/** 
* @Description:  单据详情界面——定制化审批布局
**/
public class AbstractApprovalPageUDPlugin extends ApprovalPageTpl {

    private static final long serialVersionUID = 4341019285837231567L;
    
    /**
     * 画布上的组件标识
     */
    //驳回可回退的节点face
    protected static final String FLEXPANEL_BACKTONODE = "backtonodepanel";
    //回调标识
    protected static final String CALLBACK_WITHDRAW = "callBack_withdraw";
    
    
   
    /* 加签相关组件标签 */
    //加签comment
    protected static final String CONTENT_COORDINATE = "content_coordinate";
    //加签驳回按钮
    protected static final String BTNSUBMIT_TASKCOORDINATE = "btnsubmit_taskcoordinate";
    //加签同意按钮
    protected static final String MBTNSUBMIT_TASKCOORDINATE = "mbtnsubmit_taskcoordinate";
    
    
    
    /* 处理相关组件标签 */
    //单行输入框
    protected static final String COMMONAUDITCOMMENT = "commonauditcomment";
    //单行批注
    protected static final String MSG_APPROVAL = "msg_approval";
    //富文本框组件
    protected static final String RICH_MSG_APPROVAL = "rich_msg_approval";
    //多行输入框
    protected static final String MULTILINE_MSG_APPROVAL = "multiline_msg_approval";
    //可驳回选择框
    protected static final String REJECTBACKTONODE = "rejectbacktonode";
    
    
    /* Callback回调参数标识 */
    
    //附言
    protected static final String AUDITMESSAGE = "auditMessage";
    //确认提示框回调标识
    protected static final String CONFIRMTIPS = "confirmTips";
    //富文本框
    protected static final String RICHTEXTMESSAGE = "richTextMessage";
    
  //订阅面板
    protected static final String FLEXPANELAP_SUBSCRIBEPANEL = "subscribepanel";
  //订阅checkBox
    protected static final String SUBSCRIBESIGN = "subscribe";
    
    /**
     * Map key under which getNextNodeInfo returns the display text of each next node.
     */
    protected static final String NEXTNODETEXT = "nextNodeText";
    
    /**
     * Toolbar that is hidden when the task cannot be loaded, so no decision can be submitted.
     */
    protected static final String TOOLBARAP = "toolbarap1";
    //isTaskExist:判断是否存在
    protected static final String ISTASKEXIST = "isTaskExist";
    
    /**
     * Filled by dataQueryAndStorage at page creation; later members such as getCaptain and
     * initCoordinateData read the task, bill view and coordination flag from it.
     */
    protected AgentTaskHandleContext context = null;

    /**
     * Assigned during page creation from the loaded task; when null, getFlowElement() rebuilds it
     * from the ids cached by setNeedPageCache.
     */
    protected FlowElement flowElement = null;
    /**
     * Set by setNeedPageCache; when null or empty, getDecisionOptionList() restores it from the
     * JSON cached under decisionOptionList.
     */
    protected List<DecisionOption> decisionOptionList = null;

    /**
     * 页面创建事件(初始化)
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Any exception raised while initialising, including the one thrown when no decision
        // options exist, is logged and shown as a tip notification prefixed with the localised
        // failure text.
        try {
            // True means the task could not be loaded; a confirm box has already been shown and
            // the toolbar hidden, so no layout is built.
            boolean isStop = dataQueryAndStorage();
            if (isStop) {
                return;
            }
            initCommonPanelShow();
            Boolean isTaskCoordinateStr = context.getTaskCoordinate();
            String type = (String) getView().getFormShowParameter().getCustomParam("type");
            // The handled layout takes precedence: it is used when the page was opened with type
            // "handled", or when the participant check fails, even if the task is a coordination
            // task.
            if ("handled".equals(type) || !canDoOperation("wf_participant", false)) {
                initHandledPage();
            }
            // 加签任务
            else if (isTaskCoordinateStr) {
                initCoordinatePage();
            }
            // 非加签时  审批任务
            else {
                initAuditTaskPage();
            }
            
            // The read time is recorded only after a layout has been built without error; the
            // task-not-found paths record it separately.
            ApprovalPluginUtil.callRecordReadTime(context, getView().getFormShowParameter().getCustomParams());
        }
        catch (Exception exception) {
            StringBuilder errorMessage = new StringBuilder(
                ResManager.loadKDString("初始化失败，原因：", "AbstractApprovalPageUDPlugin_1", "bos-wf-formplugin",
                    new Object[0]));
            errorMessage.append(exception.getMessage());
            logger.info(WfUtils.getExceptionStacktrace(exception));
            getView().showTipNotification(errorMessage.toString());
        }
    }
    
    
    /**
     * 获取已处理界面的其他内容
     */
    private void initHandledPage() {
        // Listeners registered with the view's FormViewPluginProxy receive this event with the
        // task context and the flow element, so they can fill the read-only page.
        AfterCreatNewDataForHandledCustomEvent args =
            new AfterCreatNewDataForHandledCustomEvent(getView(), "keyForHandledAfterCreatNewData",
                "afterCreatNewDataForHandledCustomEvent", null, context, flowElement);
        FormViewPluginProxy proxy = getView().getService(FormViewPluginProxy.class);
        proxy.fireCustomEvent(args);
    }

    /**
     * 数据查询与存储
     */
    private boolean dataQueryAndStorage() {

        // The task to show is identified entirely by the custom parameters the page was opened
        // with.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        TashHandleParam param = getTaskHandleParam(customParams);
        // 获取任务信息
        context = getTaskInfo(param);

        // 任务不存在，提示并且返回
        if (!context.getTaskExist()) {
            String tips = "";
            // With no specific reason, or with the "taskNotExistReason_notExist" reason, the read
            // time is still recorded; any other reason only sets the tip text.
            if (WfUtils.isEmpty(context.getTaskNotExistReason())) {
                tips = ResManager.loadKDString("该任务已不存在，不能查看。", "ApprovalPluginUtil_15", "bos-wf-formplugin",
                    new Object[0]);
                ApprovalPluginUtil.callRecordReadTime(context, customParams);
            }
            else {
                if ("taskNotExistReason_notExist".equals(context.getTaskNotExistReason())) {// 任务不存在时，执行已阅操作
                    ApprovalPluginUtil.callRecordReadTime(context, customParams);
                }
                tips = ApprovalPluginUtil.getTaskNotExistInfo(context.getTaskNotExistReason());
            }
            // Cached so later handlers can tell that the page shows no live task; the second
            // branch below writes the same key through its literal name.
            getPageCache().put(ISTASKEXIST, "false");
            // This callback id makes confirmCallBack close the page whichever button the user
            // presses.
            getView().showConfirm(tips, MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(CALLBACK_WITHDRAW));
            getView().setVisible(Boolean.FALSE, new String[] {TOOLBARAP});
            return true;
        }
        TaskInfo taskInfo = context.getTask();
        // 获取任务失败
        if (taskInfo == null) {
            getView().showConfirm(
                ApprovalPluginUtil.getTaskNotExistInfo(context.getTaskNotExistReason()),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACK_WITHDRAW));
            getPageCache().put("isTaskExist", "false");
            getView().setVisible(Boolean.FALSE, new String[] {TOOLBARAP});
            return true;
        }
        // The page cache holds no ids yet at this point, so the element is looked up directly from
        // the TaskInfo values.
        flowElement = getFlowElement(taskInfo.getProcessDefinitionId(), taskInfo.getProcessInstanceId(),
            taskInfo.getTaskDefinitionKey());
        // Only a page opened by URL pushes the built caption to the client.
        if(context.isShowByURL()) {
            ILocaleString caption = getCaptain(Boolean.TRUE);
            if (caption != null && !WfUtils.isEmpty(caption.getLocaleValue())) {
                getView().executeClientCommand("setCaption", new Object[] {caption.getLocaleValue()});
            }
        }
        // Must run after flowElement is set, because setNeedPageCache reads the decision options
        // from it.
        setNeedPageCache(taskInfo);
        return false;
    }
    
    
    /**
     * 获取动态表单名称
     * @return 动态表单名称拼接
    */
    protected ILocaleString getCaptain(Boolean isPCShow) {
        // Builds the page title from the current task in context, so it needs dataQueryAndStorage
        // to have loaded the task.
        TaskInfo entity = context.getTask();
        ILocaleString captain = null;
        
        ILocaleString entityNameLocal = entity.getEntityName();
        // A missing entity name is replaced by an empty multi-language value, so the per-language
        // getters below always have an object to read.
        ILocaleString entityName = WfUtils.isNotEmpty(entityNameLocal) ? entityNameLocal : WfUtils.getMultiLangValue("");
        // PC端
        if (isPCShow) {
            ILocaleString bizApplier = entity.getStartName();
            ILocaleString de = WfUtils.getPromptWordLocaleString("的", "MessageServiceUtil_1", "bos-wf-engine");
            
            // Each language is formatted as starter name, then the connecting prompt word, then
            // entity name; the first two are dropped when the starter name is empty in that
            // language. For example, starter "U" and entity "E" give "U" + word + "E".
            String zhValue = String.format("%s%s",
                WfUtils.isNotEmpty(bizApplier.getLocaleValue_zh_CN())
                    ? bizApplier.getLocaleValue_zh_CN() + de.getLocaleValue_zh_CN() : "",
                entityName.getLocaleValue_zh_CN());
            String twValue = String.format("%s%s",
                WfUtils.isNotEmpty(bizApplier.getLocaleValue_zh_TW())
                    ? bizApplier.getLocaleValue_zh_TW() + de.getLocaleValue_zh_TW() : "",
                entityName.getLocaleValue_zh_TW());
            // English alone puts a space on both sides of the connecting word, giving "U word E",
            // while the Chinese forms join the parts with no spaces.
            String enValue = String.format("%s%s",
                WfUtils.isNotEmpty(bizApplier.getLocaleValue_en())
                    ? bizApplier.getLocaleValue_en() + " " + de.getLocaleValue_en() + " " : "",
                entityName.getLocaleValue_en());
            captain = WfUtils.getMultiLangValue(zhValue, twValue, enValue);
        }
        else {
            // The non-PC title is a bill-missing notice when the bill no longer exists, and the
            // bare entity name otherwise.
            if (!context.getBillExist()) {
                captain = WfUtils.getPromptWordLocaleString("单据不存在,可能已被删除", "WFMultiLangConstants_12", "bos-wf-engine");
            }
            else {
                captain = entityName;
            }
        }
        return captain;
    }
    
    /**
    * @Description: pagecache缓存通用部分
    * @param taskInfo
    * @Return void
    */
    protected void setNeedPageCache(TaskInfo taskInfo) {
        // All entries are collected in this map and written in a single put at the end, so a
        // failure partway through leaves none of them cached.
        Map<String, String> pageCacheMap = new HashMap<>();
        pageCacheMap.put("processInstanceId", String.valueOf(taskInfo.getProcessInstanceId()));
        pageCacheMap.put("processDefinitionId", String.valueOf(taskInfo.getProcessDefinitionId()));
        pageCacheMap.put("taskDefinitionKey", String.valueOf(taskInfo.getTaskDefinitionKey()));
        pageCacheMap.put("taskId", String.valueOf(taskInfo.getId()));
        pageCacheMap.put("businesskey", taskInfo.getBusinessKey());
        pageCacheMap.put("BILLNO", taskInfo.getBillNo());
        pageCacheMap.put("formKey", taskInfo.getFormKey());
        pageCacheMap.put("entitynumber", taskInfo.getEntityNumber());
        pageCacheMap.put("nodeId", taskInfo.getTaskDefinitionKey());
        // The bill view from the context is cached in its string form.
        pageCacheMap.put("billView", context.getBillView().toString());

        // 获取决策项
        decisionOptionList = this.getDecisionOptions(flowElement);

        // A node with no decision options cannot be approved here; the exception stops
        // initialisation and afterCreateNewData shows it as a failure tip.
        if (decisionOptionList == null || decisionOptionList.isEmpty()) {
            throw new WFTaskException(WFErrorCode.decisionOptionsNotExist());
        }
        else {
            pageCacheMap.put("decisionOptionList",
                SerializationUtils.toJsonString(decisionOptionList));

            // 处理背对背投票任务
            if ((flowElement instanceof YunzhijiaTask)) {
                pageCacheMap.put("isYunzhijiaTask", "true");

                YunzhijiaTask task = (YunzhijiaTask) flowElement;
                pageCacheMap.put("isBackToBackVote", String.valueOf(task.getBackToBackVote()));
                
            }
            
            Boolean isTaskCoordinate = context.getTaskCoordinate();
            pageCacheMap.put("is_taskcoordinate", String.valueOf(isTaskCoordinate));

            // isMultiLine is cached as "true" only when the rich text editor is absent; otherwise
            // the key is never written, and Boolean.valueOf(null) reads it back as false, which
            // sends readers to the rich editor.
            RichTextEditor richText = this.getControl(RICH_MSG_APPROVAL);
            if (richText == null) {
                logger.info("AbstractApprovalPageUDPlugin:richText is not null,it's:" + richText);
                pageCacheMap.put("isMultiLine", String.valueOf(true));
                
            }
            logger.info("AbstractApprovalPageUDPlugin:richText it's:" + richText);
            // Marks the task as loaded, as opposed to the "false" written on the not-found paths.
            pageCacheMap.put(ISTASKEXIST, "true");
            getPageCache().put(pageCacheMap);
        }
    }
    
    /**
     * 初始化通用的内容，包括提示框里不常更改的内容。
     */
    protected void initCommonPanelShow() {
        
    }
    
    /**
     * 初始化加签任务界面
     */
    protected void initCoordinatePage() {
        // 隐藏部分功能控件 审批任务进来不显示加签处理任务窗口，反之
        coordinateTaskShowAndHideen();
        // 初始化数据
        initCoordinateData();
        // 初始化其他功能控件
        initCoordinateExtraPlugins();
    }

    /**
     * 加签任务界面隐藏审批多余的控件
     */
    protected void coordinateTaskShowAndHideen() {
        // The coordination layout has no use for the common single-line comment input, so it is
        // hidden.
        getView().setVisible(Boolean.FALSE, new String[] {COMMONAUDITCOMMENT});
    }

    /**
     * 加签任务界面数据初始化
     */
    protected void initCoordinateData() {
        // Reads the coordination identity links of the current user on this task, together with
        // their transfer opinion; the task id comes from the page cache, so setNeedPageCache must
        // already have run.
        List<IdentityLinkEntity> identityLinkEntities = getTaskService()
            .getIdentityLinkEntitiesByTaskIdUserIdType(
                Long.valueOf(Long.parseLong(getPageCache().get("taskId"))),
                Long.valueOf(Long.parseLong(RequestContext.get().getUserId())),
                "coordinate", "transferopinion");
        IDataModel model = this.getModel();
        // Only the first link is used, and only when it carries a non-empty transfer opinion;
        // otherwise the coordination content field keeps its default.
        if (identityLinkEntities != null && !identityLinkEntities.isEmpty() && identityLinkEntities.get(0) != null
            && WfUtils.isNotEmpty(identityLinkEntities.get(0).getTransferOpinion())) {
            String identityLinkMessage = identityLinkEntities.get(0).getTransferOpinion()
                .getLocaleValue();
            String message = identityLinkMessage;
            model.setValue(CONTENT_COORDINATE, message);
        }
        // The stored coordination message may contain <br> tags; the plain inputs cannot render
        // them, so each becomes a space, for example "a<br>b" becomes "a b".
        String coordinateMsg = CoordinateRecordUtil.getCoordinateMsg(getPageCache().get("taskId"),
            RequestContext.get().getUserId(), "coordinate");
        if (WfUtils.isNotEmpty(coordinateMsg)) {
            // 多行输入框，把换行标签替换成空格
            coordinateMsg = coordinateMsg.replace("<br>", " ");
            model.setValue(MSG_APPROVAL, coordinateMsg);
            // False here means setNeedPageCache found the rich text editor, so the else branch
            // below always has an editor to write to.
            Boolean isMultiLine = Boolean.valueOf(getPageCache().get("isMultiLine"));
            if (this.getControl(MULTILINE_MSG_APPROVAL) != null
                || this.getControl(RICH_MSG_APPROVAL) != null) {
                if (isMultiLine) {
                    model.setValue(MULTILINE_MSG_APPROVAL, coordinateMsg);
                }
                else {
                    RichTextEditor richText = this.getControl(RICH_MSG_APPROVAL);
                    richText.setText(coordinateMsg);
                }
            }
        }
    }

    /**
     * 加签任务界面初始化扩展点
     */
    protected void initCoordinateExtraPlugins() {
        // Lets extension plugins finish the coordination layout with the same context and flow
        // element used above.
        AfterCreatNewDataForCoordinateCustomEvent args = new AfterCreatNewDataForCoordinateCustomEvent(
            getView(), "keyForCoordinateAfterCreatNewData",
            "afterCreatNewDataForCoordinateCustomEvent", null, context, flowElement);
        FormViewPluginProxy proxy = getView()
            .getService(FormViewPluginProxy.class);
        proxy.fireCustomEvent(args);
    }


    /**
     * 初始化审批任务界面
     */
    protected void initAuditTaskPage() {
        // 隐藏部分功能控件
        auditTaskShowAndHideen();
        // 初始化审批决议
        initApprovalDecision();
        // 初始化附件
        initApproveProcessAttachment();
        // 初始化下一节点
        initNextNode();
        // 初始化其他功能控件
        initApproveExtraPlugins();
    }

    /**
     * 审批任务界面隐藏加签多余的控件
     */
    protected void auditTaskShowAndHideen() {
        // The audit layout hides the coordination content box and both coordination submit
        // buttons.
        getView().setVisible(Boolean.FALSE, new String[] {CONTENT_COORDINATE, BTNSUBMIT_TASKCOORDINATE,
            MBTNSUBMIT_TASKCOORDINATE});
    }

    /**
     * 初始化决策选项
     */
    protected void initApprovalDecision() {

    }

    /**
     * 初始化处理过程中的附件
     */
    protected void initApproveProcessAttachment() {

    }

    /**
     * 初始化下一节点
     */
    protected void initNextNode() {

    }

    /**
     * 审批任务界面获取下一节点信息(等对所选审核结果选择不同时使用)
     * @param auditType
     * @return
     */
    protected List<Map<String, String>> getNextNodeInfo(String auditType, String auditNumber) {
        // Starts empty, so the method still has a list to work with when the lookup below fails.
        List<Map<String, Object>> nextNodeList = new ArrayList<Map<String, Object>>();
        IPageCache pageCache = getPageCache();
        // If the next-node calculation throws, the user sees an error naming the current node id,
        // and an empty list comes back without nextNodeIds being cached.
        try {
            nextNodeList = this.getNextUserTaskNode(auditType, auditNumber, getFlowElement(),
                pageCache.get("businesskey"), Long.valueOf(pageCache.get("taskId")));
        }
        catch (Exception e) {
            String message = String.format(ResManager.loadKDString("计算下一步 参与人异常，节点Id : %s",
                "AbstractApprovalPageUDPlugin_3", "bos-wf-formplugin", new Object[0]),
                getPageCache().get("taskDefinitionKey"));
            logger.info(WfUtils.getExceptionStacktrace(e));
            getView().showErrorNotification(message);
            return new ArrayList<Map<String, String>>();
        }

        // Each entry of the result has the display text under NEXTNODETEXT and, when a node was
        // found, its id under nextNodId.
        List<Map<String, String>> nextNodeIdAndTextList = new ArrayList<Map<String, String>>(
            nextNodeList.size());

        List<String> nextNodeIdList = new ArrayList<String>(nextNodeList.size());

        // 没有下一节点
        if (nextNodeList.isEmpty()) {
            String nextNodeText = ResManager.loadKDString("待定（无下一步节点）",
                "AbstractApprovalPageUDPlugin_4", "bos-wf-formplugin", new Object[0]);
            Map<String, String> nextNodeIdAndText = new HashMap<String, String>(1);
            nextNodeIdAndText.put(NEXTNODETEXT, nextNodeText);
            nextNodeIdAndTextList.add(nextNodeIdAndText);
            return nextNodeIdAndTextList;
        }

        // Each calculated entry may carry the next element, a reason and the participant users;
        // the users' display values are stored in the same map, keyed by each user's id string.
        for (Map<String, Object> nextNodeMap : nextNodeList) {
            Map<String, String> nextNodeIdAndTextMap = new HashMap<String, String>(2);
            FlowElement nextNodeFlowelement = (FlowElement) nextNodeMap.get("nextNode");
            String reason = (String) nextNodeMap.get("reason");
            DynamicObjectCollection users = (DynamicObjectCollection) nextNodeMap.get("users");
            if (nextNodeFlowelement != null) {
                String nextNodId = nextNodeFlowelement.getId();
                // Text is built as "node name:" followed by each user's display value and a comma.
                // For example, node N with users whose values are U1 and U2 gives "N:U1,U2,"
                // before trimming.
                StringBuilder nextNodeText = new StringBuilder(nextNodeFlowelement.getName())
                    .append(":");
                nextNodeIdList.add(nextNodId);
                String nextNodeTextStr = "";
                if (users != null && !users.isEmpty()) {
                    for (DynamicObject dynamicObject : users) {
                        nextNodeText = nextNodeText
                            .append(nextNodeMap.get(dynamicObject.getString("id"))).append(",");
                    }
                    // Drops only the final trailing comma, so "N:U1,U2," becomes "N:U1,U2".
                    nextNodeTextStr = nextNodeText.substring(0, nextNodeText.length() - 1);
                }

                // A node with no users shows just its name, without the colon.
                if (WfUtils.isEmpty(nextNodeTextStr)) {
                    nextNodeTextStr = nextNodeFlowelement.getName();
                }

                nextNodeIdAndTextMap.put("nextNodId", nextNodId);
                nextNodeIdAndTextMap.put(NEXTNODETEXT, nextNodeTextStr);
            }
            else if (!WfUtils.isEmpty(reason)) {
                String nextNodeText = ResManager.loadKDString("待定（无下一步节点）",
                    "AbstractApprovalPageUDPlugin_4", "bos-wf-formplugin", new Object[0]);
                nextNodeIdAndTextMap.put(NEXTNODETEXT, nextNodeText);
            }

            nextNodeIdAndTextList.add(nextNodeIdAndTextMap);
        }
        // Only entries that have an element contribute ids, in the same order as the returned
        // list.
        getPageCache().put("nextNodeIds", SerializationUtils.toJsonString(nextNodeIdList));
        return nextNodeIdAndTextList;
    }

    /**
     * 处理任务界面初始化扩展点
     */
    protected void initApproveExtraPlugins() {
        // The decision list and flow element come through the lazy getters, so they are rebuilt
        // from the page cache if the fields are null.
        AfterCreatNewDataForApprovalCustomEvent args = new AfterCreatNewDataForApprovalCustomEvent(
            getView(), "keyForAfterCreatNewData", "afterCreatNewDataForApprovalCustomEvent", null,
            context, getDecisionOptionList(), getFlowElement());
        FormViewPluginProxy proxy = getView()
            .getService(FormViewPluginProxy.class);
        proxy.fireCustomEvent(args);
    }


    /**
     * 根据点击的按钮Key获取对应的决策选项
     * @param key
     * @return
     */
    protected DecisionOption getClickDecisionOption(String key) {
        // Returns the first option whose number matches the key ignoring case, for example "Agree"
        // matches key "agree"; it returns null when nothing matches.
        DecisionOption decisionOption = null;
        for (DecisionOption decisionOptionOne : getDecisionOptionList()) {
            if (decisionOptionOne.getNumber().equalsIgnoreCase(key)) {
                decisionOption = decisionOptionOne;
                break;
            }
        }
        return decisionOption;
    }

    public FlowElement getFlowElement() {
        // Lazy rebuild from the ids cached by setNeedPageCache; if those ids are missing,
        // Long.valueOf throws NumberFormatException.
        if (this.flowElement == null) {
            IPageCache pageCache = getPageCache();
            Long processDefinitionId = Long.valueOf(pageCache.get("processDefinitionId"));
            Long processInstanceId = Long.valueOf(pageCache.get("processInstanceId"));
            String taskDefinitionKey = pageCache.get("taskDefinitionKey");
            this.flowElement = getFlowElement(processDefinitionId, processInstanceId,
                taskDefinitionKey);
        }

        return flowElement;
    }

    @SuppressWarnings("unchecked")
    protected List<DecisionOption> getDecisionOptionList() {
        // Restores the options from the JSON written by setNeedPageCache whenever the field is
        // null or empty.
        if (this.decisionOptionList == null || this.decisionOptionList.isEmpty()) {
            String decisionOptions = getPageCache().get("decisionOptionList");
            this.decisionOptionList = SerializationUtils.fromJsonStringToList(decisionOptions,
                DecisionOption.class);
        }

        return decisionOptionList;
    }

    /**
     * 显示可驳回的节点
     * 
     * @param auditType
     */
    protected Boolean showRejectBackToNode(String auditType) {
        FlowElement flowNode = getFlowElement();
        // When dynamic reject is off, the method returns false without changing the visibility of
        // the back-to-node panel.
        boolean isDynamicReject = ((AuditTask) flowNode).isDynamicReject();
        if (!isDynamicReject) {
            return false;
        }
        // The panel is shown only for a reject on an AuditTask that is not a YunzhijiaTask and
        // allows reject-and-go-back, and whose node sits outside any fork or join. In every other
        // case it stays hidden.
        Boolean showRejectBackToNode = Boolean.FALSE;
        // 是否允许驳回,找到的所有允许自由流程的节点，A-&gt;（B||C)-&gt;D 也是不允许A一下的节点的驳回操作的
        Long processDefinitionId = WfUtils
            .normalizeId(getPageCache().get("processDefinitionId"));
        Long processInstanceId = WfUtils
            .normalizeId(getPageCache().get("processInstanceId"));
        String srcNodeId = getPageCache().get("taskDefinitionKey");
        RepositoryService repositoryService = WfUtils.getWfService().getRepositoryService();
        // The BPMN model is looked up by both definition and instance, so the fork-join data
        // matches the running process.
        BpmnModel bpmnModel = repositoryService.getBpmnModel(processDefinitionId, processInstanceId);
        Map<String, NodeForkJoinModel> models = bpmnModel.getMainProcess().getForkJoinModels();
        FlowElement auditTask = getFlowElement();
        if (auditTask instanceof AuditTask
            && !(auditTask instanceof kd.bos.workflow.bpmn.model.YunzhijiaTask)
            && ((AuditTask) auditTask).isAllowRejectAndGoBack() && "reject".equals(auditType)) {
            // A node with no entry in the fork-join map keeps the panel hidden.
            if (models != null && models.get(srcNodeId) != null ) {
                // The node must have no enclosing join node or fork node and must not be a join
                // node itself; for example, a task inside a parallel branch fails this test.
                if (models.get(srcNodeId).getLatestJoinNode() == null
                    && models.get(srcNodeId).getLatestForkNode() == null
                    && !models.get(srcNodeId).isJoinNode()) {
                    showRejectBackToNode = Boolean.TRUE;
                }
            }
        }
        this.getView().setVisible(showRejectBackToNode, FLEXPANEL_BACKTONODE);
        return showRejectBackToNode;
    }

    protected void creatDecisionToolbar(List<DecisionOption> decisions, StringBuilder btnKeys,
        String approvalToolBar) {

        // Null or empty options add nothing to the toolbar, and btnKeys is left unchanged.
        if (decisions == null || decisions.isEmpty()) {
            return;
        }
        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

        // The first option becomes the toolbar button, and its number serves as both its key and
        // its operation key.
        DecisionOption decisionFirst = decisions.get(0);
        BarItemAp itemAp = this.getBarItemAp(decisionFirst.getName(), decisionFirst.getNumber(),
            decisionFirst.getNumber());
        // Each option number is appended with a trailing comma; options A, B and C give "A,B,C,".
        btnKeys.append(decisionFirst.getNumber()).append(',');

        // With more than one option, the button gets operation style 1 and the remaining options
        // become its dropdown items, keyed by their numbers.
        if (decisions.size() > 1) {
            itemAp.setOperationStyle(Boolean.TRUE.booleanValue() ? 1 : 0);
            for (int i = 1; i < decisions.size(); i++) {
                DecisionOption decision = decisions.get(i);
                DropdownItem item = new DropdownItem();
                item.setKey(decision.getNumber());
                item.setTitle(new LocaleString(decision.getName()));
                btnKeys.append(decision.getNumber()).append(',');
                itemAp.getDropdownItems().add(item);
            }
        }
        items.add(itemAp.createControl());

        // The toolbar named by approvalToolBar must exist on the form, because its control is used
        // without a null check.
        Toolbar toolbar = this.getControl(approvalToolBar);
        toolbar.addControls(items);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // btnKeys is the comma-joined key string in the page cache, and the test is a plain
        // substring match against it.
        String btnkeys = getPageCache().get("btnKeys");
        if (btnkeys != null && btnkeys.contains(e.getKey())) {
            // A fresh Button with this plugin as both click and item-click listener routes clicks
            // on the generated decision buttons and their dropdown items back here.
            Button btn = new Button();
            btn.setKey(e.getKey());
            // 添加点击事件
            btn.addClickListener(this);
            // 下拉框
            btn.addItemClickListener(this);
            e.setControl(btn);
        }
        // The parent still runs for every key, including the ones given a button above.
        super.onGetControl(e);
    }

    protected FlexPanelAp creatDecisionRadios(List<DecisionOption> decisionOptions,
        String flexPanelKey, String radioGroupKey) {

        FlexPanelAp headPanelAp = new FlexPanelAp();

        // Builds one panel holding a radio FieldAp per decision option, keyed and identified by
        // the option number, then the radio group field that ties them together.
        headPanelAp.setKey(flexPanelKey);
        for (DecisionOption decisionOption : decisionOptions) {
            String radioId = decisionOption.getNumber();
            String radioName = decisionOption.getName();
            FieldAp text = new FieldAp();
            text.setId(radioId);
            text.setKey(radioId);
            Margin margin = new Margin();
            // Every radio gets the same margins (14px right, 5px bottom), auto width, and fires
            // update events so that a selection reaches the plugin.
            margin.setRight("14px");
              margin.setBottom("5px");
            Style style = new Style();
            style.setMargin(margin);
            text.setStyle(style);
            text.setWidth(new LocaleString("auto"));
            text.setName(new LocaleString(radioName));
            text.setFireUpdEvt(true);

            RadioField radiofield = new RadioField();
            radiofield.setId(radioId);
            radiofield.setKey(radioId);
            radiofield.setName(new LocaleString(radioName));
            // Each radio carries its option number as its item value and joins the group named by
            // radioGroupKey.
            radiofield.setItems(radioId);
            radiofield.setGroup(radioGroupKey);
            text.setField(radiofield);
            headPanelAp.getItems().add(text);
        }
        // The group field is added last, after all the radios, under the same radioGroupKey.
        FieldAp fieldAp = new FieldAp();
        fieldAp.setKey(radioGroupKey);
        fieldAp.setFieldStyle(0);
        RadioGroupField rf = new RadioGroupField();
        rf.setKey(radioGroupKey);
        fieldAp.setField(rf);
        headPanelAp.getItems().add(fieldAp);
        return headPanelAp;
    }

    /**
    * @Description: 处理决策选项
    * @param decisionOption
    * @param scene
    * @Return void
    */
    public void handleTask(DecisionOption decisionOption, String scene) {
        try {
            // Submission order: gather variables, basic checks, optional sensitive-field form,
            // extension event, confirmation prompts, optional signing, completion. Each step can
            // stop the flow, and the user is told why.
            Map<String, Object> variables = getVariables(decisionOption);
            Boolean isSubmit = true;
            // 基础校验任务是否能提交
            isSubmit = verifiedBasalCanSubmit(variables);
            if (!isSubmit) {
                return;
            }
            FlowElement flowElement = this.getFlowElement();
            String nodeType = flowElement.getType();
            // When a sensitive-field form is opened, the decision and scene are cached, and
            // closedCallBack calls handleTask again once that form returns.
            if (senstiveFieldChangeShowForm(getView(), this, getTaskService(),
                decisionOption.getAuditType(), "pc", nodeType)) {
                getPageCache().put("SENSTIVEFIELD_DECISIONOPTION",
                    SerializationUtils.toJsonString(decisionOption));
                getPageCache().put("SENSTIVEFIELD_SCENE", scene);
                return;
            }
            // 扩展校验任务是否能提交
            BeforeSubmitCustomEvent extraVariablesResult = getExtraVariablesBeforeSubmit(variables,
                decisionOption, scene);
            boolean isCancel = extraVariablesResult.isCancel();
            variables = extraVariablesResult.getVariables();
            isSubmit = verifiedExtraCanSubmit(isCancel, extraVariablesResult.getVerifyInformation());
            if (!isSubmit) {
                return;
            }
            // False means a confirm box is now open; completion continues in confirmCallBack.
            boolean confirmResult = verifiedConfirm(variables,
                extraVariablesResult.isShowConfirmTips(), extraVariablesResult.getConfirmTips());
            if (confirmResult) {
                // Signing is needed only when the node's bill setting asks for it and the global
                // configuration requires data signing.
                boolean isSign = getSignConfigValue(flowElement, "sign");
                boolean isSignOperateSucess = false;
                if(isSign && WfConfigurationUtil.needDataSigned()) {
                    SignOperateCallback signOperate = new SignOperateCallback(getView(), this, null,
                            ClientCallback.SignClientType.Secondry, "signForApproval");
                    isSignOperateSucess = ApprovalPluginUtil.isSignOperateSucess(getView(),getPageCache().get("entitynumber"), getBillPageId(), signOperate);
                }
                //已发起签名，缓存数据等待签名回调后提交
                if(isSignOperateSucess) {
                    Map<String,String> confirmMap = new HashMap<String,String>(2);
                    confirmMap.put("decisionOption", SerializationUtils.toJsonString(decisionOption));
                    confirmMap.put("variables", SerializationUtils.toJsonString(variables));
                    getPageCache().put(confirmMap);
                }
                else {
                    performTask(decisionOption, variables);
                }
            }
            else {
                // The flowElement is cached as well, but confirmCallBack reads back only the
                // decision and variables.
                Map<String,String> confirmMap = new HashMap<String,String>(2);
                confirmMap.put("decisionOption", SerializationUtils.toJsonString(decisionOption));
                confirmMap.put("variables", SerializationUtils.toJsonString(variables));
                confirmMap.put("flowElement", SerializationUtils.toJsonString(flowElement));
                getPageCache().put(confirmMap);
            }
        }
        catch (Exception e) {
            // Any exception from the steps above, including the WFTaskException that performTask
            // rethrows, is logged and shown to the user as a failure message.
            logger.info(WfUtils.getExceptionStacktrace(e));
            String abstractApprovalPageUDPlugin_12 = ResManager.loadKDString("提交失败，原因：%s",
                "AbstractApprovalPageUDPlugin_12", "bos-wf-formplugin", new Object[0]);
            String format = String.format(abstractApprovalPageUDPlugin_12, e.getMessage());
            this.getView().showErrorNotification(format);
        }
    }
    
    public void signCallback(SignCallbackEvent evt) {
        // Only a successful signature completes the task; the variables read back from JSON hold
        // the audit message in map form, which performTask converts.
        boolean isSucess = this.isSignCallBackSucess(evt);
        if(isSucess) {
            String confirmCallBackDecisionOption = this.getPageCache().get("decisionOption");
            String confirmCallBackVariables = this.getPageCache().get("variables");
            DecisionOption decisionOption = SerializationUtils.fromJsonString(confirmCallBackDecisionOption, DecisionOption.class);
            Map<String, Object> variables = SerializationUtils.fromJsonString(confirmCallBackVariables, Map.class);
            this.performTask(decisionOption, variables);
        }
    }

    
    /**
     * 校验提示框 处理过程中发现无参与人也可以继续提交
     * @param variables
     * @return false表示需要等交互结果 true 表示什么都不做
     */
    private boolean verifiedConfirm(Map<String, Object> variables, boolean isShowConfirmTips, String confirmTips) {
        // Builds the prompt from up to three sources: pending coordination records, a next audit
        // node with no participants, and tip text from extensions.
        String taskId = getPageCache().get("taskId");
        // 提示框
        boolean isStop = false;
        StringBuilder tipsMessage = new StringBuilder();
        // 判断当前任务是否有未处理的加签记录
        boolean isExistUndoCoordinateRecord = CoordinateRecordUtil
            .getIsExistUndoCoordinateRecord(taskId);
        // Pending coordination records always force a prompt, with the configured coordination
        // name put into the message.
        if (isExistUndoCoordinateRecord) {
            tipsMessage.append(String.format(ResManager.loadKDString("该任务包含未处理的%s任务，是否继续提交？",
                "ApprovalPagePluginNew_19", "bos-wf-formplugin", new Object[0]),
                WfConfigurationUtil.getCoordinateName()))
                .append("\n\r");
            isStop = true;
        }
        // 判断是否有参与人
        String dynParticipant = (String) variables.get("dynParticipant");
        StringBuilder participantResult = new StringBuilder(
            ResManager.loadKDString("节点", "AbstractApprovalPageUDPlugin_7", "bos-wf-formplugin",
                new Object[0]));
        List<Map<String, Object>> dynParticipantList = new ArrayList<>();
        if (WfUtils.isNotEmpty(dynParticipant)) {
            dynParticipantList = SerializationUtils.fromJsonStringToList(dynParticipant,
                Map.class);
        }
        if (dynParticipantList == null || dynParticipantList.isEmpty()) {
            dynParticipantList = getNextUserTaskNode((String) variables.get("auditType"),
                (String) variables.get("auditNumber"), this.getFlowElement(),
                getPageCache().get("businesskey"), Long.valueOf(getPageCache().get("taskId")));
        }
        // 驳回时，如果有动态可驳回的，需要把其他节点过滤着，只判断那个实际要驳回到的那个节点
        if ("reject".equals(variables.get("auditType"))) {
            String rejectNodeId = (String) variables.get("nextNodeId");
            Iterator<Map<String, Object>> dynParticipantIterator = dynParticipantList.iterator();
            while (dynParticipantIterator.hasNext()) {
                Map<String, Object> dynParticipantMap = dynParticipantIterator.next();
                FlowElement nextNode = (FlowElement) dynParticipantMap.get("nextNode");
                if (null == nextNode) {
                    continue;
                }
                if (!nextNode.getId().equals(rejectNodeId)) {
                    dynParticipantIterator.remove();
                }
            }
        }
        boolean isShow = false;
        // Only audit-type nodes are checked, and the scan stops at the first one with no users;
        // its name goes into the prompt text.
        for (Map<String, Object> map : dynParticipantList) {
            FlowElement nextNode = (FlowElement) map.get("nextNode");
            if (nextNode == null) {
                continue;
            }
            if (!WfUtils.isAuditTypeNode(nextNode.getType())) {
                continue;
            }
            UserTask userTask = (UserTask) nextNode;
            String taskName = userTask.getName();
            DynamicObjectCollection users = (DynamicObjectCollection) map.get("users");
            if (users == null || users.isEmpty()) {
                participantResult.append(taskName);
                isShow = true;
                break;
            }
        }
        participantResult.append(
            ResManager.loadKDString("无参与人，是否提交?", "AbstractApprovalPageUDPlugin_8",
                "bos-wf-formplugin", new Object[0]));

        // The "ignorenextnode" setting suppresses the missing-participant warning, but not the
        // other two sources.
        Boolean ignoreNextNode = WfConfigurationUtil.ignoreNextNode("ignorenextnode");
        if (isShow && !ignoreNextNode) {
            tipsMessage.append(participantResult).append("\n");
            isStop = true;
        }
        if (isShowConfirmTips) {
            tipsMessage.append(confirmTips);
            isStop = true;
        }
        // When no prompt text was built, for example extension tips that are empty, the method
        // returns true and submission goes on.
        if (isStop && WfUtils.isNotEmpty(tipsMessage.toString())) {
            this.getView().showConfirm(tipsMessage.toString(), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(CONFIRMTIPS));
            return false;
        }
        return true;
    }
    
    /**
     * 确认回调信息
     * 
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Only OK or Yes on the CONFIRMTIPS prompt goes on to completion; any answer to the
        // task-missing prompt closes the page, and everything else is ignored.
        if ((!MessageBoxResult.Yes.equals(result) && !MessageBoxResult.OK.equals(result))
            || !CONFIRMTIPS.equals(messageBoxClosedEvent.getCallBackId())) {
            if (CALLBACK_WITHDRAW.equals(messageBoxClosedEvent.getCallBackId())) {
                getView().getFormShowParameter().setCustomParam("closeType",
                    "closeWin");
                this.showClosePage(null);
            }
            return;
        }
        // The sign check repeats here because the confirm prompt came before signing; if a
        // signature starts, signCallback completes the task later.
        flowElement = getFlowElement();
        boolean isSign = getSignConfigValue(flowElement, "sign");
        boolean isSignOperateSucess = false;
        if(isSign && WfConfigurationUtil.needDataSigned()) {
            SignOperateCallback signOperate = new SignOperateCallback(getView(), this, null,
                    ClientCallback.SignClientType.Secondry, "signForApproval");
            isSignOperateSucess = ApprovalPluginUtil.isSignOperateSucess(getView(),getPageCache().get("entitynumber"), getBillPageId(), signOperate);
        }
        //未发起签名时直接提交
        if(!isSignOperateSucess) {
            // These values were cached by handleTask just before the confirm box was shown.
            String confirmCallBackDecisionOption = this.getPageCache().get("decisionOption");
            String confirmCallBackVariables = this.getPageCache().get("variables");
            DecisionOption decisionOption = SerializationUtils.fromJsonString(confirmCallBackDecisionOption, DecisionOption.class);
            Map<String, Object> variables = SerializationUtils.fromJsonString(confirmCallBackVariables, Map.class);
            performTask(decisionOption, variables);
        }
        
    }

    private void performTask(DecisionOption decisionOption, Map<String, Object> variables) {
        String taskId = this.getPageCache().get("taskId");
        try {
            // The audit message may arrive in three forms: as an ILocaleString straight from
            // getVariables, as a Map after a JSON round trip through the page cache, or as a plain
            // string.
            ILocaleString auditMessage = new LocaleString();
            //附言统一转成多语言
            Object auditMessageForVariables = variables.get("auditMessage");
            if(auditMessageForVariables instanceof ILocaleString) {
                auditMessage = (ILocaleString)auditMessageForVariables;
            }
            //反序列化后为Map时按语言逐项还原
            else if(auditMessageForVariables instanceof Map) {
                Map auditMessageForMap = (Map)auditMessageForVariables;
                // Each supported language is looked up in the map; a language missing from the map
                // is put with a null value.
                for(Lang lang : WfUtils.getSupportLangs()) {
                    auditMessage.put(lang.toString(), (String)auditMessageForMap.get(lang.toString()));
                }
            }
            else {
                auditMessage = WfUtils.getMultiLangValue((String)auditMessageForVariables);
            }
            // The task is completed with the message's current-locale value, and the page is
            // closed only after completion succeeds.
            this.completeTask(Long.valueOf(taskId), decisionOption.getNumber(), auditMessage.getLocaleValue(), variables);
            this.showClosePage(null);
        }
        catch (WFBizOperationException e) {
            // 提示
            String tips = e.getMessage();
            // A FatalError level in the second exception argument produces a red error
            // notification; any other level, or fewer arguments, produces a tip.
            Object[] args = e.getArgs();
            boolean isRedError = false;
            if (null != args) {
                if (args.length > 1) {
                    if (args[1] instanceof ErrorLevel) {
                        isRedError = ErrorLevel.FatalError.equals((ErrorLevel) args[1]);
                    }
                }
            }
            if (isRedError) {
                this.getView().showErrorNotification(tips);
            }
            else {
                this.getView().showTipNotification(tips);
            }

        }
        catch (WFTaskException e) {
            // A WFTaskException with an empty localised message is wrapped and rethrown; one with
            // a message is just shown as a tip.
            if (!WfUtils.isNotEmpty(e.getLocalizedMessage())) {
                logger.info(WfUtils.getExceptionStacktrace(e));
                ErrorCode errorCode = new ErrorCode("bos.wf.AbstractApprovalPageUDPlugin",
                    e.getLocalizedMessage());
                throw new WFTaskException(e, errorCode, new Object[] {e.getMessage()});
            }
            else {
                logger.info(WfUtils.getExceptionStacktrace(e));
                this.getView().showTipNotification(e.getLocalizedMessage());
            }
        }
        catch (Exception e) {
            // Unexpected errors are wrapped in a WFTaskException and rethrown; handleTask's catch
            // displays them, while callers from callbacks receive them unchanged.
            logger.info(WfUtils.getExceptionStacktrace(e));
            ErrorCode errorCode = new ErrorCode("bos.wf.AbstractApprovalPageUDPlugin",
                e.getLocalizedMessage());
            throw new WFTaskException(e, errorCode, new Object[] {e.getMessage()});
        }
    }

    
    /**
     * 判断提交校验是否通过，true通过，false不通过
     * 
     * @param isCancel
     * @param verifyInformation
     * @return
     */
    private Boolean verifiedExtraCanSubmit(boolean isCancel, String verifyInformation) {
        // A cancelled extension event blocks the submission, and its verify text is shown only
        // when it is non-empty.
        if (isCancel) {
            if (WfUtils.isNotEmpty(verifyInformation)) {
                this.getView().showErrorNotification(verifyInformation);
            }
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }
    
    /**
     * 校验任务是否能提交
     * 
     * @param variables
     * @return true:可提交；false:不允许提交
     */
    private Boolean verifiedBasalCanSubmit(Map<String, Object> variables) {
        // Checks run in a fixed order: signature verification, a comment present, comment length,
        // a reject inside a fork, and a suspended task. The first failure shows its message and
        // stops the rest.
        boolean verifySign = getSignConfigValue(this.getFlowElement(), "verifySign");
        if(verifySign && WfConfigurationUtil.needDataSigned()) {
            boolean isVerifySignSucess = ApprovalPluginUtil.isVerifySignSucess(getView(),getPageCache().get("entitynumber"), getPageCache().get("businesskey"));
            if(!isVerifySignSucess) {
                return Boolean.FALSE;
            }
        }
        // 判断是否填写意见
        ILocaleString auditMessage = (ILocaleString) variables.get("auditMessage");
        String richAuditMessage = (String) variables.get("richTextMessage");
        if (auditMessage != null && WfUtils.isEmpty(auditMessage.getLocaleValue())
            && WfUtils.isEmpty(richAuditMessage)) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写审批意见。",
                "AbstractApprovalPageUDPlugin_9", "bos-wf-formplugin", new Object[0]));
            return Boolean.FALSE;
        }
        // 判断是否填写超过2000字符
        if (auditMessage != null && auditMessage.getLocaleValue().length() > 2000) {
            this.getView().showTipNotification(ResManager.loadKDString("您输入的意见超过上限2000字符，请修改",
                "AbstractApprovalPageUDPlugin_13", "bos-wf-formplugin", new Object[0]));
            return Boolean.FALSE;
        }

        String auditType = (String) variables.get("auditType");
        if (WfUtils.isNotEmpty(auditType) && auditType.equals("reject")) {
            Long processInstanceId = WfUtils
                .normalizeId(this.getPageCache().get("processInstanceId"));
            if (WfUtils.isNotEmpty(processInstanceId)) {
                String taskdefinitionkey = this.getPageCache().get("taskDefinitionKey");
                // True means another branch of the same fork has already rejected, so this node
                // cannot reject; the tip is shown for 3000 ms.
                boolean removeReject = getTaskService().judgeForkTaskCanReject(processInstanceId,
                    taskdefinitionkey);
                if (removeReject) {
                    this.getView()
                        .showTipNotification(
                            ResManager.loadKDString("当前节点为分支内部节点，已经有其他分支节点驳回，暂时不能驳回！",
                                "ApprovalPagePluginNew_22", "bos-wf-formplugin", new Object[0]),
                            Integer.valueOf(3000));
                    return Boolean.FALSE;
                }
            }
        }

        String taskId = this.getPageCache().get("taskId");
        // A suspended task cannot be submitted, whichever decision was chosen.
        if (TaskUtils.isTaskSuspended(Long.valueOf(taskId))) {
            this.getView()
                .showErrorNotification(
                    ResManager.loadKDString("该任务为挂起状态，不能提交，请稍后再试或联系管理员解决。",
                        "ApprovalPagePluginNew_25", "bos-wf-formplugin", new Object[0]));
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }
    
    /**
     * 根据审核类型、加签类型、节点，判断单据配置是否配置了该节点需要签名
     * 
     * @param flowElement
     * @param type
     * @return
     */
    private boolean getSignConfigValue(FlowElement flowElement, String type) {
        // Only an element whose exact class is AuditTask qualifies; subclasses, other elements and
        // null return false.
        if (flowElement == null || !flowElement.getClass().getTypeName()
            .equalsIgnoreCase(AuditTask.class.getTypeName())) {
            return false;
        }
        BillSetting billSetting = ((kd.bos.workflow.bpmn.model.AuditTask) flowElement)
            .getBillSetting();
        if (billSetting == null) {
            return false;
        }
        // "verifySign" maps to the verify flag, "sign" maps to the add flag, and any other type
        // gives false.
        if (type.equals("verifySign")) {
            return billSetting.isDataSignedVerify();
        }

        if (type.equals("sign")) {
            return billSetting.isDataSignedAdd();
        }
        return false;
    }


    /**
     * 设置基础变量和扩展变量
     * 
     * @return
     */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> getVariables(DecisionOption decisionOption) {
        // The map carries auditNumber, auditName, auditType, auditMessage, richTextMessage,
        // procAttachInfos and subscribeSign, plus dynType and the reject keys for reject or
        // terminate.
        Map<String, Object> variablesMap = new HashMap<String, Object>();
        // 设置基础变量
        handleDecisionVariables(decisionOption, variablesMap);
        handleAuditMessage(variablesMap);
        // The attachment list is passed on as the cached JSON string, which is null when nothing
        // has been cached.
        String attachmentInfoListStr = getPageCache().get("attachmentInfoList");
        variablesMap.put("procAttachInfos", attachmentInfoListStr);

        String auditType = decisionOption.getAuditType();
        Boolean isBackToBackVote = Boolean
            .parseBoolean(getPageCache().get("isBackToBackVote"));
        Boolean isYunzhijiaTask = Boolean
            .parseBoolean(getPageCache().get("isYunzhijiaTask"));
        // 云之家任务且非背对背投票时取订阅勾选
        boolean subscribeSign = false;
        // The subscribe check box counts only on a Yunzhijia task without back-to-back voting;
        // otherwise subscribeSign stays false.
        if (!isBackToBackVote && isYunzhijiaTask) {
            subscribeSign = (Boolean) getModel().getValue("subscribe");
        }
        variablesMap.put("subscribeSign", subscribeSign);

        if ("reject".equals(auditType)) {
            // 设置驳回变量
            setRejectVariables(variablesMap);
        }
        else if ("terminate".equals(auditType)) {
            // 终止流程
            variablesMap.put("dynType", "auditAbort");
        }

        return variablesMap;
    }

    /**
     * 设置驳回变量
     */
    protected void setRejectVariables(Map<String, Object> variablesMap) {
        // dynType is set for every reject, while the reject-and-go-back keys are added only for a
        // non-Yunzhijia AuditTask.
        variablesMap.put("dynType", "dynReject");
        // 是否允许驳回
        AuditTask auditTask = getAuditTaskElements();
        if (auditTask instanceof AuditTask
            && !(auditTask instanceof kd.bos.workflow.bpmn.model.YunzhijiaTask)) {
            variablesMap.put("allowRejectAndGoBack",
                String.valueOf(auditTask.isAllowRejectAndGoBack()));
            // When the back-to-node panel is on the form, the user's choice comes from the model;
            // otherwise a non-empty cached showRejectBackToNode value is used.
            if (this.getControl(FLEXPANEL_BACKTONODE) != null) {
                variablesMap.put("rejectBackToNode",
                    String.valueOf(getModel().getValue(REJECTBACKTONODE)));
            }
            else if (WfUtils.isNotEmpty(getPageCache().get("showRejectBackToNode"))) {
                variablesMap.put("rejectBackToNode", getPageCache().get("showRejectBackToNode"));
            }
        }
    }

    /**
     * 设置附言变量
     * 
     * @param variablesMap
     * @return void
     */
    private void handleAuditMessage(Map<String, Object> variablesMap) {
        Map<String, Object> auditMessageMap = getAuditMessage();
        // When the audit message map is null, neither key is added to the variables.
        if (auditMessageMap != null) {
            ILocaleString auditMessage = (ILocaleString) auditMessageMap.get("auditMessage");
            String richTextMessage = (String) auditMessageMap.get("richTextMessage");
            variablesMap.put("auditMessage", auditMessage);
            variablesMap.put("richTextMessage", richTextMessage);
        }
    }

    /**
     * 设置决策选项变量
     * 
     * @param decisionOption
     * @param variablesMap
     */
    private void handleDecisionVariables(DecisionOption decisionOption,
        Map<String, Object> variablesMap) {
        // The decision number and audit type are copied as they are, while the name is resolved
        // into its multi-language form.
        variablesMap.put("auditNumber", decisionOption.getNumber());
        variablesMap.put("auditName", getAuditNameByNumber(decisionOption));

        String auditType = decisionOption.getAuditType();
        variablesMap.put("auditType", auditType);
    }

    /**
     * 从decisionOption获取审核类型的多语言名称
     * 
     * @param decisionOption
     * @return
     */
    private ILocaleString getAuditNameByNumber(DecisionOption decisionOption) {
        // The multi-language key combines the current node id with the decision id, and the
        // option's plain name is the fallback value.
        String decisionId = decisionOption.getId();
        IPageCache pageCache = getPageCache();
        Long processInstanceId = Long.valueOf(pageCache.get("processInstanceId"));
        String nodeId = pageCache.get("taskDefinitionKey");

        String multiKey = BpmnModelUtil.getDecisionNameMultiKey(nodeId, decisionId);
        return BpmnModelUtil.getMultiLangFieldValue(processInstanceId, multiKey,
            decisionOption.getName());
    }

    protected BeforeSubmitCustomEvent getExtraVariablesBeforeSubmit(Map<String, Object> variables,
        DecisionOption decisionOption, String scene) {
        // Extension plugins change this event in place, so it is returned for the caller to read
        // the cancel flag, variables and confirmation tips.
        BeforeSubmitCustomEvent args = new BeforeSubmitCustomEvent(getView(),
            "keyForAppointBeforeSubmit", "beforeSubmitCustomEvent", null, variables, scene,
            decisionOption, this.getFlowElement());
        FormViewPluginProxy proxy = getView()
            .getService(FormViewPluginProxy.class);
        proxy.fireCustomEvent(args);
        return args;
    }
    
    /**
     * 获取审批意见
     * 
     * @return 审批意见及富文本内容
     */
    protected Map<String, Object> getAuditMessage() {
        Map<String, Object> resultMap = new HashMap<String, Object>(2);
        
        // 从单行输入框获取描述
        ILocaleString singleMessage = (ILocaleString) getModel().getValue(MSG_APPROVAL);
        Boolean isMultiLine = Boolean.valueOf(getPageCache().get("isMultiLine"));
        ILocaleString multilineMessage = null;
        // Which source is read follows the cached isMultiLine flag: the multi-line field when it
        // is true, the rich editor otherwise. The raw rich HTML is kept under richTextMessage.
        if (this.getControl(MULTILINE_MSG_APPROVAL) != null || this.getControl(RICH_MSG_APPROVAL) != null) {
            // 从多行里获取描述
            if (isMultiLine) {
                multilineMessage = (ILocaleString) getModel().getValue(MULTILINE_MSG_APPROVAL);
            }
            else {
                RichTextEditor richText = this.getControl(RICH_MSG_APPROVAL);
                // 从富文本框获取描述
                String richTextMessage = richText.getText();
                resultMap.put(RICHTEXTMESSAGE, richTextMessage);
                multilineMessage = new LocaleString(getText(richTextMessage));
            }
        }
        ILocaleString auditMessage = null;
        // 多行无内容时取单行
        if (multilineMessage == null || multilineMessage.isEmpty() || WfUtils.isEmpty(multilineMessage.getLocaleValue())
            || WfUtils.isEmpty(multilineMessage.getLocaleValue().replace("<br>", ""))) {
            auditMessage = singleMessage;
            
        }
        else {
            auditMessage = multilineMessage;
        }
        resultMap.put(AUDITMESSAGE, auditMessage);
        return resultMap;
    }

    /**
     * 富文本消息进行处理，过滤无效信息
     * 
     * @param richTextMessage
     * @return
     */
    protected String getText(String richTextMessage) {
        String result = null;
        if (WfUtils.isNotEmpty(richTextMessage)) {
            // 防止误差，先过滤去除回车换行符
            String richTextRemoveNR = richTextMessage.replaceAll("\\n|\\r", "");
            // A literal backslash-n marker is put before each closing paragraph tag, so paragraph
            // ends survive Jsoup's text extraction.
            String richTextRemove = richTextRemoveNR.replace("</p>", "\\n</p>");
            // 防止jsoup把表格的内容也扒下来，增加正则过滤表格内容
            String reg = "<table.+?</table>";
            String text = Jsoup.parse(richTextRemove.replaceAll(reg, "")).text();
            // 去掉换行标记和不换行空格后判断是否为空
            String removeText = text.replace("\\n", "").replaceAll("\\u00a0", "");
            if (StringUtils.isNotBlank(removeText)) {
                // Each marker becomes <br>; for example, "<p>a</p>" becomes "a<br>".
                result = text.replace("\\n", "<br>");
            }
        }
        return result;
    }

    @Override
    protected boolean isManualSuspend() {
        boolean isManualSuspend = false;
        // True only when the cached SUSPENSIONSTATE equals the SUSPENDED state code; a missing
        // value gives false.
        String suspensionState = getPageCache().get("SUSPENSIONSTATE");
        if (WfUtils.isNotEmpty(suspensionState)
            && ManagementConstants.SUSPENDED.getStateCode().equals(suspensionState)) {
            isManualSuspend = true;
        }
        return isManualSuspend;
    }

    protected boolean isTaskParticipant() {
        QFilter qFilter1 = new QFilter("userid", "=", RequestContext.get().getCurrUserId());

        // A missing task id is queried as 0, which finds no participant row, so the error is
        // shown.
        Long taskId = WfUtils.isEmpty(getPageCache().get("taskId")) ? 0L
            : Long.parseLong(getPageCache().get("taskId"));
        QFilter qFilter2 = new QFilter("taskid", "=", taskId);

        QFilter qFilter3 = new QFilter("type", "=", "participant");
        QFilter[] qFilters = new QFilter[] {qFilter2, qFilter1, qFilter3};
        // The user counts as a participant only when wf_participant has a row matching this task,
        // the current user and type "participant".
        boolean isTaskParticipant = QueryServiceHelper.exists("wf_participant",
            qFilters);
        if (!isTaskParticipant) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("您已经不是当前任务参与人，不可以审批该任务",
                    "AbstractApprovalPageUDPlugin_15", "bos-wf-formplugin", new Object[0]));
            return false;
        }
        return isTaskParticipant;
    }

    @Override
    public String getApprovalPageId() {
        return getView().getPageId();
    }

    @Override
    public String getBillPageId() {
        // Returns null when no billPageId has been cached.
        return getPageCache().get("billPageId");
    }

    @Override
    public boolean isPCShow() {
        return true;
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if (e.getReturnData() == null) {
            return;
        }
        // Only the sensitive-field form's close with return data is handled; the parent decides
        // whether submission continues, and a yes resumes handleTask with the cached decision and
        // scene.
        if ("WfSensitiveCallBackFlag".equals(e.getActionId())) {
            boolean isContinue = super.setCloseSensitiveFieldPageData(e.getReturnData(),
                this.getPageCache());
            if (isContinue) {
                IPageCache pageCache = getPageCache();
                String decisionOptionStr = pageCache.get("SENSTIVEFIELD_DECISIONOPTION");
                String scene = pageCache.get("SENSTIVEFIELD_SCENE");
                this.handleTask(
                    SerializationUtils.fromJsonString(decisionOptionStr,
                        DecisionOption.class),
                    scene);
            }
        }
    }


}
