/*
 * Tests suspending, revoking, activating and force terminating process instances, both from the
 * instance list and through WorkflowService. Most tests deploy the one-user-node PLAIN flow and
 * start it for a test bill with a chosen participant. They act through the list's toolbar or the
 * service, then read the instance's suspensionstate through state: "1" for a running instance and
 * "2" for a suspended one. billOnItsPage opens a task's bill as its handler would, through the
 * to-do list, so that submits run the bill page's own checks. It switches the context user to 7
 * and back to 1, so it must be called with the admin signed in.
 */
package kd.bos.workflow.monitor.plugin;

import static kd.bos.workflow.engine.impl.EngineRunSupport.bill;
import static kd.bos.workflow.engine.impl.EngineRunSupport.deploy;
import static kd.bos.workflow.engine.impl.EngineRunSupport.participants;
import static kd.bos.workflow.engine.impl.EngineRunSupport.row;
import static kd.bos.workflow.engine.impl.EngineRunSupport.startEngine;
import static kd.bos.workflow.engine.impl.EngineRunSupport.startProcess;
import static kd.bos.workflow.engine.impl.EngineRunSupport.task;
import static kd.bos.workflow.engine.impl.EngineRunSupport.users;
import static kd.bos.workflow.form.PageRunSupport.signInAsAdmin;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertLinesMatch;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Toolbar;
import kd.bos.host.HostExample;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.component.ApprovalRecord;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.taskcenter.plugin.ApprovalBillPlugin;
import kd.bos.workflow.taskcenter.plugin.data.WorkflowTCToHandlePlugin;

class WorkflowProcessInstancePluginTest {
    /**
     * Host output is kept in memory and never printed.
     */
    private final HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));

    @Test
    void runningInstanceIsListedAndSuspended() throws Exception {
        signInAsAdmin();
        // The first row is an active AuditFlow instance with suspension state "1" and bill number
        // BX-1.
        DB.execute(DBRoute.workflow, "insert into t_wf_execution (fid,fprocinstid,fisscope,fisactive,fprocesstype,"
                + "fbillno,fsuspensionstate) values (?,?,?,?,?,?,?)",
                new Object[] {7401L, 7401L, "1", "1", "AuditFlow", "BX-1", "1"});
        // The second row is a BizFlow instance without the active flag or a suspension state.
        DB.execute(DBRoute.workflow, "insert into t_wf_execution (fid,fprocinstid,fisscope,fprocesstype) values (?,?,?,?)",
                new Object[] {7402L, 7402L, "1", "BizFlow"});
        ListView view = (ListView) host.openForm(WorkflowProcessInstancePlugin.class.getName(), "billFormId=wf_execution");
        // Only the first row is listed; the BizFlow row does not appear.
        assertEquals(Collections.singletonList(7401L), view.getRowKeys());
        // Suspend asks for confirmation, so the script answers it with Yes.
        host.run(view, new BufferedReader(new StringReader("selectpk 7401\nitem toolbarap suspend\nconfirm Yes\n")));
        // After the confirmed suspend the instance's state reads "2".
        assertEquals("2", QueryServiceHelper.queryOne("wf_execution", "suspensionstate",
                new QFilter[] {new QFilter("id", "=", 7401L)}).getString("suspensionstate"));
    }

    /** start -> u9 (a plain user node of the bill, handled by its submit on the bill handling page) -> end */
    private static final String PLAIN = "{\"resourceId\":\"proc1\",\"stencil\":{\"id\":\"BPMNDiagram\"},"
            + "\"properties\":{\"process_id\":\"plainsuspend\",\"name\":\"PlainSuspend\"},\"childShapes\":["
            + "{\"resourceId\":\"start\",\"stencil\":{\"id\":\"StartSignalEvent\"},\"properties\":{},\"outgoing\":[{\"resourceId\":\"f1\"}]},"
            + "{\"resourceId\":\"f1\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"u9\"}},"
            + "{\"resourceId\":\"u9\",\"stencil\":{\"id\":\"UserTask\"},\"properties\":{\"entityNumber\":\"wf_testbill\","
            + "\"billSetting\":{\"formKey\":\"\"},\"decisionOptions\":[{\"number\":\"submit\",\"name\":\"Submit\"}],\"processingPage\":\"wf_approvalbill\",\"processingMobilePage\":\"wf_approvalbill_mob\"},\"outgoing\":[{\"resourceId\":\"f2\"}]},"
            + "{\"resourceId\":\"f2\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"end\"}},"
            + "{\"resourceId\":\"end\",\"stencil\":{\"id\":\"EndNoneEvent\"},\"properties\":{}}]}";

    /** The bill's form on the bill handling page that the task's to-do (of user 7) opens. */
    private FormView billOnItsPage(long taskId) throws Exception {
        // The to-do list shows the tasks of the context user, so it runs as user 7, the
        // participant of u9.
        RequestContext.get().setUserId("7");
        ListView todo = (ListView) host.openForm(WorkflowTCToHandlePlugin.class.getName());
        // The link is clicked on the task's row index in the refreshed list; if the task is not
        // listed, indexOf gives -1.
        host.run(todo, new BufferedReader(new StringReader("refresh\nlistlink subject " + todo.getRowKeys().indexOf(taskId) + "\n")));
        // The bill handling page opened by the link is the newest child of the to-do list's parent
        // view.
        FormView page = ((FormView) todo.getParentView()).getChildren().get(((FormView) todo.getParentView()).getChildren().size() - 1);
        // The three controls are declared with their types before the plugin is added and the page
        // is opened.
        page.declareControl("floatmenu", Toolbar.class);
        page.declareControl("tabap", Tab.class);
        page.declareControl("approvalrecordap", ApprovalRecord.class);
        page.addPlugin(new ApprovalBillPlugin());
        page.open();
        // The admin user is restored, so the list actions that follow run as user 1.
        RequestContext.get().setUserId("1");
        // The bill form is the first child the handling page opens.
        return page.getChildren().get(0);
    }

    /** After the list's suspend the bill page refuses the task's submit; after the list's revoke the submit ends the bill. */
    @Test
    void aSuspendedInstancesTaskIsNotSubmittedOnTheBillPageUntilTheRevoke() throws Exception {
        signInAsAdmin();
        startEngine("1");
        // User 7 must exist to be the participant of u9.
        users(7L);
        bill("Claim");
        // The form meta registers wf_testbill as a bill form, and bill 7412 is the bill the
        // process starts for.
        SaveServiceHelper.save(new DynamicObject[] {row("bos_formmeta", 7411L, "number", "wf_testbill", "modeltype", "BillFormModel"),
            row("wf_testbill", 7412L, "billno", "PL-7412")});
        Long taskId = startProcess("7412", "plainsuspend", deploy("plainsuspend", PLAIN), participants("u9", "7")).getId();
        // One selection line serves both the suspend and the revoke scripts.
        String selected = "selectpk " + task("7412").getProcessInstanceId() + "\n";
        ListView list = (ListView) host.openForm(WorkflowProcessInstancePlugin.class.getName(), "billFormId=wf_execution");
        host.run(list, new BufferedReader(new StringReader(selected + "item toolbarap suspend\nconfirm Yes\n")));
        FormView bill = billOnItsPage(taskId);
        bill.invokeOperation("submit");
        // The submit is refused with the bill page's error for a suspended task, and no other
        // message.
        assertEquals("[error: 该任务为挂起状态，不能提交，请稍后再试或联系管理员解决！]", bill.getMessages().toString());
        // The task of bill 7412 is unchanged, so the refused submit did not move the instance.
        assertEquals(taskId, task("7412").getId());
        // The revoke is clicked without a confirmation line.
        host.run(list, new BufferedReader(new StringReader(selected + "item toolbarap barrevokesuspend\n")));
        // A fresh bill page is opened, so the submit runs against the instance's state after the
        // revoke.
        billOnItsPage(taskId).invokeOperation("submit");
        // The submit completed u9 and the instance reached end, so the bill has no task left.
        assertNull(task("7412"));
    }

    /** The list neither suspends nor force terminates a bill whose move after its node failed and waits for its retry. */
    @Test
    void aBillWhoseMoveWaitsForItsRetryIsNeitherSuspendedNorForceTerminatedByTheList() throws Exception {
        signInAsAdmin();
        startEngine("1");
        users(7L);
        bill("Claim");
        // the flow out of u9 reads a value the bill lacks: the move fails and its job waits for the retry
        String version = deploy("retrysuspend", PLAIN.replace("plainsuspend", "retrysuspend").replace("\"properties\":{},\"target\":{\"resourceId\":\"end\"}",
            "\"properties\":{\"conditionalrule\":{\"expression\":\"${amount > 100}\"}},\"target\":{\"resourceId\":\"end\"}"));
        TaskEntity retrying = startProcess("9902", "retrysuspend", version, participants("u9", "7"));
        // Completing u9 starts the move over the failing flow, which leaves the instance waiting
        // for the retry.
        ProcessEngines.getDefaultProcessEngine().getTaskService().complete(retrying.getId(), 7L, null);
        ListView list = (ListView) host.openForm(WorkflowProcessInstancePlugin.class.getName(), "billFormId=wf_execution");
        // Suspend and force terminate (feiqi) are clicked one after the other on the same selected
        // instance.
        host.run(list, new BufferedReader(new StringReader("selectpk " + retrying.getProcessInstanceId() + "\nitem toolbarap suspend\nitem toolbarap feiqi\n")));
        // Each click gives its own retry tip, in click order. The first pattern escapes the
        // bracket before the bill number and ends with a space.
        assertLinesMatch(Arrays.asList("tip: 单据编号为：\\[.*]的流程实例正在重试中，请稍后再试。 ", "tip: 该流程实例正在重试，请稍后再试。"), list.getMessages());
        // The state is still "1", so neither action changed the instance.
        assertEquals("1", state(retrying));
        // ended by the engine, so that no later acquisition runs its job
        ProcessEngines.getDefaultProcessEngine().getManagementService().abandonProInstance(retrying.getProcessInstanceId());
    }

    /**
     * Reads the suspension state from the execution row whose id is the task's process instance
     * id.
     */
    private static String state(TaskEntity task) {
        return QueryServiceHelper.queryOne("wf_execution", "suspensionstate",
                new QFilter[] {new QFilter("id", "=", task.getProcessInstanceId())}).getString("suspensionstate");
    }

    /** Suspending by a user holds only the bill waiting on that user, which the list shows without its revoke; activating by the user lets it end. */
    @Test
    void aBillSuspendedByTheUserItWaitsOnIsListedWithoutItsRevokeAndEndsOnceActivated() throws Exception {
        signInAsAdmin();
        startEngine("1");
        users(7431L, 7432L);
        bill("Claim");
        SaveServiceHelper.save(new DynamicObject[] {row("bos_formmeta", 7433L, "number", "wf_testbill", "modeltype", "BillFormModel"),
            row("wf_testbill", 7434L, "billno", "PL-7434"), row("wf_testbill", 7435L, "billno", "PL-7435")});
        String version = deploy("plainsuspend", PLAIN);
        // Both bills run the same version but wait on different users, so the user suspension can
        // be told apart.
        TaskEntity waiting = startProcess("7434", "plainsuspend", version, participants("u9", "7431"));
        TaskEntity other = startProcess("7435", "plainsuspend", version, participants("u9", "7432"));
        WorkflowService service = ServiceFactory.getService(WorkflowService.class);
        // Suspending by user 7431, with the reason "left", must hold only the bill waiting on that
        // user.
        service.suspendProcessInstanceByUserId(7431L, new LocaleString("left"));
        assertEquals("2", state(waiting));
        assertEquals("1", state(other));
        ListView list = (ListView) host.openForm(WorkflowProcessInstancePlugin.class.getName(), "billFormId=wf_execution");
        // The instance is selected and row 0 is clicked, so the toolbar reflects that row.
        host.run(list, new BufferedReader(new StringReader("selectpk " + waiting.getProcessInstanceId() + "\nlistrow 0\n")));
        // An instance suspended by its user cannot be revoked from the list.
        assertFalse(list.isEnable("barrevokesuspend"));
        service.activateProcessInstanceByUserId(7431L);
        // Both tasks are completed by their own participants after the activation.
        ProcessEngines.getDefaultProcessEngine().getTaskService().complete(waiting.getId(), 7431L, null);
        ProcessEngines.getDefaultProcessEngine().getTaskService().complete(other.getId(), 7432L, null);
        // Only the ending of bill 7434 is asserted; it proves the activation let its instance
        // continue.
        assertNull(task("7434"));
    }

    /** A task saved without a suspension state is active: suspending by its user holds its bill. */
    @Test
    void aBillWhoseTaskWasSavedWithoutAStateIsSuspendedByTheUserItWaitsOn() throws Exception {
        signInAsAdmin();
        startEngine("1");
        users(9716L);
        bill("Claim");
        SaveServiceHelper.save(new DynamicObject[] {row("bos_formmeta", 14070L, "number", "wf_testbill", "modeltype", "BillFormModel"),
            row("wf_testbill", 14071L, "billno", "PL-14071")});
        TaskEntity waiting = startProcess("14071", "plainsuspend", deploy("plainsuspend", PLAIN), participants("u9", "9716"));
        // Clearing the task's suspension state to NULL stands for a task saved without one.
        DB.execute(DBRoute.workflow, "UPDATE t_wf_task SET fsuspensionstate = NULL WHERE fid = ?", new Object[] {waiting.getId()});
        // Suspending by the user still reaches this task, so a NULL state counts as active.
        ServiceFactory.getService(WorkflowService.class).suspendProcessInstanceByUserId(9716L, new LocaleString("left"));
        assertEquals("2", state(waiting));
        ServiceFactory.getService(WorkflowService.class).activateProcessInstanceByUserId(9716L);
        // Activating by the user brings the instance back to "1".
        assertEquals("1", state(waiting));
    }

    /** Activating by a user lifts only the suspensions by that user: a bill of his the administrator suspended waits for its revoke. */
    @Test
    void activatingByTheUserLeavesTheBillTheAdministratorSuspendedToItsRevoke() throws Exception {
        signInAsAdmin();
        startEngine("1");
        users(7441L);
        bill("Claim");
        SaveServiceHelper.save(new DynamicObject[] {row("bos_formmeta", 7443L, "number", "wf_testbill", "modeltype", "BillFormModel"),
            row("wf_testbill", 7444L, "billno", "PL-7444"), row("wf_testbill", 7445L, "billno", "PL-7445")});
        String version = deploy("plainsuspend", PLAIN);
        WorkflowService service = ServiceFactory.getService(WorkflowService.class);
        // This bill is started before the user suspension, so that suspension holds it.
        TaskEntity byUser = startProcess("7444", "plainsuspend", version, participants("u9", "7441"));
        service.suspendProcessInstanceByUserId(7441L, new LocaleString("left"));
        // This bill is started after the user suspension with the same participant; only the
        // administrator's suspend by instance id holds it.
        TaskEntity byAdmin = startProcess("7445", "plainsuspend", version, participants("u9", "7441"));
        service.suspendProcessInstanceByProcessInstanceId(byAdmin.getProcessInstanceId());
        // Activating by user 7441 lifts only the suspension made by that user.
        service.activateProcessInstanceByUserId(7441L);
        assertEquals("1", state(byUser));
        // The bill the administrator suspended stays at "2" until its revoke.
        assertEquals("2", state(byAdmin));
        // The revoke lets the administrator-suspended bill continue, so completing its task below
        // ends it.
        service.revokeSuspendProcessInstancesByIds(byAdmin.getProcessInstanceId());
        ProcessEngines.getDefaultProcessEngine().getTaskService().complete(byUser.getId(), 7441L, null);
        ProcessEngines.getDefaultProcessEngine().getTaskService().complete(byAdmin.getId(), 7441L, null);
        // Bill 7445's task is gone, so the revoked instance ran to its end.
        assertNull(task("7445"));
    }
}
