package kd.bos.workflow.bizflow.graph.util;

import static kd.bos.workflow.engine.impl.EngineRunSupport.startEngine;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.UserTask;

class BizFlowGraphUtilTest {

    @Test
    void sequenceFlowJoinsSourceToTarget() {
        UserTask source = new UserTask();
        source.setId("bill1");
        UserTask target = new UserTask();
        target.setId("bill2");

        SequenceFlow flow = BizFlowGraphUtil.createSequenceFlow(new BpmnModel(), source, target);

        assertEquals("bill1", flow.getSourceRef());
        assertEquals("bill2", flow.getTargetRef());
        assertEquals("shape=SequenceFlow;", flow.getStyle());
    }

    @Test
    void relationGraphDrawsTwoLinkedBillsJoinedAndALoneBillAlone() {
        startEngine("1");
        DynamicObject link = BusinessDataServiceHelper.newDynamicObject("botp_billtracker");
        link.set("sentity", "wf_testbill");
        link.set("sbillid", 2301L);
        link.set("tentity", "wf_testbill");
        link.set("tbillid", 2302L);
        SaveServiceHelper.save(new DynamicObject[] {link});

        BpmnModel linked = BizFlowGraphUtil.createBillBOTPRelationModel("wf_testbill", "2302", null, true).getBpmnModel();
        List<SequenceFlow> flows = linked.getMainProcess().findFlowElementsOfType(SequenceFlow.class);
        assertEquals(3, linked.getMainProcess().getFlowElementList().size());
        assertEquals(1, flows.size());
        assertNotNull(linked.getGraphicInfo(flows.get(0).getSourceRef()));
        assertNotNull(linked.getGraphicInfo(flows.get(0).getTargetRef()));
        BpmnModel lone = BizFlowGraphUtil.createBillBOTPRelationModel("wf_testbill", "2303", null, true).getBpmnModel();
        assertEquals(1, lone.getMainProcess().getFlowElementList().size());
    }
}
