/*
 * Drives a three-panel wizard that builds and saves an audit-flow model for the bill whose number
 * and id sit in the page cache. Navigation buttons toggle the base-info, approval-feature and
 * status-setting panels. Entering the status panel rebuilds the entry grid with one row per node
 * and decision, and an operation selector fills the focused row. A base save stores only process,
 * start, flow and end entries. The detailed save chains a submit UserTask, one audit or YZJ node
 * per approval level and sequence flows, reading decisions and operations back from the grid by
 * node id, while a page-cache flag blocks overlapping saves.
 */
package kd.bos.workflow.design.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.bpmn.model.ActivitiListener;
import kd.bos.workflow.bpmn.model.BillExceptionOp;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.SelectNodesModel;
import kd.bos.workflow.design.util.ExtItfPluginUtil;
import kd.bos.workflow.design.util.PluginUtil;
import kd.bos.workflow.engine.WFEngineVersion;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.exception.WFIllegalArgumentException;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 流程建模向导
 */
public class WorkflowModelWizardPlugin extends WorkflowModelWizardBaseInfoPlugin implements ClickListener {
    /**
     * Key under which packageProcess stores the workflow engine version in the process config map.
     */
    private static final String BOSVERSION = "bosVersion";
    /**
     * While saveModelFilter runs, the page cache holds PAGECACHE_SAVE_VALUE under
     * PAGECACHE_SAVE_KEY; isSaving treats absence or any other value as idle.
     */
    private static final String PAGECACHE_SAVE_VALUE = "saving";
    private static final String PAGECACHE_SAVE_KEY = "saveKey";
    private static final String BTNBASESAVE = "buttonbasesave";//基本信息保存按钮
    private static final String BTNMORESAVE = "buttonmoresave";//更多内容保存按钮
    /**
     * Used both as a control key and as the save type that selects the detailed save; click also
     * maps BTNMORESAVE to this type.
     */
    private static final String BUTTON_SAVE = "buttonsave";
    /**
     * The "1" buttons move between base info and the approval-feature panel, the "2" buttons
     * between the approval-feature and status-setting panels.
     */
    private static final String BTNNEXT1 = "buttonnext1";
    private static final String BTNNEXT2 = "buttonnext2";
    private static final String BTNLAST1 = "buttonlast1";
    private static final String BTNLAST2 = "buttonlast2";

    //基本信息面板
    private static final String BASEINFO = "baseinfo";
    //添加审批功能
    private static final String AUDITFEATURE = "auditfeature";
    //审批状态设置
    private static final String STATUS_SETTING = "statussetting";

    /**
     * Holds the approval level as a numeric string; getAuditLevel parses it, and a change here
     * rebuilds the YZJ combo.
     */
    private static final String CBAPPROVALSERIES = "comboapprovalseries";
    /**
     * Holds the level, 0 meaning none, at which a YZJ node takes the place of an ordinary audit
     * node.
     */
    private static final String CBYZJAUDIT = "comboyzjaudit";
    /**
     * When checked, packageFinalAuditConfig adds an outMsg entry to the last approval node.
     */
    private static final String CHECKBOX_SEND_MESSAGE = "checkboxsendmessage";

    /**
     * Read by packageBaseNode for every node: value 1 sets backRejectedActivity to false, 2 sets
     * it to true.
     */
    private static final String COMBO_REJECT_EDIT = "comborejectedit";

    /**
     * Entry grid and its columns. Each row pairs one node id with one decision and the passed and
     * back operations chosen for it.
     */
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String ENTRY_NODE = "entrynode";
    private static final String ENTRY_NODE_ID = "entrynodeid";
    private static final String ENTRY_DESCISION = "entrydescision";
    private static final String ENTRY_BACK_OPERATE = "entrybackoperate";
    private static final String ENTRY_PASSED_OPERATE = "entrypassedoperate";

    /**
     * Number columns carry the keys used when building configs, while the columns above carry
     * display names.
     */
    private static final String ENTRY_DESCISION_NUMBER = "entrydescisionnumber";
    private static final String ENTRY_BACK_OPERATE_NUMBER = "entrybackoperatenumber";
    private static final String ENTRY_PASSED_OPERATE_NUMBER = "entrypassedoperatenumber";

    /**
     * Keys of the per-node config maps handed to the repository service under "featuresConfig".
     */
    private static final String NODE_CONFIG_NAME = "name";
    private static final String NODE_CONFIG_ENTITY_NUMBER = "entityNumber";
    private static final String NODE_CONFIG_ENTITY_NAME = "entityName";
    private static final String NODE_CONFIG_ENTITY_ID = "entityId";
    private static final String NODE_CONFIG_FINAL_AUDIT = "finalAudit";
    private static final String NODE_CONFIG_EXECUTION_LISTENERS = "executionListeners";
    private static final String NODE_CONFIG_TASK_LISTENERS = "taskListeners";
    private static final String NODE_CONFIG_DECISION_OPTIONS = "decisionOptions";
    private static final String NODE_CONFIG_BACK_REJECTED_ACTIVITY = "backRejectedActivity";

    /**
     * Decision numbers written into grid rows by stepNext2 and matched by packageOptionByEntry;
     * both sides must use the same values or a node gets a blank option.
     */
    private static final String DECISION_APPROVE_NUMBER = "Consent";
    private static final String DECISION_REJECT_NUMBER = "Reject";
    private static final String DECISION_REJECT_TO_EDIT_NUMBER = "RejectToEdit";
    private static final String DECISION_REJECT_TO_AUDIT_NUMBER = "RejectToAudit";
    private static final String DECISION_TERMINATE_NUMBER = "Terminate";

    /**
     * Operation keys looked up in the bill's entity metadata; getOperation compares them ignoring
     * case.
     */
    private static final String OPERATION_SUBMIT = "submit";
    private static final String OPERATION_UNSUBMIT = "unsubmit";
    private static final String OPERATION_AUDIT = "audit";
    private static final String OPERATION_UNAUDIT = "unaudit";
    private static final String OPERATION_DELETE = "delete";

    /**
     * Keys of the small name/id maps pushed on the audit-items stack and turned into reject
     * targets.
     */
    private static final String NODE_NAME = "nodeName";
    private static final String NODE_ID = "nodeId";

    /**
     * Multi-select combos whose values are tested only for the characters '1', '2' and '3' by the
     * is* helpers near the end of the class.
     */
    private static final String MUL_COMBO_REJECT = "mulcomboreject";
    private static final String MUL_COMBO_DESCISION = "mulcombodescision";
    /**
     * Form opened through showSelectorForm to pick a bill operation for the focused grid row.
     */
    private static final String WF_FORMOPERATION = "wf_formoperation";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The two operation columns are registered as well, so clicking them in the grid opens the
        // operation selector.
        this.addClickListeners(new String[]{BTNBASESAVE, BTNMORESAVE,BTNNEXT1, BTNLAST1, BTNNEXT2, BTNLAST2,ENTRY_PASSED_OPERATE, ENTRY_BACK_OPERATE,BUTTON_SAVE});
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // The wizard always opens on the base-info panel with the other two hidden.
        getView().setVisible(Boolean.TRUE, new String[]{BASEINFO});
        getView().setVisible(Boolean.FALSE, new String[]{AUDITFEATURE});
        getView().setVisible(Boolean.FALSE, new String[]{STATUS_SETTING});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String propName = property.getName();

        // Only approval-level changes are handled, because the YZJ combo's choices depend on the
        // level just picked.
        if (CBAPPROVALSERIES.equalsIgnoreCase(propName)) {
            //组织会审combo
            this.packageYZJAuditCombo();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        // The key is lower-cased before matching, so the lower-case constants match however the
        // control key is cased.
        String key = control.getKey().toLowerCase();

        switch (key) {
            case BTNNEXT1:
                this.stepNext1();
                break;
            case BTNLAST1:
                this.stepLast1();
                break;
            case BTNNEXT2:
                this.stepNext2();
                break;
            case BTNLAST2:
                this.stepLast2();
                break;
            // BTNBASESAVE keeps its own type for the minimal save; BTNMORESAVE and BUTTON_SAVE
            // both pass BUTTON_SAVE and run the detailed save.
            case BTNBASESAVE:
                this.saveModelFilter(BTNBASESAVE);
                break;
            case BTNMORESAVE:
                this.saveModelFilter(BUTTON_SAVE);
                break;
            // The column key doubles as the selector's action id, which closedCallBack uses to
            // decide which pair of columns to fill.
            case ENTRY_PASSED_OPERATE:
                super.showSelectorForm(WF_FORMOPERATION, ENTRY_PASSED_OPERATE);
                break;
            case ENTRY_BACK_OPERATE:
                super.showSelectorForm(WF_FORMOPERATION, ENTRY_BACK_OPERATE);
                break;
            case BUTTON_SAVE:
                this.saveModelFilter(BUTTON_SAVE);
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // When the selector returns no data the grid is left unchanged.
        if (evt.getReturnData() == null) {
            return;
        }
        Map<String, Object> ret = (Map<String, Object>) evt.getReturnData();

        // Both columns written below target the row that has focus in the grid at the time the
        // selector closes.
        EntryGrid grid = this.getControl(ENTRY_ENTITY);
        int index = grid.getEntryState().getFocusRow();

        // The returned map's "name" goes into the display column and its "number" into the
        // matching number column, e.g. passed operate and passed operate number.
        if (ENTRY_PASSED_OPERATE.equals(evt.getActionId())) {
            getModel().setValue(ENTRY_PASSED_OPERATE, ret.get("name"), index);
            getModel().setValue(ENTRY_PASSED_OPERATE_NUMBER, ret.get("number"), index);
        } else if (ENTRY_BACK_OPERATE.equals(evt.getActionId())) {
            getModel().setValue(ENTRY_BACK_OPERATE, ret.get("name"), index);
            getModel().setValue(ENTRY_BACK_OPERATE_NUMBER, ret.get("number"), index);
        }
    }

    /**
     * 组织会审combo渲染
     */
    private void packageYZJAuditCombo() {
        // Builds one combo item per value from 0 to the chosen level. For level "3" it yields
        // items "0", "1", "2" and "3", the first meaning no YZJ node and the others a level.
        ComboEdit yzjAuditCombo = getView().getControl(CBYZJAUDIT);

        List<ComboItem> yzjComboItem = new ArrayList<>();
        try {
            // A blank or non-numeric level throws here; the catch then installs the still-empty
            // list, which clears the combo's choices.
            int level = Integer.parseInt((String)getView().getModel().getValue(CBAPPROVALSERIES));

            for (int i = 0; i <= level; i++) {
                if (i==0) {
                    yzjComboItem.add(new ComboItem(new LocaleString(ResManager.loadKDString("不设会审节点", "WorkflowModelWizardPlugin_13",
                        "bos-wf-formplugin")), String.valueOf(i)));
                }else {
                    yzjComboItem.add(new ComboItem(new LocaleString(String.format(ResManager.loadKDString("设在第%s级", "WorkflowModelWizardPlugin_14",
                        "bos-wf-formplugin"), i)), String.valueOf(i)));
                }
            }

            yzjAuditCombo.setComboItems(yzjComboItem);
            // Resetting to item 0 keeps the YZJ choice inside the new range after the level
            // shrinks.
            getView().getModel().setValue(CBYZJAUDIT, yzjComboItem.get(0).getValue());
        } catch (NumberFormatException numberFormatException) {
            yzjAuditCombo.setComboItems(yzjComboItem);
        }
    }

    /**
     * 组织会审combo审批等级
     * @return
     */
    private String[] getYZJComboAuditLevel() {
        // Ten level labels; getAuditNodeName indexes this array with level minus one, so named
        // audit nodes exist only for levels 1 to 10.
        return new String[]{
            ResManager.loadKDString("一", "WorkflowModelWizardPlugin_16", "bos-wf-formplugin"),
            ResManager.loadKDString("二", "WorkflowModelWizardPlugin_17", "bos-wf-formplugin"),
            ResManager.loadKDString("三", "WorkflowModelWizardPlugin_18", "bos-wf-formplugin"),
            ResManager.loadKDString("四", "WorkflowModelWizardPlugin_19", "bos-wf-formplugin"),
            ResManager.loadKDString("五", "WorkflowModelWizardPlugin_20", "bos-wf-formplugin"),
            ResManager.loadKDString("六", "WorkflowModelWizardPlugin_21", "bos-wf-formplugin"),
            ResManager.loadKDString("七", "WorkflowModelWizardPlugin_22", "bos-wf-formplugin"),
            ResManager.loadKDString("八", "WorkflowModelWizardPlugin_23", "bos-wf-formplugin"),
            ResManager.loadKDString("九", "WorkflowModelWizardPlugin_24", "bos-wf-formplugin"),
            ResManager.loadKDString("十", "WorkflowModelWizardPlugin_25", "bos-wf-formplugin")
        };
    }

    /**
     * 添加审批功能
     */
    private void stepNext1() {
        // The approval-feature panel is revealed only once the inherited base-data check passes.
        if (!this.checkBaseData())//检查基本数据
            return;


        getView().setVisible(Boolean.FALSE, new String[]{BASEINFO});
        getView().setVisible(Boolean.TRUE, new String[]{AUDITFEATURE});
        getView().setVisible(Boolean.FALSE, new String[]{STATUS_SETTING});
    }

    /**初始化状态设置分录*/
    private void stepNext2() {
        // checkData must pass before the grid is rebuilt, because the rows depend on the decision
        // and reject combos.
        if(!this.checkData()) return;
        getView().setVisible(Boolean.FALSE, new String[]{BASEINFO});
        getView().setVisible(Boolean.FALSE, new String[]{AUDITFEATURE});
        getView().setVisible(Boolean.TRUE, new String[]{STATUS_SETTING});
        // Rows left from an earlier visit are cleared so stepping back and forward does not
        // duplicate them; the view is refreshed and panel visibility applied again.
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection entrys = (DynamicObjectCollection) dataEntity.get(ENTRY_ENTITY);
        if(entrys.size() > 0){
            entrys.clear();
            getView().updateView();
            getView().setVisible(Boolean.FALSE, new String[]{BASEINFO});
            getView().setVisible(Boolean.FALSE, new String[]{AUDITFEATURE});
            getView().setVisible(Boolean.TRUE, new String[]{STATUS_SETTING});
        }
        // Operation fields preset in grid rows. Only the audit and unaudit pairs are filled from
        // the bill below; the submit and unsubmit pairs stay empty strings here.
        String audit = "";
        String auditName = "";
        String unAudit = "";
        String unAuditName = "";
        String unsubmit = "";
        String unsubmitName = "";
        String submit = "";
        String submitName = "";

        String entraBill = getPageCache().get("entrabill");
        // The audit name comes from the bill metadata, while unaudit uses a fixed resource label.
        if(this.containOperation(entraBill,OPERATION_AUDIT)){
            audit = OPERATION_AUDIT;
            Operation operation = this.getOperation(entraBill,OPERATION_AUDIT);
            auditName = operation.getName().getLocaleValue();
        }

        if(this.containOperation(entraBill,OPERATION_UNAUDIT)){
            unAudit = OPERATION_UNAUDIT;
            unAuditName = ResManager.loadKDString("反审核", "WorkflowModelWizardPlugin_10", "bos-wf-formplugin");
        }
        // Running grid row index; it advances once for each row written, and entryRowLoadData
        // needs it to match the row just appended.
        int i = 0;
        // Row 0 is the submit UserTask. Its id uses suffix 3 because getDetailedConfig gives 1 to
        // the start event and 2 to the first flow. If the bill has unsubmit, it is preset as the
        // back operation.
        if(this.containOperation(entraBill,OPERATION_UNSUBMIT)){
            //添加提交节点的审批结果
            entryRowLoadData(new String[]{getUserNodeName(), getUserNodeId(3), "", "", "", ResManager.loadKDString("撤销", "WorkflowModelWizardPlugin_9", "bos-wf-formplugin"), "", OPERATION_UNSUBMIT}, i++);
        }else {
            //添加提交节点的审批结果
            entryRowLoadData(new String[]{getUserNodeName(), getUserNodeId(3), "", "", "", unsubmitName, "", unsubmit}, i++);
        }
        // A '3' in the decision combo adds a terminate row for each non-YZJ audit node.
        boolean isTerminate = false;
        if(getDescisionValue().contains("3")){
            isTerminate = true;
        }
        //获取审批级数
        int level = getAuditLevel();

        // Each level j gets an approve row, one or two reject rows and an optional terminate row,
        // in the same order packageDecisionOption reads them.
        for (int j = 1; j <= level; j++) {
            // Reproduces the suffix getDetailedConfig assigns to level j: user task 3, flow 4,
            // then levels at 5, 7, 9 and so on. For j = 2 this gives 7 and the id
            // "<key>_AuditTask7".
            int index = 2 * j + 3;

            String[] approvalValues = null;
            String[] rejectValues = null;
            String[] rejectEditValues = null;
            String[] rejectAuditValues = null;
            String[] terminateValues = null;

            // Only the final level's approve row is preset with audit as passed and unaudit as
            // back operation; earlier levels get empty operations.
            if (isFinalNode(j)) {
                // A YZJ node gets an approve row and a single reject row, never terminate or the
                // split reject rows.
                if (isYZJNode(j)) {
                    approvalValues = new String[]{getYZJNodeName(), getYZJNodeId(index), ResManager.loadKDString("同意", "WorkflowModelWizardPlugin_2", "bos-wf-formplugin"), DECISION_APPROVE_NUMBER, auditName, unAuditName, audit, unAudit};
                    rejectValues = new String[]{getYZJNodeName(), getYZJNodeId(index), ResManager.loadKDString("不同意", "WorkflowModelWizardPlugin_4", "bos-wf-formplugin"),
                        DECISION_REJECT_NUMBER, unsubmitName, submitName, unsubmit, submit};
                } else {
                    approvalValues = new String[]{getAuditNodeName(j), getAuditNodeId(index), ResManager.loadKDString("同意", "WorkflowModelWizardPlugin_2", "bos-wf-formplugin"), DECISION_APPROVE_NUMBER, auditName, unAuditName, audit, unAudit};

                    // Level 1, or a reject combo holding '1' without '2' or '3', yields one Reject
                    // row; otherwise the reject splits into RejectToEdit and RejectToAudit rows.
                    // This must match the test in packageDecisionOption.
                    if (this.isOnlySelectedRejectToEdit() || j == 1) {
                        rejectValues = new String[]{getAuditNodeName(j), getAuditNodeId(index), ResManager.loadKDString("驳回", "WorkflowModelWizardPlugin_3", "bos-wf-formplugin"),
                            DECISION_REJECT_NUMBER, unsubmitName, submitName, unsubmit, submit};
                    } else {
                        rejectEditValues = new String[]{getAuditNodeName(j), getAuditNodeId(index), ResManager.loadKDString("驳回修改", "WorkflowModelWizardPlugin_5", "bos-wf-formplugin"),
                            DECISION_REJECT_TO_EDIT_NUMBER, unsubmitName, submitName, unsubmit, submit};
                        rejectAuditValues = new String[]{getAuditNodeName(j), getAuditNodeId(index), ResManager.loadKDString("驳回重审", "WorkflowModelWizardPlugin_6", "bos-wf-formplugin"),
                            DECISION_REJECT_TO_AUDIT_NUMBER, "", "", "", ""};
                    }

                    if (isTerminate) {
                        terminateValues = new String[]{getAuditNodeName(j), getAuditNodeId(index), ResManager.loadKDString("不同意并终止", "WorkflowModelWizardPlugin_7", "bos-wf-formplugin"),
                            DECISION_TERMINATE_NUMBER, "", "", "", ""};
                    }
                }
            } else {
                // Non-final levels follow the same row layout as the final one but without the
                // preset audit and unaudit operations on approve.
                if (isYZJNode(j)) {
                    approvalValues = new String[]{getYZJNodeName(), getYZJNodeId(index), ResManager.loadKDString("同意", "WorkflowModelWizardPlugin_2", "bos-wf-formplugin"), DECISION_APPROVE_NUMBER, "", "", "", ""};
                    rejectValues = new String[]{getYZJNodeName(), getYZJNodeId(index), ResManager.loadKDString("不同意", "WorkflowModelWizardPlugin_4", "bos-wf-formplugin"),
                        DECISION_REJECT_NUMBER, unsubmitName, submitName, unsubmit, submit};
                } else {
                    approvalValues = new String[]{getAuditNodeName(j), getAuditNodeId(index), ResManager.loadKDString("同意", "WorkflowModelWizardPlugin_2", "bos-wf-formplugin"), DECISION_APPROVE_NUMBER, "", "", "", ""};

                    if (this.isOnlySelectedRejectToEdit() || j == 1) {
                        rejectValues = new String[]{getAuditNodeName(j), getAuditNodeId(index), ResManager.loadKDString("驳回", "WorkflowModelWizardPlugin_3", "bos-wf-formplugin"),
                            DECISION_REJECT_NUMBER, unsubmitName, submitName, unsubmit, submit};
                    } else {
                        rejectEditValues = new String[]{getAuditNodeName(j), getAuditNodeId(index), ResManager.loadKDString("驳回修改","WorkflowModelWizardPlugin_5", "bos-wf-formplugin"),
                            DECISION_REJECT_TO_EDIT_NUMBER, submitName, submitName, unsubmit, submit};
                        rejectAuditValues = new String[]{getAuditNodeName(j), getAuditNodeId(index), ResManager.loadKDString("驳回重审", "WorkflowModelWizardPlugin_6", "bos-wf-formplugin"),
                            DECISION_REJECT_TO_AUDIT_NUMBER, "", "", "", ""};
                    }

                    if (isTerminate) {
                        terminateValues = new String[]{getAuditNodeName(j), getAuditNodeId(index), ResManager.loadKDString("不同意并终止", "WorkflowModelWizardPlugin_7", "bos-wf-formplugin"),
                            DECISION_TERMINATE_NUMBER, "", "", "", ""};
                    }
                }
            }

            //填充数据
            entryRowLoadData(approvalValues, i++);


            // Picks which prepared arrays to write using the same test as packageDecisionOption,
            // so the rows line up with the options built at save.
            if (this.isOnlySelectedRejectToEdit() || this.isYZJNode(j) || j == 1) {
                //填充数据
                entryRowLoadData(rejectValues, i++);
            } else {
                //填充数据
                //驳回修改
                entryRowLoadData(rejectEditValues, i++);
                //驳回重审
                entryRowLoadData(rejectAuditValues, i++);
            }

            // terminateValues is set only when '3' was chosen and the node is not YZJ.
            if(null != terminateValues)
                entryRowLoadData(terminateValues, i++);
        }

        EntryGrid grid = this.getControl(ENTRY_ENTITY);
        grid.selectRows(-1);
    }

    /**基本设置面板*/
    private void stepLast1() {
        getView().setVisible(Boolean.TRUE, new String[]{BASEINFO});
        getView().setVisible(Boolean.FALSE, new String[]{AUDITFEATURE});
        getView().setVisible(Boolean.FALSE, new String[]{STATUS_SETTING});
    }

    /**添加审批功能面板*/
    private void stepLast2() {
        // Returns to the approval-feature panel without touching grid rows; they are rebuilt on
        // the next stepNext2.
        getView().setVisible(Boolean.FALSE, new String[]{BASEINFO});
        getView().setVisible(Boolean.TRUE, new String[]{AUDITFEATURE});
        getView().setVisible(Boolean.FALSE, new String[]{STATUS_SETTING});
    }

    /**
     * 保存按钮事件
     */
    private void saveModelFilter(String saveType) {
        // A second click while the flag is set is ignored, which stops overlapping saves.
        if (isSaving()) {
            return;
        }
        try {
            // The flag is set before validation so it covers the whole attempt; the finally block
            // removes it on every exit, including early returns and exceptions.
            getPageCache().put(PAGECACHE_SAVE_KEY, PAGECACHE_SAVE_VALUE);
            if (!this.checkBaseData()) {
                return;
            }
            // BTNBASESAVE needs only the base-data check; BUTTON_SAVE also needs checkData; any
            // other type saves nothing.
            if (BTNBASESAVE.equals(saveType)) {
                this.saveBaseModelInfo();
            } else {
                if (!BUTTON_SAVE.equals(saveType)) {
                    return;
                }
                if (this.checkData()) {
                    this.saveDetailedModelInfo();
                }
            }
        } catch (Exception e) {
            // Errors raised while building configs, such as a blank combo throwing
            // WFIllegalArgumentException, are logged and shown here; the repository call has its
            // own handler in saveModelEntity.
            logger.error(WfUtils.getExceptionStacktrace(e));
            getView().showErrMessage(ResManager.loadKDString("保存出错", "WorkflowModelWizardPlugin_26", "bos-wf-formplugin"),e.getMessage());
        } finally {
            getPageCache().remove(PAGECACHE_SAVE_KEY);
        }
    }

    /**
     * 检查决策项和可驳回项设置
     * @return
     */
    private boolean checkData() {
        // Collects every message before showing one notification, so all problems appear at once.
        StringBuilder errorMessage = new StringBuilder();
        if (WfUtils.isEmpty(this.getDescisionValue())) {
            errorMessage.append(ResManager.loadKDString("请设置决策项。\r\n", "WorkflowModelWizardPlugin_27", "bos-wf-formplugin"));
        }
        // The decision value must contain "1,2". For example "1,2,3" passes, while "1,3" or "2"
        // fails with the message that approve and reject are required.
        if(WfUtils.isNotEmpty(this.getDescisionValue()) && this.getDescisionValue().indexOf("1,2") == -1){
            errorMessage.append(ResManager.loadKDString("同意和驳回为默认决策项，必选。\r\n", "WorkflowModelWizardPlugin_28", "bos-wf-formplugin"));
        }
        if (WfUtils.isEmpty(this.getRejectValue())) {
            errorMessage.append(ResManager.loadKDString("请设置可驳回项。", "WorkflowModelWizardPlugin_29", "bos-wf-formplugin"));
        }

        // Any appended message fails the check, including an empty reject combo on its own.
        if (WfUtils.isNotEmpty(errorMessage.toString())) {
            getView().showErrorNotification(errorMessage.toString());
            return false;
        }

        return true;
    }

    /**保存基本信息生成基本流程*/
    private void saveBaseModelInfo() {
        // Minimal flow: the process config followed by start, flow and end entries that carry only
        // a type, with no number or item id, unlike the detailed path.
        List<Map<String, Object>> configs = new ArrayList<>();
        Map<String, Object> config = this.packageProcess();
        configs.add(config);

        //start event
        config = new HashMap<>();
        config.put("type", "StartSignalEvent");
        configs.add(config);

        //sequenceFlow
        config = new HashMap<>();
        config.put("type", "SequenceFlow");
        configs.add(config);

        //end event
        config = new HashMap<>();
        config.put("type", "EndNoneEvent");
        configs.add(config);

        saveModelEntity(configs);
    }

    /**
     * getModelEntity
     *
     * @return Model
     */
    private ModelEntityImpl getModelEntity() {
        // Copies form fields into a new model entity of type AuditFlow; creator and modifier are
        // both the current request user.
        IDataModel dataModel = this.getView().getModel();
        ModelEntityImpl model = new ModelEntityImpl();

        model.setName((ILocaleString)dataModel.getValue("name"));
        model.setKey((String)dataModel.getValue("key"));
        model.setBusinessId((String) dataModel.getValue("businessid"));
        model.setDescription((ILocaleString)dataModel.getValue("description"));
        // category must be set; a null value throws here, before the save, and is reported by
        // saveModelFilter's handler.
        model.setCategory(Long.valueOf(((DynamicObject)dataModel.getValue("category")).getPkValue().toString()));
        model.setType(ModelType.AuditFlow.name());

        Long userIdL = Long.valueOf(RequestContext.get().getUserId());
        model.setCreatorId(userIdL);
        model.setModifierId(userIdL);

        // The org field must hold a row with an id, which is parsed to a Long.
        String orgUnitId = ((DynamicObject)dataModel.getValue("orgunitid")).get("id").toString();
        model.setOrgUnitId(Long.valueOf(orgUnitId));

        // Bill id and number come from the page cache rather than the data model, the same source
        // packageProcess and packageBaseNode use.
        String entraBillId = getPageCache().get("entrabillid");
        model.setEntraBillId(entraBillId);
        model.setEntraBill(getPageCache().get("entrabill"));
        model.setApplicationId(WfUtils.getApplicationIdByBillId(entraBillId));
        model.setCreateDate(WfUtils.now());

        return model;
    }

    /**
     * 保存更多功能流程
     */
    private void saveDetailedModelInfo() {
        int level = -1;
        int YZJLevel = -1;

        // Both combo reads throw WFIllegalArgumentException with a prompt when the combo holds no
        // number, so the -1 defaults are replaced or never used.
        level = getAuditLevel();

        YZJLevel = getYZJLevel();

        List<Map<String, Object>> configs = getDetailedConfig(level, YZJLevel);
        saveModelEntity(configs);
    }

    /**
     * 封装流程配置信息
     * @param level
     * @param YZJLevel
     * @return
     */
    private List<Map<String, Object>> getDetailedConfig(int level, int YZJLevel) {
        // Builds configs in flow order, with itemIdSuffix rising by one per element. For level 2:
        // start 1, flow 2, user task 3, flow 4, level 1 at 5, flow 6, level 2 at 7, flow 8, end 9.
        List<Map<String, Object>> configs = new ArrayList<>();
        Map<String, Object> config = new HashMap<>();

        config = this.packageProcess();
        configs.add(config);

        //节点名，节点标识
        Stack<Map<String, String>> auditItems = new Stack<>();
        // The grid ids written by stepNext2 assume exactly this numbering, so adding or removing
        // an element here shifts every id after it.
        int itemIdSuffix = 0;
        //StartEvent
        config = new HashMap<>();
        // Pre-increment means the first element gets suffix 1.
        String startEventNumber = this.getEventStartNumber(++itemIdSuffix);
        config.put("type", "StartSignalEvent");
        config.put("number", startEventNumber);
        config.put("itemId", this.getEventStartId(itemIdSuffix));
        configs.add(config);

        //SequenceFlow
        configs.add(this.packageSequenceFlow(++itemIdSuffix));

        // Only a level of -1 skips the user task and audit chain; level 0 keeps the user task and
        // adds no audit nodes.
        if (level != -1) {
            //UserTask
            config = new HashMap<>();
            // The submit node is pushed first, so it sits at index 0 of the stack for every later
            // reject target.
            auditItems.push(this.packageUserNode(config, ++itemIdSuffix));
            configs.add(config);

            //SequenceFlow
            configs.add(this.packageSequenceFlow(++itemIdSuffix));

            for (int i = 1; i <= level; i++) {
                Map<String, String> currentNodeInfo = new HashMap<>();
                config = new HashMap<>();
                // A YZJ level of 0 never matches because i starts at 1, so every level then
                // becomes an AuditTask.
                if (i == YZJLevel) {//packageYZJNode
                    currentNodeInfo = this.packageYZJNode(config, ++itemIdSuffix);
                } else {//packageAuditNode
                    currentNodeInfo = this.packageAuditNode(config, ++itemIdSuffix, i);
                }

                // Options are built before the current node is pushed, so the stack holds only
                // earlier nodes as reject targets.
                this.packageDecisionOption(config, currentNodeInfo, auditItems, i);

                //如果是最后一个审批节点
                if (i == level) {
                    this.packageFinalAuditConfig(config);
                }

                configs.add(config);
                // Pushing after building makes this node the stack top, the "previous node" for
                // the next level.
                auditItems.push(currentNodeInfo);

                //SequenceFlow
                configs.add(this.packageSequenceFlow(++itemIdSuffix));
            }
        }

        //EndEvent
        config = new HashMap<>();
        // The end event takes the next suffix after the last flow, e.g. 9 for level 2.
        String endEventNumber = this.getEventEndNumber(++itemIdSuffix);
        config.put("type", "EndNoneEvent");
        config.put("number", endEventNumber);
        config.put("itemId", this.getEventEndId(itemIdSuffix));
        configs.add(config);
        return configs;
    }

    /**
     * packageProcess
     *
     * @return 流程配置
     */
    private Map<String, Object> packageProcess() {
        // Process entry carrying engine version, key as number, name, description as
        // documentation, org id and bill fields.
        Map<String, Object> config = new HashMap<>();
        String entrabillId = getPageCache().get("entrabillid");
        String entrabillNumber = getPageCache().get("entrabill");
        String entrabillName = (String)this.getModel().getValue("entrabillname");
        String businessId = (String)this.getModel().getValue("businessid");

        config.put(BOSVERSION, WFEngineVersion.getVersion());
        config.put("type", "Process");
        config.put("number", this.getModel().getValue("key").toString());
        config.put(NODE_CONFIG_NAME, this.getModel().getValue("name"));
        config.put("documentation", this.getModel().getValue("description"));

        String orgUnitId = ((DynamicObject)this.getModel().getValue("orgunitid")).get("id").toString();
        config.put("orgUnitId", Long.valueOf(orgUnitId));

        config.put("entraBill", entrabillNumber);
        config.put("entraBillId", entrabillId);
        config.put("businessid", businessId);

        config.put("entraBillName", entrabillName);

        // When the bill has a delete operation, one bill exception op is added that maps delete to
        // the terminate process action.
        if(this.containOperation(entrabillNumber, OPERATION_DELETE)){
            List<BillExceptionOp> exceptionOps = new ArrayList<>();
            BillExceptionOp deleteOp = new BillExceptionOp();
            deleteOp.setId(BpmnDiffUtil.getListElementId("billExceptionOp"));
            deleteOp.setOper(OPERATION_DELETE);
            deleteOp.setOpername(ResManager.loadKDString("删除", "WorkflowModelWizardPlugin_12", "bos-wf-formplugin"));
            deleteOp.setProcaction("terminate");
            exceptionOps.add(deleteOp);

            config.put("billExceptionOp", exceptionOps);
        }

        return config;
    }

    /**
     * 封装最后一个审批节点的配置信息
     * @param config
     */
    private void packageFinalAuditConfig(Map<String, Object> config) {
        // Marks the last approval level; outMsg is added only when the send-message checkbox is
        // ticked.
        config.put(NODE_CONFIG_FINAL_AUDIT, Boolean.TRUE);
        if(this.isSendMessage()){
            config.put("outMsg", PluginUtil.getMessageNotifyInfo(null, getRepositoryService(), "outMsg"));
        }
    }

    /**
     * 保存流程
     * @param configs
     */
    private void saveModelEntity(List<Map<String, Object>> configs) {
        // getModelEntity runs outside the try, so its failures reach saveModelFilter's handler
        // instead of this one.
        ModelEntityImpl model = getModelEntity();
        Map<String, Object> resources = new HashMap<>();
        // The whole config list travels to the repository service as one resource named
        // "featuresConfig".
        resources.put("featuresConfig", configs);
        try {
            WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
            // The designer is opened with the id read from the model after saveModel, then the
            // wizard closes; neither step runs if the save throws.
            wfService.getRepositoryService().saveModel(model, resources);
            this.openDesignWindow(model.getId());
            getView().close();
        } catch (Exception e) {
            logger.error(WfUtils.getExceptionStacktrace(e));
            getView().showErrMessage(ResManager.loadKDString("新增失败。", "WorkflowModelWizardPlugin_30", "bos-wf-formplugin"), e.getMessage());
        }
    }

    /**
     * 是否正在保存
     * @return
     */
    private boolean isSaving() {
        // True only when the cache holds exactly PAGECACHE_SAVE_VALUE.
        String saveCacheValue = getPageCache().get(PAGECACHE_SAVE_KEY);
        if (WfUtils.isEmpty(saveCacheValue) || !PAGECACHE_SAVE_VALUE.equals(saveCacheValue))
            return false;
        return true;
    }

    /**
     * 用户提交/撤销和 审批节点的UserTask节点
     * @param config
     * @param itemIdSuffix
     * @return
     */
    private Map<String, String> packageUserNode(Map<String, Object> config, int itemIdSuffix) {
        // Submit node: base entity fields, type UserTask, and number and item id derived from the
        // suffix.
        packageBaseNode(config);

        String userTaskNumber = this.getUserNodeNumber(itemIdSuffix);
        String userTaskItemId = this.getUserNodeId(itemIdSuffix);
        config.put("type", "UserTask");
        config.put("number", userTaskNumber);
        config.put("itemId", userTaskItemId);
        config.put(NODE_CONFIG_NAME, getUserNodeName());
        // When the bill has a submit operation, its name and key become the node's only decision
        // option.
        Operation operation = getOperation(this.getPageCache().get("entrabill"),OPERATION_SUBMIT);
        if(operation != null){
            List<DecisionOption> defaultOptions = new ArrayList<>();
            DecisionOption option = new DecisionOption();
            option.setName(operation.getName().getLocaleValue());
            option.setNumber(operation.getKey());
            option.setId(BpmnDiffUtil.getListElementId("decisionOptions"));
            defaultOptions.add(option);
            config.put(NODE_CONFIG_DECISION_OPTIONS, defaultOptions);
        }

        // First the "end" listener built from this node's grid row, if its operations are set.
        List<ActivitiListener> executionListeners = this.packageExcutionListrnersByEntry(userTaskItemId);

        // Then a "start" listener built from the unsubmit and submit pair with operation "reject";
        // packageExecutionListener returns null for an empty value, and null is not added.
        String rejectOperation = ExternalInterfaceUtil.buildExtItfOperationValue(OPERATION_UNSUBMIT, ResManager.loadKDString("撤销", "WorkflowModelWizardPlugin_9", "bos-wf-formplugin"), OPERATION_SUBMIT, ResManager.loadKDString("提交", "WorkflowModelWizardPlugin_8", "bos-wf-formplugin"));
        ActivitiListener listener = packageExecutionListener("start", rejectOperation, "operation");
        if (listener != null) {
            listener.setOperation("reject");
            executionListeners.add(listener);
        }

        config.put(NODE_CONFIG_EXECUTION_LISTENERS, executionListeners);

        // The returned name/id map is what getDetailedConfig pushes as the bottom of the stack.
        Map<String, String> auditItem = new HashMap<>();
        auditItem.put(NODE_NAME, getUserNodeName());
        auditItem.put(NODE_ID, userTaskItemId);

        return auditItem;
    }


    /**
     * 封装AuditTask节点
     * @param config
     * @param itemIdSuffix
     * @param i
     * @return
     */
    private Map<String, String> packageAuditNode(Map<String, Object> config, int itemIdSuffix, int i) {
        // Audit node named after level i, with number and id from the suffix; the returned name/id
        // map later serves as a reject target.
        packageBaseNode(config);
        config.put("type", "AuditTask");
        String tempPreNumber = this.getAuditNodeNumber(itemIdSuffix);
        String tempPreItemId = this.getAuditNodeId(itemIdSuffix);
        String tempPreName = this.getAuditNodeName(i);

        config.put("number", tempPreNumber);
        config.put("itemId", tempPreItemId);
        config.put(NODE_CONFIG_NAME, tempPreName);

        Map<String, String> auditItem = new HashMap<String, String>();
        auditItem.put(NODE_NAME, tempPreName);
        auditItem.put(NODE_ID, tempPreItemId);
        return auditItem;
    }

    /**
     * 封装YZJTask节点
     * @param config
     * @param itemIdSuffix
     * @return
     */
    private Map<String, String> packageYZJNode(Map<String, Object> config, int itemIdSuffix) {
        // YZJ node; every YZJ node gets the same fixed name, and its id comes from the suffix.
        packageBaseNode(config);
        config.put("type", "YunzhijiaTask");

        String tempPreItemNumber = this.getYZJNodeNumber(itemIdSuffix);
        String tempPreItemId = this.getYZJNodeId(itemIdSuffix);

        config.put("number", tempPreItemNumber);
        config.put("itemId", tempPreItemId);
        config.put(NODE_CONFIG_NAME, this.getYZJNodeName());

        Map<String, String> auditItem = new HashMap<String, String>();
        auditItem.put(NODE_NAME, this.getYZJNodeName());
        auditItem.put(NODE_ID, tempPreItemId);
        return auditItem;
    }

    /**
     * 封装基本节点信息
     * @param config
     * @return
     */
    private Map<String, Object> packageBaseNode(Map<String, Object> config) {
        // Entity fields added to every node so each node names the bill it works on.
        IDataModel dataModel = getView().getModel();
        String entrabillId = getPageCache().get("entrabillid");
        String entrabillNumber = getPageCache().get("entrabill");
        String entrabillName = (String)dataModel.getValue("entrabillname");

        config.put(NODE_CONFIG_ENTITY_NUMBER, entrabillNumber);
        config.put(NODE_CONFIG_ENTITY_NAME, entrabillName);
        config.put(NODE_CONFIG_ENTITY_ID, entrabillId);
        //是否驳回到上一个节点
        int index = this.getComboValue(COMBO_REJECT_EDIT, ResManager.loadKDString("请设置驳回修改后下拉列表值", "WorkflowModelWizardPlugin_31", "bos-wf-formplugin"));
        // The reject-edit combo is parsed on each call and throws when not numeric; values other
        // than 1 and 2 leave backRejectedActivity unset.
        if(index == 1)
            config.put(NODE_CONFIG_BACK_REJECTED_ACTIVITY, false);
        else if(index == 2)
            config.put(NODE_CONFIG_BACK_REJECTED_ACTIVITY, true);

        return config;
    }

    /**
     * 封装连接线信息
     * @param itemIdSuffix
     * @return
     */
    private Map<String, Object> packageSequenceFlow(int itemIdSuffix) {
        // A flow entry carries only type, number and item id derived from the suffix.
        String number = this.getSequenceFlowNumber(itemIdSuffix);

        Map<String, Object> config = new HashMap<String, Object>();
        config.put("type", "SequenceFlow");
        config.put("number", number);
        config.put("itemId", this.getSequenceFlowId(itemIdSuffix));

        return config;
    }

    private void addActivitiListener(List<ActivitiListener> listeners, NodeConfig nodeConfig) {
        // Listeners come back null when the grid row has no operations, so only real ones are
        // added.
        ActivitiListener listener = this.getListenerFromDecisionOption(nodeConfig);
        if (listener != null) {
            listeners.add(listener);
        }
    }
    /**
     * 封装审批选项
     *
     * @param config
     * @param currentNodeInfo 封装的nodeName, nodeId
     * @param auditItems nodeName, nodeId
     */

    private void packageDecisionOption(Map<String, Object> config, Map<String, String> currentNodeInfo, Stack<Map<String, String>> auditItems, int i) {
        // Builds decision options and task listeners for one node from the grid rows with this
        // node's id. Options are added in order approve, reject variants, terminate, each gated by
        // a character in the decision combo.
        List<ActivitiListener> listeners = new ArrayList<>();
        List<DecisionOption> options = new ArrayList<DecisionOption>();
        NodeConfig nodeConfig = null;

        Map<String, String> auditItem = null;
        if (this.isDescisionApproved()) {
            nodeConfig = packageOptionByEntry(currentNodeInfo, DECISION_APPROVE_NUMBER);
            options.add(nodeConfig.getDecisionOption());
            this.addActivitiListener(listeners, nodeConfig);
        }

        if (this.isDescisionReject()) {
            DecisionOption option = null;

            List<SelectNodesModel> rejectOptions = new ArrayList<SelectNodesModel>();

            // Single reject returns to auditItems.get(0), the submit node, and uses the same test
            // stepNext2 applied when it wrote the rows.
            if (this.isOnlySelectedRejectToEdit() || this.isYZJNode(i) || i == 1) {
                nodeConfig = packageOptionByEntry(currentNodeInfo, DECISION_REJECT_NUMBER);
                option = nodeConfig.getDecisionOption();
                if (auditItems != null) {
                    auditItem = auditItems.get(0);
                    rejectOptions.add(this.packageSelectNodeModel(auditItem));
                }

                option.setRejectOptions(rejectOptions);
                options.add(option);
                this.addActivitiListener(listeners, nodeConfig);
            } else {
                // Two passes: k = 0 builds RejectToEdit aimed at the submit node, k = 1 builds
                // RejectToAudit aimed at earlier audit nodes.
                for (int k = 0; k < 2; k++) {
                    rejectOptions = new ArrayList<SelectNodesModel>();

                    if (k == 0) {
                        nodeConfig = packageOptionByEntry(currentNodeInfo, DECISION_REJECT_TO_EDIT_NUMBER);
                        if (auditItems != null) {
                            auditItem = auditItems.get(0);
                            rejectOptions.add(this.packageSelectNodeModel(auditItem));
                        }
                    } else {
                        nodeConfig = packageOptionByEntry(currentNodeInfo, DECISION_REJECT_TO_AUDIT_NUMBER);
                        // With '3' in the reject combo every earlier audit node from index 1 up is
                        // a target; at level 3 that gives levels 1 and 2. Otherwise, with '2',
                        // only the stack top, the previous level, is.
                        if (this.isRejectToLastAll() && auditItems != null) {
                            for (int j = 1; j < auditItems.size(); j++) {
                                auditItem = auditItems.get(j);
                                rejectOptions.add(this.packageSelectNodeModel(auditItem));
                            }
                        } else if (this.isRejectToLast() && auditItems != null) {
                            auditItem = auditItems.peek();
                            rejectOptions.add(this.packageSelectNodeModel(auditItem));
                        }
                    }

                    // A fresh target list is created each pass so the two reject options do not
                    // share targets.
                    option = nodeConfig.getDecisionOption();
                    option.setRejectOptions(rejectOptions);
                    options.add(option);
                    this.addActivitiListener(listeners, nodeConfig);
                }
            }
        }

        // Terminate is skipped for a YZJ node, matching stepNext2, which writes no terminate row
        // for it.
        if (this.isDescisionDisapprovedAndReject()) {
            if(!this.isYZJNode(i)){
                nodeConfig = this.packageOptionByEntry(currentNodeInfo, DECISION_TERMINATE_NUMBER);
                options.add(nodeConfig.getDecisionOption());
                this.addActivitiListener(listeners, nodeConfig);
            }
        }

        // Both lists are stored even when empty, e.g. when no grid rows match this node.
        config.put(NODE_CONFIG_TASK_LISTENERS, listeners);
        config.put(NODE_CONFIG_DECISION_OPTIONS, options);
    }

    /**
     * 根据决策项配置的操作生成任务监听
     * @param nodeConfig
     * @return
     */
    private ActivitiListener getListenerFromDecisionOption(NodeConfig nodeConfig) {
        // forward and withdraw are the passed and back operation numbers taken from the grid row;
        // when both are empty no listener is made.
        String forward = nodeConfig.getOperation();
        String withdraw = nodeConfig.getRecallOperation();
        String operation = ExtItfPluginUtil.buildExtItfOperationValue(forward, withdraw, this.getPageCache().get("entrabillid"), null);

        // The listener fires on "complete" and carries the decision number as its operation, tying
        // it to the decision that was taken.
        ActivitiListener listener = this.packageExecutionListener("complete", operation, "operation");
        if (listener != null) {
            listener.setOperation(nodeConfig.getDecisionOption().getNumber());
        }
        return listener;
    }

    /**
     * 根据分录中提交节点的操作生成执行监听
     * @param userNodeId
     * @return
     */
    private List<ActivitiListener> packageExcutionListrnersByEntry(String userNodeId) {
        // Looks for the first grid row whose node id matches; a null id or missing grid gives an
        // empty list.
        List<ActivitiListener> executionListeners = new ArrayList<>();

        if (userNodeId == null) {
            return executionListeners;
        }

        DynamicObjectCollection dobc = this.getModel().getEntryEntity(ENTRY_ENTITY);
        if (dobc == null) {
            return executionListeners;
        }

        Iterator<DynamicObject> iter = dobc.iterator();
        while (iter.hasNext()) {
            DynamicObject dob = iter.next();
            if (!userNodeId.equals(dob.get(ENTRY_NODE_ID))) {
                continue;
            }
            // A row whose passed and back display names are both empty adds no listener.
            if (this.isPassedOperateEmpty(dob) && this.isBackOperateEmpty(dob)) {
                return executionListeners;
            }

            String forward = (String)dob.get(ENTRY_PASSED_OPERATE_NUMBER);
            String forwardName = (String)dob.get(ENTRY_PASSED_OPERATE);
            String withdraw = (String)dob.get(ENTRY_BACK_OPERATE_NUMBER);
            String withdrawName = (String)dob.get(ENTRY_BACK_OPERATE);
            String operation = ExternalInterfaceUtil.buildExtItfOperationValue(forward, forwardName, withdraw, withdrawName);
            // One "end" listener is built from the row's operation numbers and names, and its
            // operation is set to its own event name, "end".
            ActivitiListener listener = packageExecutionListener("end", operation, "operation");
            if (listener != null) {
                listener.setOperation(listener.getEvent());
            }
            // The loop stops after the first matching row, so later rows for the same node are
            // ignored.
            executionListeners.add(listener);
            break;
        }
        return executionListeners;
    }

    /**
     * 封装监听，实现为空时返回null
     * @param event
     * @param implementation
     * @param type
     * @return
     */
    private ActivitiListener packageExecutionListener(String event, String implementation, String type) {
        // An empty implementation returns null, which callers check before adding the listener.
        if (WfUtils.isEmptyString(implementation)) {
            return null;
        }
        ActivitiListener listener = new ActivitiListener();
        listener.setEvent(event);
        listener.setImplementationType(type);
        listener.setImplementation(implementation);
        // Each listener gets a fresh list element id from BpmnDiffUtil.
        listener.setId(BpmnDiffUtil.getListElementId("executionListeners"));

        return listener;
    }

    /**
     *根据决策类型的节点封装节点配置信息
     * @param currentNodeInfo
     * @param descisionType
     * @return
     */
    private NodeConfig packageOptionByEntry(Map<String, String> currentNodeInfo, String descisionType) {
        // Finds the first grid row matching both node id and decision number. If none matches, the
        // returned option has no id, name or number.
        NodeConfig config = new NodeConfig();
        DecisionOption option = new DecisionOption();
        config.setDecisionOption(option);

        DynamicObjectCollection dobc = this.getModel().getEntryEntity(ENTRY_ENTITY);
        if (dobc == null) {
            return config;
        }

        Iterator<DynamicObject> iter = dobc.iterator();
        while (iter.hasNext()) {
            DynamicObject dob = iter.next();
            if (!currentNodeInfo.get(NODE_ID).equals(dob.get(ENTRY_NODE_ID))
                || !descisionType.equals(dob.get(ENTRY_DESCISION_NUMBER))) {
                continue;
            }
            // A fresh id is generated for each option built.
            option.setId(BpmnDiffUtil.getListElementId("decisionOptions"));
            option.setName((String)dob.get(ENTRY_DESCISION));
            option.setNumber((String)dob.get(ENTRY_DESCISION_NUMBER));

            //封装外部接口参数
            if (!this.isPassedOperateEmpty(dob)) {
                // Operation numbers are copied only when the display column is non-empty, since
                // emptiness is judged on the name column.
                config.setOperation((String)dob.get(ENTRY_PASSED_OPERATE_NUMBER));
            }
            if (!this.isBackOperateEmpty(dob)) {
                config.setRecallOperation((String)dob.get(ENTRY_BACK_OPERATE_NUMBER));
            }

            // Approve becomes the default decision with type approve, Terminate gets type
            // terminate, and every other decision (Reject, RejectToEdit, RejectToAudit) gets type
            // reject.
            switch (descisionType) {
                //意味着同意
                case DECISION_APPROVE_NUMBER:
                    option.setDefaultDecision(true);
                    option.setAuditType("approve");
                    break;
                //不同意且终止流程
                case DECISION_TERMINATE_NUMBER:
                    option.setAuditType("terminate");
                    break;
                default:
                    option.setAuditType("reject");
                    break;
            }
            break;
        }
        return config;

    }

    /**
     * 封装SelectNodesModel对象
     * @param auditItem
     * @return
     */
    private SelectNodesModel packageSelectNodeModel(Map<String, String> auditItem) {
        // Turns a stack entry into a reject target, copying its name and item id with empty
        // documentation.
        SelectNodesModel snm = new SelectNodesModel();
        snm.setName(auditItem.get(NODE_NAME));
        snm.setDocumentation("");
        snm.setItemId(auditItem.get(NODE_ID));
        return snm;
    }

    private String getUserNodeName() {
        // The bill name read from the form is placed into the resource pattern.
        return String.format(ResManager.loadKDString("%s提交", "WorkflowModelWizardPlugin_8", "bos-wf-formplugin"), this.getModel().getValue("entrabillname"));
    }

    private String getAuditNodeName(int i) {
        // i minus one indexes the ten labels, so i outside 1 to 10 throws
        // ArrayIndexOutOfBoundsException.
        return String.format(ResManager.loadKDString("%s级审批", "WorkflowModelWizardPlugin_32", "bos-wf-formplugin"), this.getYZJComboAuditLevel()[i - 1]);
    }

    private String getYZJNodeName() {
        return ResManager.loadKDString("会审", "WorkflowModelWizardPlugin_1", "bos-wf-formplugin");
    }

    /**
     * True only when the reject combo holds '1' and neither '2' nor '3'; every level then uses a
     * single reject.
     */
    private boolean isOnlySelectedRejectToEdit() {
        return this.isRejectToEdit() && !this.isRejectToLast() && !this.isRejectToLastAll();
    }

    /**
     * Re-reads and re-parses the level combo on each call.
     */
    private boolean isFinalNode(int i) {
        return this.getAuditLevel() == i;
    }

    /**
     * Needs exactly eight values in this order: node name, node id, decision, decision number,
     * passed op, back op, passed number, back number. Null or another length writes no row.
     */
    private void entryRowLoadData(String[] values, int i) {
        if (values == null || values.length != 8) {
            return;
        }

        // The new row is appended, so index i must equal its position; this holds because
        // stepNext2 clears the grid and then writes in order.
        this.getModel().createNewEntryRow(ENTRY_ENTITY);
        this.getModel().setValue(ENTRY_NODE, values[0], i);//节点名称
        this.getModel().setValue(ENTRY_NODE_ID, values[1], i);//节点标识
        this.getModel().setValue(ENTRY_DESCISION, values[2], i);//决策项
        this.getModel().setValue(ENTRY_DESCISION_NUMBER, values[3], i);//决策项编码
        this.getModel().setValue(ENTRY_PASSED_OPERATE, values[4], i);//通过操作
        this.getModel().setValue(ENTRY_BACK_OPERATE, values[5], i);//回退操作
        this.getModel().setValue(ENTRY_PASSED_OPERATE_NUMBER, values[6], i);//通过操作编码
        this.getModel().setValue(ENTRY_BACK_OPERATE_NUMBER, values[7], i);//回退操作编码
    }

    private boolean isPassedOperateEmpty(DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return true;
        }

        // Emptiness is tested on the display column, not the number column.
        return WfUtils.isEmptyString(dynamicObject.get(ENTRY_PASSED_OPERATE));
    }

    private boolean isBackOperateEmpty(DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return true;
        }

        return WfUtils.isEmptyString(dynamicObject.get(ENTRY_BACK_OPERATE));
    }



    /**
     * A YZJ level of 0 matches no level, since levels start at 1.
     */
    private boolean isYZJNode(int i) {
        return this.getYZJLevel() == i;
    }

    private int getAuditLevel() {
        return this.getComboValue(CBAPPROVALSERIES, ResManager.loadKDString("请先设置审批级数。", "WorkflowModelWizardPlugin_33", "bos-wf-formplugin"));
    }

    private int getYZJLevel() {
        return this.getComboValue(CBYZJAUDIT, ResManager.loadKDString("请先设置云之家审批级数。", "WorkflowModelWizardPlugin_34", "bos-wf-formplugin"));
    }

    private int getComboValue(String comboId, String errorMessage) {
        try {
            // Parses the combo's string value; a null or non-numeric value raises
            // NumberFormatException, which becomes WFIllegalArgumentException with the given
            // message.
            return Integer.parseInt((String)this.getView().getModel().getValue(comboId));
        } catch (NumberFormatException numberFormatException) {
            throw new WFIllegalArgumentException(errorMessage);
        }
    }

    /**
     * The decision combo is tested by character presence: "1,2" gives approve and reject true and
     * terminate false.
     */
    private boolean isDescisionApproved() {
        String descision = this.getDescisionValue();
        if (descision.indexOf('1') > -1) {
            return true;
        }
        return false;
    }

    private boolean isDescisionReject() {
        String descision = this.getDescisionValue();
        if (descision.indexOf('2') > -1) {
            return true;
        }
        return false;
    }

    private boolean isDescisionDisapprovedAndReject() {
        String descision = this.getDescisionValue();
        if (descision.indexOf('3') > -1) {
            return true;
        }
        return false;
    }

    /**
     * Raw multi-combo value; checkData ensures it is non-empty and contains "1,2" before the save
     * and grid steps call the tests above.
     */
    private String getDescisionValue() {
        return (String)this.getModel().getValue(MUL_COMBO_DESCISION);
    }

    /**
     * Reject combo characters: '1' for reject to edit, '2' for reject to the last node, '3' for
     * reject to all earlier nodes.
     */
    private boolean isRejectToEdit() {
        String descision = this.getRejectValue();
        if (descision.indexOf('1') > -1) {
            return true;
        }
        return false;
    }

    private boolean isRejectToLast() {
        String descision = this.getRejectValue();
        if (descision.indexOf('2') > -1) {
            return true;
        }
        return false;
    }

    private boolean isRejectToLastAll() {
        String descision = this.getRejectValue();
        if (descision.indexOf('3') > -1) {
            return true;
        }
        return false;
    }

    private String getRejectValue() {
        return (String)this.getModel().getValue(MUL_COMBO_REJECT);
    }

    /**
     * Unboxes the checkbox's Boolean value.
     */
    private boolean isSendMessage(){
        return (Boolean)this.getModel().getValue(CHECKBOX_SEND_MESSAGE);
    }


    /**
     * Each call reads bill metadata again; stepNext2 calls this and then getOperation for audit,
     * reading it twice.
     */
    private boolean containOperation(String entrabillNumber,String opreationKey) {
        Operation operation = this.getOperation(entrabillNumber, opreationKey);
        return  operation != null;
    }

    /**
     * Resolves the bill number to its form id, reads the runtime form metadata, then its entity
     * metadata.
     */
    private Operation getOperation(String entrabillNumber,String opreationKey) {
        MetadataReader reader = new MetadataReader();
        String entityId = reader.loadIdByNumber(entrabillNumber, MetaCategory.Form);
        FormMetadata formMetadata = (FormMetadata)MetadataDao.readRuntimeMeta(entityId, MetaCategory.Form);
        EntityMetadata metadata = (EntityMetadata)MetadataDao.readRuntimeMeta(formMetadata.getEntityId(), MetaCategory.Entity);
        // Scans the root entity's operations for a key match ignoring case; returns null when
        // there is no list or no match.
        List<Operation> operations = metadata.getRootEntity().getOperations();
        if (operations == null) {
            return null;
        }
        for (Operation operation : operations) {
            if (opreationKey.equalsIgnoreCase(operation.getKey())) {
                return operation;
            }
        }
        return null;
    }

    /**
     * Id helpers prefix a node number with the model key, so key "flow01" with audit suffix 5
     * gives "flow01_AuditTask5".
     */
    private String getEventStartId(int number) {
        return this.getNodeId(this.getEventStartNumber(number));
    }

    private String getUserNodeId(int number) {
        return this.getNodeId(this.getUserNodeNumber(number));
    }

    private String getAuditNodeId(int number) {
        return this.getNodeId(this.getAuditNodeNumber(number));
    }

    private String getYZJNodeId(int number) {
        return this.getNodeId(this.getYZJNodeNumber(number));
    }

    private String getSequenceFlowId(int number) {
        return this.getNodeId(this.getSequenceFlowNumber(number));
    }

    private String getEventEndId(int number) {
        return this.getNodeId(this.getEventEndNumber(number));
    }

    /**
     * Ids depend on the current key, so changing the key after stepNext2 leaves grid rows with ids
     * that no longer match those built at save.
     */
    private String getNodeId(String nodeNumber) {
        return String.format("%s_%s", this.getModel().getValue("key").toString(), nodeNumber);
    }

    /**
     * Number helpers append the suffix to a fixed type name, e.g. "SequenceFlow4".
     */
    private String getEventStartNumber(int number) {
        return "StartSignalEvent" + number;
    }

    private String getUserNodeNumber(int number) {
        return "UserTask" + number;
    }

    private String getAuditNodeNumber(int number) {
        return "AuditTask" + number;
    }

    private String getYZJNodeNumber(int number) {
        return "YunzhijiaTask" + number;
    }

    private String getSequenceFlowNumber(int number) {
        return "SequenceFlow" + number;
    }

    private String getEventEndNumber(int number) {
        return "EndNoneEvent" + number;
    }

}
