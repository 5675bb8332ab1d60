/*
 * Adjusts a bill's form after its data is bound, reading all inputs from the custom parameters of
 * the view's show parameter. afterBindData decides whether the bill is read-only from two flags.
 * It then fetches the task node's BillSetting through getBillSetting, which loads the BPMN model
 * from the repository service. Next it locks every field of the main entity, and the toolbar
 * unless the monitor asks to keep it. Last, it walks the page attribute configs to hide fields or
 * unlock modifiable ones. The blanket lock must come before that walk, or modifiable fields would
 * stay locked.
 */
package kd.bos.workflow.runtime.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.workflow.bpmn.model.BillSetting;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillPageAttributeConfigEntity;

/**
 * Attached to a bill opened from the approval page or the process monitor. A bill opened for
 * viewing (onlyView, or VIEWBILL from the monitor) is locked; the task node's bill setting hides
 * its hidden fields and, when it allows field changes on an editable bill, opens only the fields
 * marked modifiable.
 */
public class ApprovalBillControlPlugIn extends AbstractWorkflowPlugin {

    /**
     * Control key that is locked as a whole together with the fields.
     */
    private static final String TBMAIN = "tbmain";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter parameter = getView().getFormShowParameter();
        // Either flag with the text true, in any case, makes the bill read-only; a Boolean true
        // also counts, since isTrue compares its string form.
        boolean readOnly = isTrue(parameter.getCustomParam("onlyView")) || isTrue(parameter.getCustomParam("VIEWBILL"));
        BillSetting billSetting = getBillSetting(parameter);
        List<BillPageAttributeConfigEntity> configs = null;
        if (billSetting != null) {
            // pcShow is absent when the monitor opens the bill, which is a PC page.
            Object pcShow = parameter.getCustomParam("pcShow");
            // Any pcShow value other than true, such as false, selects the mobile configs instead.
            configs = pcShow == null || isTrue(pcShow) ? billSetting.getPageAttrConfig()
                : billSetting.getMobilePageAttrConfig();
        }
        // Field changes apply only to an editable bill whose setting allows them; on a read-only
        // bill isFieldModified is never read.
        boolean fieldModified = !readOnly && billSetting != null && billSetting.isFieldModified();
        IFormView view = getView();
        if (readOnly || fieldModified) {
            // A read-only bill gets VIEW status, while a bill that allows field changes gets EDIT
            // status but starts with every field locked.
            view.setStatus(readOnly ? OperationStatus.VIEW : OperationStatus.EDIT);
            // Locks every property of the main entity type by name; the config loop below depends
            // on this running first.
            view.setEnable(Boolean.FALSE, getFieldKeys());
            // The bill's own buttons stay for the applier's lists when the monitor asks for them.
            if (!(isTrue(parameter.getCustomParam("istoapplyorapplyed"))
                && isTrue(parameter.getCustomParam("showBillBtnsWhenToApplyOrApplyed")))) {
                view.setEnable(Boolean.FALSE, TBMAIN);
            }
        }
        // Without a bill setting or configs, any locking above still stands, but nothing is hidden
        // or unlocked.
        if (configs == null) {
            return;
        }
        for (BillPageAttributeConfigEntity config : configs) {
            // Hiding wins: a field marked both hidden and modifiable is only hidden.
            if (config.isHide()) {
                view.setVisible(Boolean.FALSE, config.getFieldnumber());
            } else if (fieldModified && config.isModify()) {
                view.setEnable(Boolean.TRUE, config.getFieldnumber());
            }
        }
    }

    /**
     * The names of the main entity type's properties, passed to setEnable as control keys.
     */
    private String[] getFieldKeys() {
        List<String> keys = new ArrayList<>();
        for (IDataEntityProperty property : getModel().getDataEntityType().getProperties()) {
            keys.add(property.getName());
        }
        return keys.toArray(new String[0]);
    }

    /** The bill setting of the task's node; null without a definition and node, or for other nodes. */
    private BillSetting getBillSetting(FormShowParameter parameter) {
        Long processDefinitionId = toLong(parameter.getCustomParam("processDefinitionId"));
        Object taskDefinitionKey = parameter.getCustomParam("taskDefinitionKey");
        // A missing definition id, or a missing or empty node key, means the bill has no node
        // setting to apply.
        if (processDefinitionId == null || taskDefinitionKey == null || WfUtils.isEmpty(taskDefinitionKey.toString())) {
            return null;
        }
        // processInstanceId is optional, and toLong passes null on when it is missing or empty.
        BpmnModel model = getRepositoryService().getBpmnModel(processDefinitionId,
            toLong(parameter.getCustomParam("processInstanceId")));
        FlowElement element = model == null ? null : model.getFlowElement(taskDefinitionKey.toString());
        // A node key not found in the model, or an element that is not a UserTask, yields null.
        return element instanceof UserTask ? ((UserTask) element).getBillSetting() : null;
    }

    private static boolean isTrue(Object value) {
        // Null and any text other than true, ignoring case, count as false; for example TRUE is
        // true and yes is false.
        return value != null && "true".equalsIgnoreCase(value.toString());
    }

    private static Long toLong(Object value) {
        // A Number such as an Integer 5 becomes 5L without parsing.
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Empty text counts as absent; "123" gives 123L, and non-numeric text makes Long.valueOf
        // throw NumberFormatException.
        return value == null || WfUtils.isEmpty(value.toString()) ? null : Long.valueOf(value.toString());
    }
}
