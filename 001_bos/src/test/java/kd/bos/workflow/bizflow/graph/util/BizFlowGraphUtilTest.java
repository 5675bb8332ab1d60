package kd.bos.workflow.bizflow.graph.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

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
}
