/*
 * Drives the workflow service through HostExample's string-based service calls and through the
 * engine's command executor. The first test shows the switch in the ENGINESTART system property:
 * with it cleared, the comment query answers null; with it set, a saved comment is read back as a
 * row. The second test saves a comment with a step and checks that the comment manager's
 * calculateStep sees it. System properties are process-wide, so each test sets the switch itself
 * instead of depending on the other's order.
 */
package kd.bos.workflow.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.HostExample;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityImpl;
import kd.bos.workflow.service.WorkflowService;

/** The engine starts behind the workflow service once it is configured, and its task service writes and reads comments. */
class WorkflowServiceImplTest {
    /**
     * The host writes its output into an in-memory stream, so nothing reaches the console.
     */
    private final HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));

    @Test
    void engineStartsOnceConfiguredAndTheServiceWritesAndReadsComments() throws Exception {
        WorkflowServiceImpl service = (WorkflowServiceImpl) ServiceFactory.getService(WorkflowService.class);
        System.clearProperty(WfConfigurationUtil.ENGINESTART);
        // Arguments are passed as JSON array text; with the switch cleared, the call returns null
        // rather than an empty collection.
        assertNull(host.callService("WorkflowService", "getCommentsByTaskId", "[4711]"));

        System.setProperty(WfConfigurationUtil.ENGINESTART, "true");
        CommentEntity comment = new CommentEntityImpl();
        comment.setTaskId(4711L);
        comment.setUserId(7L);
        comment.setType("comment");
        // Only task, user and type are set; the row read back below is found by task id 4711.
        service.addComment(comment);

        DynamicObjectCollection rows = (DynamicObjectCollection) host.callService("WorkflowService", "getCommentsByTaskId", "[4711]");
        assertEquals(1, rows.size());
        // The user id set through setUserId is read back from the row's "userid" field.
        assertEquals(7L, rows.get(0).getLong("userid"));
    }

    @Test
    void aCommentSavedThroughTheOrmIsSeenByTheStepSql() {
        // The switch is set before the service is fetched, so this test does not rely on the first
        // test having run.
        System.setProperty(WfConfigurationUtil.ENGINESTART, "true");
        WorkflowServiceImpl service = (WorkflowServiceImpl) ServiceFactory.getService(WorkflowService.class);
        CommentEntity comment = new CommentEntityImpl();
        comment.setTaskId(4712L);
        comment.setProcessInstanceId(815L);
        comment.setStep(12);
        service.addComment(comment);

        CommandExecutor executor = ((ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine()
                .getProcessEngineConfiguration()).getCommandExecutor();
        // calculateStep runs inside a command context; with one saved comment at step 12 for
        // process instance 815, it returns 13.
        int step = executor.execute(commandContext -> commandContext.getCommentEntityManager().calculateStep(815L));
        assertEquals(13, step);
    }
}
