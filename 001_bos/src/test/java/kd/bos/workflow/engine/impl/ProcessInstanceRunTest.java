/*
 * Runs a deployed process end to end through EngineRunSupport. The engine is started for user 1, a
 * user and the test bill's caption are saved, the model is stored and deployed, and the workflow
 * service starts it for a bill, with dynParticipant naming the node's user. The tests then check
 * the to-do list, the instance's tasks and its history as the task is completed, and that a
 * suspended instance refuses completion until it is activated.
 */
package kd.bos.workflow.engine.impl;

import static kd.bos.workflow.engine.impl.EngineRunSupport.bill;
import static kd.bos.workflow.engine.impl.EngineRunSupport.deploy;
import static kd.bos.workflow.engine.impl.EngineRunSupport.executor;
import static kd.bos.workflow.engine.impl.EngineRunSupport.participants;
import static kd.bos.workflow.engine.impl.EngineRunSupport.startEngine;
import static kd.bos.workflow.engine.impl.EngineRunSupport.startProcess;
import static kd.bos.workflow.engine.impl.EngineRunSupport.users;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.workflow.engine.ProcessEngine;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.exception.WFEngineException;

/** A deployed process runs: started for a bill by the workflow service, its user task reaches the participant's to-do list, completing it ends the instance; publishing needs the licence. */
class ProcessInstanceRunTest {

    /**
     * start → f1 → audit, a UserTask with its pc and mobile processing pages → f2 → end, under
     * process id runleave. The approval-node test builds its own model from this text by replacing
     * words in it.
     */
    private static final String MODEL = "{\"resourceId\":\"proc1\",\"stencil\":{\"id\":\"BPMNDiagram\"},"
            + "\"properties\":{\"process_id\":\"runleave\",\"name\":\"Leave\"},\"childShapes\":["
            + "{\"resourceId\":\"start\",\"stencil\":{\"id\":\"StartSignalEvent\"},\"properties\":{},\"outgoing\":[{\"resourceId\":\"f1\"}]},"
            + "{\"resourceId\":\"f1\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"audit\"}},"
            + "{\"resourceId\":\"audit\",\"stencil\":{\"id\":\"UserTask\"},\"properties\":{\"name\":\"Approve\",\"billsetting\":{},\"processingpage\":\"wf_approvalpage_bac\",\"processingmobilepage\":\"wf_approvalpagemobile_bac\"},\"outgoing\":[{\"resourceId\":\"f2\"}]},"
            + "{\"resourceId\":\"f2\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"end\"}},"
            + "{\"resourceId\":\"end\",\"stencil\":{\"id\":\"EndNoneEvent\"},\"properties\":{}}]}";

    @Test
    void aStartedInstanceWaitsAtItsUserTaskAndEndsWhenTheTaskIsCompleted() {
        ProcessEngine engine = startEngine("1");
        users(7L);
        bill("Leave bill");
        // deploy returns the version, which goes straight into the start together with user 7 as
        // audit's participant.
        startProcess("1001", "runleave", deploy("runleave", MODEL), participants("audit", "7"));
        List<Map<String, Object>> todo = engine.getTaskService().getToHandleTasksMessage(7L, 10);
        assertEquals(1, todo.size());
        assertEquals("Leave bill", todo.get(0).get("entityname"));
        // The to-do row supplies the instance id that the task and history lookups below use.
        Long processInstanceId = (Long) todo.get(0).get("processinstanceid");
        List<TaskEntity> tasks = engine.getTaskService().getTasksByProcessInstanceId(processInstanceId);
        assertEquals(1, tasks.size());
        assertEquals("audit", tasks.get(0).getTaskDefinitionKey());
        assertEquals("1001", tasks.get(0).getBusinessKey());

        // Completed by user 7 with no variables. Afterwards the to-do list and the instance's
        // tasks are empty, and the history has an end time.
        engine.getTaskService().complete(tasks.get(0).getId(), 7L, null);
        assertTrue(engine.getTaskService().getToHandleTasksMessage(7L, 10).isEmpty());
        assertTrue(engine.getTaskService().getTasksByProcessInstanceId(processInstanceId).isEmpty());
        HistoricProcessInstanceEntity history = executor().execute(commandContext -> commandContext
                .getHistoricProcessInstanceEntityManager().findById(processInstanceId));
        assertNotNull(history.getEndTime());
    }

    /** An approval node's task completed with no decision ends the instance too. */
    @Test
    void anApprovalNodesTaskCompletedWithNoDecisionEndsTheInstanceOnceNotSuspended() {
        ProcessEngine engine = startEngine("1");
        users(8L);
        bill("Leave bill");
        // Three replaces turn the model into runapprove. Its node becomes an AuditTask, and a
        // single decision option, Consent of type approve, is spliced in before billsetting.
        String version = deploy("runapprove", MODEL.replace("runleave", "runapprove").replace("\"UserTask\"", "\"AuditTask\"")
                .replace("\"billsetting\"", "\"decisionoptions\":[{\"number\":\"Consent\",\"audittype\":\"approve\"}],\"billsetting\""));
        TaskEntity task = startProcess("1002", "runapprove", version, participants("audit", "8"));
        // While the instance is suspended, completing the task throws WFEngineException and the
        // task stays. After activation the same call succeeds.
        engine.getRuntimeService().suspendProcessInstanceById(task.getProcessInstanceId());
        assertThrows(WFEngineException.class, () -> engine.getTaskService().complete(task.getId(), 8L, null));
        engine.getRuntimeService().activateProcessInstanceById(task.getProcessInstanceId());
        engine.getTaskService().complete(task.getId(), 8L, null);
        assertNotNull(executor().execute(commandContext -> commandContext.getHistoricProcessInstanceEntityManager()
                .findById(task.getProcessInstanceId())).getEndTime());
    }

    @Test
    void publishingIsRefusedWithoutTheLicence() {
        ProcessEngine engine = startEngine("1");
        // No model 1 is stored in this test; the repository service's publish is expected to
        // refuse with a WFEngineException carrying the licence error code.
        WFEngineException refused = assertThrows(WFEngineException.class, () -> engine.getRepositoryService().publish(new Long[] {1L}));
        assertEquals("bos.wf.licenseVerifyException", refused.getErrorCode().getCode());
    }
}
