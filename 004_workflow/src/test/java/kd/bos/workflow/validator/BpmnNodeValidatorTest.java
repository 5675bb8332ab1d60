package kd.bos.workflow.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;

class BpmnNodeValidatorTest {

    @Test
    void aRunEndedByTerminationMarksItsPlanTerminated() {
        RequestContext.create().setUserId("1");
        System.setProperty(WfConfigurationUtil.ENGINESTART, "true");
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("wf_testingplan");
        plan.set("id", 8201L);
        plan.set("autotest", true);
        plan.set("state", "running");
        DynamicObject procInst = BusinessDataServiceHelper.newDynamicObject("wf_hiprocinst");
        procInst.set("id", 8202L);
        procInst.set("endtype", "40");
        procInst.set("testingplanid", 8201L);
        SaveServiceHelper.save(new DynamicObject[] {plan, procInst});
        new BpmnNodeValidator().validate(8202L, 0L, 8201L, 0L);
        DynamicObject done = BusinessDataServiceHelper.loadSingle(8201L, "wf_testingplan");
        assertEquals("terminated", done.getString("state"));
        assertNotNull(done.get("endtime"));
    }
}
