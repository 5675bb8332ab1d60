/*
 * Runs the task-center approval pages against a workflow database and checks what they leave
 * behind. Each test first seeds a task, either by writing the engine's rows directly through
 * saveRunningTask or by deploying and starting a process through EngineRunSupport. It then opens a
 * FormView with a page plugin through the shared HostExample and drives it with scripted commands
 * such as click, set, item and close. Last, it asserts on the view's messages, whether the view
 * closed, and the rows in wf_task, wf_hicomment, wf_participant or wf_hiprocinst. The current user
 * lives in RequestContext and must be set to the task's holder before the page opens. Tests use
 * distinct numeric id bases so their rows don't collide in the shared tables.
 */
package kd.bos.workflow.taskcenter.plugin;

import static kd.bos.workflow.engine.impl.EngineRunSupport.bill;
import static kd.bos.workflow.engine.impl.EngineRunSupport.deploy;
import static kd.bos.workflow.engine.impl.EngineRunSupport.participants;
import static kd.bos.workflow.engine.impl.EngineRunSupport.startEngine;
import static kd.bos.workflow.engine.impl.EngineRunSupport.startProcess;
import static kd.bos.workflow.engine.impl.EngineRunSupport.task;
import static kd.bos.workflow.engine.impl.EngineRunSupport.users;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.UserProp;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.HostExample;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.dynprocess.freeflow.WFAuditTask;
import kd.bos.workflow.engine.dynprocess.freeflow.WFParticipantEntity;
import kd.bos.workflow.engine.dynprocess.freeflow.WFParticipantModel;
import kd.bos.workflow.engine.dynprocess.freeflow.WFProcess;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.taskcenter.plugin.custom.MCenterCustomApprovalPageTpl;
import kd.bos.workflow.taskcenter.plugin.udlayout.WorkflowFloatPageUDPlugin;
import kd.bos.workflow.taskcenter.plugin.udlayout.WorkflowTilePageUDPlugin;

/**
 * A user's running approval task opens on the approval page and on the floating and tile layout pages;
 * submitting "Agree" completes it and ends the process; a reject on a wizard model's approval node
 * returns the bill to its submit node. Feedback given on the page is listed with its users' names. The
 * node's audit points are marked on the page before an approval, and the next handler appointed there
 * gets the next node's task. A joint audit's member agrees on the page. A free flow's approval node offers add sign, transfer
 * and coordinate as its node allows them.
 */
class ApprovalPagePluginNewTest {
    /**
     * A one-node process: start signal, the "audit" node named Approve with a single default
     * decision (number Consent, name Agree, type approve), then end. Other models are made from it
     * by String.replace, so these substrings must stay exactly as written: "\"claim\"",
     * "\"Approve\",", "\"decisionoptions\"" and ",\"defaultdecision\":true". If one changes, that
     * replace silently does nothing and the derived model keeps this one's settings.
     */
    private static final String MODEL = "{\"resourceId\":\"proc1\",\"stencil\":{\"id\":\"BPMNDiagram\"},"
            + "\"properties\":{\"process_id\":\"claim\",\"name\":\"Claim\"},\"childShapes\":["
            + "{\"resourceId\":\"start\",\"stencil\":{\"id\":\"StartSignalEvent\"},\"properties\":{},\"outgoing\":[{\"resourceId\":\"f1\"}]},"
            + "{\"resourceId\":\"f1\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"audit\"}},"
            + "{\"resourceId\":\"audit\",\"stencil\":{\"id\":\"AuditTask\"},\"properties\":{\"name\":\"Approve\",\"decisionoptions\":["
            + "{\"number\":\"Consent\",\"name\":\"Agree\",\"audittype\":\"approve\",\"defaultdecision\":true}]},"
            + "\"outgoing\":[{\"resourceId\":\"f2\"}]},"
            + "{\"resourceId\":\"f2\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"end\"}},"
            + "{\"resourceId\":\"end\",\"stencil\":{\"id\":\"EndNoneEvent\"},\"properties\":{\"name\":\"End\"}}]}";

    /** Approve (a manual audit point; the next handler may be appointed) -> Review (a node of its own participants) -> end. */
    private static final String TWO_NODES = "{\"resourceId\":\"proc2\",\"stencil\":{\"id\":\"BPMNDiagram\"},"
            + "\"properties\":{\"process_id\":\"claim2\",\"name\":\"Claim\"},\"childShapes\":["
            + "{\"resourceId\":\"start\",\"stencil\":{\"id\":\"StartSignalEvent\"},\"properties\":{},\"outgoing\":[{\"resourceId\":\"f1\"}]},"
            + "{\"resourceId\":\"f1\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"audit\"}},"
            + "{\"resourceId\":\"audit\",\"stencil\":{\"id\":\"AuditTask\"},\"properties\":{\"name\":\"Approve\",\"entitynumber\":\"wf_testbill\",\"billsetting\":{\"formkey\":\"wf_testbill\"},\"auditpointmodel\":{\"auditpointwhenmatch\":true,"
            + "\"auditpoints\":[{\"id\":\"p1\",\"type\":\"manualchecks\",\"displayname\":\"Receipts\",\"instruction\":\"look\",\"needmark\":true}]},"
            + "\"allownextpersonsettingmodel\":{\"allownextpersonwhenmatch\":true,\"allownextpersonsetting\":{\"allownextpersonscene\":\"only\"}},"
            + "\"decisionoptions\":[{\"number\":\"Consent\",\"name\":\"Agree\",\"audittype\":\"approve\",\"defaultdecision\":true}]},"
            + "\"outgoing\":[{\"resourceId\":\"f2\"}]},"
            + "{\"resourceId\":\"f2\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"audit2\"}},"
            + "{\"resourceId\":\"audit2\",\"stencil\":{\"id\":\"AuditTask\"},\"properties\":{\"name\":\"Review\",\"entitynumber\":\"wf_testbill\",\"billsetting\":{\"formkey\":\"wf_testbill\"},\"participant\":{\"displayinfo\":\"\"},\"decisionoptions\":["
            + "{\"number\":\"Consent\",\"name\":\"Agree\",\"audittype\":\"approve\",\"defaultdecision\":true}]},"
            + "\"outgoing\":[{\"resourceId\":\"f3\"}]},"
            + "{\"resourceId\":\"f3\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"end\"}},"
            + "{\"resourceId\":\"end\",\"stencil\":{\"id\":\"EndNoneEvent\"},\"properties\":{\"name\":\"End\"}}]}";

    /** A joint audit (one agreeing passes it) -> end. */
    private static final String JOINT = MODEL.replace("\"claim\"", "\"jointpage\"").replace("\"AuditTask\"},\"properties\":{",
            "\"YunzhijiaTask\"},\"properties\":{\"entitynumber\":\"wf_testbill\",\"billsetting\":{\"formkey\":\"wf_testbill\"},"
            + "\"dountersign\":{\"businessModel\":\"passByOne\"},");

    /**
     * The harness prints into an in-memory stream, so its output is kept out of the console and
     * never read. JUnit Jupiter creates a new test instance per method by default, so each test
     * gets its own host.
     */
    private final HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));

    /**
     * Builds a row of the given entity with the given id, then reads the varargs as name/value
     * pairs. An Object[] element is spliced in as its own pairs by the overload below, which lets
     * fixed arrays such as bill and running be shared by several rows. For example, row("wf_task",
     * 7104, bill, running, "executionid", 7107L) sets id, then the four bill pairs, then the two
     * running pairs, then executionid. A trailing name with no value reads past the end and throws
     * ArrayIndexOutOfBoundsException.
     */
    private static DynamicObject row(String entity, long id, Object... values) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        row.set("id", id);
        for (int i = 0; i < values.length; i++) {
            if (values[i] instanceof Object[]) {
                row(row, (Object[]) values[i]);
            } else {
                // The pre-increment consumes the value, so the loop's own i++ lands on the next
                // name.
                row.set((String) values[i], values[++i]);
            }
        }
        return row;
    }

    /**
     * Steps two at a time over flat pairs only; a nested array here would be cast to String and
     * fail.
     */
    private static void row(DynamicObject row, Object[] values) {
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
    }

    /**
     * User b+1 holds task b+4 at node "audit" of the running claim process b+6 (bill b+5), as the
     * engine leaves it: task, participant rows, executions and the process history.
     */
    private static void saveRunningTask(long b) {
        // Pairs shared by the task, both executions and the history row, so all four point at the
        // same instance b+6, definition b+2 and business key b+5. The key is stored as a string,
        // the way the later queries compare it, for example businesskey = "7511".
        Object[] bill = {"processinstanceid", b + 6, "processdefinitionid", b + 2, "businesskey", String.valueOf(b + 5),
            "entitynumber", "wf_testbill"};
        // Flags put on both the task and the executions so the engine sees them as running; the
        // frozen-task test flips the task's active flag to "0" to make the engine refuse it.
        Object[] running = {"active", "1", "suspensionstate", "1"};
        // A system property is JVM-wide, so the flag stays set for every test that runs after this
        // one.
        System.setProperty(WfConfigurationUtil.ENGINESTART, "true");
        // The page resolves the current user from this context, so it must be the holder b+1 or
        // the task would not be the user's to handle.
        RequestContext.create().setUserId(String.valueOf(b + 1));
        // Id layout for base b: user b+1, definition b+2, resource b+3 holding MODEL, task b+4,
        // bill key b+5, instance and root execution b+6, child execution at "audit" b+7, and
        // participant and history participant b+8 and b+9. With b = 7100 the task is 7104, the id
        // each test passes as taskId.
        SaveServiceHelper.save(new DynamicObject[] {
            row("bos_user", b + 1, "enable", "1", "name", "Wang"),
            row("wf_processdefinition", b + 2, "key", "claim", "version", "1", "type", "AuditFlow", "resourceid", b + 3),
            row("wf_resource", b + 3, "data", MODEL),
            row("wf_task", b + 4, bill, running, "executionid", b + 7, "taskdefinitionkey", "audit", "source", "wf",
                "display", "1", "createdate", new Date(), "subject", new LocaleString("Travel claim"),
                "name", new LocaleString("Approve")),
            row("wf_participant", b + 8, "taskid", b + 4, "userid", b + 1, "type", "participant", "createdate", new Date()),
            row("wf_hiparticipant", b + 9, "taskid", b + 4, "userid", b + 1, "type", "participant", "createdate", new Date()),
            row("wf_execution", b + 6, bill, running, "parentid", 0L),
            row("wf_execution", b + 7, bill, running, "parentid", b + 6, "activityid", "audit"),
            row("wf_hiprocinst", b + 6, bill, "startuserid", b + 1)});
    }

    /** The task is gone, the user's comment is stored and the process has ended. */
    private static void assertApproved(long b, String message) {
        // Completing the task deletes its running row, so the task must no longer exist.
        assertFalse(QueryServiceHelper.exists("wf_task", b + 4));
        // queryOne returns a single row, so exactly one comment is expected for task b+4; it must
        // hold the typed message and the holder's id.
        DynamicObject comment = QueryServiceHelper.queryOne("wf_hicomment", "message,userid",
            new QFilter[] {new QFilter("taskid", "=", b + 4)});
        assertEquals(message, comment.getString("message"));
        assertEquals(b + 1, comment.getLong("userid"));
        // MODEL's only node leads straight to end, so completing its task must stamp an end time
        // on the history row of instance b+6.
        assertNotNull(QueryServiceHelper.queryOne("wf_hiprocinst", "endtime",
            new QFilter[] {new QFilter("id", "=", b + 6)}).getDate("endtime"));
    }

    /**
     * The approval page opens on the running task with the node's default decision chosen, and
     * submitting closes it and completes the process.
     */
    @Test
    void approvalPageOpensOnTheTaskAndSubmits() throws Exception {
        saveRunningTask(7100L);
        // The "name:Type" arguments declare controls the page plugin looks up; the quoted taskId
        // is passed exactly as written.
        FormView view = host.openForm(ApprovalPagePluginNew.class.getName(), "taskId=\"7104\"", "type=toHandle",
                "combo_decision:ComboEdit");
        // The combo value joins the decision's name, number and audit type with "_and_": Agree,
        // Consent and approve give "Agree_and_Consent_and_approve". The reject tests set
        // "Reject_and_Reject_and_reject" in the same form.
        assertEquals("Agree_and_Consent_and_approve", view.getModel().getValue("combo_decision"));
        // What the platform has once the bill page inside has loaded, and the empty attachment field.
        view.getPageCache().put("billLoadingEnded", "true");
        view.getModel().setValue("process_attachment", new DynamicObjectCollection());
        view.getModel().setValue(ApprovalPagePluginNew.MSG_APPROVAL, new LocaleString("fine"));
        // One scripted click on the submit button; any validation failure would show up as a
        // message and keep the view open.
        host.run(view, new BufferedReader(new StringReader("click btnsubmit_approval\n")));
        assertEquals(0, view.getMessages().size());
        assertTrue(view.isClosed());
        assertApproved(7100L, "fine");
    }

    /** The custom approval page submits a frozen task: the engine refuses it, and the page stays open with its answer. */
    @Test
    void customApprovalPageStaysOpenWhenTheEngineRefusesTheTask() throws Exception {
        // A fresh engine with its own users and the test bill entity; the bill table is created
        // only if no earlier test has made it.
        startEngine("9775");
        users(9775L);
        bill("Claim");
        DB.execute(DBRoute.workflow, "CREATE TABLE IF NOT EXISTS t_wf_testbill (fid BIGINT NOT NULL PRIMARY KEY, fbillno VARCHAR)");
        // The bill number FZ-14250 saved here is the one the refusal tip must name as failed.
        SaveServiceHelper.save(new DynamicObject[] {row("wf_testbill", 14250L, "billno", "FZ-14250")});
        TaskEntity task = startProcess("14250", "frozenpage", deploy("frozenpage", TWO_NODES.replace("claim2", "frozenpage")),
            participants("audit", "9775", "audit2", "9775"));
        // Clears the task's active flag straight in the table, behind the engine's back, so the
        // engine refuses the task the page submits.
        DB.execute(DBRoute.workflow, "UPDATE t_wf_task SET fisactive = ? WHERE fid = ?", new Object[] {"0", task.getId()});
        FormView view = host.openForm(MCenterCustomApprovalPageTpl.class.getName(), "taskId=" + task.getId(), "type=toHandle",
                "toolbarap:Toolbar");
        // Opening the page may already have posted messages; clearing them leaves only the answer
        // to the approval click.
        view.getMessages().clear();
        host.run(view, new BufferedReader(new StringReader("item toolbarap btn_approval\n")));
        assertFalse(view.isClosed());
        // The tip must name the failed bill by the number saved above, and the view stays open
        // because nothing was completed.
        assertEquals("[tip: 成功处理0个任务，失败1个，已被处理0个。失败的单据：FZ-14250]", view.getMessages().toString());
    }

    /**
     * The floating layout's decision toolbar approves in one click, using the text typed into
     * msg_approval as the comment.
     */
    @Test
    void floatingLayoutDecisionButtonApprovesTheTask() throws Exception {
        saveRunningTask(7200L);
        // The floating layout reads its comment from msg_approval rather than from the key
        // MSG_APPROVAL names, so its text controls and both toolbars are declared up front.
        FormView view = host.openForm(WorkflowFloatPageUDPlugin.class.getName(), "taskId=\"7204\"", "type=toHandle",
                "msg_approval:TextEdit", "rich_msg_approval:RichTextEditor", "approvaldecisiontoolbar:Toolbar",
                "multillinedecisiontoolbar:Toolbar");
        assertEquals(0, view.getMessages().size());
        view.getPageCache().put("billLoadingEnded", "true");
        view.getModel().setValue("msg_approval", new LocaleString("agreed"));
        // The toolbar item's key is the decision number, Consent, not its display name.
        host.run(view, new BufferedReader(new StringReader("item approvaldecisiontoolbar Consent\n")));
        assertEquals(0, view.getMessages().size());
        assertTrue(view.isClosed());
        assertApproved(7200L, "agreed");
    }

    /** Attachments all removed in the floating layout's dialog are neither offered again nor kept with a coordinate reply. */
    @Test
    void floatingLayoutDropsAttachmentsRemovedInTheDialog() throws Exception {
        // Base 14250 puts the task at 14254, the id used by the coordinate rows and queries below.
        saveRunningTask(14250L);
        // Adds a second user as a coordinate participant of the same task, in both the running and
        // the history participant tables.
        SaveServiceHelper.save(new DynamicObject[] {row("bos_user", 9776L, "enable", "1", "name", "Li"),
            row("wf_participant", 9777L, "taskid", 14254L, "userid", 9776L, "type", "coordinate", "createdate", new Date()),
            row("wf_hiparticipant", 9778L, "taskid", 14254L, "userid", 9776L, "type", "coordinate", "createdate", new Date())});
        // The coordinate reply is made by the coordinator, so the current user switches to 9776
        // before the page opens.
        RequestContext.get().setUserId("9776");
        FormView view = host.openForm(WorkflowFloatPageUDPlugin.class.getName(), "taskId=\"14254\"", "type=toHandle",
                "msg_approval:TextEdit", "rich_msg_approval:RichTextEditor", "approvaldecisiontoolbar:Toolbar",
                "multillinedecisiontoolbar:Toolbar", "attachmentnum:Label");
        // One attachment row whose nested fbasedataid object carries the file name, the shape the
        // attachment dialog returns.
        DynamicObjectCollection attachments = new DynamicObjectCollection();
        attachments.add(row("bd_attachment", 9777L, "fbasedataid_id", 9777L,
            "fbasedataid", row("bd_attachment", 9777L, "name", new LocaleString("receipt.pdf"))));
        // The dialog opens twice: it first returns one attachment, then an empty collection, which
        // stands for removing them all. Each time the newest child view is the dialog just opened.
        for (DynamicObjectCollection returned : List.of(attachments, new DynamicObjectCollection())) {
            host.run(view, new BufferedReader(new StringReader("click attachment\n")));
            FormView dialog = view.getChildren().get(view.getChildren().size() - 1);
            dialog.returnDataToParent(returned);
            dialog.close();
        }
        host.run(view, new BufferedReader(new StringReader("click attachment\n")));
        // After everything was removed, the next dialog is opened with no attachmentIds parameter
        // at all, so nothing is offered again.
        assertNull(view.getChildren().get(view.getChildren().size() - 1).getFormShowParameter().getCustomParam("attachmentIds"));
        view.getModel().setValue("msg_approval", new LocaleString("see receipts"));
        host.run(view, new BufferedReader(new StringReader("click btnsubmit_taskcoordinate\n")));
        // The reply is stored as a comment of type coordinate on the task.
        assertTrue(QueryServiceHelper.exists("wf_hicomment", new QFilter[] {new QFilter("taskid", "=", 14254L),
            new QFilter("type", "=", "coordinate")}));
        // No attachment history rows exist for the task, so the removed file was not kept with the
        // reply.
        assertFalse(QueryServiceHelper.exists("wf_hiattachment", new QFilter[] {new QFilter("taskid", "=", 14254L)}));
    }

    /** A reject on the approval node of a model the wizard builds (its decision names the submit node) returns the bill there. */
    @Test
    void aRejectOnAWizardModelsApprovalNodeReturnsTheBillToItsSubmitNode() throws Exception {
        // Here the model comes from the wizard's feature list instead of a JSON diagram, so its
        // nodes and flows are generated by saveModel.
        RepositoryService repository = startEngine("7709").getRepositoryService();
        users(7701L, 7709L);
        bill("Claim");
        SaveServiceHelper.save(new DynamicObject[] {row("wf_testbill", 7711L, "billno", "WZ-7711")});
        ModelEntityImpl model = new ModelEntityImpl();
        model.setKey("wizreject");
        model.setName("Wizard reject");
        model.setType("AuditFlow");
        model.setEntraBill("wf_testbill");
        // Features are listed in flow order: the process header, start, a flow, the user task
        // "submit", a flow, the audit task "check", a flow, and end. On "check", Reject's
        // rejectOptions name "submit" as the node a reject returns to.
        repository.saveModel(model, Map.of("featuresConfig", List.of(Map.of("type", "Process", "number", "wizreject"), "StartSignalEvent",
                "SequenceFlow", Map.of("type", "UserTask", "itemId", "submit", "entityNumber", "wf_testbill", "decisionOptions",
                        List.of(Map.of("number", "submit"))), "SequenceFlow", Map.of("type", "AuditTask", "itemId", "check", "entityNumber",
                        "wf_testbill", "decisionOptions", List.of(Map.of("number", "Consent", "name", "Agree", "auditType", "approve"),
                                Map.of("number", "Reject", "name", "Reject", "auditType", "reject", "rejectOptions", List.of(Map.of("itemId", "submit"))))),
                "SequenceFlow", "EndNoneEvent")));
        TaskService tasks = ProcessEngines.getDefaultProcessEngine().getTaskService();
        // The bill starts at "submit" held by 7709; completing that task moves it to "check", held
        // by 7701, which the page then opens.
        tasks.complete(startProcess("7711", "wizreject", deploy("wizreject", model.getId()), participants("submit", "7709", "check", "7701"))
                .getId(), 7709L, null);
        // The reviewer 7701 must be the current user for the check task to be his to handle.
        RequestContext.get().setUserId("7701");
        FormView view = host.openForm(ApprovalPagePluginNew.class.getName(), "taskId=" + task("7711").getId(), "type=toHandle",
                "combo_decision:ComboEdit");
        view.getPageCache().put("billLoadingEnded", "true");
        view.getModel().setValue("process_attachment", new DynamicObjectCollection());
        view.getModel().setValue(ApprovalPagePluginNew.MSG_APPROVAL, new LocaleString("fix it"));
        // Choosing the reject decision before submitting routes the bill along the reject option
        // rather than the default approval.
        host.run(view, new BufferedReader(new StringReader("set combo_decision \"Reject_and_Reject_and_reject\"\nclick btnsubmit_approval\n")));
        // The process's current task is back at the submit node.
        assertEquals("submit", task("7711").getTaskDefinitionKey());
        // Submitting again must lead back to "check", proving the reject left the normal path
        // intact.
        tasks.complete(task("7711").getId(), 7709L, null);
        assertEquals("check", task("7711").getTaskDefinitionKey());
    }

    /** Opens the approval page of the task with its audit-comment plugin, as the task center does. */
    private static FormView openWithAuditComments(TaskEntity task) {
        // Built by hand instead of through host.openForm because two plugins must be attached
        // before open: the approval page and its audit-comment plugin.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("taskId", String.valueOf(task.getId()));
        parameter.setCustomParam("type", "toHandle");
        // The page is given an empty parent view of its own.
        FormView view = new FormView(parameter, new FormView(new FormShowParameter(), null));
        view.declareControl("combo_decision", ComboEdit.class);
        // The audit-comment plugin draws its list into these two controls, so they must exist
        // before open.
        view.declareControl("icon_comauditcommentlist", Vector.class);
        view.declareControl("label_comauditcommentlist", Label.class);
        view.addPlugin(new ApprovalPagePluginNew());
        view.addPlugin(new ApprovalPageAuditCommentPlugin());
        // Opening runs both plugins' load events, in which the common comment fills in the
        // message.
        view.open();
        return view;
    }

    /** User b+1 opens the approval page on the Approve task of bill b+11 (Review goes to b+2), ready to submit. */
    private FormView openTwoNodeTask(long b, String key) throws Exception {
        // Three users: b+1 approves, b+2 is Review's modeled participant, and b+3 is free to be
        // appointed as the next handler.
        startEngine(String.valueOf(b + 1));
        users(b + 1, b + 2, b + 3);
        bill("Claim");
        DB.execute(DBRoute.workflow, "CREATE TABLE IF NOT EXISTS t_wf_testbill (fid BIGINT NOT NULL PRIMARY KEY, fbillno VARCHAR)");
        // The bos_formmeta row marks wf_testbill as a bill form model, so the page can open it as
        // a bill.
        SaveServiceHelper.save(new DynamicObject[] {row("wf_testbill", b + 11, "billno", "TN-" + (b + 11)),
            row("bos_formmeta", b + 12, "number", "wf_testbill", "modeltype", "BillFormModel")});
        // The key replaces claim2 so each caller deploys its own process definition.
        TaskEntity task = startProcess(String.valueOf(b + 11), key, deploy(key, TWO_NODES.replace("claim2", key)),
                participants("audit", String.valueOf(b + 1), "audit2", String.valueOf(b + 2)));
        RequestContext.get().setUserId(String.valueOf(b + 1));
        // entryentity_nextnode is the card entry that lists the next nodes for appointing a
        // handler.
        FormView view = host.openForm(ApprovalPagePluginNew.class.getName(), "taskId=" + task.getId(), "type=toHandle",
                "combo_decision:ComboEdit", "entryentity_nextnode:CardEntry");
        // With b = 7500 the bill key is "7511", the business key the audit-point test queries.
        view.getPageCache().put("billLoadingEnded", "true");
        view.getModel().setValue("process_attachment", new DynamicObjectCollection());
        view.getModel().setValue(ApprovalPagePluginNew.MSG_APPROVAL, new LocaleString("seen"));
        return view;
    }

    /** The node's manual audit point is listed unconfirmed; an approval is refused until it is marked, and the mark is saved. */
    @Test
    void anApprovalWaitsForTheAuditPointsMarkAndSavesIt() throws Exception {
        FormView view = openTwoNodeTask(7500L, "points");
        host.run(view, new BufferedReader(new StringReader("click btnsubmit_approval\n")));
        // The error names the audit point's display name, Receipts, from TWO_NODES, and the view
        // stays open.
        assertEquals("[error: 请标注审批要点手动检查项：Receipts 的检查结果。]", view.getMessages().toString());
        // Marks the first audit point row as approve, after which the same submit goes through.
        host.run(view, new BufferedReader(new StringReader("set combo_ispass[0] approve\nclick btnsubmit_approval\n")));
        assertTrue(view.isClosed());
        // The mark is saved on the audit point instance of bill 7511.
        assertEquals("approve", QueryServiceHelper.queryOne("wf_auditpointinstance", "checkresult",
                new QFilter[] {new QFilter("businesskey", "=", "7511")}).getString("checkresult"));
    }

    /** The next handler appointed on the page gets the next node's task, and no one else. */
    @Test
    void theNextHandlerAppointedOnThePageGetsTheNextTask() throws Exception {
        FormView view = openTwoNodeTask(7600L, "appoint");
        // The audit point is marked first so the later submit isn't refused; the image opens the
        // next-handler chooser as a child view.
        host.run(view, new BufferedReader(new StringReader("set combo_ispass[0] approve\nclick imageap_showchoosepage\n")));
        // the handler list answers with the users picked for the next node
        host.run(view, new BufferedReader(new StringReader("close " + (view.getChildren().size() - 1)
                + " {\"selecteduser\":{\"audit2\":[\"7603\"]},\"defaultuser\":{\"audit2\":[\"7602\"]}}\nclick btnsubmit_approval\n")));
        // The bill's only open task is now at Review.
        assertEquals("audit2", task("7611").getTaskDefinitionKey());
        // Exactly one participant row exists, for the appointed user, so the default 7602 was not
        // added.
        assertEquals("[7603]", QueryServiceHelper.query("wf_participant", "userid",
                new QFilter[] {new QFilter("taskid", "=", task("7611").getId())}).stream().map(r -> r.getLong("userid")).toList().toString());
    }

    /** An extended button of the node runs its operation on the bill page the approval page holds. */
    @Test
    void anExtendedButtonRunsItsOperationOnTheBillPage() throws Exception {
        // An engine with a single user and a bill entity of its own, separate from wf_testbill.
        startEngine("3301");
        users(3301L);
        // a bill of its own (its table has a bill number), so that its page opens as a bill's page
        DB.execute(DBRoute.workflow, "CREATE TABLE IF NOT EXISTS t_wf_btnbill (fid BIGINT NOT NULL PRIMARY KEY, fbillno VARCHAR)");
        SaveServiceHelper.save(new DynamicObject[] {row("wf_btnbill", 3311L, "billno", "EB-3311"),
            row("bos_formmeta", 3312L, "number", "wf_btnbill", "modeltype", "BillFormModel")});
        // Puts a form config for wf_btnbill in the metadata cache so its bill page can be opened.
        FormMetadataCache.putFormConfig("wf_btnbill", new FormConfig());
        // Adds to the Approve node its entity, bill form key and one extended button, print,
        // displayed everywhere. The extra arguments deploy the model as an AuditFlow bound to
        // wf_btnbill.
        startProcess("3311", "extbtn", deploy("extbtn", MODEL.replace("\"claim\"", "\"extbtn\"").replace("\"Approve\",", "\"Approve\",\"entitynumber\":"
                + "\"wf_btnbill\",\"billsetting\":{\"formkey\":\"wf_btnbill\"},\"btnmodel\":{\"extendbtnswhenmatch\":true,\"extendbtns\":[{\"btnnumber\":"
                + "\"print\",\"btnname\":\"Print\",\"displaytype\":\"all\"}]},"), "AuditFlow", "wf_btnbill", null), participants("audit", "3301"));
        FormView view = host.openForm(ApprovalPagePluginNew.class.getName(), "taskId=" + task("3311").getId(), "type=toHandle",
                "combo_decision:ComboEdit");
        List<String> ran = new ArrayList<>();
        // The approval page keeps the id of the bill page it holds under billPageId; a listener
        // plugin on that page records each operation it runs.
        FormView.findPage(view.getPageCache().get("billPageId")).addPlugin(new AbstractFormPlugin() {
            @Override
            public void afterDoOperation(AfterDoOperationEventArgs e) {
                ran.add(e.getOperateKey());
            }
        });
        // Clicking the print item on the approval page's toolbar must run the operation on the
        // bill page.
        host.run(view, new BufferedReader(new StringReader("item toolbarap print\n")));
        // Print ran exactly once, and no message was raised on the approval page.
        assertEquals("[print]", ran.toString());
        assertEquals("[]", view.getMessages().toString());
    }

    /** A member of a joint audit agrees on the page, its subscribe check box left unchecked; his agreement passes the node. */
    @Test
    void aJointAuditMemberAgreesOnThePage() throws Exception {
        startEngine("7801");
        users(7801L, 7802L);
        bill("Claim");
        DB.execute(DBRoute.workflow, "CREATE TABLE IF NOT EXISTS t_wf_testbill (fid BIGINT NOT NULL PRIMARY KEY, fbillno VARCHAR)");
        SaveServiceHelper.save(new DynamicObject[] {row("wf_testbill", 7811L, "billno", "JA-7811"),
            row("bos_formmeta", 7812L, "number", "wf_testbill", "modeltype", "BillFormModel")});
        // A joint audit of two members; per JOINT, one member's agreement passes the node.
        startProcess("7811", "jointpage", deploy("jointpage", JOINT), participants("audit", "7801,7802"));
        // Each member has a task of his own, so 7801's task is found through his participant row.
        long member = QueryServiceHelper.queryOne("wf_participant", "taskid", new QFilter[] {new QFilter("userid", "=", 7801L)}).getLong("taskid");
        FormView view = host.openForm(ApprovalPagePluginNew.class.getName(), "taskId=" + member, "type=toHandle",
                "combo_decision:ComboEdit", "subscribe:BooleanProp");
        view.getPageCache().put("billLoadingEnded", "true");
        view.getModel().setValue("process_attachment", new DynamicObjectCollection());
        view.getModel().setValue(ApprovalPagePluginNew.MSG_APPROVAL, new LocaleString("agreed"));
        host.run(view, new BufferedReader(new StringReader("click btnsubmit_approval\n")));
        assertTrue(view.isClosed());
        // The instance id is not known here, so the ended process is found by its bill key.
        assertNotNull(QueryServiceHelper.queryOne("wf_hiprocinst", "endtime",
            new QFilter[] {new QFilter("businesskey", "=", "7811")}).getDate("endtime"));
    }

    /** A free flow's approval node allowing add sign, transfer and coordinate (as FreeFlowPlugin sets it): its page offers them, and a transfer there is carried out. */
    @Test
    void aFreeFlowsApprovalPageOffersWhatItsNodeAllowsAndTransfers() throws Exception {
        // The free flow is built in memory as one approval node and passed to the engine
        // serialized as JSON.
        startEngine("9621");
        users(9621L, 9622L);
        bill("Claim");
        WFProcess flow = new WFProcess();
        flow.setEntraBill("wf_testbill");
        WFAuditTask approval = new WFAuditTask(flow);
        // Countersign, transfer and coordinate are allowed on the node, the three options the page
        // must offer.
        approval.setCountersigned(true);
        approval.setAllowTransfer(true);
        approval.setAllowCoordinate(true);
        // A single participant of type person, user 9621, the current user the page opens for.
        WFParticipantEntity person = new WFParticipantEntity();
        person.setType("person");
        person.setValue("9621");
        approval.setParticipant(new WFParticipantModel());
        approval.getParticipant().getParticipant().add(person);
        flow.addNextNode(approval);
        // The free-flow model goes in the process variables. Map.of is immutable, so it is copied
        // into a HashMap, giving the engine a mutable variable map.
        startProcess("9620", "freeflowtpl", "0001", new HashMap<>(Map.of("dynType", "freeflow", "freeflowmodelstr", SerializationUtils.toJsonString(flow))));
        FormView view = host.openForm(ApprovalPagePluginNew.class.getName(), "taskId=" + task("9620").getId(), "type=toHandle", "combo_decision:ComboEdit");
        // The page records the three permissions under these page cache keys, all three "true"
        // here.
        assertEquals("true true true", view.getPageCache().get("allowaddsign") + " " + view.getPageCache().get("isAllowTransfer") + " "
                + view.getPageCache().get("btncoordinate"));
        // The transfer item opens the transfer dialog as the newest child view.
        host.run(view, new BufferedReader(new StringReader("item toolbarap tasktransfer\n")));
        FormView transfer = view.getChildren().get(view.getChildren().size() - 1);
        // The harness does not set up the dialog, so its control, its two fields and its plugin
        // are declared by hand before open.
        transfer.declareControl("transferto", BasedataEdit.class);
        transfer.getDataModel().declareField("transferto", new UserProp());
        transfer.getDataModel().declareField("subscribe", new BooleanProp());
        transfer.addPlugin(new WorkflowTransferTohandleTaskPlugin());
        transfer.open();
        // Picks user 9622 and confirms, carrying out the transfer.
        host.run(transfer, new BufferedReader(new StringReader("set transferto 9622\nclick confirmbtn\n")));
        // The task's participant row now holds 9622, the transfer's target.
        assertEquals(9622L, QueryServiceHelper.queryOne("wf_participant", "userid", new QFilter[] {new QFilter("taskid", "=", task("9620").getId())})
                .getLong("userid"));
    }

    /** The node's common comment, kept in its entity, fills in the approval message on the page and is submitted as it is. */
    @Test
    void theNodesCommonCommentFillsInTheApprovalMessage() throws Exception {
        startEngine("3421");
        users(3421L);
        bill("Claim");
        DB.execute(DBRoute.workflow, "CREATE TABLE IF NOT EXISTS t_wf_testbill (fid BIGINT NOT NULL PRIMARY KEY, fbillno VARCHAR)");
        SaveServiceHelper.save(new DynamicObject[] {row("wf_testbill", 3422L, "billno", "CC-3422"),
            row("bos_formmeta", 3423L, "number", "wf_testbill", "modeltype", "BillFormModel")});
        // the common comment as its base data page keeps it
        DB.execute(DBRoute.workflow, "insert into t_wf_commonauditcommenttree (fid,fnumber,fenable,fdecisiontype) values (?,?,?,?)",
            new Object[] {3424L, "CC-3424", "1", "approve"});
        DB.execute(DBRoute.workflow, "insert into t_wf_commonauditcommenttree_l (fpkid,fid,flocaleid,fname) values (?,?,?,?)",
            new Object[] {"3424", 3424L, "zh_CN", "Receipts checked"});
        // The node's audit-comment model links the Consent decision to base data 3424, so opening
        // the page fills in its name.
        TaskEntity task = startProcess("3422", "commented", deploy("commented", MODEL.replace("claim", "commented").replace("\"decisionoptions\"",
            "\"entitynumber\":\"wf_testbill\",\"billsetting\":{\"formkey\":\"wf_testbill\"},\"auditcommentmodel\":{\"auditcommentwhenmatch\":true,\"auditcomments\":[{\"decision\":\"Consent\",\"basedataid\":3424}]},\"decisionoptions\"")),
            participants("audit", "3421"));
        FormView view = openWithAuditComments(task);
        // The message field holds the common comment's text before the user types anything.
        assertEquals("Receipts checked", view.getModel().getValue(ApprovalPagePluginNew.MSG_APPROVAL).toString());
        view.getPageCache().put("billLoadingEnded", "true");
        view.getModel().setValue("process_attachment", new DynamicObjectCollection());
        // Submitting with the filled-in text is enough to close the page.
        host.run(view, new BufferedReader(new StringReader("click btnsubmit_approval\n")));
        assertTrue(view.isClosed());
    }

    /** A reject decision picked on the page gets its own comment, not the decision-free default meant for approving ones. */
    @Test
    void aRejectsOwnCommentIsNotReplacedByTheApprovalDefault() throws Exception {
        startEngine("9771");
        users(9771L);
        bill("Claim");
        DB.execute(DBRoute.workflow, "CREATE TABLE IF NOT EXISTS t_wf_testbill (fid BIGINT NOT NULL PRIMARY KEY, fbillno VARCHAR)");
        // the setting under which the page fills in the comment of every decision the user picks
        SaveServiceHelper.save(new DynamicObject[] {row("wf_testbill", 14230L, "billno", "CC-14230"),
            row("bos_formmeta", 14231L, "number", "wf_testbill", "modeltype", "BillFormModel"),
            row("bos_appparameter", 9774L, "appid", "a479ec06000000ac", "orgid", 0L, "key", "ignoredefaultadvice", "value", true)});
        // Two common comments without a decision type: 9772 and 9773.
        for (Object[] comment : new Object[][] {{9772L, "Fine"}, {9773L, "Receipts missing"}}) {
            DB.execute(DBRoute.workflow, "insert into t_wf_commonauditcommenttree (fid,fnumber,fenable) values (?,?,?)",
                new Object[] {comment[0], "CC-" + comment[0], "1"});
            DB.execute(DBRoute.workflow, "insert into t_wf_commonauditcommenttree_l (fpkid,fid,flocaleid,fname) values (?,?,?,?)",
                new Object[] {String.valueOf(comment[0]), comment[0], "zh_CN", comment[1]});
        }
        // Comment 9772 is the decision-free default (defaudit) and 9773 belongs to Reject. The
        // last replace adds a Reject decision after the default one.
        TaskEntity task = startProcess("14230", "rejectcomment", deploy("rejectcomment", MODEL.replace("claim", "rejectcomment").replace("\"decisionoptions\"",
            "\"entitynumber\":\"wf_testbill\",\"billsetting\":{\"formkey\":\"wf_testbill\"},\"auditcommentmodel\":{\"auditcommentwhenmatch\":true,\"auditcomments\":["
            + "{\"defaudit\":true,\"basedataid\":9772},{\"decision\":\"Reject\",\"basedataid\":9773}]},\"decisionoptions\"").replace("\"defaultdecision\":true}",
            "\"defaultdecision\":true},{\"number\":\"Reject\",\"name\":\"Reject\",\"audittype\":\"reject\"}")), participants("audit", "9771"));
        // The app parameter row is shared by every later test, so finally deletes it even when the
        // assertion fails.
        try {
            FormView view = openWithAuditComments(task);
            // Only the decision changes; the message refill has to follow that change.
            host.run(view, new BufferedReader(new StringReader("set combo_decision \"Reject_and_Reject_and_reject\"\n")));
            // The message holds Reject's own comment, 9773, not the default 9772.
            assertEquals("Receipts missing", view.getModel().getValue(ApprovalPagePluginNew.MSG_APPROVAL).toString());
        } finally {
            DB.execute(DBRoute.workflow, "DELETE FROM t_bos_appparameter WHERE fid = ?", new Object[] {9774L});
        }
    }

    /**
     * The tile layout refuses to submit with no decision chosen, then approves once one is set.
     */
    @Test
    void tileLayoutAsksForADecisionBeforeItApproves() throws Exception {
        saveRunningTask(7300L);
        FormView view = host.openForm(WorkflowTilePageUDPlugin.class.getName(), "taskId=\"7304\"", "type=toHandle",
                "msg_approval:TextEdit", "rich_msg_approval:RichTextEditor");
        view.getPageCache().put("billLoadingEnded", "true");
        // The tile layout keeps its attachments in attachmentpanelap rather than
        // process_attachment.
        view.getModel().setValue("attachmentpanelap", new DynamicObjectCollection());
        view.getModel().setValue("msg_approval", new LocaleString("tiled"));
        // Clears the preselected default decision so the first submit has none.
        view.getModel().setValue("designradiogroupfield", null);
        host.run(view, new BufferedReader(new StringReader("click submit_button\n")));
        // The first submit is refused with a tip, and the task stays open.
        assertEquals("[tip: 未选中决策项，请检查]", view.getMessages().toString());
        // The radio group takes the decision number, Consent; with it set, the same submit closes
        // the page.
        host.run(view, new BufferedReader(new StringReader("set designradiogroupfield Consent\nclick submit_button\n")));
        assertTrue(view.isClosed());
        assertApproved(7300L, "tiled");
    }

    /** The tile layout opens on a node none of whose decisions is the default, with no decision chosen. */
    @Test
    void tileLayoutOpensWithNoDecisionWhereNoneIsTheDefault() throws Exception {
        saveRunningTask(14260L);
        // Saves resource 14263 again with MODEL minus its defaultdecision flag, so no decision on
        // the node is the default.
        SaveServiceHelper.save(new DynamicObject[] {row("wf_resource", 14263L, "data", MODEL.replace(",\"defaultdecision\":true", ""))});
        FormView view = host.openForm(WorkflowTilePageUDPlugin.class.getName(), "taskId=\"14264\"", "type=toHandle",
                "msg_approval:TextEdit", "rich_msg_approval:RichTextEditor");
        // Opening with no default decision raises no message.
        assertEquals("[]", view.getMessages().toString());
        assertNull(view.getModel().getValue("designradiogroupfield"));
    }

    /**
     * Feedback from two users is listed newest first, each row showing its author's name.
     */
    @Test
    void feedbackOfTwoUsersShowsWithTheirNames() throws Exception {
        // The holder 7401 writes the first feedback.
        saveRunningTask(7400L);
        // users' names are multi-language texts, as the platform keeps them
        SaveServiceHelper.save(new DynamicObject[] {row("bos_user", 7401L, "enable", "1", "name", new LocaleString("Wang")),
            row("bos_user", 7410L, "enable", "1", "name", new LocaleString("Li"))});
        FormView view = host.openForm(ApprovalPagePluginNew.class.getName(), "taskId=\"7404\"", "type=toHandle",
                "combo_decision:ComboEdit");
        // The feedback text goes in msg_feedback, separate from the approval message.
        view.getModel().setValue("msg_feedback", new LocaleString("Receipts?"));
        host.run(view, new BufferedReader(new StringReader("click btnsubmit_feedback\n")));
        Thread.sleep(2); // the list is newest first, so the second feedback must not share the first one's millisecond
        // The second feedback comes from user 7410.
        RequestContext.get().setUserId("7410");
        view.getModel().setValue("msg_feedback", new LocaleString("Attached"));
        host.run(view, new BufferedReader(new StringReader("click btnsubmit_feedback\n")));
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity_feedback");
        // Row 0 is the later user's feedback and row 1 the holder's, each with its user's name.
        assertEquals("Li Wang", rows.get(0).getString("textfield_feedbackname") + " " + rows.get(1).getString("textfield_feedbackname"));
    }

    /** A reject with no node to go back to opens the mobile deal page on its pending label. */
    @Test
    void theMobileDealPageOfARejectWithNoTargetNodeShowsItPending() throws Exception {
        // The instance and definition ids follow base 14210's layout: 14216 and 14212.
        saveRunningTask(14210L);
        // The next-node map has an empty node list, the reject with no target node.
        FormView view = host.openForm(ApprovalDealPageMobilePluginNew.class.getName(), "auditType=reject", "auditNumber=Consent",
                "processDefinitionId=\"14212\"", "processInstanceId=\"14216\"", "taskdefinitionkey=audit", "isYunzhijiaTask=false",
                "isBackToBackVote=false", "getNextNodeMap={\"isShowHref\":false,\"nextNodeMapList\":[]}", "entryentity_reject:CardEntry");
        // The mobile deal page shows the pending label's text.
        assertEquals("待定", ((Label) view.getControl("labelap_todo_reject")).getText());
    }

    /** A reject whose next-node map names no node opens the mobile opinion page. */
    @Test
    void theMobileOpinionPageOfARejectWithNoTargetNodeOpens() throws Exception {
        // Same layout with base 14220: instance 14226, definition 14222.
        saveRunningTask(14220L);
        FormView view = host.openForm(ApprovalOpinionDetailMobPlugin.class.getName(), "auditType=reject", "auditNumber=Consent",
                "processDefinitionId=\"14222\"", "processInstanceId=\"14226\"", "taskdefinitionkey=audit",
                "getNextNodeMap={\"nextNodeMapList\":[]}");
        // The page opens with no message.
        assertEquals("[]", view.getMessages().toString());
    }

    /** Dynamic participants of a node whose user ids are all empty are left out, not sent again as the node before's. */
    @Test
    void dynamicParticipantsLeaveOutANodeWithOnlyEmptyUserIds() {
        // Two nodes: audit with user id 7 and audit2 whose only user id is an empty string.
        List<DynamicParticipateModel> models = new ArrayList<>();
        for (Object[] node : new Object[][] {{"audit", List.of(7L)}, {"audit2", List.of("")}}) {
            DynamicParticipateModel model = new DynamicParticipateModel();
            model.setNodeId((String) node[0]);
            // The ids are copied into an ArrayList so the model holds a mutable list rather than
            // the immutable List.of.
            model.setUserIds(new ArrayList<>((List<?>) node[1]));
            models.add(model);
        }
        Map<String, Object> variables = new HashMap<>();
        // addDynParticipant writes the models into variables under dynParticipant as a JSON
        // string.
        new MCenterCustomApprovalPageTpl().addDynParticipant(models, variables);
        // Only audit remains, its ids joined into the string "7"; audit2 is dropped rather than
        // given audit's ids.
        assertEquals("[{\"nodeId\":\"audit\",\"userIds\":\"7\"}]", variables.get("dynParticipant"));
    }
}
