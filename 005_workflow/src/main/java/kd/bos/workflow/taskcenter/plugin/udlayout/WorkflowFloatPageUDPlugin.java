/*
 * Runs the floating approval page for workflow tasks, on top of the base approval page plugin. It
 * registers click, toolbar and focus listeners, splits the task's decision options into approve,
 * reject and terminate groups, and renders them on a single-line and a multi-line toolbar. It also
 * switches the opinion input between a single-line box and either a multi-line or a rich-text box,
 * collects attachments through a modal page, and submits coordinate replies. Dialog results come
 * back through closedCallBack and end in handleTask. The methods share state only through the page
 * cache: initApprovalDecision writes currConsentDecisionList, which initNextNode and
 * showAllNextNodesPage read, and the attachment keys written by storeAttachmentInfos and
 * attachmentCallBack are read by showAttachmentPage and submitCoordinateReply.
 */
package kd.bos.workflow.taskcenter.plugin.udlayout;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.FireFocusEvent;
import kd.bos.form.control.events.InputFocusListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

/**
 * Implements InputFocusListener so that the opinion boxes registered in initialize report focus to
 * inputFocus on this same instance.
 */
public class WorkflowFloatPageUDPlugin extends AbstractApprovalPageUDPlugin implements InputFocusListener{

    private static final long serialVersionUID = 6045844462414543715L;

    protected static final String  CONSENTDECISIONS =  "consentdecisions";

    protected static final String  REJECTDECISIONS =  "rejectdecisions";

    protected static final String  TERMINADECISIONS =  "terminadecisions";

    protected static final String   APPROVALDECISIONTOOLBAR =  "approvaldecisiontoolbar";

    protected static final String ATTACHMENT = "attachment";

    protected static final String ATTACHMENTNUM = "attachmentnum";

    protected static final String MSG_APPROVAL = "msg_approval";

    protected static final String CALLBACK_ISCONTAINUNDOCOORDINATE = "callBack_isContainUndoCoordinate";

    protected static final String VIEWALLNEXTNODES = "viewallnextnodes";

    protected static final String MULTILLINEDECISIONTOOLBAR =  "multillinedecisiontoolbar";

    protected static final String SINGLEMULTIVECTORAP =  "singlemultivectorap";

    protected static final String MULTIVECTORAP =  "multivectorap";

    protected static final String RICHMULTIVECTORAP =  "richmultivectorap";

    protected static final String MULTIFLEXPANELAP = "multiflexpanelap";

    protected static final String SINGLEFLEXPANELAP = "singleflexpanelap";

    protected static final String RICHTEXTFLEXPANELAP = "richtextflexpanelap";

    protected static final String APPROVALFLEXPANELAP = "approvalflexpanelap";

    protected static final String MULTILINE_MSG_APPROVAL =  "multiline_msg_approval";

    protected static final String MULTICOMMONAUDITCOMMENT =  "multicommonauditcomment";

    protected static final String RICHCOMMONAUDITCOMMENT =  "richcommonauditcomment";

    protected static final String RICHCOMMONAUDITCFLEXPANEL =  "richcommonauditcflexpanel";

    protected static final String MULTICOMMONAUDITFLEXPANEL =  "multicommonauditflexpanel";

    /**
     * Passed as the switchBeforeState argument to mean the page was in multi-line mode before the
     * switch, so the multi-line text flows back into the single-line box.
     */
    protected static final String MULTI =  "multi";

    /**
     * Scene value passed to handleTask for every decision submitted from this page.
     */
    protected static final String FLOAT = "float";

    /**
     * Page cache key for the JSON list of attachment id/name maps, which submitCoordinateReply
     * forwards with the reply.
     */
    protected static final String ATTACHMENTINFOS = "attachmentInfos";

    /**
     * Page cache key for the JSON array of attachment ids, which showAttachmentPage hands to the
     * attachment dialog.
     */
    protected static final String ATTACHMENTIDS = "attachmentIds";

    protected static final String SINGLEMULTIVEFLEXPANEL = "singlemultiveflexpanel";

    protected static final String RICHMULTIVECTFLEXPANEL = "richmultivectflexpanel";

    protected static final String MULTIVECTFLEXPANEL = "multivectflexpanel";

    /**
     * Map keys used inside each attachment info entry, pairing an attachment's id with its display
     * name.
     */
    protected static final String ATTACHMENTNAME = "attachmentName";

    protected static final String ATTACHMENTID = "attachmentId";

    /**
     * Key in the person-selection dialog's result map that holds the users chosen per node.
     */
    private static final String SELECTEDUSER = "selecteduser";
    /**
     * 注册页面事件监听
     */
    @Override
    public void initialize() {
        // The base listeners are registered first, then this page's own controls are added.
        super.initialize();
        // 注册审批页面按决策分类后的按钮容器点击事件
        this.addItemClickListeners(new String[]{APPROVALDECISIONTOOLBAR, MULTILLINEDECISIONTOOLBAR});
        // 注册点击事件，包括附件、附件数量、查看全部下一节点、提交协办回复、切换到富文本、多行文本
        this.addClickListeners(new String[]{ATTACHMENT, ATTACHMENTNUM, VIEWALLNEXTNODES, SINGLEMULTIVECTORAP, MULTIVECTORAP, RICHMULTIVECTORAP, "btnsubmit_taskcoordinate",
                "mbtnsubmit_taskcoordinate", RICHCOMMONAUDITCFLEXPANEL, MULTICOMMONAUDITFLEXPANEL, SINGLEMULTIVEFLEXPANEL, RICHMULTIVECTFLEXPANEL, MULTIVECTFLEXPANEL});

        // 审批意见框注册获取焦点事件
        TextEdit msagApprovalAp = (TextEdit)this.getControl(MSG_APPROVAL);
        // Focusing the single-line box is what expands the opinion area into multi-line mode (see
        // inputFocus).
        msagApprovalAp.addInputFocusListener(this);
        // The rich editor exists only in the rich-text layout. Without it, the plain multi-line
        // box gets the listener instead. Focus on either of those boxes reaches inputFocus, but it
        // only acts on the single-line key.
        if(null == this.getControl("rich_msg_approval")) {
            TextEdit muliLangMsagApprovalAp = (TextEdit)this.getControl(MULTILINE_MSG_APPROVAL);
            muliLangMsagApprovalAp.addInputFocusListener(this);
        }else {
            RichTextEditor richText = (RichTextEditor)this.getControl("rich_msg_approval");
            richText.addInputFocusListener(this);
        }

    }

    /**
     * 审批页组件初始化
     */
    @Override
    protected void initCommonPanelShow() {
        // Opens in single-line mode with no prior state. A null state is not MULTI, so in plain
        // mode the single-line text is copied into the multi-line box, and in rich mode the
        // single-line box is cleared.
        super.initCommonPanelShow();
        // isMultiLine判断是否切换到富文本还是多行文本显示
        this.switchSingleOrMultiLine(Boolean.TRUE, null);
    }

    /**
     * 审批页组件初始化
     */
    @Override
    protected void auditTaskShowAndHideen() {
        // The base visibility rules run first, and this page then reveals its extra panels on top
        // of them.
        super.auditTaskShowAndHideen();
        // 显示下一节点面板
        this.getView().setVisible(Boolean.TRUE, new String[]{"nextnodeflexpanelap"});

        // 云之家任务显示关注
        Boolean isBackToBackVote = Boolean.parseBoolean(this.getPageCache().get("isBackToBackVote"));// 是否是背靠背投票
        Boolean isYunzhijiaTask = Boolean.parseBoolean(this.getPageCache().get("isYunzhijiaTask"));// 是否是云之家任务
        // The subscribe control is shown only for tasks with the task-type flag set, and never
        // during back-to-back voting.
        if(!isBackToBackVote && isYunzhijiaTask) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"subscribe"});
        }
    }

    /**
     * 审批页组件初始化
     */
    @Override
    public void coordinateTaskShowAndHideen() {
        // Coordinate tasks have no decisions to make, so the decision toolbars, the next-node link
        // and the common-comment widgets are hidden. The coordinate labels and the attachment
        // entry are shown instead.
        super.coordinateTaskShowAndHideen();
        this.getView().setVisible(Boolean.FALSE, new String[]{"approvaldecisiontoolbar", "multillinedecisiontoolbar", "viewallnextnodes", MULTICOMMONAUDITCOMMENT, RICHCOMMONAUDITCOMMENT, "richlabel", "multi-linelabel"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"attachment", "richcoordinatelabel", "multi-linecoordinatlabel", "cooflexpanelap"});
    }

    /**
     * 初始化下一节点信息
     */
    @Override
    protected void initNextNode() {

        IPageCache pageCache = this.getPageCache();
        // This list is written by initApprovalDecision and holds only the approve-type options.
        String consentDecisionString = pageCache.get("currConsentDecisionList");

        List<DecisionOption> consentDecisionList = SerializationUtils.fromJsonStringToList(consentDecisionString, DecisionOption.class);
        // With no approve option, the view-all link is hidden and the nextnode field is left
        // untouched.
        if(consentDecisionList == null || consentDecisionList.isEmpty()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"viewallnextnodes"});
            return;
        }else {
            // The preview only covers the first approve option, so the view-all link is offered
            // only when there are two or more.
            if(consentDecisionList.size() > 1) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"viewallnextnodes"});
            }else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"viewallnextnodes"});
            }
            // The preview uses the first approve option's audit type and number to look up its
            // next nodes.
            List<Map<String, String>> nextNodeIdAndTextList = this.getNextNodeInfo(consentDecisionList.get(0).getAuditType(), consentDecisionList.get(0).getNumber());
            StringBuilder nextNodeTextSb = new StringBuilder();
            // The node texts are joined with no separator. For example, entries "A" and "B" give
            // "AB".
            for (Map<String, String> nextNodeIdAndText : nextNodeIdAndTextList) {
                nextNodeTextSb.append(nextNodeIdAndText.get("nextNodeText"));
            }
            this.getModel().setValue("nextnode", nextNodeTextSb.toString());
        }
    }

    /**
     * 初始化审批附件
     */
    @Override
    protected void initApproveProcessAttachment() {
        super.initApproveProcessAttachment();
        // Attachments are initialised for both the flex panel and the attachment control, so
        // either layout shows them.
        this.initProcessAttachment("attachmentflexpanel");
        this.initProcessAttachment(ATTACHMENT);
    }
    /**
     * 审批决策初始化
     */
    @Override
    protected void initApprovalDecision() {
        super.initApprovalDecision();
        List<DecisionOption> decisionOptions = this.getDecisionOptionList();

        // Each list is sized to the full option count, which is the largest any single group can
        // reach.
        List<DecisionOption> consentDecisions =  new ArrayList<>(decisionOptions.size());
        List<DecisionOption> rejectDecisions =  new ArrayList<>(decisionOptions.size());
        List<DecisionOption> terminaDecisions =  new ArrayList<>(decisionOptions.size());
        // An option whose audit type is not approve, reject or terminate lands in no list and gets
        // no button.
        for (DecisionOption decisionOption : decisionOptions) {
            String decisionType = decisionOption.getAuditType();
            if ("approve".equals(decisionType)) {
                consentDecisions.add(decisionOption);
            } else if ("reject".equals(decisionType)) {
                rejectDecisions.add(decisionOption);
            }else if("terminate".equals(decisionType)){
                terminaDecisions.add(decisionOption);
            }
        }
        // Only the approve options are cached. initNextNode and showAllNextNodesPage depend on
        // this entry.
        getPageCache().put("currConsentDecisionList", SerializationUtils.toJsonString(consentDecisions));

        // One builder collects the keys from all six toolbar calls, so the cached btnKeys covers
        // both toolbars.
        StringBuilder btnKeys = new StringBuilder();

        /**
         * 渲染一行显示的审批决策
         */
        this.creatDecisionToolbar(consentDecisions, btnKeys, APPROVALDECISIONTOOLBAR);
        // Each group is passed in approve, reject, terminate order.
        this.creatDecisionToolbar(rejectDecisions, btnKeys, APPROVALDECISIONTOOLBAR);
        this.creatDecisionToolbar(terminaDecisions, btnKeys, APPROVALDECISIONTOOLBAR);

        /**
         * 渲染多行显示的审批决策
         */
        this.creatDecisionToolbar(consentDecisions, btnKeys, MULTILLINEDECISIONTOOLBAR);
        // The same three lists are rendered again into the multi-line toolbar, so each option is
        // passed twice with the shared key builder.
        this.creatDecisionToolbar(rejectDecisions, btnKeys, MULTILLINEDECISIONTOOLBAR);
        this.creatDecisionToolbar(terminaDecisions, btnKeys, MULTILLINEDECISIONTOOLBAR);


        // The accumulated button keys are cached as one string.
        getPageCache().put("btnKeys", btnKeys.toString());
    }

    /**
     * 控件点击事件处理
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        // If the participant check fails, no click on any registered control is handled.
        if(!this.canDoOperation("wf_participant", true)) {
            return;
        }
        switch (key) {
            case ATTACHMENT:
            case ATTACHMENTNUM:
                this.showAttachmentPage();
                break;
            case "btnsubmit_taskcoordinate":
            case "mbtnsubmit_taskcoordinate":
                // 处理提交协助任务回复
                this.submitCoordinateReply();
                break;
            case VIEWALLNEXTNODES:
                this.showAllNextNodesPage();
                break;
            // The expand icons go through switchToMultiLine, which also loads coordinate
            // attachments. A plain switch would not do that.
            case SINGLEMULTIVECTORAP:
            case SINGLEMULTIVEFLEXPANEL:
                this.switchToMultiLine();
                break;
            // The collapse icons pass MULTI so that the multi-line text is carried back into the
            // single-line box.
            case MULTIVECTORAP:
            case RICHMULTIVECTORAP:
            case RICHMULTIVECTFLEXPANEL:
            case MULTIVECTFLEXPANEL:
                this.switchSingleOrMultiLine(Boolean.TRUE, MULTI);
                break;
            default:
                break;
        }
    }
    /**
     * 单行意见框获取焦点时切换到多行显示
     */
    @Override
    public void inputFocus(FireFocusEvent fireFocusEvent) {
        // Starts as an empty key, so a source that is neither a TextEdit nor a RichTextEditor can
        // never match msg_approval.
        String fireFocusEventKey = "";
        if(fireFocusEvent.getSource() instanceof TextEdit) {
            fireFocusEventKey = ((TextEdit)fireFocusEvent.getSource()).getKey();
        }else if(fireFocusEvent.getSource() instanceof RichTextEditor) {
            fireFocusEventKey = ((RichTextEditor)fireFocusEvent.getSource()).getKey();
        }
        // Only focus on the single-line box expands the page. Focus on the multi-line or rich
        // boxes falls through with no effect.
        if (MSG_APPROVAL.equals(fireFocusEventKey)) {
            this.switchToMultiLine();
        }

    }

    /**
     * 切换到多行文本
     */
    protected void switchToMultiLine() {
        // Passing "single" as the prior state means plain mode copies the single-line text into
        // the multi-line box, and rich mode clears the single-line box.
        this.switchSingleOrMultiLine(Boolean.FALSE, "single");
        // Boolean.valueOf of a missing entry is false, so coordinate attachments are only loaded
        // for cached coordinate tasks.
        Boolean isTaskCoordinate = Boolean.valueOf(getPageCache().get("is_taskcoordinate"));
        if(isTaskCoordinate) {
            this.getView().setVisible(Boolean.TRUE, new String[]{ATTACHMENTNUM, "attachmentflexpanel"});
            // 获取协助任务的附件信息
            DynamicObject[] dynamicObjects = CoordinateRecordUtil.getCoordinateAttachmentDynamicObjects(getPageCache().get("taskId"), RequestContext.get().getUserId());
            // When nothing is found, the count label keeps its previous text and the attachment
            // cache keys are not rewritten.
            if(null != dynamicObjects && dynamicObjects.length > 0) {
                Label attachmentNumControl = (Label)this.getControl(ATTACHMENTNUM);
                attachmentNumControl.setText(String.valueOf(dynamicObjects.length));

                // 将附件入缓存对象转为代码级插件可以操作的对象
                this.storeAttachmentInfos(dynamicObjects);
            }
        }
    }


    /**
     * 审批内容多行文本显示与单行显示切换
     * @param isShowSingleControl true:单行页面  false:多行页面
     * @param switchBeforeState 切换前的显示状态
     */
    protected void switchSingleOrMultiLine(Boolean isShowSingleControl, String switchBeforeState) {

        // The flag for the multi-line panels is the inverse of the single-line flag, so exactly
        // one of the two areas is visible.
        boolean isShowMultiLineControl = !isShowSingleControl;
        this.getView().setVisible(isShowSingleControl, new String[]{SINGLEFLEXPANELAP});
        // 获取是否展示多行文本
        Boolean isMultiLineOrRichText = Boolean.valueOf(getPageCache().get("isMultiLine"));
        // 多行文本和富文本的多行文本Flex组件的展示隐藏
        if(isMultiLineOrRichText) {
            logger.info("AbstractApprovalPageUDPlugin :isMultiLineOrRichText is :%s" + isMultiLineOrRichText);
            this.getView().setVisible(isShowMultiLineControl, new String[]{MULTIFLEXPANELAP, APPROVALFLEXPANELAP});

            // The copy direction follows the prior state. Coming from MULTI means collapsing, so
            // multi-line text goes to the single-line box. Otherwise the single-line text goes to
            // the multi-line box.
            if (MULTI.equals(switchBeforeState)) {
                String multilineMsg = String.valueOf(this.getModel().getValue(MULTILINE_MSG_APPROVAL));
                this.getModel().setValue(MSG_APPROVAL, multilineMsg);
            } else {
                String singlelineMsg = String.valueOf(this.getModel().getValue(MSG_APPROVAL));
                this.getModel().setValue(MULTILINE_MSG_APPROVAL, singlelineMsg);
            }
            // 富文本的多行文本Flex组件的展示隐藏
        } else {
            logger.info("AbstractApprovalPageUDPlugin :isMultiLineOrRichText is :%s" + isMultiLineOrRichText);
            this.getView().setVisible(isShowMultiLineControl, new String[]{RICHTEXTFLEXPANELAP, APPROVALFLEXPANELAP});

            RichTextEditor richText = (RichTextEditor)this.getControl("rich_msg_approval");

            // Line-break tags are removed before the emptiness test. If the extracted text is
            // "<br><br>", removing the tags leaves "", which counts as empty, and the single-line
            // box is cleared.
            String text = getText(richText.getText());
            String richTextStr = null;
            if (WfUtils.isNotEmpty(text)) {
                richTextStr = text.replace("<br>", "");
            }

            // 从多行切回单行且富文本有内容时，在单行框中提示查看富文本
            if (MULTI.equals(switchBeforeState) && WfUtils.isNotEmpty(richTextStr)) {
                // Rich content is not copied into the plain box. Instead, a localized hint tells
                // the user to open the rich editor.
                this.getModel().setValue(MSG_APPROVAL, ResManager.getLocaleString("富文本中有内容，请点击查看", "WorkflowFloatPageUDPlugin_1",
                        "bos-wf-formplugin"));

            } else {
                // This branch also runs on every expansion, so the single-line box is always
                // emptied when rich mode opens.
                this.getModel().setValue(MSG_APPROVAL, null);
            }
            // 此处进行焦点赋值
            if(isShowMultiLineControl){
                richText.setFocus();
            }



        }
    }

    /**
     * 将附件入缓存对象转为代码级插件可以操作的对象
     */
    protected void storeAttachmentInfos(DynamicObject[] dynamicObjects) {
        // 只需要添加附件的id
        Object[] attIds = new Object[dynamicObjects.length];
        // The id array and the info list are both built from urlid, so the attachment dialog and
        // the reply refer to the same ids.
        for (int j = 0; j < dynamicObjects.length; j++) {
            attIds[j] = dynamicObjects[j].get("urlid");
        }
        // Read by showAttachmentPage to preselect these attachments.
        getPageCache().put(ATTACHMENTIDS, SerializationUtils.toJsonString(attIds));

        // 添加附件id与名称的映射关系
        List<Map<String,Object>> attachmentInfos = new ArrayList<>(dynamicObjects.length);
        // Each map pairs the urlid with the name. The JSON list is what submitCoordinateReply
        // sends as procAttachInfos.
        for(DynamicObject dynamicObject : dynamicObjects) {
            Map<String,Object> t = new HashMap<>();
            t.put(ATTACHMENTID, dynamicObject.get("urlid"));
            t.put(ATTACHMENTNAME, dynamicObject.get("name"));
            attachmentInfos.add(t);
        }
        getPageCache().put(ATTACHMENTINFOS, SerializationUtils.toJsonString(attachmentInfos));
    }

    /**
     * 处理提交协助任务回复
     */
    protected void submitCoordinateReply() {
        // A manually suspended task is refused before any validation or server call.
        if (this.isManualSuspend()) {
            this.getView().showErrorNotification(ResManager.loadKDString("该任务为挂起状态，不能提交，请稍后再试或联系管理员解决。",
                    "AbstractApprovalPageUDPlugin_14", "bos-wf-formplugin", new Object[0]));
            return;
        }

        // 处理意见非空校验
        if(this.isApprovalOpinionEmpty()) {
            return;
        }

        // Requires a numeric taskId in the page cache, because Long.parseLong throws on a missing
        // or non-numeric value.
        String taskId = this.getPageCache().get("taskId");
        boolean exists = CoordinateRecordUtil.coordinateRecoredIsExist(Long.parseLong(taskId));
        // When the coordinate record no longer exists, nothing is sent.
        if (!exists) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("该任务不存在，可能已经被处理。", "ApprovalPagePluginNew_18", "bos-wf-formplugin", new Object[0]));
            return;
        }
        // 附件信息
        String attachmentInfos = this.getPageCache().get(ATTACHMENTINFOS);
        // 获取协助任务附件信息
        Map<String, Object> attch = new HashMap<>();
        // The attachment JSON is forwarded as a string under procAttachInfos, and only when
        // present. Otherwise an empty map is sent.
        if (WfUtils.isNotEmpty(attachmentInfos)) {
            attch.put("procAttachInfos", attachmentInfos);
        }

        Map<String, Object> auditMessage = getAuditMessage();
        ILocaleString taskCoordinateOpinion = null;
        String richTextMessage = null;
        // A null message map leaves both the opinion and the rich text null in the reply.
        if (auditMessage != null) {
            taskCoordinateOpinion = (ILocaleString) auditMessage.get("auditMessage");
            richTextMessage = (String) auditMessage.get("richTextMessage");
        }

        // 协助回复
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        try {
            // The bill is saved before the reply. If either step throws, the error is logged and
            // shown as a tip, and the page stays open. showClosePage runs only when both succeed.
            saveBillInfo(new HashMap<>(), getFlowElement());
            wfService.getTaskService().taskCoordinateReply(
                    Long.valueOf(this.getPageCache().get("taskId")),
                    taskCoordinateOpinion, richTextMessage, attch);
            this.showClosePage(null);
        } catch (Exception e) {
            logger.info(WfUtils.getExceptionStacktrace(e));
            this.getView().showTipNotification(
                    ApprovalPageUDConstant.coordinateFailedStr(e.getMessage()));
        }
    }


    /**
     * 展示所有下一步节点信息的页面
     */
    protected void showAllNextNodesPage() {
        FormShowParameter parameter = new FormShowParameter();

        parameter.setCaption(ResManager.loadKDString("所有可能的下一步节点", "WorkflowFloatPageUDPlugin_2",
                "bos-wf-formplugin", new Object[0]));

        // Uses a modal dialog with callback id viewallnextnodes. closedCallBack has no branch for
        // that id, so closing the dialog triggers nothing here.
        parameter.setCloseCallBack(new CloseCallBack(this, VIEWALLNEXTNODES));
        parameter.getOpenStyle().setShowType(ShowType.Modal);

        parameter.setFormId("wf_approvalpage_allnextno");

        // The dialog receives the cached approve options plus the process instance, definition,
        // node key, business key and task id. Any of these may be null if it was never cached.
        String currConsentDecisionListStr = this.getPageCache().get("currConsentDecisionList");
        parameter.setCustomParam("currConsentDecisionList", currConsentDecisionListStr);
        IPageCache pageCache = this.getPageCache();
        // 获取流程实例id
        parameter.setCustomParam("processInstanceId", pageCache.get("processInstanceId"));
        // 获取流程定义id
        parameter.setCustomParam("processDefinitionId", pageCache.get("processDefinitionId"));
        // 获取任务节点key
        parameter.setCustomParam("taskDefinitionKey", pageCache.get("taskDefinitionKey"));
        // 获取业务主键
        parameter.setCustomParam("businesskey", pageCache.get("businesskey"));
        // 获取操作者的任务
        parameter.setCustomParam("taskId", pageCache.get("taskId"));
        this.showForm(parameter);
    }
    /**
     * 设置附件弹出页
     */
    protected void showAttachmentPage() {
        FormShowParameter parameter = new FormShowParameter();

        parameter.setCaption(ResManager.loadKDString("附件", "WorkflowFloatPageUDPlugin_3",
                "bos-wf-formplugin", new Object[0]));

        // The callback id attachment routes the dialog's result to attachmentCallBack.
        parameter.setCloseCallBack(new CloseCallBack(this, ATTACHMENT));
        parameter.getOpenStyle().setShowType(ShowType.Modal);

        parameter.setFormId("wf_approvalpageud_attachm");

        // Passes the cached id array, which may be null when nothing has been attached yet.
        String attachmentIds = this.getPageCache().get(ATTACHMENTIDS);
        parameter.setCustomParam(ATTACHMENTIDS, attachmentIds);

        this.showForm(parameter);
    }

    /**
     * 处理回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        String key = e.getActionId();
        // Dispatches on the action id. Attachment and reject-setting results are handled whatever
        // the return data is; the other two branches need non-null data.
        if(ATTACHMENT.equals(key)) {
            // 附件回调
            this.attachmentCallBack(returnData);
        } else if ("rejectSetting".equals(key)) {
            // 驳回回调
            this.submitRejectSetting(returnData);
        } else if (returnData != null && "returnPersonCallBack".equals(key)) {
            // A ListSelectedRowCollection result is ignored. Only a map result goes on to
            // modifyPersonCallBack.
            if (!(returnData instanceof ListSelectedRowCollection)) {
                // 在审批页面选择驳回人
                modifyPersonCallBack(e);
            }
        } else if (null != returnData  && "WfSensitiveCallBackFlag".equals(e.getActionId())) {
            // The helper stores the sensitive-field dialog result in the page cache and reports
            // whether to go on. If so, the task resumes with the decision option and scene cached
            // before the dialog opened.
            boolean isContinue = ApprovalPluginUtil.setCloseSensitiveFieldPageData(e.getReturnData(), this.getPageCache());
            if (isContinue) {
                IPageCache pageCache = this.getPageCache();
                String decisionOptionStr = pageCache.get("SENSTIVEFIELD_DECISIONOPTION");
                String scene = pageCache.get("SENSTIVEFIELD_SCENE");
                this.handleTask(SerializationUtils.fromJsonString(decisionOptionStr, DecisionOption.class), scene);
            }
        }
    }

    /**
     * 在审批页面选择驳回人
     */
    private void modifyPersonCallBack(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        String key = e.getActionId();
        if (returnData != null
                && "returnPersonCallBack".equals(key)) {
            if (!(returnData instanceof ListSelectedRowCollection)) {
                // The result maps node keys to user lists, under selecteduser for the chosen users
                // and defaultuser for the defaults.
                Map<String, Map<String, List<String>>> returnInfo = (Map<String, Map<String, List<String>>>) e.getReturnData();
                Map<String, List<String>> selectRowInfo = returnInfo.get(SELECTEDUSER);

                Map<String, List<String>> defaultUserInfo = returnInfo.get("defaultuser");
                // 将默认执行人缓存在缓存中
                getPageCache().put("defaultUserInfo", SerializationUtils.toJsonString(defaultUserInfo));

                // A LinkedHashMap keeps the nodes in the order the dialog returned them.
                Map<String, List<String>> finalUserInfo = new LinkedHashMap<>();
                // A node is kept when it has no defaults, when its selection differs from the
                // defaults, or when both are empty. For example, defaults [u1,u2] and selection
                // [u2,u1] are kept because the lists are not equal, while [u1] against [u1] is
                // dropped.
                for (Map.Entry<String, List<String>> finalNode : selectRowInfo.entrySet()) {
                    String finalNodekey = finalNode.getKey();
                    List<String> tempUserList = finalNode.getValue();
                    if (defaultUserInfo != null && defaultUserInfo.get(finalNodekey) != null) {
                        List<String> defaultUserList = defaultUserInfo.get(finalNodekey);
                        if (defaultUserList != null &&
                                (defaultUserList.size() != tempUserList.size() ||
                                        !tempUserList.containsAll(defaultUserList) ||
                                        !defaultUserList.equals(tempUserList) ||
                                        (defaultUserList.isEmpty() && tempUserList.isEmpty()))
                        ) {
                            finalUserInfo.put(finalNodekey, tempUserList);
                        }
                    } else {
                        finalUserInfo.put(finalNodekey, tempUserList);
                    }
                }

                // decisionparticipant is written only when an approve decision was cached under
                // currDecisionOption and at least one node survived the filter.
                String currDecisionOption = this.getPageCache().get("currDecisionOption");
                if (WfUtils.isNotEmpty(currDecisionOption)) {
                    if (!finalUserInfo.isEmpty()) {
                        DecisionOption decisionOption = SerializationUtils.fromJsonString(currDecisionOption, DecisionOption.class);
                        Map<String, String> returnParticipantMap = new HashMap<>();
                        // Keyed by the decision's number, so the participants apply only to that
                        // decision.
                        returnParticipantMap.put(decisionOption.getNumber(), SerializationUtils.toJsonString(finalUserInfo));
                        this.getPageCache().put("decisionparticipant", SerializationUtils.toJsonString(returnParticipantMap));
                    }
                }

                // 移除key，保留动态节点用户信息
                selectRowInfo.remove("isF7select");
                Map<String, String> resultMap = new HashMap<String, String>(2);
                resultMap.put("selectRowInfo", SerializationUtils.toJsonString(selectRowInfo));
                resultMap.put("isHandelTask", SerializationUtils.toJsonString(Boolean.TRUE));
                // Both entries go into the cache in a single put, before handleTask runs.
                getPageCache().put(resultMap);
                // The decision to resume with is read from the curDecisionOption cache entry.
                String curDecisionOptionStr = getPageCache().get("curDecisionOption");
                DecisionOption decisionOption = SerializationUtils.fromJsonString(curDecisionOptionStr, DecisionOption.class);
                handleTask(decisionOption, FLOAT);
            }
        }
    }

    /**
     * 设置驳回的流程变量（动态参与人、驳回节点）
     */
    @Override
    protected void setRejectVariables(Map<String, Object> variablesMap) {
        // Pulls the dynamic participants and the reject target from the cache, where
        // submitRejectSetting wrote rejectNode, before the base method adds its own variables.
        variablesMap.put("dynParticipant", getPageCache().get("dynParticipants"));
        variablesMap.put("nextNodeId", getPageCache().get("rejectNode"));
        // 调用设置流程变量方法
        super.setRejectVariables(variablesMap);
    }

    /**
     * 获取驳回选择回调（驳回决策编码，驳回节点）
     */
    private void submitRejectSetting(Object returnData) {
        // Any non-map result, including null when the dialog is cancelled, leaves the task
        // untouched.
        if(!(returnData instanceof Map)) {
            return;
        }
        @SuppressWarnings("unchecked")
        Map<String, String> returnDataMap = (Map<String, String>) returnData;
        String auditNumber = returnDataMap.get("auditNumber");// 决策编码
        getPageCache().put("rejectNode", returnDataMap.get("rejectNode"));// 驳回的节点
        // The notShowRejectPage flag is set before handleTask, which resumes the reject with the
        // node just chosen.
        getPageCache().put("notShowRejectPage", "true");
        // The decision is looked up by the number returned from the dialog.
        DecisionOption decisionOption = getClickDecisionOption(auditNumber);
        handleTask(decisionOption, FLOAT);
    }

    /**
     * 点击窗口关闭按钮获取返回的附件list，进行选中的附件展示
     */
    protected void attachmentCallBack(Object returnData) {
        // A non-empty collection replaces all cached attachment data. A result that is not a
        // collection, such as null, changes nothing.
        if (returnData instanceof DynamicObjectCollection && !((DynamicObjectCollection)returnData).isEmpty()) {// 附件弹出页回写的附件集合对象
            // 将动态对象集合转为代码插件可操作的对象集合
            DynamicObjectCollection  attachments = (DynamicObjectCollection) returnData;
            // getAttachmentInfos also saves the page's temporary attachments as a side effect.
            List<Map<String,Object>> attachmentInfos = getAttachmentInfos(attachments);
            this.getPageCache().put(ATTACHMENTINFOS, SerializationUtils.toJsonString(attachmentInfos));

            // 将动态对象集合转为代码插件可操作的附件List
            List<Map<String, Object>> attachmentInfoList = this.getAttachmentInfoList((DynamicObjectCollection)returnData);

            // 重新定义附件的数量
            this.getView().setVisible(true, new String[]{ATTACHMENTNUM});
            Label attachmentNumControl = (Label)this.getControl(ATTACHMENTNUM);
            // The count label shows the size of the returned collection.
            attachmentNumControl.setText(String.valueOf(attachments.size()));


            getPageCache().put("attachmentInfoList", SerializationUtils.toJsonString(attachmentInfoList));

            // 组装附件id集合
            if(!attachmentInfoList.isEmpty()) {
                Object[] attachmentIds = new Object[attachmentInfoList.size()];
                for(int i = 0 ; i < attachmentInfoList.size() ; i++) {
                    attachmentIds[i] = attachmentInfoList.get(i).get(ATTACHMENTID);
                }
                this.getPageCache().put(ATTACHMENTIDS, SerializationUtils.toJsonString(attachmentIds));
            }
        } else if (returnData instanceof DynamicObjectCollection && ((DynamicObjectCollection)returnData).isEmpty()) {
            // 通过右上角的组件全部删除附件来清空附件
            this.getView().setVisible(false, new String[]{ATTACHMENTNUM});
            this.getPageCache().remove(ATTACHMENTIDS);
            this.getPageCache().remove(ATTACHMENTINFOS);
            this.getPageCache().remove("attachmentInfoList");
        }
    }

    /**
     * 获取附件id相关数据
     * @return List<Map<String, Object>>
     */
    private List<Map<String, Object>> getAttachmentInfos(DynamicObjectCollection cols) {
        // Returns null for a null or empty collection, and otherwise one id/name map per row.
        List<Map<String, Object>> taskCoordinateAttachmentInfos = null;
        if (cols != null && !cols.isEmpty()) {
            taskCoordinateAttachmentInfos = new ArrayList<Map<String, Object>>();
            DynamicObject dynamicObject = null;
            Long attachmentId = null;
            ILocaleString attachmentName = null;
            for (DynamicObject obj : cols) {
                // The id comes from fbasedataid_id, and the name comes from the referenced base
                // data object's localized name.
                attachmentId = obj.getLong("fbasedataid_id");
                dynamicObject = (DynamicObject) obj.get("fbasedataid");
                if (null != dynamicObject) {
                    attachmentName = dynamicObject.getLocaleString("name");
                }
                Map<String, Object> t = new HashMap<>();
                t.put(ATTACHMENTID, attachmentId);
                t.put(ATTACHMENTNAME, attachmentName);
                taskCoordinateAttachmentInfos.add(t);
            }
            // 保存临时附件
            AttachmentFieldServiceHelper.saveTempAttachments(this.getView().getPageId());
        }

        return taskCoordinateAttachmentInfos;
    }

    /**
     * 审批页审批决策点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // billLoadingEnded must already be cached. Until then, every decision click only shows a
        // 3000 ms tip.
        String loadingEnd =  this.getPageCache().get("billLoadingEnded");
        if (loadingEnd == null) {
            this.getView().showTipNotification(ResManager.loadKDString("当前页面未加载结束，请稍后提交。",
                    "AbstractApprovalPageUDPlugin_17", "bos-wf-formplugin", new Object[0]), 3000);
            return;
        }
        String key = evt.getItemKey();
        // A user who is not a task participant gets no decision handling at all.
        if (!isTaskParticipant()) {
            return;
        }

        DecisionOption decisionOption = getClickDecisionOption(key);
        // The routing uses the option's audit type and not its key. Approve and reject each run
        // their own check, while terminate checks the opinion inline before submitting.
        switch (decisionOption.getAuditType()){
            case "approve":
                // 处理同意决策后的业务
                approveDispose(decisionOption);
                break;
            case "reject":
                // 处理驳回决策后的业务
                rejectDispose(decisionOption);
                break;
            case "terminate":
                // 处理意见非空校验
                if(this.isApprovalOpinionEmpty()) {
                    return;
                }
                this.handleTask(decisionOption, FLOAT);
                break;
            default:
                break;
        }
    }

    /**
     * 判断提交或回复时的审批意见是否为空
     * @return 意见为空或超长时返回true
     */
    private boolean isApprovalOpinionEmpty() {

        // Returns true both when the opinion is missing and when it is too long, so callers stop
        // in either case. A null message map counts as missing.
        Map<String, Object> messageMap = getAuditMessage();
        if(messageMap != null) {

            ILocaleString auditMessage = (ILocaleString) messageMap.get("auditMessage");
            String richAuditMessage = (String) messageMap.get("richTextMessage");
            // The opinion counts as present if either the plain opinion or the text extracted from
            // the rich message is non-empty.
            if(WfUtils.isEmpty(auditMessage) && WfUtils.isEmpty(getText(richAuditMessage))){
                this.getView().showTipNotification(
                        ResManager.loadKDString("请填写意见。", "AbstractApprovalPageUDPlugin_9", "bos-wf-formplugin", new Object[0]));
                return true;
            } else {
                // 判断审批意见字符长度是否超过2000，如果超过就提示，不能超过2000
                if(!WfUtils.isEmpty(auditMessage) && auditMessage.getLocaleValue().length()>2000){
                    this.getView().showTipNotification(
                            ResManager.loadKDString("您输入的意见超过上限2000字符，请修改",
                                    "AbstractApprovalPageUDPlugin_13", "bos-wf-formplugin", new Object[0]));
                    return true;
                }
            }
            return false;
        }
        this.getView().showTipNotification(
                ResManager.loadKDString("请填写意见。", "AbstractApprovalPageUDPlugin_9", "bos-wf-formplugin", new Object[0]));
        return true;
    }

    /**
     * 驳回事件处理方法
     */
    private void rejectDispose(DecisionOption decisionOption) {
        // 处理意见非空校验
        if(this.isApprovalOpinionEmpty() || null == decisionOption) {
            return;
        }

        // 任务处理
        this.handleTask(decisionOption, FLOAT);
    }

    /**
     * 同意事件处理方法
     */
    private void approveDispose(DecisionOption decisionOption) {
        // 处理意见非空校验
        if(this.isApprovalOpinionEmpty()) {
            return;
        }

        DecisionOption submitDecisionOption = decisionOption;

        // The chosen approve decision is cached under currDecisionOption, which
        // modifyPersonCallBack later uses to key decisionparticipant by the decision's number.
        this.getPageCache().put("currDecisionOption", SerializationUtils.toJsonString(submitDecisionOption));

        // 任务处理
        this.handleTask(decisionOption, FLOAT);
    }
}
