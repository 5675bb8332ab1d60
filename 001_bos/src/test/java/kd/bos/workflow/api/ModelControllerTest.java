/*
 * Deploys a two-task process, apifill, and reads it back through three entry points: the workflow
 * service's next-user-task lookup for a started instance, ModelController's definition API and the
 * repository's scheme export. deploy() is shared by both tests and only deploys when no definition
 * with that key exists yet, so either test can run first or alone. MODEL is designer JSON with a
 * start, a Fill task for person 7, a Check task for person 8 and an end, joined by three sequence
 * flows.
 */
package kd.bos.workflow.api;

import static kd.bos.workflow.engine.impl.EngineRunSupport.bill;
import static kd.bos.workflow.engine.impl.EngineRunSupport.definition;
import static kd.bos.workflow.engine.impl.EngineRunSupport.startEngine;
import static kd.bos.workflow.engine.impl.EngineRunSupport.startProcess;
import static kd.bos.workflow.engine.impl.EngineRunSupport.users;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.EngineRunSupport;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/** A deployed process read back as data: its next user task node, its definition through the model API and its scheme file. */
class ModelControllerTest {

    /**
     * Both user tasks use entity wf_testbill. Check's participant, person 8, is the user the first
     * test expects on the next node.
     */
    private static final String MODEL = "{\"resourceId\":\"node_1\",\"stencil\":{\"id\":\"BPMNDiagram\"},"
            + "\"properties\":{\"process_id\":\"apifill\",\"name\":\"Fill\"},\"childShapes\":["
            + "{\"resourceId\":\"start\",\"stencil\":{\"id\":\"StartSignalEvent\"},\"properties\":{},\"outgoing\":[{\"resourceId\":\"f1\"}]},"
            + "{\"resourceId\":\"f1\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"u1\"}},"
            + "{\"resourceId\":\"u1\",\"stencil\":{\"id\":\"UserTask\"},\"properties\":{\"name\":\"Fill\",\"entitynumber\":\"wf_testbill\",\"billsetting\":{\"formkey\":\"wf_testbill\"},"
            + "\"participant\":{\"participant\":[{\"type\":\"person\",\"value\":\"7\"}]}},\"outgoing\":[{\"resourceId\":\"f2\"}]},"
            + "{\"resourceId\":\"f2\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"u2\"}},"
            + "{\"resourceId\":\"u2\",\"stencil\":{\"id\":\"UserTask\"},\"properties\":{\"name\":\"Check\",\"entitynumber\":\"wf_testbill\",\"billsetting\":{\"formkey\":\"wf_testbill\"},"
            + "\"participant\":{\"participant\":[{\"type\":\"person\",\"value\":\"8\"}]}},\"outgoing\":[{\"resourceId\":\"f3\"}]},"
            + "{\"resourceId\":\"f3\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"end\"}},"
            + "{\"resourceId\":\"end\",\"stencil\":{\"id\":\"EndNoneEvent\"},\"properties\":{}}]}";

    /**
     * Starts the engine, and only when definition returns null does it create users 7 and 8 and
     * the bill before deploying. It always returns the definition read back, so callers get its id
     * and version.
     */
    private static ProcessDefinitionEntity deploy() {
        startEngine("1");
        if (definition("apifill") == null) {
            users(7L, 8L);
            bill("Fill");
            EngineRunSupport.deploy("apifill", MODEL);
        }
        return definition("apifill");
    }

    @Test
    @SuppressWarnings("unchecked")
    void theNextUserTaskNodeOfAStartedInstanceComesWithItsParticipant() {
        ProcessDefinitionEntity definition = deploy();
        // user 8 holds a job, so the node's participant is shown as name|position
        SaveServiceHelper.save(new DynamicObject[] {EngineRunSupport.row("bos_userposition", 7202L, "user", 8L, "dpt", 7203L,
                "position", new LocaleString("Checker"), "ispartjob", false)});
        // Starts an instance with business key 7201 at the deployed version. Fill is the task it
        // reaches first, so Check is the next user task node.
        startProcess("7201", "apifill", definition.getVersion(), new HashMap<>());
        // Each map in the result holds the node under "nextNode", its users under "users", and the
        // shown participant under the user's id as key.
        List<Map<String, Object>> next = ServiceFactory.getService(WorkflowService.class).getNextUserTaskNodeByBusinessKey("7201");
        assertEquals(1, next.size());
        assertEquals("Check", ((FlowElement) next.get(0).get("nextNode")).getName());
        assertEquals(8L, ((List<DynamicObject>) next.get(0).get("users")).get(0).getLong("id"));
        // The value joins the user's name and the position saved above with a bar.
        assertEquals("u8|Checker", next.get(0).get("8"));
    }

    @Test
    void theModelApiAndTheSchemeExportGiveTheDeployedDefinition() {
        ProcessDefinitionEntity definition = deploy();
        // The controller answers in a CustomApiResult whose status is true and whose data carries
        // the process key.
        CustomApiResult<Map<String, Object>> result = new ModelController().getProcDefById(definition.getId());
        assertTrue(result.isStatus());
        assertEquals("apifill", result.getData().get("key"));

        DeployFile file = ProcessEngines.getDefaultProcessEngine().getRepositoryService().getExportScheme(definition.getId());
        assertEquals("apifill.scheme", file.getFileName());
        // The export's XML begins with the definition's own row, found by its id.
        assertTrue(file.getFileContent().contains("<ExportScheme><processDefinitions><wf_processdefinition><id>" + definition.getId()));
        // the default scheme made at deploy shares the definition's resource, which is written once
        assertEquals(1, file.getFileContent().split("<wf_resource><id>").length - 1);
    }
}
