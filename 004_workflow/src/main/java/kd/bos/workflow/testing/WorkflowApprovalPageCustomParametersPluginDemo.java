/*
 * For audit task nodes whose custom property creditcontrol_demo1 holds the string "true", shows
 * the customeparamflexpanel container on the approval page and adds a base-data field to it that
 * points at the bd_currency entity. Before submit, it requires a selection when the decision is
 * reject or terminate, and it passes the selected record's number on as a submit variable.
 * getEntityType clones the page's entity type and registers a non-persisted base-data property
 * named testbase with its testbase_id reference property, so the model can hold and return the
 * field's value. beforeBindData and onGetControl supply the runtime control and the BasedataEdit
 * for that same key.
 */
package kd.bos.workflow.testing;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.workflow.bpmn.model.CustomParam;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.management.plugin.ApprovalPageTpl;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForApprovalCustomEvent;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.BeforeSubmitCustomEvent;

/**
 * @ Description 审批页自定的参数的插件，对接了动态基础资料
 */
public class WorkflowApprovalPageCustomParametersPluginDemo extends ApprovalPageTpl {
    private static final long serialVersionUID = 8876253571863301036L;
    /**
     * Key of the node's custom property read by both event handlers; only the exact string value
     * "true" turns the feature on.
     */
    private static final String CREDITCONTROL = "creditcontrol_demo1";
    private static final String ENTITYNAME = "bd_currency";
    private static final String HEADTESTBASEAP = "headTestBaseAp";
    private static final String KEY_TESTBASE = "testbase";

    @Override
    public void afterCreatNewDataForApprovalCustomEvent(AfterCreatNewDataForApprovalCustomEvent e) {
        FlowElement flowElement = e.getFlowElement();
        Object value = flowElement.getCustomPropValue(CREDITCONTROL);
        // Skips nodes with no such property, nodes whose type is not AuditTask (case-insensitive),
        // a second excluded task type, and added-sign tasks; beforeSubmitCustomEvent repeats the
        // same guard, so both handlers act on the same set of nodes.
        if (Objects.isNull(value)
                || !"AuditTask".equalsIgnoreCase(flowElement.getType())
                || "YunzhijiaTask".equalsIgnoreCase(flowElement.getType())
                || flowElement.isAddSign()) {
            return;
        }
        if ("true".equals(value)) {
            this.getView().setVisible(true, new String[]{"customeparamflexpanel"});

            // Adds the field to the panel at runtime after the panel is made visible; the field's
            // value is held in the testbase property that getEntityType registers.
            testDynamicAddControl(this.getView());
        }
    }

    @Override
    public void beforeSubmitCustomEvent(BeforeSubmitCustomEvent e) {
        FlowElement flowElement = e.getFlowElement();
        Object value = flowElement.getCustomPropValue(CREDITCONTROL);
        if (Objects.isNull(value)
                || !"AuditTask".equalsIgnoreCase(flowElement.getType())
                || "YunzhijiaTask".equalsIgnoreCase(flowElement.getType())
                || flowElement.isAddSign()) {
            return;
        }
        if ("true".equals(value)) {
            // Reads the selected base-data record, which is null when nothing is chosen; the
            // property exists only because getEntityType registered it.
            DynamicObject dObject = (DynamicObject) this.getModel().getValue(KEY_TESTBASE);
            // An unselected field yields the empty string here, so the variable written below is
            // always present, either empty or holding the record's number.
            String testBaseNumber = WfUtils.isNullObject(dObject) ? "" : dObject.getString("number");
            //拒绝或终止时，必填校验
            if (("reject".equalsIgnoreCase(e.getDecisionOption().getAuditType()) || "terminate".equalsIgnoreCase(e.getDecisionOption().getAuditType())) && WfUtils.isNullObject(dObject)) {
                e.setVerifyInformation(ResManager.loadKDString("请选择动态基础资料。", "WorkflowApprovalPageCustomParametersPluginDemo_0", "bos-wf-unittest", new Object[]{}));
                // Cancelling the submit with the message above stops the approval, and the return
                // that follows leaves the variables untouched.
                e.setCancel(true);
                return;
            }
            Map<String, Object> variables = e.getVariables();
            // Stores the number under the key testbase in the event's variable map, then sets the
            // map back on the event.
            variables.put(KEY_TESTBASE, testBaseNumber);
            e.setVariables(variables);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FlexPanelAp dynamicPanel = createDynamicPanel();
        Container myfldPanel = (Container) this.getView().getControl("customeparamflexpanel");
        if (myfldPanel != null) {
            // Builds the design-time panel into a runtime container and moves only its child items
            // into the existing panel, so the wrapper keyed headTestBaseAp is not added itself;
            // when the page has no such panel, nothing is added.
            myfldPanel.getItems().addAll(((Container) dynamicPanel.buildRuntimeControl()).getItems());
            // Indexes the merged items on the view so that later lookups by key, such as testbase,
            // can find them.
            this.getView().createControlIndex(myfldPanel.getItems());
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // Supplies a BasedataEdit for the testbase key, bound to this view.
        if (KEY_TESTBASE.equals(e.getKey())) {

            BasedataEdit basedataEdit = new BasedataEdit();
            basedataEdit.setKey(KEY_TESTBASE);
            basedataEdit.setView(this.getView());
            e.setControl(basedataEdit);
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // 将原实体类型拷贝到一个新的实体类型中
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;

        try {
            // Works on a clone, so the registration below does not change the original entity type
            // passed in the event.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            // A failed clone is rethrown as a KDException carrying the error code
            // LoadCustomControlMetasSample and the original message.
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()), new Object[0]);
        }

        // 在新的实体类型中，注册动态属性
        registBasedataEntityType(newMainType);

        e.setNewEntityType(newMainType);
    }

    //自定义基础资料属性
    private void registBasedataEntityType(MainEntityType newMainType) {
        BasedataProp baseProp = new BasedataProp();
        // Marks the property as not stored in the database, like the reference id property below.
        baseProp.setDbIgnore(true);
        MainEntityType dt = EntityMetadataCache.getDataEntityType(ENTITYNAME);
        // Loads the bd_currency type from the metadata cache and uses its name and type as the
        // referenced base-data entity.
        baseProp.setBaseEntityId(dt.getName());
        baseProp.setName("testbase");
        baseProp.setComplexType(dt);
        baseProp.setDisplayName(new LocaleString(ResManager.loadKDString("动态基础资料", "WorkflowApprovalPageCustomParametersPluginDemo_1", "bos-wf-unittest", new Object[]{})));

        // The reference id property is named testbase_id, that is, the field key plus _id.
        String key_ref = KEY_TESTBASE + "_id";
        DynamicSimpleProperty refIdProp = baseProp.createRefIDProp();
        refIdProp.setName(key_ref);
        refIdProp.setDbIgnore(true); //设置这个属性不需要走数据库
        baseProp.setRefIdProp(refIdProp);
        baseProp.setRefIdPropName(key_ref);

        // Both the complex property and its reference id property are added to the cloned type.
        newMainType.registerComplexProperty(baseProp);
        newMainType.addProperty(refIdProp);
    }

    /**
     * Builds one FieldAp control description and hands it to the customeparamflexpanel container,
     * which must exist on the view.
     */
    public void testDynamicAddControl(IFormView view) {
        // 向容器中增加动态字段
        Container container = (Container) view.getControl("customeparamflexpanel");
        FieldAp fieldAp = createDynamicFieldAp();
        List<Map<String, Object>> items = new ArrayList<>();
        items.add(fieldAp.createControl());
        container.addControls(items);
    }

    /**
     * 创建一个包含动态字段的面板
     */
    private FlexPanelAp createDynamicPanel() {
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(HEADTESTBASEAP);
        // Uses the same field definition as testDynamicAddControl, so both paths produce a control
        // keyed testbase.
        flexPanelAp.getItems().add(createDynamicFieldAp());
        return flexPanelAp;
    }

    /**
     * 创建一个动态字段
     */
    private FieldAp createDynamicFieldAp() {
        FieldAp fieldAp = new FieldAp();
        fieldAp.setId(KEY_TESTBASE);
        fieldAp.setKey(KEY_TESTBASE);
        fieldAp.setName(new LocaleString(ResManager.loadKDString("动态基础资料", "WorkflowApprovalPageCustomParametersPluginDemo_1", "bos-wf-unittest", new Object[]{})));
        // Asks the field to fire update events when its value changes.
        fieldAp.setFireUpdEvt(true);

        BasedataField ba = new BasedataField();
        ba.setId(KEY_TESTBASE);
        ba.setKey(KEY_TESTBASE);
        // The field edits records of the bd_currency entity, the same entity registered on the
        // model property.
        ba.setBaseEntityId(ENTITYNAME);
        fieldAp.setField(ba);
        return fieldAp;
    }

    @Override
    public String getApprovalPageId() {
        return this.getView().getPageId();
    }

    @Override
    public String getBillPageId() {
        // Returns the bill page id stored under billPageId in the page cache, which is null if
        // nothing was stored.
        return this.getPageCache().get("billPageId");
    }

    @Override
    public boolean isPCShow() {
        // Returns false unconditionally.
        return false;
    }

    /**
     * 根据按编码获取自定义参数（用户任务节点）
     *
     * @param element 用户任务节点
     * @param number  自定义参数编码
     * @return 自定义参数对象
     */
    public static CustomParam getNodeCustomParamsByNumber(UserTask element, String number) {
        // Starts from a new empty CustomParam, so a null node or an unmatched number returns that
        // empty object rather than null.
        CustomParam result = new CustomParam();
        if (element != null) {
            List<CustomParam> nodeCustomParams = element.getCustomParams();
            for (CustomParam customParam : nodeCustomParams) {
                // Matching ignores case and stops at the first hit, so a number "Level" matches a
                // parameter numbered "LEVEL"; number is dereferenced for each parameter, so it
                // must not be null when the node has parameters.
                if (number.equalsIgnoreCase(customParam.getNumber())) {
                    result = customParam;
                    break;
                }
            }
        }
        return result;
    }
}
