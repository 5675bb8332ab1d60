/*
 * Runs the tile-layout approval detail page: it builds the decision radio group, shows or hides
 * the next-node, reject-target and coordination panels to match the chosen decision, and submits
 * either an approval or a coordination reply. initApprovalDecision picks the default decision and
 * keeps it in curDecisionOption and the page cache key "currDecisionOption". propertyChanged on
 * the radio group calls modifyDecision, which updates that same state and then calls initNextNode
 * to redraw the panels. click first checks that loading has ended and that the user holds the
 * participant permission, then calls submitData or sends the coordination reply. Ids such as
 * taskId and processInstanceId are read from the page cache and parsed without null checks, so
 * earlier steps must have stored them.
 */
package kd.bos.workflow.taskcenter.plugin.udlayout;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.SelectNodesModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;

/**
 * 平铺布局用户自定义插件，该插件在平铺布局单据详情页面运行
 *
 */
public class WorkflowTilePageUDPlugin extends AbstractApprovalPageUDPlugin {

    /**
     * Decision currently applied to the panels; stays null until initApprovalDecision finds a
     * default or the user picks a radio item, and initNextNode does nothing while it is null.
     */
    private DecisionOption curDecisionOption;
    /**
     * 审批决策单选组
     */
    protected static final String RADIOGROUPFIELD = "designradiogroupfield";
    /** 审批决策面板 */
    protected static final String DECISIONFLEXPANELAP = "decisionflexpanelap";
    /** 下一节点面板 */
    protected static final String NEXTNODEFLEXPANELAP = "nextnodeflexpanelap";
    /** 驳回目标面板 */
    protected static final String BACKTOFLEXPANELAP = "backtoflexpanelap";
    /** 驳回目标下拉框 */
    protected static final String BACKTOCOMBOFIELD = "backtocombofield";
    /** 驳回目标节点面板 */
    protected static final String FLEXPANEL_BACKTONODE = "backtonodepanel";
    /** 可驳回节点下拉 */
    protected static final String REJECTNODECOMBOFIELD = "backtocombofield";
    /** 审批提交 */
    protected static final String SUBMIT_BUTTON = "submit_button";
    /** 协办提交 */
    protected static final String BTNSUBMIT_TASKCOORDINATE = "btnsubmit_taskcoordinate";
    /** 审批附件 */
    protected static final String ATTACHMENTPANELAP = "attachmentpanelap";
    /** 审批意见附件面板 */
    protected static final String ATTACHMENTPANEL = "attachmentpanel";
    /** 参与人变量 */
    protected static final String PARTICIPANTVARIABLE = "participantvariable";

    @Override
    public void initialize() {
        // Only these two buttons are routed to click; clicks on other controls do not reach this
        // plugin.
        this.addClickListeners(new String[] {SUBMIT_BUTTON, BTNSUBMIT_TASKCOORDINATE});
    }

    /**
     * 加载协办任务显示
     */
    @Override
    public void coordinateTaskShowAndHideen() {
        super.coordinateTaskShowAndHideen();
        // After the base setup, the decision, next-node and reject panels and the approval submit
        // button are hidden, so a coordinating user sees only the opinion, the attachments and the
        // coordination submit button.
        this.getView().setVisible(Boolean.FALSE, new String[] {DECISIONFLEXPANELAP, NEXTNODEFLEXPANELAP, BACKTOFLEXPANELAP, SUBMIT_BUTTON});
    }

    /**
     * 加载审批任务显示
     */
    @Override
    protected void auditTaskShowAndHideen() {
        super.auditTaskShowAndHideen();
        // parseBoolean yields false for a missing cache key, so the subscribe controls are shown
        // only when the cache marks a Yunzhijia task that is not a back-to-back vote.
        Boolean isBackToBackVote = Boolean.parseBoolean(getPageCache().get("isBackToBackVote"));
        Boolean isYunzhijiaTask = Boolean.parseBoolean(getPageCache().get("isYunzhijiaTask"));
        if (!isBackToBackVote && isYunzhijiaTask) {
            // 非背靠背投票的云之家任务允许订阅
            this.getView().setVisible(Boolean.TRUE, new String[] {"subscribepanel", "subscribe"});
        }
    }

    @Override
    protected void initCoordinateData() {
        super.initCoordinateData();
        // 重置审批处理页 卡片标题
        Map<String, Object> prop = new HashMap<String, Object>(1);
        // The card title is changed through a control metadata update, not a property of a control
        // object.
        prop.put("text", WfUtils.getPromptWordLocaleString("协办处理", "WorkflowTilePageUDPlugin_4", "bos-wf-formplugin"));
        this.getView().updateControlMetadata("flexpanel_tileapproval", prop);
        // 重置"协办意见"名称
        Label msgLabel = (Label)this.getView().getControl("msglabelap");
        msgLabel.setText(ResManager.loadKDString("协办意见", "WorkflowTilePageUDPlugin_2", "bos-wf-formplugin", new Object[0]));
        // 重置"协办附件"名称
        Label attachmentLabel = (Label)this.getView().getControl("attachmentlabelap");
        attachmentLabel.setText(ResManager.loadKDString("协办附件", "WorkflowTilePageUDPlugin_3", "bos-wf-formplugin", new Object[0]));
        // 协办附件初始化
        Object[] attIds = CoordinateRecordUtil.getCoordinateAttachments(getPageCache().get("taskId"),RequestContext.get().getUserId());
        // Fills the submission attachment field with the attachment ids that CoordinateRecordUtil
        // returns for this task and the current user.
        this.getModel().setValue("attachmentpanelap", attIds);
    }

    /**
     * 审批意见附件初始化
     */
    @Override
    protected void initApproveProcessAttachment() {
        super.initApproveProcessAttachment();
        // Loads the opinion attachment panel (ATTACHMENTPANEL), which is a different control from
        // ATTACHMENTPANELAP, the field that submitData and the coordination reply read.
        this.initProcessAttachment(ATTACHMENTPANEL);
    }

    /**
     * 设置回退目标节点面板
     * @param decisionOption
     */
    protected void initBackToPanle(DecisionOption decisionOption) {
        // The reject panel is shown and the next-node panel hidden before the nodes are checked,
        // so when no nodes remain the panel stays visible beside the tip.
        this.getView().setVisible(Boolean.TRUE, new String[] {BACKTOFLEXPANELAP, "backtonode"});
        this.getView().setVisible(Boolean.FALSE, new String[] {NEXTNODEFLEXPANELAP});
        this.showRejectBackToNode(decisionOption.getAuditType());
        // 获取可驳回节点
        List<SelectNodesModel> rejectOptions = decisionOption.getRejectOptions();
        // 获取作为过滤条件的流程实例ID
        Long procId = Long.valueOf(getPageCache().get("processInstanceId"));
        // 过滤未流经的节点
        rejectOptions = ApprovalPageUDUtil.filterUnFlowThrough(rejectOptions, procId);
        // Nodes the process instance has not passed through are filtered out first; if none
        // remain, the combo items are left unchanged and no target is preselected.
        if (rejectOptions == null || rejectOptions.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("没有设置可驳回节点。", "ApprovalPluginNew_50", "bos-wf-formplugin", new Object[0]));
            return;
        }
        List<ComboItem> comboItems = new ArrayList<ComboItem>(rejectOptions.size());
        // Each node becomes one combo item, with its name as the caption and its item id as the
        // value.
        for (SelectNodesModel rejectOption : rejectOptions) {
            String name = rejectOption.getName();
            String id = rejectOption.getItemId();
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(name));
            comboItem.setValue(id);
            comboItems.add(comboItem);
        }
        final ComboEdit comboEdit = (ComboEdit)this.getControl(BACKTOCOMBOFIELD);
        comboEdit.setComboItems(comboItems);
        // The first node is preselected, so submitData finds a non-empty reject target; for
        // example, with nodes A and B, A is chosen until the user changes it.
        this.getView().getModel().setValue(BACKTOCOMBOFIELD, comboItems.get(0).getValue());
    }

    /**
     * 通过审批决策选项获取下一个节点信息 设置下一节点到界面上
     */
    @Override
    protected void initNextNode() {
        if (curDecisionOption == null) {
            return;
        }
        String addSign = getPageCache().get("addsign");
        flowElement = getFlowElement();
        String auditType = curDecisionOption.getAuditType();
        // A reject on an AuditTask without dynamic reject is a line reject: it goes down the
        // approve branch with a next-node list instead of the reject-target combo.
        boolean isLineReject = flowElement instanceof AuditTask && !((AuditTask)flowElement).isDynamicReject()
            && ("reject".equals(auditType));
        // 单节点回退，且允许
        if ("approve".equals(auditType) || isLineReject) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"nextnodeflexpanelap"});
            this.getView().setVisible(Boolean.FALSE, new String[] {BACKTOFLEXPANELAP});
            // When an add-sign value is cached, the next-node label shows it and the next-node
            // lookup is skipped.
            if (addSign != null) {
                getModel().setValue("label_nextnode", addSign);
                return;
            }
            String auditNumber = curDecisionOption.getNumber();
            // Stores the decision under "decisionOption", a key separate from
            // "currDecisionOption".
            getPageCache().put("decisionOption", SerializationUtils.toJsonString(curDecisionOption));
            // Next-node lists are cached per decision number; on a miss getNextNodeInfo computes
            // the list, and this method does not write that result back to the cache.
            String nextNodeIdAndTextListStr = getPageCache().get(auditNumber);
            List<Map<String, String>> nextNodeIdAndTextList = null;
            if (WfUtils.isEmpty(nextNodeIdAndTextListStr)) {
                nextNodeIdAndTextList = getNextNodeInfo(auditType, auditNumber);
            } else {
                nextNodeIdAndTextList = SerializationUtils.fromJsonStringToList(nextNodeIdAndTextListStr, Map.class);
            }
            // Because && short-circuits, the AuditTask cast runs only for a line reject; approve
            // always hides both reject panels, and a line reject shows them only when the task
            // allows reject-and-go-back.
            this.getView().setVisible(isLineReject && ((AuditTask)getFlowElement()).isAllowRejectAndGoBack(), new String[] {"backtonodepanel", "backtoflexpanelap"});
            ApprovalPageUDUtil.setEntryEntityForNextnode(nextNodeIdAndTextList, this.getModel());
        } else if ("reject".equals(auditType)) {
            // Reaches here for a reject on a dynamic-reject task or on an element that is not an
            // AuditTask.
            this.initBackToPanle(curDecisionOption);
        } else if ("terminate".equals(auditType)){
            // 终止时关闭“回退至”、“下一节点”面板
            this.getView().setVisible(Boolean.FALSE, new String[] {BACKTOFLEXPANELAP, NEXTNODEFLEXPANELAP});
        }
    }

    /**
     * 初始化审批决策
     */
    @Override
    protected void initApprovalDecision() {
        super.initApprovalDecision();
        List<DecisionOption> decisionOptions = this.getDecisionOptionList();
        // The radio items are built from the decision list and pushed into the decision panel as
        // new control metadata.
        FlexPanelAp headPanelAp = this.creatDecisionRadios(decisionOptions, DECISIONFLEXPANELAP, RADIOGROUPFIELD);
        this.getView().updateControlMetadata(DECISIONFLEXPANELAP, headPanelAp.createControl());
        for (DecisionOption decisionOptionOne : this.getDecisionOptionList()) {
            // The loop stops at the first option whose defaultDecision is true, so any later
            // defaults are ignored.
            if ((Boolean)decisionOptionOne.getPropertyValue("defaultDecision")) {
                curDecisionOption = decisionOptionOne;
                this.getPageCache().put("currDecisionOption", SerializationUtils.toJsonString(curDecisionOption));
                break;
            }
        }
        // The loop leaves curDecisionOption unchanged when no option has defaultDecision true, so
        // no decision is preselected while it is still unset.
        if (curDecisionOption != null) {
            this.getView().getModel().setValue(RADIOGROUPFIELD, curDecisionOption.getNumber());
        }
    }

    /**
     * 值改变事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        final IDataEntityProperty property = e.getProperty();
        final String propName = property.getName();
        final ChangeData[] changeData = e.getChangeSet();
        // Only the first entry of the change set is used.
        final Object newValue = changeData[0].getNewValue();
        // 审批决策修改
        if (RADIOGROUPFIELD.equals(propName) && canDoOperation("wf_participant", true)) {
            modifyDecision(newValue);
        }
    }

    /**
     * 修改审批决策
     * @param newValue
     */
    protected void modifyDecision(final Object newValue) {
        List<DecisionOption> decisionOptionList = this.getDecisionOptionList();
        for (DecisionOption decisionOptionOne : decisionOptionList) {
            // Matches on the text form of the new value; if no number matches, curDecisionOption
            // keeps its old value and initNextNode redraws the panels for it.
            if (String.valueOf(newValue).equals(decisionOptionOne.getNumber())) {
                this.curDecisionOption = decisionOptionOne;
                this.getPageCache().put("currDecisionOption", SerializationUtils.toJsonString(curDecisionOption));
                break;
            }
        }
        this.initNextNode();
    }

    @Override
    public void click(EventObject evt) {
        // A null "billLoadingEnded" means the bill has not finished loading, so submission is
        // refused with a tip shown for 3000 ms.
        String loadingEnd = this.getPageCache().get("billLoadingEnded");
        if (loadingEnd == null) {
            this.getView().showTipNotification(ResManager.loadKDString("当前页面未加载结束，请稍后提交。",
                "AbstractApprovalPageUDPlugin_17", "bos-wf-formplugin", new Object[0]), Integer.valueOf(3000));
            return;
        }
        if (!canDoOperation("wf_participant", true)) {
            return;
        }
        String key = ((Control)evt.getSource()).getKey();
        // For the approval button, a user who is not a task participant gets no message, because
        // the coordination branch does not match that key either.
        if (SUBMIT_BUTTON.equals(key) && isTaskParticipant()) {
            submitData();
        } else if (BTNSUBMIT_TASKCOORDINATE.equals(key)) {
            // 协办提交
            try {
                // The suspended check runs before the opinion check, so a suspended task is
                // reported even when the opinion is empty.
                if (isManualSuspend()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("该任务为挂起状态，不能提交，请稍后再试或联系管理员解决。",
                        "AbstractApprovalPageUDPlugin_14", "bos-wf-formplugin", new Object[0]));
                    return;
                }
                // The coordination opinion is read from the same msg_approval field that
                // getAuditMessage returns, and it must not be empty.
                ILocaleString taskCoordinateOpinion = (ILocaleString)this.getModel().getValue("msg_approval");
                if (WfUtils.isEmpty(taskCoordinateOpinion)) {
                    this.getView().showErrorNotification(
                        ResManager.loadKDString("请填写意见。", "AbstractApprovalPageUDPlugin_9", "bos-wf-formplugin", new Object[0]));
                    return;
                }
                String taskId = this.getPageCache().get("taskId");
                // The coordination record is checked first; if it is gone, nothing is saved and
                // only a tip is shown.
                boolean exists = CoordinateRecordUtil.coordinateRecoredIsExist(Long.parseLong(taskId));
                if (exists) {
                    // Order matters: the bill info is saved with an empty map first, then the
                    // reply is sent with the ATTACHMENTPANELAP attachments, and only then is the
                    // page closed.
                    this.saveBillInfo(new HashMap<String, String>(), getFlowElement());
                    this.taskCoordinateReply(Long.valueOf(this.getPageCache().get("taskId")), taskCoordinateOpinion, ATTACHMENTPANELAP);
                    this.showClosePage(null);
                } else {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("该任务不存在，可能已经被处理。", "ApprovalPagePluginNew_18", "bos-wf-formplugin", new Object[0]));
                }
            } catch (Exception e) {
                // Any failure is logged with its stack trace and shown as a tip, and the page
                // stays open.
                logger.info(WfUtils.getExceptionStacktrace(e));
                this.getView().showTipNotification(ApprovalPageUDConstant.coordinateFailedStr(e.getMessage()));
            }
        }
    }

    /**
     * 提交审批
     */
    protected void submitData() {
        // The decision is taken from the radio group's current value, not from curDecisionOption.
        String auditNumber = (String)this.getModel().getValue(RADIOGROUPFIELD);
        DecisionOption decisionOption = getClickDecisionOption(auditNumber);
        if (decisionOption == null) {
            this.getView().showTipNotification(ResManager.loadKDString("未选中决策项，请检查", "WorkflowTilePageUDPlugin_1", "bos-wf-formplugin", new Object[0]));
            return;
        }
        // 若是驳回找不到驳回节点或者驳回节点为空
        List<SelectNodesModel> rejectOptions = decisionOption.getRejectOptions();
        String backToComboValue = (String)this.getModel().getValue(BACKTOCOMBOFIELD);
        IPageCache pageCache = this.getPageCache();
        // 生成附件参数
        DynamicObjectCollection attachmentData = (DynamicObjectCollection)this.getModel().getValue(ATTACHMENTPANELAP);
        List<Map<String, Object>> attachmentInfoList = getAttachmentInfoList(attachmentData);
        // Attachments are cached and saved before the reject check below, so they are stored even
        // when that check stops the submission.
        pageCache.put("attachmentInfoList", SerializationUtils.toJsonString(attachmentInfoList));
        // 提交附件到后台
        AttachmentFieldServiceHelper.saveTempAttachments(this.getView().getPageId());
        Long processDefinitionId = Long.valueOf(pageCache.get("processDefinitionId"));
        Long processInstanceId = Long.valueOf(pageCache.get("processInstanceId"));
        String taskDefinitionKey = pageCache.get("taskDefinitionKey");
        // The flow element is loaded again from the cached definition, instance and task key, and
        // is cast to AuditTask.
        FlowElement flowElement = getFlowElement(processDefinitionId, processInstanceId, taskDefinitionKey);
        boolean isDynamicReject = ((AuditTask)flowElement).isDynamicReject();
        // A reject is blocked when there are no reject options, or when the task uses dynamic
        // reject and no target is chosen; a line reject with an empty combo goes through because
        // setRejectVariables fills in a default target.
        if ("reject".equals(decisionOption.getAuditType())
            && (rejectOptions == null || rejectOptions.isEmpty() || (WfUtils.isEmpty(backToComboValue) && isDynamicReject))) {
            this.getView().showErrorNotification(ResManager.loadResFormat("请选择可驳回节点，若无可驳回节点，请联系管理员修改流程", "FloatRejectPlugin_1",
                "bos-wf-formplugin", new Object[0]));
            return;
        }
        // 处理审核
        handleTask(decisionOption, "tile");
    }


    @Override
    protected void setRejectVariables(final Map<String, Object> variablesMap) {
        // The dynamic participants cached for the page are passed on as "dynParticipant".
        variablesMap.put("dynParticipant", getPageCache().get("dynParticipants"));
        // 单节点回退下的驳回目标默认值
        String backToComboValue = (String)this.getModel().getValue(BACKTOCOMBOFIELD);
        // For a line reject the combo is empty, so the first next node's "nextNodId" from
        // getNextNodeInfo, called with the map's auditType and auditNumber, becomes the target.
        if (WfUtils.isEmpty(backToComboValue)) {
            List<Map<String, String>> nextNodeInfo = getNextNodeInfo((String)variablesMap.get("auditType"), 
                (String)variablesMap.get("auditNumber"));
            if (nextNodeInfo != null && !nextNodeInfo.isEmpty()) {
                backToComboValue = nextNodeInfo.get(0).get("nextNodId");
            }
        }
        // If no next-node info is found, the value put here may be empty or null.
        variablesMap.put("nextNodeId", backToComboValue);
        // super runs after nextNodeId is set, so the base method receives the chosen target in the
        // map.
        super.setRejectVariables(variablesMap);
    }

    @Override
    protected Map<String, Object> getAuditMessage() {
        super.getAuditMessage();
        // The returned map holds only the msg_approval opinion, under the key "auditMessage".
        Map<String, Object> resultMap = new HashMap<String, Object>(2);
        ILocaleString multilineMessage = (ILocaleString)this.getModel().getValue("msg_approval");
        resultMap.put("auditMessage", multilineMessage);
        return resultMap;
    }
}
