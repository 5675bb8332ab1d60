/*
 * Drives the mobile approval page for pending, handled and applicant-view tasks, and shows only a
 * message when the task no longer exists. afterCreateNewData builds a TaskHandleContext from the
 * form's custom parameters and loads the bill page. It then generates a mobile toolbar whose
 * layout depends on the page type and on flags in the page cache. Each generated button key is
 * appended to a comma-joined list cached under BTNKEYS. onGetControl uses that list to hand out
 * Button controls wired back to click and itemClick. Those handlers open floating or modal mobile
 * forms with parameter maps copied from the page cache; closedCallBack and confirmCallBack then
 * submit, refresh the page into view state, or close it.
 */
package kd.bos.workflow.taskcenter.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.form.mcontrol.MBarItemAp;
import kd.bos.metadata.form.mcontrol.MToolbarAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.ExtendBtn;
import kd.bos.workflow.bpmn.model.Task;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.calculator.ParticipantRangeUtil;
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.exception.WFBizException;
import kd.bos.workflow.exception.WFBizOperationException;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFMessageServiceException;
import kd.bos.workflow.exception.WFObjectNotFoundException;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;
import kd.bos.workflow.taskcenter.plugin.util.PictureResourceEnum;

/**
 * 移动端审批页面 <BR>
 * 1、针对待办；2、已办；3、申请人查看三个入口均适用；4、任务不存在时只提示，不显示处理页面 <BR>
 */

public class ApprovalPageMobilePluginNew extends ApprovalPluginNew implements TabSelectListener
{

    /**
     * Resource key for the "you are already an approver" tip shown when a coordinate withdraw is
     * refused in confirmCallBack.
     */
    private static final String APPROVAL_PAGE_MOBILE_PLUGIN_NEW_34 = "ApprovalPageMobilePluginNew_34";
    /**
     * Key given to the generated toolbar; it is made visible before buttons are built and is
     * passed to showPageForView when the page switches to view state.
     */
    private static final String MTOOLBARAPBUTTNOS = "mtoolbarapbuttnos";
    /**
     * Base toolbar name handed to getMToolbarName, which resolves the control whose metadata is
     * replaced by the generated toolbar.
     */
    private static final String MTOOLBARAP = "mtoolbarap";
    /**
     * Clickable label that opens the add-feedback form; it is registered in initialize, handled in
     * click, and hidden whenever the page is refreshed into view state.
     */
    private static final String LABELAP_ADDFEEDBACK = "labelap_addfeedback";
    private static final String IMAGEAP_PHOTO = "imageap_photo";
    private static final String LABELAP_TITLE = "labelap_title";
    private static final String LABELAP_TITLE_POSITION = "labelap_title_position";
    private static final String LABELAP_REASON = "labelap_reason";
    private static final String LABELAP_FEEDBACKCOUNT = "labelap_feedbackcount";
    private static final String ENTRYENTITY = "entryentity";
    private static final String IMAGEAP_FEEDBACK = "imageap_feedback";
    private static final String FEEDBACK_USERNAME_FIELD = "feedback_username";
    private static final String FEEDBACKMSG = "feedbackmsg";
    /**
     * Feedback entry field holding "1" when the current user created that feedback row and "0"
     * otherwise, as set in showFeedbackInfo.
     */
    private static final String TEXTFIELD_ISSHOWRECALL = "textfield_isshowrecall";
    /**
     * Feedback entry field holding the feedback id that showFeedbackRecallFunc reads from the
     * selected row before deleting it.
     */
    private static final String TEXTFIELD_FEEDBACKID = "textfield_feedbackid";
    /**
     * Key in each feedback map whose value, turned into a string, is compared with the current
     * user id to decide the recall flag.
     */
    private static final String FEEDBACK_CREATORID = "creatorid";
    private static final String BTN_FEEDBACKRECALL = "btn_feedbackrecall";
    /**
     * Control hidden at the start of afterCreateNewData, before the task context is loaded.
     */
    protected static final String USERF7CONTROL = "userf7control";
    private static final String TAB_FEEDBACK = "tab_feedback";
    /**
     * Form id of the mobile add-feedback page opened from showAddFeedbackClickHandler.
     */
    private static final String FEEDBACKMOBILE = "wf_feedbackmobile";
    /**
     * Form id of the approval detail page; most actions open it in floating mode with an action id
     * that closedCallBack later dispatches on.
     */
    protected static final String WF_APPROVALDEALPAGEMOBILE = "wf_approvaldealpagemobile";
    /**
     * Form id of the reject-node selection page, opened modally only when the next-node data asks
     * for a node choice.
     */
    protected static final String WF_APPROVALREJECTMOBILE = "wf_approvalrejectmobile";
    /**
     * Always FALSE here; it is written to the page cache and to custom params as "isPCShow" and is
     * passed to showApprovalRecord, so shared parent logic sees a mobile page.
     */
    private static final Boolean ISPCSHOWVALUE = Boolean.FALSE;

    /**
     * 转交按钮标识
     */
    protected static final String BTNTRANSFER = "btntransfer";
    /**
     * Each of these keys serves both as a dropdown item key in the "more" button and as a case
     * label in itemClick, so the two must stay identical.
     */
    private static final String GROUPDISCUSS = "groupdiscuss";
    private static final String REVIEWDISCUSS = "reviewdiscuss";
    protected static final String BTNCOORDINATE = "btncoordinate";
    /**
     * Page cache keys written by showUserF7PageByType; the type and title are read back and
     * removed in showDealDataFromUserF7 when the user picker closes.
     */
    protected static final String SHOWPAGETYPE = "showPageType";
    protected static final String SHOWPAGETITLE = "showPageTitle";
    protected static final String SHOWUSERF7PAGE = "showUserF7Page";
    protected static final String SHOWUSERF7PAGEFROMWHERE = "showUserF7PageFromWhere";
    /**
     * Also used as the close-callback action id of the user picker, which routes its result to
     * showDealDataFromUserF7.
     */
    protected static final String SHOWUSERF7PAGEFROMMAIN = "showUserF7PageFromMain";
    protected static final String SHOWUSERF7PAGEFROMDETAIL = "showUserF7PageFromDetail";
    /**
     * Next-node entry whose selected row, if any, supplies the user picker title from NODENAME or,
     * when that is blank, from APPROVAL_USERNAME.
     */
    public static final String ENTRYENTITY_NEXTNODE_MOB = "entryentity_nextnode_mob";
    protected static final String NODENAME = "nodename";
    protected static final String APPROVAL_USERNAME = "approval_username";

    /**
     * Keys of the grouped "agree" and "disagree" toolbar buttons created only when the decision
     * list says that kind of decision is grouped.
     */
    private static final String MBARITEM_APPROVAL = "mbaritem_approval";
    private static final String MBARITEM_REJECT = "mbaritem_reject";
    /**
     * Caption and key of the overflow button whose dropdown holds discussion, transfer,
     * circulation, coordinate, add-sign, extension and flowchart items.
     */
    private static final String MBARITEM_MORE_TITLE = "...";
    private static final String MBARITEM_MORE = "mbaritem_more";
    /**
     * 批注
     */
    private static final String MBARITEM_COORDINATE = "mbaritem_coordinate";

    /**
     * 传阅按钮标识
     */
    protected static final String BTNCIRCULATION = "btncirculation";
    /**
     * Shared by the "withdraw task" and "cancel process" buttons; both lead to the same
     * confirmation callback id in confirmCallBack.
     */
    private static final String BTNWITHDRAW = "btnwithdraw";
    protected static final String BTNREMINDER = "btnreminder";
    /**
     * Page cache key of the comma-joined list of generated button keys, for example
     * "btnwithdraw,btnviewflowchart,", which onGetControl searches.
     */
    private static final String BTNKEYS = "btnkeys";

    private static final String CUSTOMPARAMS = "customParams";
    /**
     * 添加反馈回调标识
     */
    private static final String ADDFEEDBACKCALLBACK = "addfeedbackcallback";
    /**
     * 移动端审批通过标识
     */
    protected static final String APPROVALBTN = "approvalBtn";

    /**
     * 获取下节点参与人定制参数
     */
    protected static final String GETNEXTNODEMAP = "getNextNodeMap";
    /**
     * 移动端意见
     */
    protected static final String DECISION = "decision";

    /**
     * 判断是否从移动端审批的意见详情页面过来
     */
    protected static final String ISFROMAPPROVALDEALPAGE = "isFromApprovalDealPage";
    /**
     * Action id of the modal reject-node page; when it closes, its return data becomes the
     * parameters of a new floating detail page.
     */
    protected static final String FROMREJECTMOBILE = "fromRejectMobile";

    /**
     * 任务节点文本
     */
    protected static final String NODETEXT = "nodetext";

    /**
     * 我的待办发送成功页面入口标识符
     */
    protected static final String WF_APPROVALMOBSUCCESS = "wf_approvalmobsuccess";
    protected static final String SUCCESSINFO = "successInfo";
    protected static final String SUCCESSDETAILINFO = "successDetailInfo";
    /**
     * String returned by the detail page when the user cancels; closedCallBack returns early on
     * it.
     */
    protected static final String OPERATION_CANCEL = "cancel";
    /**
     * 终止类型
     */
    private static final String OPERATEFORTERMINATE = "operateforterminate";

    /**
     * 信息集合-列表
     */
    private static final String FLEXPANEL_MOBILELIST = "flexpanel_mobilelist";

    // 审批背景色
    private static final String BACKCOLORFORAPPROVAL = "#4598F0";
    /**
     * Foreground colour paired with BACKCOLORFORAPPROVAL; initialize places both in the page cache
     * where the button builders read them.
     */
    private static final String FORECOLORFORAPPROVAL = "#FFFFFF";
    // 不同意背景色
    private static final String BACKCOLORFORAPPROVALNOT = "#9AA1A5";
    /**
     * Foreground colour of disagree-style buttons, used for reject and terminate decisions and the
     * reminder button.
     */
    private static final String FORECOLORFORAPPROVALNOT = "#FFFFFF";

    /**
     * Colours used for ordinary buttons such as withdraw and the overflow button.
     */
    private static final String BACKCOLORFORDYNBTN = "#ffffff";
    private static final String FORECOLORFORDYNBTN = "#333333";

    // 传入任务相关参数
    private static final String FORMSHOWPARAMETER = "FormShowParameter";
    private static final String CUSPARAMS = "CustomParams";

    /**
     * Custom parameter name of the application type, copied into detail page parameters after
     * normalisation where applicable.
     */
    protected static final String APPTYPE = "apptype";

    protected static final String MSGID = "msgId";

    /**
     * Passes Boolean.FALSE as the flag argument of the parent's setPreOpenForm; nothing else is
     * done before the form opens.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.setPreOpenForm(e, Boolean.FALSE);
    }

    /**
     * Runs before data creation; it only registers listeners and caches fixed values, so
     * everything later reads colours from the page cache rather than from the constants.
     */
    @Override
    public void initialize()
    {
        // 以后其他地方需要判断PC端与移动端使用该缓存
        getPageCache().put("isPCShow", String.valueOf(ISPCSHOWVALUE));

        // 监听反馈按钮点击
        this.addClickListeners(LABELAP_ADDFEEDBACK, BTN_FEEDBACKRECALL);
        // 将该控件的事件监听添加到当前插件中
        Tab tab = this.getControl("tabap");
        // Registering here makes tabSelected run on each tab switch, which is where the record and
        // feedback tabs load lazily.
        tab.addTabSelectListener(this);

        // 缓存按钮颜色
        Map<String, String> cacheMap = new HashMap<String, String>();
        // Each call adds one colour to cacheMap under the given key; the six keys are the ones
        // read back by addDynamicButtons and its helpers.
        super.getCacheMapForColor("backColorForApproval", BACKCOLORFORAPPROVAL, cacheMap);
        super.getCacheMapForColor("forColorForApproval", FORECOLORFORAPPROVAL, cacheMap);

        super.getCacheMapForColor("backColorForApprovalNot", BACKCOLORFORAPPROVALNOT, cacheMap);
        super.getCacheMapForColor("forColorForApprovalNot", FORECOLORFORAPPROVALNOT, cacheMap);

        super.getCacheMapForColor("backColorForDynBtn", BACKCOLORFORDYNBTN, cacheMap);
        super.getCacheMapForColor("forColorForDynBtn", FORECOLORFORDYNBTN, cacheMap);

        // The whole map is written into the page cache in one call, and only when at least one
        // entry was collected.
        if (WfUtils.isNotEmptyForMap(cacheMap))
        {
            this.getPageCache().put(cacheMap);
        }
    }

    /**
     * Builds the whole page in a fixed order: hide panels, decide the feedback tab, build the task
     * context, stop early if the task is gone, then load the bill, build buttons, fill applicant
     * data and record the read time.
     */
    @Override
    public void afterCreateNewData(EventObject evt)
    {
        try {
            // 先隐藏具体页面
            this.getView().setVisible(Boolean.FALSE, FLEXPANEL_MOBILELIST);
            this.getView().setVisible(Boolean.FALSE, USERF7CONTROL);

            // 流程反馈tab页处理
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // Any non-empty hideTabFeedback parameter hides the feedback tab outright; only
            // without it does the global configuration decide.
            if (!WfUtils.isEmptyString(customParams.get("hideTabFeedback"))) {
                this.getView().setVisible(Boolean.FALSE, TAB_FEEDBACK);
            }
            else {
                this.getView().setVisible(WfConfigurationUtil.getShowTabFeedback(), TAB_FEEDBACK);
            }
            // 以后其他地方需要判断PC端与移动端使用该缓存
            customParams.put("isPCShow", ISPCSHOWVALUE);
            // 获取当前页面应该显示加载的页面类型
            ApprovalPluginUtil.getTypeFromParams(customParams);
            // 处理对象数据
            TaskHandleContext context = getTaskInfoByParams(customParams);

            // 只查看
            Object showPageForView = customParams.get("showPageForView");
            // A Boolean TRUE parameter marks the context as view-only and caches
            // "onlyView"="true", which showDetailPageByType reads to pick the view toolbar.
            if (null != showPageForView && (Boolean)showPageForView) {
                context.setOnlyView(Boolean.TRUE);
                this.getPageCache().put("onlyView", "true");
            }
            // 是否协同任务
            Boolean isTaskCoordinate = context.getTaskCoordinate();
            // Cached as a string for later decisions in closedCallBack and
            // showDealPageInfoForUserF7.
            this.getPageCache().put("is_taskcoordinate", isTaskCoordinate.toString());

            // 任务是否存在
            if (!context.getTaskExist()) {
                // For a missing task only the notExist reason records the read time; other reasons
                // just show the message.
                String taskNotExistReason = context.getTaskNotExistReason();

                // 任务不存在时记录读取时间
                if ("taskNotExistReason_notExist".equals(taskNotExistReason))
                {
                    ApprovalPluginUtil.callRecordReadTime(context, customParams);
                }
                // 提示用户任务已经被处理
                String notShowConfirmTips = this.getPageCache().get("notShowConfirmTips");
                // The message is skipped when a withdraw in confirmCallBack has set
                // notShowConfirmTips to "true"; otherwise its "callBack_withdraw" id makes
                // confirmCallBack close the page when the user acknowledges it.
                if (!Boolean.parseBoolean(notShowConfirmTips))
                {
                    String taskNotExistInfo = super.getTaskNotExistInfo(context.getTaskNotExistReason());
                    this.getView().showMessage(taskNotExistInfo, MessageTypes.Default, new ConfirmCallBackListener("callBack_withdraw"));

                }
                // Returns before any toolbar is built, so a missing task never gets action
                // buttons.
                return;
            }
            // 加载单据页面
            this.loadBillPage(context);
            String tasktype = this.getPageCache().get("tasktype");
            // 根据任务类型显示详情
            this.showDetailPageByType(tasktype, context);
            // 显示申请人信息
            this.showInitUserInfo();
            // 移动端单据扩展按钮
            this.showMobileBillForExtendBtn(context);
            // 记录读取时间
            ApprovalPluginUtil.callRecordReadTime(context, customParams);
        }
        catch (Exception e) {
            // Any failure above is handed to the parent's initial-exception handling instead of
            // propagating.
            super.dealWithExceptionForInitial(e);
        }
    }

    /**
     * * 显示任务具体详情，
     * <p>
     *
     * @param type
     *            页面显示呈现类型
     */
    private void showDetailPageByType(String type, TaskHandleContext context) {
        // 查看
        Boolean onlyView = Boolean.parseBoolean(getPageCache().get("onlyView"));
        // Missing cache values parse as false, so a page without fromHistory is treated as live.
        Boolean fromHistory = Boolean.parseBoolean(this.getPageCache().get("fromHistory"));

        // Example: type "toHandle" with fromHistory "true" goes to view mode, while "toHandle"
        // with fromHistory absent and isBillExist "true" builds the action toolbar.
        if (onlyView || "applyed".equals(type) || (fromHistory && ("toHandle".equals(type)))
                || !Boolean.parseBoolean(this.getPageCache().get("isBillExist"))) {
            logger.info("是查看状态");
            // 动态加载主按钮
            this.getView().setVisible(Boolean.TRUE, MTOOLBARAPBUTTNOS);
            this.getView().setVisible(Boolean.TRUE, LABELAP_ADDFEEDBACK);
            // 添加主按钮
            this.addDynamicButtonsInView(type, context);
        }
        else {
            // 钉钉中非审批节点的待办按申请人查看处理
            if (isFromDingDing() && !AuditTask.class.isInstance(context.getFlowElement()) && "toHandle".equals(type)) {
                type = "toApply";
                this.getPageCache().put("tasktype", type);
            }
            // 动态加载主按钮
            this.getView().setVisible(Boolean.TRUE, MTOOLBARAPBUTTNOS);
            this.getView().setVisible(Boolean.TRUE, LABELAP_ADDFEEDBACK);
            Boolean isTaskCoordinate = context.getTaskCoordinate();
            // Audit-related page cache values are set only for live pages;
            // addDynamicButtonsForMore later reads flags from the same cache.
            if (!fromHistory) {
                super.setPageCacheForAudit(context);
            }
            // 创建主按钮
            this.addDynamicButtons(type, isTaskCoordinate, context.getTaskId());
        }
    }

    /**
     * 查看态下添加按钮
     * 
     * @param type
     * @param context
     */
    private void addDynamicButtonsInView(String type, TaskHandleContext context) {
        // 移动端
        MToolbarAp mToolbarAp = new MToolbarAp();
        mToolbarAp.setKey(MTOOLBARAPBUTTNOS);
        MBarItemAp itemAp = null;
        StringBuilder btnkeys = new StringBuilder();
        // 判断当前用户是否为协同人
        boolean participant = CoordinateRecordUtil.isParticipant(context.getTaskId(), RequestContext.get().getUserId(), "coordinate");
        boolean isCirculateTask = false;
        // Reads the form's custom parameter "onlyView", distinct from the page cache value of the
        // same name; when it is true no withdraw button is offered.
        Object isCirculateTaskStr = this.getView().getFormShowParameter().getCustomParam("onlyView");
        if (null != isCirculateTaskStr && Boolean.parseBoolean(isCirculateTaskStr.toString())) {
            isCirculateTask = true;
        }

        // Operator precedence groups this as (coordinate task and participant) or (not PC and
        // handled), and the result must also have a coordinate comment by the current user.
        if (!isCirculateTask && (context.getTaskCoordinate() && participant || (!context.getPcShow() && "handled".equals(context.getType())))
                && CoordinateRecordUtil.hasComment(context.getTaskId(), RequestContext.get().getUserId(), "coordinate")) {
            String backColor = this.getPageCache().get("backColorForDynBtn");
            String foreColor = this.getPageCache().get("forColorForDynBtn");
            itemAp = this.setMBarItem(ResManager.loadKDString("撤回任务", "ApprovalPageMobilePluginNew_9", "bos-wf-formplugin"), BTNWITHDRAW, backColor, foreColor);
            mToolbarAp.getItems().add(itemAp);
            btnkeys.append(BTNWITHDRAW).append(',');
        }

        // 流程图按钮
        itemAp = this.setMBarItem(WFMultiLangConstants.getFlowChartName(), "btnviewflowchart", this.getPageCache().get("backColorForApproval"),
                this.getPageCache().get("forColorForApproval"));
        mToolbarAp.getItems().add(itemAp);
        btnkeys.append("btnviewflowchart").append(',');

        // 更新按钮
        String mToolbarName = super.getMToolbarName(this.getView(), MTOOLBARAP);
        // The generated toolbar replaces the named control's metadata on the client; the key list
        // is cached afterwards so onGetControl can find these keys.
        this.getView().updateControlMetadata(mToolbarName, mToolbarAp.createControl());

        this.getPageCache().put(BTNKEYS, btnkeys.toString());

    }

    /**
     * 添加按钮
     * 
     * @param type
     * @param isTaskCoordinate
     *            是否协同任务
     * @param taskId
     */

    private void addDynamicButtons(String type, Boolean isTaskCoordinate, Long taskId) {
        String backColor = this.getPageCache().get("backColorForDynBtn");
        String foreColor = this.getPageCache().get("forColorForDynBtn");

        MToolbarAp mToolbarAp = new MToolbarAp();
        mToolbarAp.setKey(MTOOLBARAPBUTTNOS);
        MBarItemAp itemAp = null;
        StringBuilder btnkeys = new StringBuilder();
        // 根据任务类型和参与人类型分别设置显示按钮
        if (WfUtils.isEmpty(type) || "toHandle".equals(type)) {
            // The overflow button is added first, so it precedes the decision or coordinate
            // buttons in the toolbar item list.
            this.addDynamicButtonsForMore(btnkeys, backColor, foreColor, mToolbarAp, isTaskCoordinate);
            if (isTaskCoordinate)
            {
                // 添加协同人回复按钮
                this.addDynamicButtonsForCoordinate(btnkeys, mToolbarAp);
            }
            else
            {
                // 添加意见确定按钮
                this.addDynamicButtonsForDecision(btnkeys, mToolbarAp);
            }
        }
        else if ("handled".equals(type)) {
            // Withdraw starts allowed and is switched off when the historic process instance has
            // an end time or when the cached assignee id is missing or not positive.
            Boolean isShowWithdraw = Boolean.TRUE;
            String processInstanceId = this.getPageCache().get("processInstanceId");
            if (WfUtils.isNotEmpty(processInstanceId)) {
                HistoricProcessInstanceEntity oHisProcInstList = this.getHistoryService().getHistoricProcessInstance(Long.valueOf(processInstanceId));
                if (null != oHisProcInstList && null != oHisProcInstList.getEndTime()) {
                    isShowWithdraw = Boolean.FALSE;
                }
            }
            if (isShowWithdraw) {
                String assigneeId = this.getPageCache().get("assigneeid");
                if (WfUtils.isNotEmpty(assigneeId)) {
                    // Example: assigneeid "0" gives false and no withdraw button; "1001" keeps it.
                    isShowWithdraw = (Long.parseLong(assigneeId) > 0);
                }
                else {
                    isShowWithdraw = Boolean.FALSE;
                }
            }
            // 撤回按钮
            if (isShowWithdraw) {
                itemAp = this.setMBarItem(ResManager.loadKDString("撤回任务", "ApprovalPageMobilePluginNew_9",
                        "bos-wf-formplugin"), BTNWITHDRAW, backColor, foreColor);
                mToolbarAp.getItems().add(itemAp);
                btnkeys.append(BTNWITHDRAW).append(',');
            }
            // 流程图按钮
            itemAp = this.setMBarItem(WFMultiLangConstants.getFlowChartName(), "btnviewflowchart", this.getPageCache().get("backColorForApproval"),
                    this.getPageCache().get("forColorForApproval"));
            mToolbarAp.getItems().add(itemAp);
            btnkeys.append("btnviewflowchart").append(',');

        }
        else if ("toApply".equals(type)) {
            // The cancel and reminder buttons appear only while a runtime process instance with
            // the cached id still exists.
            String processInstanceId = this.getPageCache().get("processInstanceId");
            // 撤销按钮
            if (WfUtils.isNotEmpty(processInstanceId)) {
                ExecutionEntity oProcessInstEntity = this.getRuntimeService().getProcessInstance(Long.valueOf(processInstanceId));
                if (oProcessInstEntity != null) {
                    // 撤销
                    itemAp = this.setMBarItem(ResManager.loadKDString("撤销流程", "ApprovalPageMobilePluginNew_40", "bos-wf-formplugin"), BTNWITHDRAW, backColor, foreColor);
                    mToolbarAp.getItems().add(itemAp);
                    btnkeys.append(BTNWITHDRAW).append(',');
                    // 催办按钮
                    String backColorForApprovalNot = this.getPageCache().get("backColorForApprovalNot");
                    String foreColorForApprovalNot = this.getPageCache().get("forColorForApprovalNot");
                    itemAp = this.setMBarItem(WfConfigurationUtil.getUrgeName(), BTNREMINDER, backColorForApprovalNot, foreColorForApprovalNot);
                    mToolbarAp.getItems().add(itemAp);
                    btnkeys.append(BTNREMINDER).append(',');
                }
            }
            // 流程图按钮
            itemAp = this.setMBarItem(WFMultiLangConstants.getFlowChartName(), "btnviewflowchart", this.getPageCache().get("backColorForApproval"),
                    this.getPageCache().get("forColorForApproval"));
            mToolbarAp.getItems().add(itemAp);
            btnkeys.append("btnviewflowchart").append(',');
        }

        // 更新按钮
        String mToolbarName = super.getMToolbarName(this.getView(), MTOOLBARAP);
        // Same replacement step as in view mode; an empty StringBuilder here caches an empty key
        // list.
        this.getView().updateControlMetadata(mToolbarName, mToolbarAp.createControl());

        this.getPageCache().put(BTNKEYS, btnkeys.toString());
    }

    /**
     * Adds the single coordinate-reply button; its key MBARITEM_COORDINATE is handled in click,
     * which checks permission and opens showCoordinateFunc.
     */
    private void addDynamicButtonsForCoordinate(StringBuilder btnkeys, MToolbarAp mToolbarAp) {
        MBarItemAp itemApApproval = this.setMBarItem(
                String.format(ResManager.loadKDString("%s处理", "ApprovalPageMobilePluginNew_7", "bos-wf-formplugin"), WfConfigurationUtil.getCoordinateName()),
                MBARITEM_COORDINATE, this.getPageCache().get("backColorForApproval"), this.getPageCache().get("forColorForApproval"));
        btnkeys.append(MBARITEM_COORDINATE).append(',');
        mToolbarAp.getItems().add(itemApApproval);
    }

    /**
     * 决策节点类型
     * 
     * @param btnkeys
     * @param mToolbarAp
     */
    private void addDynamicButtonsForDecision(StringBuilder btnkeys, MToolbarAp mToolbarAp) {
        String backColorForApprovalNot = this.getPageCache().get("backColorForApprovalNot");
        String foreColorForApprovalNot = this.getPageCache().get("forColorForApprovalNot");
        DropdownItem dropdownItem = null;
        Map<String, Object> decisionsInfoMap =
                (Map<String, Object>)SerializationUtils.fromJsonString(this.getPageCache().get("decisionsInfoMap"), Map.class);
        // 意见信息集合
        List<Map<String, Object>> decisionList = (List<Map<String, Object>>)decisionsInfoMap.get("decisionList");
        // With no decisions configured no decision button is added and the key list is left as is.
        if (0 == decisionList.size())
        {
            return;
        }
        else
        {
            MBarItemAp itemApApproval = null;
            MBarItemAp itemApReject = null;

            // The decisionIsMore flags say whether agree or disagree decisions are grouped under
            // one button with dropdown items.
            Map<String, Boolean> decisionIsMore = (Map<String, Boolean>)decisionsInfoMap.get("decisionIsMore");
            Boolean decisionApprovalMore = decisionIsMore.get("decisionApprovalMore");
            Boolean decisionNotApprovalMore = decisionIsMore.get("decisionNotApprovalMore");

                // When grouped, the group button is created first so each following decision of
                // that kind becomes one of its dropdown items.
                if (decisionApprovalMore) {
                    // 同意分组
                    itemApApproval = this.setMBarItem(ResManager.loadKDString("同意", "ApprovalPageMobilePluginNew_5", "bos-wf-formplugin"), MBARITEM_APPROVAL,
                            this.getPageCache().get("backColorForApproval"), this.getPageCache().get("forColorForApproval"));
                    btnkeys.append(MBARITEM_APPROVAL).append(',');
                }
                if (decisionNotApprovalMore) {
                    // 不同意
                    itemApReject = this.setMBarItem(ResManager.loadKDString("不同意", "ApprovalPageMobilePluginNew_6", "bos-wf-formplugin"), MBARITEM_REJECT,
                            backColorForApprovalNot, foreColorForApprovalNot);
                    btnkeys.append(MBARITEM_REJECT).append(',');
                }
                String decision = null, auditName = null, auditNumber = null, auditType = null;
                for (Map<String, Object> decisionItem : decisionList)
                {
                    decision = (String)decisionItem.get("approvaldecisionvalue");
                    // Example: "Pass_and_A01_and_approve" yields auditName "Pass", auditNumber
                    // "A01", auditType "approve".
                    auditName = decision.split("_and_")[0].equals("null") ? null : decision.split("_and_")[0];
                    auditNumber = decision.split("_and_")[1].equals("null") ? null : decision.split("_and_")[1];
                    auditType = decision.split("_and_")[2].equals("null") ? null : decision.split("_and_")[2];
                    // 同意类型
                    if ("approve".equals(auditType))
                    {
                        // 判断同意类型是否超过限制数量，如果超过限制数量，采用分组的方式
                        if (decisionApprovalMore && null != itemApApproval && (null != itemApApproval.getDropdownItems()))
                        {
                            dropdownItem = this.setDropdownItem(auditNumber, auditName, null);
                            itemApApproval.getDropdownItems().add(dropdownItem);
                        }
                        else
                        {
                            // 没超过限制数量，走普通添加
                            itemApApproval = this.setMBarItem(auditName, auditNumber, this.getPageCache().get("backColorForApproval"),
                                    this.getPageCache().get("forColorForApproval"));
                        }
                    }
                    else if ("reject".equals(auditType) || "terminate".equals(auditType))
                    {
                        // 判断不同意类型是否超过限制数量，如果超过限制数量，采用分组的方式
                        if (decisionNotApprovalMore && null != itemApReject && (null != itemApReject.getDropdownItems()))
                        {
                            dropdownItem = this.setDropdownItem(auditNumber, auditName, null);
                            itemApReject.getDropdownItems().add(dropdownItem);
                        }
                        else
                        {
                            // 没超过限制数量，走普通添加 // 拒绝类型和终止类型都当做 不同意类型处理
                            itemApReject = this.setMBarItem(auditName, auditNumber, backColorForApprovalNot, foreColorForApprovalNot);
                        }
                    }

                    if (null != auditNumber)
                    {
                        // The number is stored lowercased, matching the lowercasing that itemClick
                        // and click apply to keys.
                        btnkeys.append(auditNumber.toLowerCase()).append(',');
                    }
                }

                // The disagree button is added before the agree button, so it comes first in the
                // toolbar.
                if (null != itemApReject)
                {
                    mToolbarAp.getItems().add(itemApReject);
                }

                if (null != itemApApproval)
                {
                    mToolbarAp.getItems().add(itemApApproval);
                }
        }
    }

    /**
     * Fills the overflow button's dropdown in a fixed order and caches the item count as
     * "moreBtnNo"; the button itself is added to the toolbar last.
     */
    private void addDynamicButtonsForMore(StringBuilder btnkeys, String backColor, String foreColor, MToolbarAp mToolbarAp, Boolean isTaskCoordinate) {
        MBarItemAp itemApMore = this.setMBarItem(MBARITEM_MORE_TITLE, MBARITEM_MORE, backColor, foreColor);
        // 手动挂起或者激活挂起，不能转交
        Boolean manualSuspend = Boolean.parseBoolean(this.getPageCache().get("manualSuspend"));
        // 更多按钮中的按钮个数
        Integer moreBtnNo = 0;

        // Extension buttons are offered only when the audit task element is an AuditTask instance;
        // a null element does not qualify.
        if (AuditTask.class.isInstance(this.getAuditTaskElements()))
        {
            Integer extendBtnsCount = this.addDynamicButtonsForMoreExtendBtns(btnkeys, itemApMore);
            moreBtnNo = moreBtnNo + extendBtnsCount;
        }

        // Discussion and transfer items are offered only for ordinary tasks, never for coordinate
        // tasks.
        if (!isTaskCoordinate)
        {
            // Discussion needs isYunzhijiaEnable() and neither hide flag set; the review item
            // additionally needs the cached isYunzhijiaTask flag.
            if (WfConfigurationUtil.isYunzhijiaEnable() && (!super.isHideYzj()) && (!super.isHideDiscuess()))
            {
                // 群组讨论
                this.addDynamicButtonsForDropdownItem(GROUPDISCUSS, WFMultiLangConstants.getGroupDiscussName(), PictureResourceEnum.MOBILE_DISCUSS.getValue(), btnkeys, itemApMore);
                moreBtnNo++;

                // 专家组会审
                Boolean isYunzhijiaTask = Boolean.parseBoolean(this.getPageCache().get("isYunzhijiaTask"));
                if (isYunzhijiaTask)
                {
                    this.addDynamicButtonsForDropdownItem(REVIEWDISCUSS, WFMultiLangConstants.getReviewDiscussName(), PictureResourceEnum.MOBILE_DISCUSS.getValue(), btnkeys,
                            itemApMore);

                    moreBtnNo++;
                }
            }
            // 转交
            Boolean btntransferVisible = Boolean.parseBoolean(this.getPageCache().get("btntransfer"));
            if (btntransferVisible && (!manualSuspend))
            {
                this.addDynamicButtonsForDropdownItem(BTNTRANSFER, WfConfigurationUtil.getTransferName(), PictureResourceEnum.MOBILE_TRANSFER.getValue(), btnkeys, itemApMore);
                moreBtnNo++;
            }
        }
        // 传阅，无论是否协同任务，都可以传阅
        if (Boolean.parseBoolean(this.getPageCache().get(BTNCIRCULATION)))
        {
            this.addDynamicButtonsForDropdownItem(BTNCIRCULATION, WfConfigurationUtil.getCirculationName(), PictureResourceEnum.MOBILE_TRANSFER.getValue(), btnkeys, itemApMore);
            moreBtnNo++;
        }
        // 协同
        if (Boolean.parseBoolean(this.getPageCache().get(BTNCOORDINATE)) && (!isTaskCoordinate) && (!manualSuspend))
        {
            this.addDynamicButtonsForDropdownItem(BTNCOORDINATE, WfConfigurationUtil.getCoordinateName(), PictureResourceEnum.MOBILE_CO_ORGANIZE.getValue(), btnkeys, itemApMore);
            moreBtnNo++;
        }
        else if (Boolean.parseBoolean(this.getPageCache().get("isAllowTransfer")) && isTaskCoordinate && (!manualSuspend))
        {
            this.addDynamicButtonsForDropdownItem(BTNCOORDINATE, WFMultiLangConstants.getCoTransferName(), PictureResourceEnum.MOBILE_CO_ORGANIZE.getValue(), btnkeys, itemApMore);
            moreBtnNo++;
        }
        // 加签
        Boolean isAllowAddSign = Boolean.parseBoolean(this.getPageCache().get("allowaddsign"));
        if (isAllowAddSign && (!isTaskCoordinate) && (!manualSuspend))
        {
            this.addDynamicButtonsForDropdownItem("btnaddsign", WFMultiLangConstants.getTitleAddSign(), PictureResourceEnum.MOBILE_CO_ORGANIZE.getValue(), btnkeys, itemApMore);
            moreBtnNo++;
        }
        // 流程图，始终可以查看
        this.addDynamicButtonsForDropdownItem("btnviewflowchart", WFMultiLangConstants.getFlowChartName(), PictureResourceEnum.MOBILE_GENERAL_FUNCTION.getValue(), btnkeys, itemApMore);
        moreBtnNo++;
        // 缓存更多按钮中的按钮个数
        this.getPageCache().put("moreBtnNo", moreBtnNo.toString());
        btnkeys.append(MBARITEM_MORE).append(',');
        mToolbarAp.getItems().add(itemApMore);
    }

    /**
     * Adds mobile-visible extension buttons to the overflow dropdown and returns how many were
     * added, which the caller adds to moreBtnNo.
     */
    private Integer addDynamicButtonsForMoreExtendBtns(StringBuilder btnkeys, MBarItemAp itemApMore) {
        // 自定义按钮
        Integer extendBtnsCount = 0;
        String formkey = this.getPageCache().get("realFormKey");
        // 单据摘要不支持自定义按钮时不显示
        if ((!WfConfigurationUtil.getMBillSummaryIsSupportExtendBtns()) && WfUtils.isNotEmpty(formkey) && (formkey.endsWith("$") || formkey.contains("billSummary")))
        {
            return extendBtnsCount;
        }

        String btnImgUrl = null;
        String isShowExtendBtns = this.getPageCache().get("showExtbtns");
        // Only an explicit "false" suppresses the buttons; a missing showExtbtns value lets them
        // through.
        if (null != isShowExtendBtns && (!Boolean.parseBoolean(isShowExtendBtns)))
        {
            return extendBtnsCount;
        }
        List<ExtendBtn> extendBtns = super.getExtendBtns();
        if (null != extendBtns && (0 != extendBtns.size()))
        {
            for (ExtendBtn extendBtn : extendBtns)
            {
                // 排除仅PC端显示的自定义按钮
                if ("pc".equals(extendBtn.getDisplayType()))
                {
                    continue;
                }

                btnImgUrl = extendBtn.getBtnImgUrl();
                // The operation number is the dropdown key, and a missing image URL falls back to
                // the general-function picture.
                this.addDynamicButtonsForDropdownItem(extendBtn.getOperationNumber(), extendBtn.getBtnName(), WfUtils.isNotEmpty(btnImgUrl) ? btnImgUrl : PictureResourceEnum.MOBILE_GENERAL_FUNCTION.getValue(),
                        btnkeys, itemApMore);
                extendBtnsCount++;
            }
        }
        return extendBtnsCount;
    }

    /**
     * Adds one dropdown item to the overflow button and records its key in the key list, so
     * onGetControl recognises it.
     */
    private void addDynamicButtonsForDropdownItem(String key, String title, String imageKeyUrl, StringBuilder btnkeys, MBarItemAp itemApMore) {
        DropdownItem dropdownItem = this.setDropdownItem(key, title, imageKeyUrl);
        btnkeys.append(key).append(',');
        itemApMore.getDropdownItems().add(dropdownItem);
    }

    /**
     * Creates a dropdown item with the given key and a localized title.
     */
    private DropdownItem setDropdownItem(String key, String title, String imageKeyUrl) {
        DropdownItem item = new DropdownItem();
        item.setKey(key);
        item.setTitle(new LocaleString(title));
        return item;
    }

    /**
     * Builds a toolbar item whose id and key are both the given key, drawn full-height with button
     * style 1, zero corner radius and the given colours.
     */
    private MBarItemAp setMBarItem(String title, String key, String backColor, String foreColor) {
        MBarItemAp itemAp = new MBarItemAp();
        itemAp.setName(new LocaleString(title));
        itemAp.setId(key);
        itemAp.setKey(key);
        itemAp.setHeight(new LocaleString("100%"));
        itemAp.setButtonStyle(1);
        itemAp.setRadius("0");
        itemAp.setBackColor(backColor);
        itemAp.setForeColor(foreColor);
        return itemAp;
    }

    /**
     * 输出控件前，首先进入的方法
     */
    @Override
    public void onGetControl(OnGetControlArgs e)
    {
        String btnkeys = this.getPageCache().get(BTNKEYS);
        // This is a plain substring test on the comma-joined list, and a missing list means no
        // generated buttons exist yet.
        if (null != btnkeys && btnkeys.contains(e.getKey()))
        {
            Button btn = new Button();
            btn.setKey(e.getKey());
            btn.addClickListener(this);
            btn.addItemClickListener(this);
            e.setControl(btn);
        }
        // The parent still runs for every key, including the ones just handled.
        super.onGetControl(e);
    }

    /**
     * 主按钮的点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt)
    {
        // check user status
        boolean userEnable = UserServiceHelper.isUserEnable(Long.parseLong(RequestContext.get().getUserId()));
        if (!userEnable)
        {
            this.getView().showTipNotification(ResManager.loadKDString("您的账号已被禁用，不能操作。", "ApprovalPluginNew_56", "bos-wf-formplugin"));
            return;
        }
        // The item key is lowercased before matching, so the case labels and decision numbers are
        // compared in lower case.
        String id = evt.getItemKey().toLowerCase();
        CloseCallBack callBack = null;
        logger.info(new StringBuilder().append("ApprovalPageMobilePluginNew.itemClick 事件：").append(id).toString());
        // Transfer, coordinate and add-sign need the wf_participant permission; when it is missing
        // the click is dropped.
        if ((BTNTRANSFER.equals(id) || BTNCOORDINATE.equals(id) || "btnaddsign".equals(id)) && (!super.canDoOperation("wf_participant", true)))
        {
            return;
        }
        switch (id)
        {
            case BTNTRANSFER:
                // 转交
                callBack = new CloseCallBack(this, SHOWUSERF7PAGEFROMMAIN);
                // The type strings differ in case ("auditType_transfer" against
                // "audittype_circulation"), and later comparisons use exactly these spellings.
                this.showUserF7PageByType("auditType_transfer", WfConfigurationUtil.getTransferName(), SHOWUSERF7PAGEFROMMAIN, null, callBack);
                break;
            case GROUPDISCUSS:
                // 群组讨论
                super.showGroupDiscussFunc();
                break;
            case REVIEWDISCUSS:
                // 专家组会审
                super.showReviewDiscussFunc();
                break;
            case BTNCIRCULATION:
                // 传阅
                callBack = new CloseCallBack(this, SHOWUSERF7PAGEFROMMAIN);
                this.showUserF7PageByType("audittype_circulation", WfConfigurationUtil.getCirculationName(), SHOWUSERF7PAGEFROMMAIN, null, callBack);
                break;
            case BTNCOORDINATE:
                // 协同
                callBack = new CloseCallBack(this, SHOWUSERF7PAGEFROMMAIN);
                this.showUserF7PageByType("audittype_coordinate", WfConfigurationUtil.getCoordinateName(), SHOWUSERF7PAGEFROMMAIN, null, callBack);
                break;
            case "btnaddsign":
                // 加签
                this.showAddSignPageMobile();
                break;
            case "btnviewflowchart":
                // 流程图
                this.showViewFlowChartFunc();
                break;
            // Anything else is an extension button when it came from the overflow button, or a
            // grouped decision otherwise; sources that are not Buttons are ignored.
            default:
                // 编号是自定义编号的时候，需要单独处理
                Object source = evt.getSource();
                if (Button.class.isInstance(source))
                {
                    Button btn = (Button)source;
                    if (MBARITEM_MORE.equals(btn.getKey()))
                    {
                        // 更多按钮中可能存在自定义按钮的点击事件，这里用自定义事件统一处理
                        super.showExtenBtns(id);
                    }
                    else
                    {
                        // 我要审批、不同意、不同意终止的按钮点击事件
                        if (!super.canDoOperation("wf_participant", true))
                        {
                            return;
                        }
                        // Grouped decisions pass the lowercased key, which showApprovalBtn uses to
                        // find the cached "mobMode" entry.
                        this.showApprovalBtn(id, null);
                    }
                }
                break;
        }
    }

    /**
     * 批注、通过、不同意、不同意终止按钮点击事件
     */
    @Override
    public void click(EventObject evt)
    {
        // check user status
        boolean userEnable = UserServiceHelper.isUserEnable(Long.parseLong(RequestContext.get().getUserId()));
        if (!userEnable)
        {
            this.getView().showTipNotification(ResManager.loadKDString("您的账号已被禁用，不能操作。", "ApprovalPluginNew_56", "bos-wf-formplugin"));
            return;
        }
        Button btn = (Button)evt.getSource();
        String auditNumber = btn.getKey();
        logger.info(new StringBuilder().append("ApprovalPageMobilePluginNew.click 事件：").append(auditNumber).toString());
        // 编号是自定义编号的时候，需要单独处理
        String id = btn.getKey().toLowerCase();
        switch (id)
        {
            case LABELAP_ADDFEEDBACK:
                // 增加反馈
                this.showAddFeedbackClickHandler();
                break;
            case BTN_FEEDBACKRECALL:
                // 反馈撤回
                this.showFeedbackRecallFunc();
                break;
            // Withdraw and reminder only open a confirmation; the real work happens in
            // confirmCallBack under the same id.
            case BTNWITHDRAW:
                this.showConfirmFunc("btnwithdraw");
                break;
            case BTNREMINDER:
                this.showConfirmFunc("btnreminder");
                break;
            case MBARITEM_COORDINATE:
                if (!super.canDoOperation("wf_participant", true))
                {
                    return;
                }
                // 协同批注
                this.showCoordinateFunc();
                break;
            case "btnviewflowchart":
                // 流程图
                this.showViewFlowChartFunc();
                break;
            default:
                if (!super.canDoOperation("wf_participant", true))
                {
                    return;
                }
                // The decision path passes the button key in its original case, unlike itemClick.
                this.showApprovalBtn(auditNumber, null);
                break;
        }
    }

    /**
     * 代表是协同回复
     */
    private void showCoordinateFunc()
    {
        String taskId = this.getPageCache().get("taskid");
        boolean exists = WfUtils.exist("wf_task", taskId);
        if (!exists)
        {
            this.getView().showTipNotification(ResManager.loadKDString("该任务不存在，可能已经被处理！", "ApprovalPageMobilePluginNew_27", "bos-wf-formplugin"));
            return;
        }
        exists = CoordinateRecordUtil.coordinateRecoredIsExist(Long.valueOf(taskId));
        if (!exists)
        {
            this.getView().showTipNotification(ResManager.loadKDString("该任务不存在，可能已经被处理！", "ApprovalPageMobilePluginNew_27", "bos-wf-formplugin"));
            return;
        }
        Map<String, Object> customParam = new HashMap<String, Object>();
        customParam.put("taskid", taskId);
        customParam.put("auditType", "audittype_coordinaterp");
        // 当前节点名称
        customParam.put(NODETEXT, this.getCurrentNodeText());
        customParam.put("processDefinitionId", this.getPageCache().get("processDefinitionId"));
        customParam.put("processInstanceId", this.getPageCache().get("processInstanceId"));
        customParam.put("taskdefinitionkey", this.getPageCache().get("taskdefinitionkey"));
        customParam.put("realFormKey", this.getPageCache().get("realFormKey"));
        customParam.put("billPageId", this.getPageCache().get("billPageId"));
        customParam.put("businesskey", this.getPageCache().get("businesskey"));
        // The app type comes from the cached show parameter JSON, under its CustomParams map;
        // without that cache entry no app type is passed.
        String formShowParameter = this.getPageCache().get(FORMSHOWPARAMETER);
        if (WfUtils.isNotEmpty(formShowParameter))
        {
            Map<String, Map<String, String>> mapData = (Map<String, Map<String, String>>)SerializationUtils.fromJsonString(formShowParameter, Map.class);
            String apptype = mapData.get(CUSPARAMS).get(APPTYPE);
            customParam.put(APPTYPE, apptype);
        }
        this.initBillSummaryBillInfo(customParam);
        // MBARITEM_COORDINATE is the action id, matched by the "mbaritem_coordinate" branch of
        // closedCallBack.
        ApprovalPluginUtil.showMobileFormByClickEvent(ShowType.Floating, WF_APPROVALDEALPAGEMOBILE, customParam,
                String.format(ResManager.loadKDString("进行%s", "ApprovalPageMobilePluginNew_14", "bos-wf-formplugin"), WfConfigurationUtil.getCoordinateName()),
                this.getPluginName(), MBARITEM_COORDINATE, this.getView());
    }

    /**
     * Shows a yes/no confirmation whose callback id is the button name, so confirmCallBack can
     * tell withdraw from reminder.
     */
    private void showConfirmFunc(String btnName)
    {
        String title = null;
        if ("btnwithdraw".equals(btnName))
        {
            title = ResManager.loadKDString("确定要撤回操作吗？", "ApprovalPageMobilePluginNew_11", "bos-wf-formplugin");
        }
        else if ("btnreminder".equals(btnName))
        {
            title = String.format(ResManager.loadKDString("确定要%s吗？", "ApprovalPageMobilePluginNew_12", "bos-wf-formplugin"), WfConfigurationUtil.getUrgeName());
        }
        this.getView().showConfirm(title, MessageBoxOptions.YesNo, new ConfirmCallBackListener(btnName));
    }

    /**
     * Queries reminder targets for the cached process instance and opens the detail page with
     * them, or shows the returned message as an error.
     */
    private void showReminderFunc()
    {
        // 发起人进行催办
        Long executionId = Long.valueOf(this.getPageCache().get("processInstanceId"));
        // The process instance id is passed as the execution id, in "query" mode with an empty
        // message.
        Map<String, Object> returnInfo = ApprovalPluginUtil.showTaskReminderResult(executionId, new LocaleString(""), "query");
        Object message = returnInfo.get("message");
        if (!WfUtils.isEmptyString(message))
        {
            this.getView().showErrorNotification(message.toString());
        }
        else
        {
            // 获取移除无用数据后的数据
            returnInfo.remove("message");
            returnInfo.remove("allUserIdList");
            returnInfo.remove("allUserName");
            returnInfo.remove("validUserName");
            returnInfo.remove("procInstId");
            returnInfo.remove("displayTask");
            List<Map<String, Object>> returnDataList = this.getReminderData(returnInfo);
            // 展示数据
            this.showDealPageInfoForUserF7(returnDataList, "audittype_reminder", WfConfigurationUtil.getUrgeName());
        }
    }

    /**
     * Turns each remaining map value into one list element, assuming every value is a map; a null
     * or empty map gives an empty list rather than null.
     */
    private List<Map<String, Object>> getReminderData(Map<String, Object> returnInfo)
    {
        List<Map<String, Object>> returnDataList = null;
        if (WfUtils.isNotEmptyForMap(returnInfo))
        {
            returnDataList = new ArrayList<Map<String, Object>>(returnInfo.size());
            Set<Map.Entry<String, Object>> infoSet = returnInfo.entrySet();
            if (null != infoSet)
            {
                for (Map.Entry<String, Object> entry : returnInfo.entrySet())
                {
                    returnDataList.add((Map<String, Object>)entry.getValue());
                }
            }
        }
        if (WfUtils.isEmptyForCollection(returnDataList))
        {
            returnDataList = new ArrayList<Map<String, Object>>();
        }
        return returnDataList;
    }

    /**
     * 获取通讯录选择后，返回的数据
     * <p>
     * 
     * @param returnUserIds
     *            返回的用户主键
     * @param type
     *            类型
     * @return Object 返回的数据
     */
    protected List<Map<String, Object>> getReturnDataListFromUserF7(List<Object> returnUserIds, String type)
    {
        List<Map<String, Object>> returnDataList = new ArrayList<Map<String, Object>>();
        // key:avatar,userId,userName return DataMap
        Map<String, Object> returnDataMap = null;
        Map<String, Object> userInfo = null;
        String showUserAvatar = null;
        Long userId = null;
        Object userName = null;
        StringBuilder showUserUserId = new StringBuilder();
        StringBuilder showUserUserName = new StringBuilder();
        for (Object returnId : returnUserIds)
        {
            // Only Long ids are used, and users whose info lookup returns null are skipped.
            if (returnId instanceof Long)
            {
                userId = (Long)returnId;

                userInfo = TaskUtils.getUserInfo(userId);
                logger.info(new StringBuilder().append("showUserF7PageByType--endSelectEventListener--userInfo:          ").append(userInfo).toString());
                if (null != userInfo)
                {
                    // Only the first resolved user's avatar is kept.
                    if (null == showUserAvatar)
                    {
                        showUserAvatar = userInfo.get("avatar").toString();
                    }
                    userName = userInfo.get("username");
                    if ("approve".equals(type))
                    {
                        returnDataMap = new HashMap<String, Object>();
                        returnDataMap.put("returnDataUserId", userId);
                        returnDataMap.put("returnDataUserName", userName);
                        returnDataList.add(returnDataMap);
                    }
                    else // 其他类型拼接用户ID和名称，带尾逗号
                    {
                        showUserUserId.append(userId).append(',');
                        showUserUserName.append(userName).append(',');
                    }
                }
            }
        }
        if ("approve".equals(type))
        {
            return returnDataList;
        }
        else
        {
            // 获取头像、名字和ID，传递到审批详情页面，审批详情页面根据这个信息展示
            // 去掉尾逗号
            returnDataMap = new HashMap<String, Object>();
            returnDataMap.put("avatar", showUserAvatar);
            returnDataMap.put("returnDataUserId", showUserUserId.substring(0, showUserUserId.length() - 1));
            returnDataMap.put("returnDataUserName", showUserUserName.substring(0, showUserUserName.length() - 1));
            logger.info(new StringBuilder().append("showUserF7PageByType--endSelectEventListener--returnDataMap:          ").append(returnDataMap).toString());
            returnDataList.add(returnDataMap);
            logger.info(new StringBuilder().append("showUserF7PageByType--endSelectEventListener--returnDataList:          ").append(returnDataList).toString());
        }
        return returnDataList;

    }

    /**
     * 展示选中框，并且加载选中的人名
     * <p>
     * 
     * @param type
     *            类型
     * @param title
     *            标题
     * @param fromWherePage
     *            从哪个页面进入
     */
    protected void showUserF7PageByType(String type, String title, String fromWherePage, List<Object> selectedUserIds, CloseCallBack callBack)
    {
        // 任务挂起时，除传阅外不能操作
        String taskId = this.getPageCache().get("taskid");
        // Suspended tasks allow only circulation; the cached taskid must be a number for the check
        // to run.
        if (!"audittype_circulation".equals(type) && TaskUtils.isTaskSuspended(Long.valueOf(taskId)))
        {
            this.getView().showErrorNotification(
                    ResManager.loadKDString(String.format("该任务为挂起状态，不能%s，请稍后再试或联系管理员解决。", title), "ApprovalPageMobilePluginNew_42", "bos-wf-formplugin"));
            return;
        }
        Map<String, String> cacheMap = this.getPageCache().getAll();

        // A selected next-node row overrides the passed title with its node name, or with the
        // approver name when the node name is blank.
        DynamicObject rowData = this.getSelectRowData(ENTRYENTITY_NEXTNODE_MOB);
        if (rowData != null)
        {
            title = (String)rowData.get(NODENAME);
            if (StringUtils.isBlank(title))
            {
                title = (String)rowData.get(APPROVAL_USERNAME);
            }
        }

        // 缓存下来后续打开选人弹窗审核使用
        this.getPageCache().put(SHOWPAGETYPE, type);
        this.getPageCache().put(SHOWPAGETITLE, title);
        this.getPageCache().put(SHOWUSERF7PAGE, "true");
        this.getPageCache().put(SHOWUSERF7PAGEFROMWHERE, fromWherePage);

        logger.info(new StringBuilder("showUserF7PageByType--customParams：")
                .append(this.getView().getFormShowParameter().getCustomParams()).toString());

        ListShowParameter paraList = new ListShowParameter();
        // Only cache values that are present are copied into the picker's custom parameters, with
        // process ids converted to Long.
        if (cacheMap != null)
        {
            if (cacheMap.get("processDefinitionId") != null)
            {
                paraList.setCustomParam("procdefid", Long.valueOf(cacheMap.get("processDefinitionId")));
            }
            if (cacheMap.get("processInstanceId") != null)
            {
                paraList.setCustomParam("procinstid", Long.valueOf(cacheMap.get("processInstanceId")));
            }
            if (cacheMap.get("currenttaskdefinitionkey") != null)
            {
                paraList.setCustomParam("taskdefinitionkey", cacheMap.get("currenttaskdefinitionkey"));
            }
            if (cacheMap.get("entitynumber") != null)
            {
                paraList.setCustomParam("formnum", cacheMap.get("entitynumber"));
            }
        }

        // 多选
        boolean isMultiple = false;
        // Circulation, approve and coordinate allow several users; transfer is single-select.
        if ("audittype_circulation".equals(type) || "approve".equals(type) || "audittype_coordinate".equals(type))
        {
            isMultiple = true;
        }
        paraList.setMultiSelect(isMultiple);

        FormShowParameter para = null;
        List<Object> selectedValuesFinal = null;
        // 成员定义器赋权
        if (SHOWUSERF7PAGEFROMDETAIL.equals(fromWherePage))
        {
            // 成员定义器赋权，过滤和默认参与人都从选人控件返回的值中取
            Object[] finalSelectedPersonValues = null;
            selectedValuesFinal = this.getSelectedValues(type, selectedUserIds);
            // 只有提交可以使用该选人控件，主要作用就是为了动态过滤参与人
            if ("approve".equals(type))
            {
                paraList.setBillFormId("bos_user");

                // 缓存包含提交人的参与人集合
                this.setPageCacheForAllPersonList(selectedValuesFinal);
                // 修改参与人信息，再回写过滤缓存
                List<QFilter> qFilters = null;
                if (null != cacheMap)
                {
                    qFilters = ParticipantRangeUtil.getQFilters(cacheMap, cacheMap.get("currenttaskdefinitionkey"), selectedValuesFinal);
                    ListFilterParameter filter = ParticipantRangeUtil.getListFilterParameter(qFilters);
                    if (null != filter)
                    {
                        paraList.setListFilterParameter(filter);
                    }
                    // 获取默认选中的参与人
                    finalSelectedPersonValues = ParticipantRangeUtil.getFinalSelectedPersonValues(cacheMap, cacheMap.get("currenttaskdefinitionkey"), selectedValuesFinal);
                    // 获取下一节点中的参与人必填信息
                    String selectedPersonValueForRequired = cacheMap.get("selectedPersonValueForRequired" + cacheMap.get("currenttaskdefinitionkey"));
                    if (WfUtils.isNotEmpty(selectedPersonValueForRequired))
                    {
                        paraList.setCustomParam("selectedPersonValueForRequired", selectedPersonValueForRequired);
                    }
                }
                // 设置选中行
                if (null != finalSelectedPersonValues && (0 != finalSelectedPersonValues.length))
                {
                    paraList.setSelectedRows(finalSelectedPersonValues);
                }

                if (title != null)
                {
                    paraList.setCaption(title);
                }
                // 只有审批可以用
                para = ParticipantRangeUtil.getAllowPersonParameterForMob(paraList, callBack);
            }
        }
        // 没有走节点成员定义器，使用默认的用户F7
        if (null == para)
        {
            // 客户自定义显示用户F7
            List<QFilter> qFilters = ApprovalPluginUtil.addPersonFiltersCustomEvent(this.getView(), null);
            para = ParticipantRangeUtil.getAllowPersonParameterForMob(paraList, callBack, selectedValuesFinal, qFilters);
        }
        this.getView().showForm(para);
    }

    /**
     * Gathers preselected user ids as strings and caches them as JSON under "selectedValuesFinal".
     */
    private List<Object> getSelectedValues(String type, List<Object> selectedUserIds)
    {
        List<Object> selectedValuesFinal = new ArrayList<>();
        List<Object> selectedValues = null;
            // 审批类型单独处理
        if ("approve".equals(type))
        {
            selectedValues = selectedUserIds;
        }
        else
        {
            // For types other than approve the ids come from the first nextNodeMapList entry of
            // the cached dataItems JSON; example: "11,12" becomes ["11","12"].
            Map<String, Object> customParam = (Map<String, Object>)SerializationUtils.fromJsonString(this.getPageCache().get("dataItems"), Map.class);
            List<Map<String, Object>> returnDataList = (List<Map<String, Object>>)customParam.get("nextNodeMapList");
            Map<String, Object> returnData = returnDataList.get(0);
            String selectOpenIds = returnData.get("returnDataUserId").toString();
            Object[] openIds = selectOpenIds.split(",");
            selectedValues = Arrays.asList(openIds);
        }
        if (null != selectedValues)
        {
            // string型的
            for (Object value : selectedValues)
            {
                // Null ids are skipped; the cache is written only when a source list exists.
                if (null != value)
                {
                    selectedValuesFinal.add(value.toString());
                }
            }
            this.getPageCache().put("selectedValuesFinal", SerializationUtils.toJsonString(selectedValuesFinal));
        }
        return selectedValuesFinal;
    }

    /**
     * Opens the add-feedback form with the business key and process instance id; its close
     * triggers a feedback reload through ADDFEEDBACKCALLBACK.
     */
    private void showAddFeedbackClickHandler()
    {
        String formId = FEEDBACKMOBILE;
        ShowType showType = ShowType.Floating;
        Map<String, Object> customParam = new HashMap<String, Object>();
        customParam.put("businesskey", this.getPageCache().get("businesskey"));
        customParam.put("processInstanceId", Long.valueOf(this.getPageCache().get("processInstanceId")));
        ApprovalPluginUtil.showMobileFormByClickEvent(showType, formId, customParam, ResManager.loadKDString("添加反馈", "ApprovalPageMobilePluginNew_1", "bos-wf-formplugin"), this.getPluginName(),
                ADDFEEDBACKCALLBACK, this.getView());
    }

    /**
     * 初始化节点信息
     * 
     * @param auditNumber
     *            审批意见编号
     * @param context
     *            上下文
     */

    public void showApprovalBtn(String auditNumber, TaskHandleContext context)
    {
        try
        {
            logger.info(new StringBuilder().append("kd.bos.workflow.taskcenter.plugin.ApprovalPageMobilePluginNew.showApprovalBtn(String, TaskHandleContext) auditNumber:").append(auditNumber)
                    .toString());
            // 如果被挂起，不能审批
            String taskId = this.getPageCache().get("taskid");
            // A suspended task cannot be approved, so nothing opens.
            if (TaskUtils.isTaskSuspended(Long.valueOf(taskId)))
            {
                this.getView().showErrorNotification(ResManager.loadKDString("该任务为挂起状态，请稍后再试或联系管理员解决。", "ApprovalPageMobilePluginNew_41", "bos-wf-formplugin"));
                return;
            }
            String formId = null;
            ShowType showType = null;
            // 审批类型
            String decision = this.getPageCache().get(auditNumber + "mobMode");
            String auditName = decision.split("_and_")[0].equals("null") ? null : decision.split("_and_")[0];
            String auditNumber_true = decision.split("_and_")[1].equals("null") ? null : decision.split("_and_")[1];
            String auditType = decision.split("_and_")[2].equals("null") ? null : decision.split("_and_")[2];

            // 获取下一节点信息
            Map<String, Object> nextUserTaskNodeMap = super.getNextNodeData(auditNumber_true, auditType, context);
            logger.info(new StringBuilder().append("kd.bos.workflow.taskcenter.plugin.ApprovalPageMobilePluginNew.showApprovalBtn(String, TaskHandleContext) nextUserTaskNodeMap:").append(nextUserTaskNodeMap)
                    .toString());
            // 获取下一节点的分录数据
            Map<String, Object> getNextNodeMap = super.getNextNodeEntryEntityData(nextUserTaskNodeMap, auditType, auditNumber_true, context);
            logger.info(new StringBuilder().append("kd.bos.workflow.taskcenter.plugin.ApprovalPageMobilePluginNew.showApprovalBtn(String, TaskHandleContext) getNextNodeMap:").append(getNextNodeMap).toString());

            // 传递参数
            String callBackId = null;
            // 获取基础参数
            Map<String, Object> customParam = this.getSumbitDataParams(getNextNodeMap, auditType, decision, auditNumber_true);
            logger.info(new StringBuilder().append("kd.bos.workflow.taskcenter.plugin.ApprovalPageMobilePluginNew.showApprovalBtn(String, TaskHandleContext) customParam:").append(customParam).toString());

            String formShowParameter = this.getPageCache().get(FORMSHOWPARAMETER);
            logger.info(new StringBuilder().append("kd.bos.workflow.taskcenter.plugin.ApprovalPageMobilePluginNew.showApprovalBtn(String, TaskHandleContext) formShowParameter:").append(formShowParameter)
                    .toString());
            Map<String, Map<String, String>> mapData = (Map<String, Map<String, String>>)SerializationUtils.fromJsonString(formShowParameter, Map.class);
            logger.info(new StringBuilder().append("kd.bos.workflow.taskcenter.plugin.ApprovalPageMobilePluginNew.showApprovalBtn(String, TaskHandleContext) mapData:").append(mapData).toString());
            Object apptypeObj = mapData.get(CUSPARAMS).get(APPTYPE);
            // 统一转换应用类型
            String apptype = ApprovalPluginUtil.getApptype(apptypeObj);
            logger.info(new StringBuilder().append("kd.bos.workflow.taskcenter.plugin.ApprovalPageMobilePluginNew.showApprovalBtn(String, TaskHandleContext) apptype:").append(apptype).toString());
            customParam.put(APPTYPE, apptype);
            this.initBillSummaryBillInfo(customParam);
            logger.info("kd.bos.workflow.taskcenter.plugin.ApprovalPageMobilePluginNew.showApprovalBtn(String, TaskHandleContext) initBillSummaryBillInfo.");
            // Terminate caches the decision and opens the detail page under action id "terminate"
            // to collect a reason; submission then happens in closedCallBack.
            if ("terminate".equals(auditType))
            {
                // 终止类型，只缓存当前意见信息，在终止的回调事件中重新获取
                this.getPageCache().put(OPERATEFORTERMINATE, decision);

                // 先进入意见详情页面填写终止原因，然后再走回调事件
                Map<String, Object> param = new HashMap<String, Object>();
                param.put("auditType", auditType);
                param.put("auditNumber", auditNumber_true);
                param.put("processDefinitionId", this.getPageCache().get("processDefinitionId"));
                param.put("taskdefinitionkey", this.getPageCache().get("taskdefinitionkey"));
                param.put("processInstanceId", this.getPageCache().get("processInstanceId"));
                ApprovalPluginUtil.showMobileFormByClickEvent(ShowType.Floating, WF_APPROVALDEALPAGEMOBILE, param, auditName, this.getPluginName(), "terminate", this.getView());
                return;
            }
            else if ("reject".equals(auditType))
            {

                // 需要选择驳回节点时进入驳回页面
                if ((Boolean)getNextNodeMap.get("isShowHref"))
                {
                    formId = WF_APPROVALREJECTMOBILE;
                    showType = ShowType.Modal;
                    customParam.put(ISFROMAPPROVALDEALPAGE, Boolean.FALSE);
                    callBackId = FROMREJECTMOBILE;
                    if (null != getNextNodeMap)
                    {
                        customParam.put("dataItems", getNextNodeMap.get("dataItems"));
                    }
                }
                else
                {
                    formId = WF_APPROVALDEALPAGEMOBILE;
                    showType = ShowType.Floating;
                    callBackId = APPROVALBTN;
                }
            }
            else
            {
                // 其他意见类型，暂时走统一
                formId = WF_APPROVALDEALPAGEMOBILE;
                showType = ShowType.Floating;
                callBackId = APPROVALBTN;
            }

            // 提示
            this.showDealPageTips(auditType, customParam);

            this.getPageCache().put("approvalmobtest", SerializationUtils.toJsonString(customParam));
            logger.info("kd.bos.workflow.taskcenter.plugin.ApprovalPageMobilePluginNew.showApprovalBtn(String, TaskHandleContext) showMobileFormByClickEvent before");
            // The auditName becomes the page title; the callBackId chosen above decides which
            // closedCallBack branch runs afterwards.
            ApprovalPluginUtil.showMobileFormByClickEvent(showType, formId, customParam, auditName, this.getPluginName(), callBackId, this.getView());
            logger.info("kd.bos.workflow.taskcenter.plugin.ApprovalPageMobilePluginNew.showApprovalBtn(String, TaskHandleContext) showMobileFormByClickEvent end");
        }
        catch (Exception e)
        {
            logger.info(new StringBuilder().append("kd.bos.workflow.taskcenter.plugin.ApprovalPageMobilePluginNew.showApprovalBtn(String, TaskHandleContext) Exception:")
                    .append(WfUtils.getExceptionStacktrace(e)).toString());
            // Every failure is logged with its stack trace, but only message-service errors are
            // shown to the user.
            if (e instanceof WFMessageServiceException)
            {
                this.getView().showErrorNotification(((WFMessageServiceException)e).getMessage());
            }
        }
    }

    /**
     * 提交终止操作
     */
    private String showSubmitTerminate()
    {
        String successMsg = null;
        String decision = this.getPageCache().get(OPERATEFORTERMINATE);
        String auditNumber = decision.split("_and_")[1].equals("null") ? null : decision.split("_and_")[1];
        String auditName = decision.split("_and_")[0].equals("null") ? null : decision.split("_and_")[0];
        String auditType = decision.split("_and_")[2].equals("null") ? null : decision.split("_and_")[2];

        Map<String, Object> mapParams = new HashMap<String, Object>();
        mapParams.put("auditNumber", auditNumber);
        mapParams.put("auditName", auditName);
        mapParams.put("auditType", auditType);
        // The reason stored by closedCallBack is used as the audit message; when it is blank the
        // fixed terminate text is sent.
        String terminateMsg = this.getPageCache().get("terminatemsg");
        if (StringUtils.isNotBlank(terminateMsg))
        {
            mapParams.put("auditMessage", terminateMsg);
        }
        else
        {
            mapParams.put("auditMessage", ResManager.loadKDString("终止", "ApprovalPageMobilePluginNew_17", "bos-wf-formplugin"));
        }
        // 动态类型为终止
        mapParams.put("dynType", "auditAbort");

        // 判断终端类型
        mapParams.put("terminal", super.getTerminalWay("mobile"));

        try
        {
            TaskService taskService = super.getTaskService();
            // The bill update and task completion happen in one call on the cached taskid.
            taskService.updateBillAndComplete(Long.valueOf(this.getPageCache().get("taskid")), null, mapParams);
            successMsg = ApprovalPluginUtil.getSuccessTips(ResManager.loadKDString("终止", "ApprovalPageMobilePluginNew_17", "bos-wf-formplugin"), null);

        }
        catch (Exception e)
        {
            // Each exception kind gets its own display: operation results, business errors, engine
            // errors, an already-handled message, or a generic error.
            if (e instanceof WFBizOperationException)
            {
                // 业务操作异常 （包含业务校验错误信息）
                this.getView().showOperationResult(((WFBizOperationException)e).getOperationResult());
            }
            else if (e instanceof WFBizException)
            {
                // 业务异常
                this.getView().showErrMessage(WfUtils.getExceptionStacktrace(e), ResManager.loadKDString("执行业务操作时发生未知异常。",
                        "ApprovalPageMobilePluginNew_20", "bos-wf-formplugin"));
            }
            else if (e instanceof WFEngineException)
            {
                // 流程引擎异常
                this.getView().showErrMessage(WfUtils.getExceptionStacktrace(e), ResManager.loadKDString("工作流引擎异常。",
                        "ApprovalPageMobilePluginNew_21", "bos-wf-formplugin"));
            }
            else if (e instanceof WFObjectNotFoundException)
            {
                this.getView().showMessage(WFMultiLangConstants.getTaskAlreadyDealName());
            }
            else
            {
                // 未知异常
                this.getView().showErrMessage(WfUtils.getExceptionStacktrace(e), ResManager.loadKDString("系统异常。",
                        "ApprovalPageMobilePluginNew_22", "bos-wf-formplugin"));
            }
        }
        return successMsg;
    }

    /**
     * 详情页面提示
     * 
     * @param auditType
     * @param customParam
     */
    private void showDealPageTips(String auditType, Map<String, Object> customParam)
    {
        Map<String, Object> getNextNodeMap;
        List<Map<String, Object>> nextNodeMapList;
        Boolean showDealPage;
        // 如果是驳回类型，需要弹出选择节点的填写明细页面
        showDealPage = Boolean.TRUE;
        if ("reject".equals(auditType))
        {
            // 无可用的节点
            getNextNodeMap = (Map<String, Object>)customParam.get(GETNEXTNODEMAP);
            nextNodeMapList = (List<Map<String, Object>>)getNextNodeMap.get("nextNodeMapList");
            showDealPage = (null != nextNodeMapList && (0 != nextNodeMapList.size()));
            if (!showDealPage)
            {
                this.getView().showTipNotification(ResManager.loadKDString("没有可驳回的节点。", "ApprovalPageMobilePluginNew_23", "bos-wf-formplugin"), Integer.valueOf(3000));
            }
        }
    }

    /**
     * Copies the page cache values the detail page needs into a new map, plus the next-node map,
     * audit type, decision string and number.
     */
    private Map<String, Object> getSumbitDataParams(Map<String, Object> getNextNodeMap, String auditType, String decision, String auditNumber)
    {
        Map<String, Object> customParam = new HashMap<String, Object>(29);
        customParam.put(GETNEXTNODEMAP, getNextNodeMap);
        customParam.put("auditType", auditType);
        customParam.put(DECISION, decision);
        customParam.put("taskid", this.getPageCache().get("taskid"));
        customParam.put("businesskey", this.getPageCache().get("businesskey"));
        customParam.put("isBackToBackVote", this.getPageCache().get("isBackToBackVote"));
        customParam.put("isYunzhijiaTask", this.getPageCache().get("isYunzhijiaTask"));

        customParam.put("parenttaskid", this.getPageCache().get("parenttaskid"));
        customParam.put("processDefinitionId", this.getPageCache().get("processDefinitionId"));
        customParam.put("taskdefinitionkey", this.getPageCache().get("taskdefinitionkey"));
        customParam.put("isPCShow", this.getPageCache().get("isPCShow"));
        customParam.put("processInstanceId", this.getPageCache().get("processInstanceId"));

        customParam.put("billPageId", this.getPageCache().get("billPageId"));
        customParam.put("realFormKey", this.getPageCache().get("realFormKey"));

        customParam.put("auditNumber", auditNumber);
        customParam.put("validateOperation", this.getPageCache().get("validateOperation"));
        customParam.put("SUSPENSIONSTATE", this.getPageCache().get("SUSPENSIONSTATE"));
        customParam.put("ACTIVESTATE", this.getPageCache().get("ACTIVESTATE"));
        customParam.put("BILLNO", this.getPageCache().get("BILLNO"));

        customParam.put("btnAllowNextPerson_blackList_list", this.getPageCache().get("btnAllowNextPerson_blackList_list"));
        customParam.put("btnAllowNextPerson_allowAnyOne", this.getPageCache().get("btnAllowNextPerson_allowAnyOne"));
        customParam.put("btnAllowNextPerson_allow_list", this.getPageCache().get("btnAllowNextPerson_allow_list"));
        customParam.put("btnAllowNextPerson_allow_required_list", this.getPageCache().get("btnAllowNextPerson_allow_required_list"));
        customParam.put("btnAllowNextPerson_allow_list_exist", this.getPageCache().get("btnAllowNextPerson_allow_list_exist"));
        // hideChat is a boolean from the parent, while the other values are cached strings that
        // may be null.
        customParam.put("hideChat", super.isHideYzj());
        customParam.put("CURNODE", this.getPageCache().get("CURNODE"));

        customParam.put("entitynumber", this.getPageCache().get("entitynumber"));
        customParam.put("decisionsInfoMap", this.getPageCache().get("decisionsInfoMap"));
        return customParam;
    }

    /**
     * 监听页面关闭事件回调
     * 
     * @param e
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e)
    {

        String actionId = e.getActionId();
        // 代表回调来自主页面的选人控件
        if (SHOWUSERF7PAGEFROMMAIN.equalsIgnoreCase(actionId))
        {
            this.showDealDataFromUserF7(e);
        }
        else if (ADDFEEDBACKCALLBACK.equalsIgnoreCase(actionId))
        {
            // 添加反馈回调
            // 刷新反馈信息
            this.showFeedbackInfo();
        }
        else if (FROMREJECTMOBILE.equals(actionId))
        {
            // 从驳回信息填写框返回
            ApprovalPluginUtil.showMobileFormByClickEvent(ShowType.Floating, WF_APPROVALDEALPAGEMOBILE, (Map<String, Object>)e.getReturnData(),
                    ResManager.loadKDString("驳回", "ApprovalPageMobilePluginNew_24", "bos-wf-formplugin"), this.getPluginName(), APPROVALBTN, this.getView());
        }
        else if (BTNTRANSFER.equals(actionId) || APPROVALBTN.equals(actionId))
        {
            // 审批、转交返回
            String operation = (String)e.getReturnData();
            // A "cancel" return means the user backed out, so the page stays as it is.
            if (OPERATION_CANCEL.equals(operation))
            {
                // 如果选择取消，不处理
                return;
            }
            // When the parent reports view mode, the toolbar is rebuilt in view state and the
            // feedback list is reloaded with its add label hidden; otherwise the page is closed.
            if (super.isShowPageForView())
            {
                // 刷新页面为查看态
                super.showPageForView(MTOOLBARAPBUTTNOS);

                if (WfConfigurationUtil.getShowTabFeedback())
                {
                    // 流程反馈tab控制
                    // 查看态隐藏新增反馈按钮
                    this.getView().setVisible(Boolean.FALSE, LABELAP_ADDFEEDBACK);
                    this.showFeedbackInfo();
                }
            }
            else
            {
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

                // 转交后以只查看方式重新打开
                if (BTNTRANSFER.equals(actionId))
                {
                    // After a transfer the current show parameters are changed to a view-only
                    // pending task before showAfterClosePage runs.
                    customParams.put("onlyView", Boolean.TRUE);
                    customParams.put("taskId", this.getPageCache().get("taskid"));
                    customParams.put("type", "toHandle");
                }

                ApprovalPluginUtil.showAfterClosePage(this.getView());
            }
        }
        else if ("mbaritem_coordinate".equals(actionId))
        {
            if (super.isShowPageForView())
            {
                // 刷新页面为查看态
                super.showPageForView(MTOOLBARAPBUTTNOS);

                if (WfConfigurationUtil.getShowTabFeedback())
                {
                    // 流程反馈tab控制
                    // 查看态隐藏新增反馈按钮
                    this.getView().setVisible(Boolean.FALSE, LABELAP_ADDFEEDBACK);
                    this.showFeedbackInfo();
                }
            }
            else
            {
                // 标记为只查看
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                customParams.put("onlyView", Boolean.TRUE);

                ApprovalPluginUtil.showAfterClosePage(this.getView());
            }
        }
        else if (BTNCOORDINATE.equals(actionId)) // 协同选人后提交返回
        {
            // Coordinate pickers on ordinary tasks do nothing on close here; only coordinate-task
            // replies refresh or close the page.
            boolean isTaskCoordinate = Boolean.parseBoolean(this.getPageCache().get("is_taskcoordinate"));
            // 表示是协同回复：
            if (isTaskCoordinate)
            {
                if (super.isShowPageForView())
                {
                    // 刷新页面为查看态
                    super.showPageForView(MTOOLBARAPBUTTNOS);

                    if (WfConfigurationUtil.getShowTabFeedback())
                    {
                        // 流程反馈tab控制
                        // 查看态隐藏新增反馈按钮
                        this.getView().setVisible(Boolean.FALSE, LABELAP_ADDFEEDBACK);
                        this.showFeedbackInfo();
                    }
                }
                else
                {
                    ApprovalPluginUtil.showAfterClosePage(this.getView());
                }
            }
        }
        else if ("showAddSignPageCallBack".equals(actionId))
        {
            // 加签移动端返回
            Map<String, Object> result = (Map<String, Object>)e.getReturnData();
            if (result != null)
            {
                // Only a returned "addsignsucces" flag counts as success; the parent view, when
                // present, shows the notification.
                if ("addsignsucces".equals((String)result.get("addsignsucces")))
                {
                    // 加签成功
                    if (null != this.getView().getParentView())
                    {
                        this.getView().getParentView().showSuccessNotification(WFMultiLangConstants.getTitleAddSignSuccess());
                    }
                    if (super.isShowPageForView())
                    {
                        // 刷新页面为查看态
                        super.showPageForView(MTOOLBARAPBUTTNOS);

                        if (WfConfigurationUtil.getShowTabFeedback())
                        {
                            // 流程反馈tab控制
                            // 查看态隐藏新增反馈按钮
                            this.getView().setVisible(Boolean.FALSE, LABELAP_ADDFEEDBACK);
                            this.showFeedbackInfo();
                        }
                    }
                    else
                    {
                        ApprovalPluginUtil.showAfterClosePage(this.getView());
                    }
                }
            }
        }
        else if ("terminate".equals(actionId))
        {
            // 点击终止触发
            // 获取终止原因，并且提交，不需要关闭页面再打开
            Object returnData = e.getReturnData();
            // A null return means no reason was given, so nothing is submitted; otherwise the
            // reason is cached for showSubmitTerminate.
            if (null != returnData)
            {
                this.getPageCache().put("terminatemsg", (String)returnData);
                // 执行提交
                String successMsg = this.showSubmitTerminate();
                if (WfUtils.isNotEmpty(successMsg))
                {
                    this.getView().showSuccessNotification(successMsg);

                    ApprovalPluginUtil.showAfterClosePage(this.getView());

                    super.showPageForView(MTOOLBARAPBUTTNOS);

                    if (WfConfigurationUtil.getShowTabFeedback())
                    {
                        // 流程反馈tab控制
                        // 查看态隐藏新增反馈按钮
                        this.getView().setVisible(Boolean.FALSE, LABELAP_ADDFEEDBACK);
                        this.showFeedbackInfo();
                    }
                }
            }
        }
    }

    /**
     * 获取通讯录选后，返回的数据
     * <p>
     * 
     * @param e
     */
    protected void showDealDataFromUserF7(ClosedCallBackEvent e)
    {
        List<Object> returnUserIds;
        ListSelectedRowCollection returnDatas = null;
        Object returnData = e.getReturnData();
        // 只处理 ListSelectedRowCollection 类型的返回值
        if (returnData instanceof ListSelectedRowCollection)
        {
            returnDatas = (ListSelectedRowCollection)returnData;
        }
        if (null == returnDatas || (0 == returnDatas.size()))
        {
            return;
        }
        else
        {
            returnUserIds = Arrays.asList(returnDatas.getPrimaryKeyValues());
            logger.info(new StringBuilder().append("showUserF7PageByType--endSelectEventListener--t.getData():          ").append(returnData).toString());
            logger.info(new StringBuilder().append("showUserF7PageByType--endSelectEventListener--returnOpenIds:          ").append(returnDatas).toString());
            // The cached type and title are removed once read, so a later callback cannot reuse
            // them.
            String type = this.getPageCache().get(SHOWPAGETYPE);
            String title = this.getPageCache().get(SHOWPAGETITLE);
            this.getPageCache().remove(SHOWPAGETYPE);
            this.getPageCache().remove(SHOWPAGETITLE);
            if (null == returnUserIds || (0 == returnUserIds.size()))
            {
                return;
            }
            // 获取通讯录选择后，返回的数据
            List<Map<String, Object>> returnDataList = this.getReturnDataListFromUserF7(returnUserIds, type);
            // 展示数据
            this.showDealPageInfoForUserF7(returnDataList, type, title);
        }
    }

    /**
     * Runs the parent's handler first, then handles the task-gone message, reminder, withdraw and
     * terminate confirmations; only Yes or OK proceed.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent)
    {
        super.confirmCallBack(messageBoxClosedEvent);
        // 获取点击的结果
        MessageBoxResult messageResult = messageBoxClosedEvent.getResult();
        // 获取回调标识
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // The task-gone message closes the page whatever button was pressed.
        if ("callBack_withdraw".equals(callBackId))
        {
            ApprovalPluginUtil.showAfterClosePage(this.getView());
            return;
        }
        if (MessageBoxResult.Yes.equals(messageResult) || MessageBoxResult.OK.equals(messageResult))
        {
            // 催办
            if ("btnreminder".equals(callBackId))
            {
                this.showReminderFunc();
            }
            else
            {
                String successMsg = null;
                // 终止或者撤回
                // 撤回
                if ("btnwithdraw".equals(callBackId))
                {
                    Long executionId = null;
                    Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                    // The execution id comes from the taskId custom parameter when present,
                    // otherwise from the cached "executionid".
                    Object executionIdObj = customParams.get("taskId");
                    if (!WfUtils.isEmptyString(executionIdObj))
                    {
                        executionId = Long.valueOf(executionIdObj.toString());
                    }
                    else
                    {
                        executionId = Long.valueOf(this.getPageCache().get("executionid"));
                    }

                    //是否有协同记录
                    Long taskId = Long.valueOf(this.getPageCache().get("taskid"));
                    // Users with a coordinate record on the task go through the coordinate
                    // withdraw rules; others use the standard withdraw.
                    boolean isCoordianteRecored = CoordinateRecordUtil.isCoordinateRecord(taskId, RequestContext.get().getUserId());
                    if (isCoordianteRecored)
                    {
                        //当前任务是否存在
                        boolean exist = QueryServiceHelper.exists("wf_task", taskId);
                        // If the task is gone, a historic participant may still withdraw through
                        // the standard path; anyone else is told the task was handled.
                        if (!exist) {
                            //判断是否有历史参与人，有的话可以撤回
                            if (CoordinateRecordUtil.isHiparticipant(taskId, RequestContext.get().getUserId(), "participant")) {
                                successMsg = ApprovalPluginUtil.showWithdrawFunc(this.getPageCache().get("tasktype"), Long.valueOf(this.getPageCache().get("taskid")),
                                        executionId, this.getView());

                                if (WfUtils.isNotEmpty(successMsg)) {
                                    this.getView().showSuccessNotification(successMsg);
                                    // 回到我的任务列表，刷新当前页面
                                    ApprovalPluginUtil.showAfterClosePage(this.getView());
                                }
                                // This early return skips setting notShowConfirmTips.
                                return;
                            }

                            //否则就提示任务已经处理
                            this.getView().showTipNotification(ResManager.loadKDString("任务已处理，不能撤回。",
                                    "ApprovalPageMobilePluginNew_32", "bos-wf-engine"));
                            return;
                        }

                        //是否还有未完成的协同批注
                        exist = CoordinateRecordUtil.coordinateRecoredIsExist(taskId);
                        // Each refusal shows its own tip and returns: unfinished coordination,
                        // already an approver, already transferred, or not a historic coordinator.
                        if (exist)
                        {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("还有未完成的%1$s任务，无需撤回，%2$s完成后直接覆盖。", "ApprovalPageMobilePluginNew_33",
                                    "bos-wf-engine"), WfConfigurationUtil.getCoordinateName(), WfConfigurationUtil.getCoordinateName()));
                            return;
                        }

                        // 当前用户已是任务参与人，不能撤回
                        boolean isParticipant = CoordinateRecordUtil.isParticipant(taskId, RequestContext.get().getUserId(), "participant");
                        if (isParticipant)
                        {
                            this.getView().showTipNotification(
                                    String.format(ResManager.loadKDString("您已经是任务的审批人，%s任务不能撤回。", APPROVAL_PAGE_MOBILE_PLUGIN_NEW_34, "bos-wf-engine"),
                                            WfConfigurationUtil.getCoordinateName()));
                            return;
                        }

                        // 当前用户已将任务转交，不能撤回
                        Boolean isTransfered = CoordinateRecordUtil.isTransfered(taskId, RequestContext.get().getUserId());
                        if (isTransfered)
                        {
                            this.getView().showTipNotification(String.format(
                                    ResManager.loadKDString("您已经将任务%1$s给其他人，%2$s任务不能撤回。", "ApprovalPageMobilePluginNew_35", "bos-wf-formplugin"),
                                    WfConfigurationUtil.getTransferName(), WfConfigurationUtil.getCoordinateName()));
                            return;
                        }
                        // 当前用户不是历史协同人，不能撤回
                        boolean isHiparticipant = CoordinateRecordUtil.isHiparticipant(taskId, RequestContext.get().getUserId(), "coordinate");
                        if (!isHiparticipant)
                        {
                            this.getView().showTipNotification(
                                    String.format(
                                            ResManager.loadKDString("可能任务有%1$s过给您又被撤回的相关操作，%2$s任务不能撤回。",
                                                    "ApprovalPageMobilePluginNew_36", "bos-wf-formplugin"),
                                            WfConfigurationUtil.getTransferName(), WfConfigurationUtil.getCoordinateName()));
                            return;
                        }
                        // 校验通过直接撤回，撤回协同处理人
                        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
                        // Only after all checks pass is the coordinate handler withdrawn through
                        // the workflow service.
                        successMsg = wfService.getTaskService().taskCoordinateWithdraw(taskId);

                    }
                    else
                    {
                        successMsg = ApprovalPluginUtil.showWithdrawFunc(this.getPageCache().get("tasktype"), Long.valueOf(this.getPageCache().get("taskid")),
                                executionId, this.getView());
                    }

                    // Set after any withdraw attempt, so a later afterCreateNewData on a missing
                    // task skips its message.
                    this.getPageCache().put("notShowConfirmTips", "true");
                }
                else if (OPERATEFORTERMINATE.equals(callBackId))
                {
                    // 终止
                    successMsg = this.showSubmitTerminate();
                }

                // Success shows the message, closes the page, rebuilds the view-state toolbar and
                // reloads feedback when the tab is enabled.
                if (WfUtils.isNotEmpty(successMsg))
                {
                    this.getView().showSuccessNotification(successMsg);

                    ApprovalPluginUtil.showAfterClosePage(this.getView());

                    super.showPageForView(MTOOLBARAPBUTTNOS);

                    if (WfConfigurationUtil.getShowTabFeedback())
                    {
                        // 流程反馈tab控制
                        // 查看态隐藏新增反馈按钮
                        this.getView().setVisible(Boolean.FALSE, LABELAP_ADDFEEDBACK);
                        this.showFeedbackInfo();
                    }
                }
            }
        }
    }

    /**
     * 展示转交、传阅、协同、催办弹出框返回后的信息
     * <p>
     * 
     * @param returnData
     *            返回的数据:包含头像地址和多个用户的名字
     * @param audiType
     *            用户的操作识别类型
     * @param title
     *            页面标题
     */
    public void showDealPageInfoForUserF7(Object returnData, String audiType, String title)
    {
        logger.info(new StringBuilder().append("showTransferOrCirculationOrReminderInfo接收参数returnData：           ").append(returnData).toString());
        logger.info(new StringBuilder().append("showTransferOrCirculationOrReminderInfo接收参数audiType：           ").append(audiType).toString());
        logger.info(new StringBuilder().append("showTransferOrCirculationOrReminderInfo接收参数title：           ").append(title).toString());
        List<Map<String, Object>> returnDataList = null;
        Map<String, Object> customParam = new HashMap<String, Object>();
        String nodeText = null;
        returnDataList = (List<Map<String, Object>>)returnData;
        if ("audittype_reminder".equals(audiType))
        {
            customParam.put("executionid", Long.valueOf(this.getPageCache().get("processInstanceId")));
        }
        else
        {
            if ("audittype_coordinate".equals(audiType))
            {
                // 验证选择的协同人，正在协作的人，不能再协作
                if (!showValidateCoordinate(returnDataList))
                {
                    return;
                }
                //新增一个user_ids，为了在审批页面能显示
                customParam.put("user_ids", this.getPageCache().get("user_ids"));
            }

            logger.info(new StringBuilder().append("showTransferOrCirculationOrReminderInfo接收参数returnDataList：           ").append(returnDataList).toString());
            nodeText = this.getCurrentNodeText();
            customParam.put("taskid", this.getPageCache().get("taskid"));
        }
        customParam.put("is_taskcoordinate", this.getPageCache().get("is_taskcoordinate"));
        // 后端需要判断 当前节点是否是背靠背节点
        customParam.put("parenttaskid", this.getPageCache().get("parenttaskid"));
        customParam.put("isBackToBackVote", this.getPageCache().get("isBackToBackVote"));
        customParam.put("isYunzhijiaTask", this.getPageCache().get("isYunzhijiaTask"));
        customParam.put("auditType", audiType);
        customParam.put(NODETEXT, nodeText);
        customParam.put("nextNodeMapList", returnDataList);
        logger.info(new StringBuilder("转交跳转参数：").append(customParam).toString());

        String callBackId = null;
        // Only transfer and coordinate get callback ids, so circulation and reminder detail pages
        // close without a matching closedCallBack branch.
        if ("auditType_transfer".equals(audiType))
        {
            callBackId = BTNTRANSFER;
        }
        else if ("audittype_coordinate".equals(audiType))
        {
            callBackId = BTNCOORDINATE;
        }
        this.getPageCache().put("approvalmobtest", SerializationUtils.toJsonString(customParam));

        // 打开审批意见详情页面
        ApprovalPluginUtil.showMobileFormByClickEvent(ShowType.Floating, WF_APPROVALDEALPAGEMOBILE, customParam, title, this.getPluginName(), callBackId, this.getView());
    }

    /**
     * 获取当前节点名称
     */
    private String getCurrentNodeText()
    {
        // 根据流程实例和节点获取当前节点
        Long processInstanceId = Long.valueOf(this.getPageCache().get("processInstanceId"));
        Long processDefinitionId = Long.valueOf(this.getPageCache().get("processDefinitionId"));
        String actId = this.getPageCache().get("taskdefinitionkey");
        Task task = super.getTaskService().getBPMNTaskInfoByProcessInstanceIdAndActId(processInstanceId, processDefinitionId, actId);
        logger.info("当前节点名称：" + task.getName());
        return task.getName();
    }

    /**
     * 验证选择的协同人，正在协作的人，不能再协作
     * <p>
     * 
     * @param returnDataList
     *            选择的协同人
     */
    protected boolean showValidateCoordinate(List<Map<String, Object>> returnDataList)
    {
        if (returnDataList == null || returnDataList.size() == 0)
        {
            this.getView()
                    .showErrorNotification(String.format(ResManager.loadKDString("选%s人，传回来的为空,请联系管理员！", "ApprovalPageMobilePluginNew_28", "bos-wf-formplugin"),
                            WfConfigurationUtil.getCoordinateName()));
            return false;
        }
        // 1、参与人不能协同
        // 2、协同未完成的不能再次协作
        Long taskId = Long.valueOf(this.getPageCache().get("taskid"));
        // Maps user id to role on the task; "participant" and "coordinate" roles block a new
        // invitation.
        Map<Long, String> userInfos = CoordinateRecordUtil.getParticipantsByTaskId(taskId);
        List<String> existPartipanters = new ArrayList<>();
        List<String> existCoordinaters = new ArrayList<>();
        StringBuilder userIds = new StringBuilder();
        for (Map<String, Object> userInfo : returnDataList)
        {
            String returnId = (String)userInfo.get("returnDataUserId");
            String[] returnUserIds = returnId.split(",");
            for (int i = 0; i < returnUserIds.length; i++)
            {
                // Each returnDataUserId string is split on commas and parsed, so every part must
                // be a number.
                long userId = Long.parseLong(returnUserIds[i]);
                if (userInfos.get(userId) != null)
                {
                    ILocaleString userName = WfUtils.findUserName(userId);
                    if ("participant".equals(userInfos.get(userId)))
                    {
                        existPartipanters.add(userName.getLocaleValue());
                    }
                    else if ("coordinate".equals(userInfos.get(userId)))
                    {
                        existCoordinaters.add(userName.getLocaleValue());
                    }
                }
               userIds.append(userId).append(',');
            }
        }
        // Participants are reported before coordinators, and only one of the two errors is shown.
        if (existPartipanters.size() > 0)
        {
            StringBuilder sb = new StringBuilder();
            sb.append(ResManager.loadKDString("其中：", "ApprovalPageMobPlugin_32", "bos-wf-formplugin"));
            if (existPartipanters.size() > 0)
            {
                sb.append(existPartipanters);
                sb.append(String.format(ResManager.loadKDString(" 为任务的参与人,不能邀请%s。", "ApprovalPageMobilePluginNew_38", "bos-wf-formplugin"),
                        WfConfigurationUtil.getCoordinateName()));
            }
            this.getView().showErrorNotification(sb.toString());
            return false;
        }
        else if (existCoordinaters.size() > 0)
        {
            StringBuilder sb = new StringBuilder();
            sb.append(ResManager.loadKDString("其中：", "ApprovalPageMobPlugin_32", "bos-wf-formplugin"));
            if (existCoordinaters.size() > 0)
            {
                sb.append(existCoordinaters);
                sb.append(String.format(ResManager
                        .loadKDString(" 为节点的%1$s人,且还未处理%2$s,不能再次邀请%3$s。", "ApprovalPageMobilePluginNew_39", "bos-wf-formplugin"),
                        WfConfigurationUtil.getCoordinateName(), WfConfigurationUtil.getCoordinateName(), WfConfigurationUtil.getCoordinateName()));
            }
            this.getView().showErrorNotification(sb.toString());
            return false;
        }
        // Example: ids "11,12" with neither on the task caches "11,12" and returns true.
        this.getPageCache().put("user_ids", userIds.substring(0, userIds.length() - 1));
        return true;
    }

    /**
     * 显示申请人信息
     */
    protected void showInitUserInfo()
    {
        // 加载申请人头像、名称、岗位
        String processInstanceId = this.getPageCache().get("processInstanceId");
        if (WfUtils.isNotEmpty(processInstanceId))
        {
            Map<String, Object> bizApplierInfo = this.getBizApplierInfo(Long.valueOf(processInstanceId));
            String bizApplier = (String)bizApplierInfo.get("bizApplier");
            ILocaleString bizApplierName = (ILocaleString)bizApplierInfo.get("bizApplierName");

            TaskService taskService = super.getTaskService();
            // The applier id string must be numeric; an empty user info map leaves the avatar URL
            // as "".
            Map<String, Object> userInfos = taskService.getUserInfosByUserId(Long.valueOf(bizApplier));

            // 兼容，如果为空，就展示默认图片
            String imageUrl = "";
            if (null != userInfos && (0 != userInfos.size()))
            {
                imageUrl = (String)userInfos.get("avatar");
            }
            Image imageap_photo = this.getControl(IMAGEAP_PHOTO);
            if (null != imageap_photo)
            {
                imageap_photo.setUrl(imageUrl);
            }

            Label labelap_title = this.getControl(LABELAP_TITLE);
            if (null != labelap_title)
            {
                // 名称为空时不设置
                if (bizApplierName != null && (!bizApplierName.isEmpty()))
                {
                    labelap_title.setText(bizApplierName.getLocaleValue());
                }
            }

            Label labelap_title_position = this.getControl(LABELAP_TITLE_POSITION);
            if (null != labelap_title_position)
            {
                String positionName = UserServiceHelper.getUserMainJob(Long.parseLong(bizApplier));
                labelap_title_position.setText(positionName);
            }
        }
        // 标题显示缓存中的字段
        String reson = this.getPageCache().get("subjectformob");
        // With neither a subject nor a bill number the reason label keeps its current text.
        if (WfUtils.isEmpty(reson))
        {
            String billNo = this.getPageCache().get("BILLNO");
            if (WfUtils.isNotEmpty(billNo))
            {
                reson = String.format(ResManager.loadKDString("单据编号：%s", "ApprovalPageMobilePluginNew_37", "bos-wf-formplugin"), billNo);
            }
        }
        if (WfUtils.isNotEmpty(reson))
        {
            Label labelap_reason = this.getControl(LABELAP_REASON);
            if (null != labelap_reason)
            {
                labelap_reason.setText(reson);
            }
        }
    }

    /**
     * Reloads the feedback entry: hides the feedback panel when the cached isTaskExist is not
     * "true", otherwise clears and refills one row per feedback and updates the count label.
     */
    private void showFeedbackInfo()
    {
        boolean isTaskExist = Boolean.parseBoolean(super.getPageCache().get("isTaskExist"));
        if (!isTaskExist)
        {
            this.getView().setVisible(Boolean.FALSE, "flexpanelap3");
            return;
        }
        IDataModel model = this.getModel();
        String entryName = ENTRYENTITY;
        // 先清空分录，再重新添加全部反馈信息
        super.showClearEntryEntity(model, entryName);

        Boolean isShowFeedBack = Boolean.FALSE;
        List<Map<String, Object>> feedbackInfos = super.getFeedbackInfo();
        int count = 0;
        if (null != feedbackInfos)
        {
            count = feedbackInfos.size();
            if (0 < feedbackInfos.size())
            {
                isShowFeedBack = Boolean.TRUE;
                // 批量添加反馈信息
                int i = 0;
                String userid = RequestContext.get().getUserId();
                // Rows are created in one batch and filled by index, so the row order matches the
                // feedback list.
                model.batchCreateNewEntryRow(entryName, feedbackInfos.size());
                for (Map<String, Object> feedbackInfo : feedbackInfos)

                {
                    model.setValue(IMAGEAP_FEEDBACK, (String)feedbackInfo.get("avatar"), i);
                    model.setValue(FEEDBACK_USERNAME_FIELD, (String)feedbackInfo.get("username"), i);
                    model.setValue(FEEDBACKMSG, (ILocaleString)feedbackInfo.get("feedbackmsg"), i);
                    model.setValue(TEXTFIELD_FEEDBACKID, feedbackInfo.get("id"), i);
                    // Only the creator sees the recall flag "1" on their own rows.
                    if (userid.equals(feedbackInfo.get(FEEDBACK_CREATORID).toString()))
                    {
                        model.setValue(TEXTFIELD_ISSHOWRECALL, "1", i);
                    }
                    else
                    {
                        model.setValue(TEXTFIELD_ISSHOWRECALL, "0", i);
                    }
                    i++;
                }
            }
        }
        Label labelap_feedbackcount = this.getControl(LABELAP_FEEDBACKCOUNT);
        String all = ResManager.loadKDString("全部 ", "ApprovalPageMobilePluginNew_25", "bos-wf-formplugin");
        String barFeedBack = ResManager.loadKDString(" 条反馈", "ApprovalPageMobilePluginNew_26", "bos-wf-formplugin");
        // Example: 3 feedbacks give all + "3" + barFeedBack; under en_US a space is added on each
        // side of the count.
        String text = all + count + barFeedBack;
        // 中文和英文有区别，拼接的时候，需要带符号
        if (RequestContext.get().getLang().equals(Lang.en_US))
        {
            text = all + " " + count + " " + barFeedBack;
        }
        labelap_feedbackcount.setText(text);

        // The entry is shown only when there is at least one feedback.
        this.getView().setVisible(isShowFeedBack, ENTRYENTITY);
    }

    /**
     * 撤回选中的反馈
     */
    private void showFeedbackRecallFunc()
    {
        DynamicObject object = this.getSelectRowData(ENTRYENTITY);
        String feedbackId = (String)object.get(TEXTFIELD_FEEDBACKID);
        super.deleteFeedbackInfoById(feedbackId);
        // 重新刷新
        this.showFeedbackInfo();
    }

    /**
     * Loads a tab's content the first time it is selected and marks that tab key "true" in the
     * page cache so later selections skip it.
     */
    @Override
    public void tabSelected(TabSelectEvent evt)
    {
        // check user status
        boolean userEnable = UserServiceHelper.isUserEnable(Long.parseLong(RequestContext.get().getUserId()));
        if (!userEnable)
        {
            this.getView().showTipNotification(ResManager.loadKDString("您的账号已被禁用，不能操作。", "ApprovalPluginNew_56", "bos-wf-formplugin"));
            return;
        }

        String key = evt.getTabKey();
        // Tabs without a case are marked too; a disabled user returns before marking, so the tab
        // loads on a later selection.
        if (null == this.getPageCache().get(key))
        {
            switch (key)
            {

                case "tab_approvalrecord":
                    // 加载审批记录信息
                    super.showApprovalRecord(ISPCSHOWVALUE, Boolean.FALSE, super.isHideYzj(), Boolean.FALSE);
                    break;
                case TAB_FEEDBACK:
                    // 流程反馈tab控制
                    if (WfConfigurationUtil.getShowTabFeedback())
                    {
                        // 加载流程反馈信息
                        this.showFeedbackInfo();
                    }
                    break;
                default:
                    break;
            }
            this.getPageCache().put(key, "true");
        }

    }

}
