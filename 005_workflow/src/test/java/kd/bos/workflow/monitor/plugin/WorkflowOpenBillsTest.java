/*
 * Opens a monitor form that carries an instance and bill in its custom parameters and adds
 * WorkflowOpenBills to it. The test then checks the bill form the plugin opens as the monitor's
 * first child. That form must run ApprovalBillControlPlugIn as its first plugin, show in view
 * status, and have its bill number field and main toolbar disabled.
 */
package kd.bos.workflow.monitor.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.runtime.plugin.ApprovalBillControlPlugIn;

class WorkflowOpenBillsTest {

    @Test
    void billOpensReadOnlyWithTheControlPlugIn() {
        // The context is created with user 1 before any form opens, so the plugin runs as that
        // user.
        RequestContext.create().setUserId("1");
        // The engine start flag is a JVM-wide system property, so it stays set for any later tests
        // in the same JVM.
        System.setProperty(WfConfigurationUtil.ENGINESTART, "true");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("BillFormId", "wf_execution");
        // The instance id is passed as a string, while pkId below is passed as a Long.
        parameter.setCustomParam("procInstId", "7601");
        parameter.setCustomParam("formId", "wf_execution");
        parameter.setCustomParam("pkId", 7601L);
        // The view has no parent, so the bill it opens is found among its own children.
        FormView monitor = new FormView(parameter, null);
        monitor.addPlugin(new WorkflowOpenBills());
        monitor.open();
        FormView bill = monitor.getChildren().get(0);
        assertEquals(ApprovalBillControlPlugIn.class, bill.getPlugins().get(0).getClass());
        assertEquals(OperationStatus.VIEW, bill.getFormShowParameter().getStatus());
        // isEnable returns a Boolean, so the value is compared with Boolean.FALSE, not a
        // primitive.
        assertEquals(Boolean.FALSE, bill.isEnable("billno"));
        assertEquals(Boolean.FALSE, bill.isEnable("tbmain"));
    }
}
