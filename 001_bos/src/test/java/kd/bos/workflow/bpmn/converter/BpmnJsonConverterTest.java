/*
 * Reads designer JSON into a BpmnModel with BpmnJsonConverter, writes it out with GraphCodecUtils
 * and reads the result again, checking that nodes, flows, names, bounds, participants and list
 * rows come through. MODEL is a start, one user task audit named Approve and an end, joined by f1
 * and f2. The later tests splice extra properties into the user task by replacing its properties
 * text. The participant test also runs UserTaskValidator on the read task, and the last test
 * serialises the task to JSON.
 */
package kd.bos.workflow.bpmn.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.impl.UserTaskValidator;

class BpmnJsonConverterTest {

    /**
     * Only the start node has bounds, 30 by 30. The exact text "properties":{"name":"Approve"} is
     * what the other tests replace, so changing it here silently breaks their splice.
     */
    private static final String MODEL = "{\"resourceId\":\"proc1\",\"stencil\":{\"id\":\"BPMNDiagram\"},"
            + "\"properties\":{\"process_id\":\"leave\",\"name\":\"Leave\"},\"childShapes\":["
            + "{\"resourceId\":\"start\",\"stencil\":{\"id\":\"StartSignalEvent\"},\"properties\":{},"
            + "\"outgoing\":[{\"resourceId\":\"f1\"}],\"bounds\":{\"upperLeft\":{\"x\":10,\"y\":20},\"lowerRight\":{\"x\":40,\"y\":50}}},"
            + "{\"resourceId\":\"f1\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"audit\"}},"
            + "{\"resourceId\":\"audit\",\"stencil\":{\"id\":\"UserTask\"},\"properties\":{\"name\":\"Approve\"},"
            + "\"outgoing\":[{\"resourceId\":\"f2\"}]},"
            + "{\"resourceId\":\"f2\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"end\"}},"
            + "{\"resourceId\":\"end\",\"stencil\":{\"id\":\"EndNoneEvent\"},\"properties\":{}}]}";

    @Test
    void readsTheDesignerJsonAndWritesItBack() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        // The converter takes a Jackson tree, so the string is parsed first.
        BpmnModel model = new BpmnJsonConverter().convertToBpmnModel(mapper.readTree(MODEL));
        Process process = model.getMainProcess();
        assertEquals("leave", process.getNumber());
        assertEquals("Leave", process.getName());
        assertTrue(process.getInitialFlowElement() instanceof StartEvent);
        assertEquals("Approve", ((UserTask) model.getFlowElement("audit")).getName());
        SequenceFlow f2 = (SequenceFlow) model.getFlowElement("f2");
        assertEquals("audit", f2.getSourceRef());
        assertTrue(process.getFlowElement(f2.getTargetRef()) instanceof EndEvent);
        assertEquals(f2, ((UserTask) f2.getSourceFlowElement()).getOutgoingFlows().get(0));
        // The width comes from the bounds: lowerRight.x minus upperLeft.x, 40 - 10 = 30.
        assertEquals(30, model.getGraphicInfo("start").getWidth());
        // end yields two previous node ids, although only f2 enters it.
        assertEquals(2, model.getPreviousNodeIds("end").size());

        JsonNode written = mapper.readTree(GraphCodecUtils.convertBpmnModelToJSON(model));
        BpmnModel again = new BpmnJsonConverter().convertToBpmnModel(written);
        // The writer keeps the start's stencil id, and the start stays first among childShapes.
        assertEquals("StartSignalEvent", written.path("childShapes").get(0).path("stencil").path("id").asText());
        assertEquals(process.getFlowElementList().size(), again.getMainProcess().getFlowElementList().size());
        // Each element of the first read is found by id in the reread model, with the same class
        // and name.
        for (FlowElement element : process.getFlowElementList()) {
            FlowElement copy = again.getFlowElement(element.getId());
            assertEquals(element.getClass(), copy.getClass());
            assertEquals(element.getName(), copy.getName());
        }
        assertEquals("audit", ((SequenceFlow) again.getFlowElement("f2")).getSourceRef());
    }

    @Test
    void participantRowsKeepTheirTypeAndValueAndOnlyAnIncompleteRowIsReported() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        // The participant list holds one complete row, person 8 shown as Li, and one row with no
        // value, shown as Nobody.
        String model = MODEL.replace("\"properties\":{\"name\":\"Approve\"}", "\"properties\":{\"name\":\"Approve\",\"participant\":{\"participant\":["
                + "{\"type\":\"person\",\"value\":\"8\",\"showvalue\":\"Li\"},{\"type\":\"person\",\"showvalue\":\"Nobody\"}]}}");
        UserTask audit = (UserTask) new BpmnJsonConverter().convertToBpmnModel(mapper.readTree(model)).getFlowElement("audit");
        List<ParticipantModelEntityImpl> rows = audit.getParticipant().getParticipant();
        assertEquals("person", rows.get(0).getType());
        assertEquals("8", rows.get(0).getValue());

        JsonNode written = mapper.readTree(GraphCodecUtils.convertBpmnModelToJSON(
                new BpmnJsonConverter().convertToBpmnModel(mapper.readTree(model))));
        // audit is third in childShapes, at index 2, so this reads its first participant row's
        // value after writing.
        assertEquals("8", written.path("childShapes").get(2).path("properties").path("participant").path("participant").get(0).path("value").asText());

        List<ValidationError> errors = new ArrayList<>();
        // Only the row lacking a value is reported, and the message names it by its showvalue.
        new UserTaskValidator().validateCalculateParticipant(audit, errors, new HashMap<>());
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).getInfo().contains("Nobody"));
    }

    @Test
    void listRowsOfASavedModelKeepTheirIdsAndItsNodesSerialise() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        // list rows get their ids as a model is saved
        String saved = BpmnDiffUtil.fixArrayElementId(MODEL.replace("\"properties\":{\"name\":\"Approve\"}",
                "\"properties\":{\"name\":\"Approve\",\"decisionOptions\":[{\"number\":\"Consent\"}],"
                + "\"participant\":{\"participant\":[{\"type\":\"person\",\"value\":\"8\"}]}}"));
        // The id given to the single decision option is read from the saved text, to compare after
        // the round trip.
        String optionId = mapper.readTree(saved).path("childShapes").get(2).path("properties").path("decisionOptions").get(0).path("id").asText();
        BpmnModel model = new BpmnJsonConverter().convertToBpmnModel(mapper.readTree(saved));
        UserTask audit = (UserTask) model.getFlowElement("audit");
        JsonNode written = mapper.readTree(GraphCodecUtils.convertBpmnModelToJSON(model));
        assertEquals(optionId, written.path("childShapes").get(2).path("properties").path("decisionOptions").get(0).path("id").asText());
        // the decision panel hands the nodes before a node on as JSON
        assertTrue(SerializationUtils.toJsonString(Collections.singletonList(audit)).contains("\"value\":\"8\""));
    }
}
