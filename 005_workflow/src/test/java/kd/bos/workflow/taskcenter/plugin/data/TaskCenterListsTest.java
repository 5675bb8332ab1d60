/*
 * Runs workflow processes end to end and checks what the task center lists show each user.
 * EngineRunSupport starts the engine as a given user, registers users, saves bill rows, deploys
 * JSON process models and starts processes. The tests then open the handled, applied, to-apply and
 * to-do list plugins as particular users and compare row keys or page-row texts. Every list reads
 * the current request user, so each list must be opened after the matching `as` call. The `node`
 * helper builds the fork and joint models, and `presentAssignees` gathers the present-handler text
 * a bill shows in two lists. Each test uses its own ids for users, bills and processes.
 */
package kd.bos.workflow.taskcenter.plugin.data;

import static kd.bos.workflow.engine.impl.EngineRunSupport.bill;
import static kd.bos.workflow.engine.impl.EngineRunSupport.deploy;
import static kd.bos.workflow.engine.impl.EngineRunSupport.participants;
import static kd.bos.workflow.engine.impl.EngineRunSupport.row;
import static kd.bos.workflow.engine.impl.EngineRunSupport.startEngine;
import static kd.bos.workflow.engine.impl.EngineRunSupport.startProcess;
import static kd.bos.workflow.engine.impl.EngineRunSupport.users;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.host.HostExample;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.query.PageRowCacheUtils;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.component.WFNavigationBar;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.task.center.util.NavigationTreeNode;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.taskcenter.plugin.ApprovalPagePluginNew;
import kd.bos.workflow.taskcenter.plugin.MessageCenterPlugin;
import kd.bos.workflow.taskcenter.plugin.MsgCenterSideBarPlugin;
import kd.svc.control.events.HomePageSideBarEvent;

/** Processes started and handled on the approval page reach the handled, applied and in-progress lists and the message center. */
class TaskCenterListsTest {
    /**
     * A one-node process "lists": start, then audit node "Approve" on wf_testbill with person
     * 7301, page wf_approvalpage_bac and a default Consent decision, then end. Other tests derive
     * variants with String.replace on "\"lists\"", "7301", "AuditTask", "wf_approvalpage_bac" and
     * "\"Consent\"". Each of these must occur only where it is meant to change.
     */
    private static final String MODEL = "{\"resourceId\":\"p\",\"stencil\":{\"id\":\"BPMNDiagram\"},\"properties\":{\"process_id\":\"lists\"},"
            + "\"childShapes\":[{\"resourceId\":\"start\",\"stencil\":{\"id\":\"StartSignalEvent\"},\"properties\":{},\"outgoing\":[{\"resourceId\":\"f1\"}]},"
            + "{\"resourceId\":\"f1\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"audit\"}},"
            + "{\"resourceId\":\"audit\",\"stencil\":{\"id\":\"AuditTask\"},\"properties\":{\"name\":\"Approve\",\"billsetting\":{\"formkey\":\"wf_testbill\"},"
            + "\"participant\":{\"participant\":[{\"type\":\"person\",\"value\":\"7301\"}]},\"processingpage\":\"wf_approvalpage_bac\",\"decisionoptions\":"
            + "[{\"number\":\"Consent\",\"name\":\"Agree\",\"audittype\":\"approve\",\"defaultdecision\":true}]},\"outgoing\":[{\"resourceId\":\"f2\"}]},"
            + "{\"resourceId\":\"f2\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"end\"}},"
            + "{\"resourceId\":\"end\",\"stencil\":{\"id\":\"EndNoneEvent\"},\"properties\":{}}]}";

    /**
     * Host output is discarded.
     */
    private final HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));

    /**
     * Changes the user of the existing request context rather than creating one. Lists, pages and
     * engine calls made afterwards act as this user.
     */
    private static void as(long user) {
        RequestContext.get().setUserId(String.valueOf(user));
    }

    /** User 7301 approves bills started by 7309; the list and its links as the user sees them. */
    private ListView list(long user, Class<?> plugin, List<Long> rows) throws Exception {
        // The user switches before the list opens, because the list loads its rows for the current
        // user.
        as(user);
        ListView view = (ListView) host.openForm(plugin.getName());
        // The script refreshes the list and then follows the subject link of row 0, which opens
        // the approval page as a child of the list's parent view.
        host.run(view, new BufferedReader(new StringReader("refresh\nlistlink subject 0\n")));
        assertEquals(rows, view.getRowKeys());
        assertEquals(0, view.getMessages().size());
        // The linked page is the parent view's first child. It gets the approval page plugin by
        // hand and is opened, and it must raise no message.
        FormView page = ((FormView) view.getParentView()).getChildren().get(0);
        page.addPlugin(new ApprovalPagePluginNew());
        page.open();
        assertEquals(0, page.getMessages().size());
        return view;
    }

    @Test
    void handledAppliedAndInProgressListsShowTheUsersRows() throws Exception {
        // The engine starts as 7309, the user who starts both bills' processes.
        startEngine("7309");
        users(7301, 7309);
        SaveServiceHelper.save(new DynamicObject[] {row("wf_testbill", 7311L, "billno", "B1"), row("wf_testbill", 7312L, "billno", "B2")});
        bill("Claim");
        String version = deploy("lists", MODEL);
        for (String key : new String[] {"7311", "7312"}) {
            startProcess(key, "lists", version, new HashMap<>());
        }
        // The map holds two kinds of entry per bill: its key to its task id (7311 to its task),
        // and "p" plus its key to its process instance id. The handled list is keyed by task id,
        // while the applied and to-apply lists are keyed by process instance id.
        Map<String, Long> tasks = new HashMap<>();
        for (DynamicObject task : QueryServiceHelper.query("wf_task", "id,businesskey,processinstanceid", null)) {
            tasks.put(task.getString("businesskey"), task.getLong("id"));
            tasks.put("p" + task.getString("businesskey"), task.getLong("processinstanceid"));
        }
        as(7301);
        // The approval page opens on 7311's task in to-handle mode, with the decision combo
        // declared so the default Consent can be chosen.
        FormView approval = host.openForm(ApprovalPagePluginNew.class.getName(), "taskId=" + tasks.get("7311"), "type=toHandle",
                "combo_decision:ComboEdit");
        // The page cache is set as if the bill had finished loading. An empty attachment
        // collection and an opinion are filled in so that the submit has what it needs.
        approval.getPageCache().put("billLoadingEnded", "true");
        approval.getModel().setValue("process_attachment", new DynamicObjectCollection());
        approval.getModel().setValue(ApprovalPagePluginNew.MSG_APPROVAL, new LocaleString("fine"));
        host.run(approval, new BufferedReader(new StringReader("click btnsubmit_approval\n")));
        // A successful submit closes the page. 7311's process then ends, because its only node is
        // approved.
        assertTrue(approval.isClosed());

        // 7301 handled 7311's task. Starter 7309 sees the ended 7311 among applied processes and
        // the still-open 7312 among those in progress.
        list(7301L, WorkflowTCHandledPlugin.class, List.of(tasks.get("7311")));
        list(7309L, WorkflowTCApplyedPlugin.class, List.of(tasks.get("p7311")));
        list(7309L, WorkflowTCToApplyPlugin.class, List.of(tasks.get("p7312")));
        as(7301);
        FormView center = host.openForm(MessageCenterPlugin.class.getName(), "wfnavigationbarap:" + WFNavigationBar.class.getName(),
                "_submaintab_:Tab");
        // The first child of the first "task" node of the navigation bar counts 7301's open tasks.
        // Only 7312's task is left, so the count is 1.
        NavigationTreeNode toHandle = (NavigationTreeNode) ((WFNavigationBar) center.getControl("wfnavigationbarap")).getData()
                .get("task").get(0);
        assertEquals(1, toHandle.getChildren().get(0).getCount());
    }

    /** A node of the fork model below: its id, stencil, properties and the nodes its flows lead to. */
    private static String node(String id, String type, String props, String... targets) {
        // For node("c", "AutoTask", p, "d") the result is
        // {"resourceId":"c",...,"outgoing":[{"resourceId":"cd"}]},{"resourceId":"cd",...,"target":{"resourceId":"d"}}.
        // The node comes first, followed by one SequenceFlow per target, each with id node+target.
        // With no targets it yields the node with "outgoing":[] alone. The result is a
        // comma-joined fragment, so it only fits inside a childShapes array.
        StringBuilder shapes = new StringBuilder("{\"resourceId\":\"" + id + "\",\"stencil\":{\"id\":\"" + type + "\"},\"properties\":{"
                + props + "},\"outgoing\":[");
        StringBuilder flows = new StringBuilder();
        for (String target : targets) {
            // The flows builder is still empty only before the first target, so the comma goes in
            // front of every reference after the first.
            shapes.append(flows.length() == 0 ? "" : ",").append("{\"resourceId\":\"").append(id).append(target).append("\"}");
            flows.append(",{\"resourceId\":\"").append(id).append(target).append("\",\"stencil\":{\"id\":\"SequenceFlow\"},")
                    .append("\"properties\":{},\"target\":{\"resourceId\":\"").append(target).append("\"}}");
        }
        return shapes.append("]}").append(flows).toString();
    }

    /** The 当前处理人 of the bill's rows in the user's handled list and in the starter's applied list, once each. */
    private List<Object> presentAssignees(String bill, long user) throws Exception {
        List<Object> texts = new ArrayList<>();
        // The handled list is read as the given user. The to-apply list is read as 9999, the user
        // the fork and joint tests start the engine and their processes with.
        for (Class<?> plugin : List.of(WorkflowTCHandledPlugin.class, WorkflowTCToApplyPlugin.class)) {
            as(plugin == WorkflowTCHandledPlugin.class ? user : 9999L);
            ListView view = (ListView) host.openForm(plugin.getName());
            // An explicit refresh fills the page-row cache that is read next.
            view.refresh();
            // Only rows of this bill count, and distinct keeps one text per list. Two equal texts
            // therefore mean both lists agree. A list that no longer holds the bill adds nothing.
            PageRowCacheUtils.getPageRows(view.getPageId()).stream().filter(row -> bill.equals(row.get("businesskey")))
                    .map(row -> String.valueOf(row.get("presentassignee"))).distinct().forEach(texts::add);
        }
        return texts;
    }

    /**
     * As a bill of a fork whose join is an automatic node moves, the handled and applied lists name the nodes it stands at
     * with their handlers: both branches, the join a branch waits at, after the withdraw (from the handled list) of the
     * branch that reached the join first the task given back and the join, not the node after it; the end node's name
     * once it ended or was terminated.
     */
    @Test
    void theListsNameTheNodesAndHandlersWhereTheBillStands() throws Exception {
        startEngine("9999");
        users(9991, 9992, 9993, 9994, 9999);
        SaveServiceHelper.save(new DynamicObject[] {row("wf_testbill", 9990L, "billno", "F1"), row("wf_testbill", 9995L, "billno", "F2")});
        bill("Claim");
        // The fragment ends in "name":, so the literal that follows each use supplies the node
        // name.
        String audit = "\"billsetting\":{},\"decisionoptions\":[{\"number\":\"Consent\",\"name\":\"Agree\",\"audittype\":\"approve\"}],\"name\":";
        // Model shape: start, then A (fork) to B1 and B2. B1 leads to B1x and then C, and B2 leads
        // to C. C is an automatic join that waits for all incoming branches, then leads to D and
        // end.
        String version = deploy("presentlists", "{\"resourceId\":\"p\",\"stencil\":{\"id\":\"BPMNDiagram\"},\"properties\":"
                + "{\"process_id\":\"presentlists\"},\"childShapes\":[" + node("start", "StartSignalEvent", "", "a") + ","
                + node("a", "AuditTask", audit + "\"A\",\"fork\":true", "b1", "b2") + "," + node("b1", "AuditTask", audit + "\"B1\"", "b1x") + ","
                + node("b1x", "AuditTask", audit + "\"B1x\"", "c") + "," + node("b2", "AuditTask", audit + "\"B2\"", "c") + ","
                + node("c", "AutoTask", "\"name\":\"C\",\"join\":true,\"inset\":\"enterwhenallarrive\"", "d") + ","
                + node("d", "AuditTask", audit + "\"D\"", "end") + "," + node("end", "EndNoneEvent", "\"name\":\"End\"") + "]}");
        for (String bill : new String[] {"9990", "9995"}) {
            // Every node gets its own handler, and D goes back to 9991, who also handles A. Both
            // bills use the same handlers.
            startProcess(bill, "presentlists", version, participants("a", "9991", "b1", "9992", "b1x", "9993", "b2", "9994", "d", "9991"));
        }
        // bill, node, its handler, what he does (agree, withdraw it from his handled list, terminate), the lists' text after it
        Object[][] steps = {{"9990", "a", 9991L, "Consent", "B1／u9992；B2／u9994"}, {"9990", "b1", 9992L, "Consent", "B1x／u9993；B2／u9994"},
            {"9990", "b1x", 9993L, "Consent", "C；B2／u9994"}, {"9990", "b2", 9994L, "Consent", "D／u9991"},
            {"9990", "b1x", 9993L, "withdraw", "B1x／u9993；C"}, {"9990", "b1x", 9993L, "Consent", "D／u9991"}, {"9990", "d", 9991L, "Consent", "End"},
            {"9995", "a", 9991L, "Consent", "B1／u9992；B2／u9994"}, {"9995", "b1", 9992L, "Terminate", "终止"}};
        // Maps a node key to the task last completed there, so the withdraw step can pick that
        // row. Only 9990's B1x is withdrawn, before bill 9995 runs.
        Map<Object, Long> handled = new HashMap<>();
        for (Object[] step : steps) {
            as((Long) step[2]);
            if ("withdraw".equals(step[3])) {
                // The script refreshes the handled list, selects the completed B1x task by its key
                // and clicks the withdraw button.
                host.run(host.openForm(WorkflowTCHandledPlugin.class.getName()), new BufferedReader(new StringReader("refresh\nselectpk "
                        + handled.get(step[1]) + "\nitem toolbarap btnwithdraw\n")));
            } else {
                // Finds the task of this bill at the step's node, so every step needs exactly one
                // such task row.
                Long taskId = QueryServiceHelper.queryOne("wf_task", "id", new QFilter[] {new QFilter("businesskey", "=", step[0]),
                        new QFilter("taskdefinitionkey", "=", step[1])}).getLong("id");
                // Consent completes the task with the approve decision. Any other action aborts
                // the process with the terminate type. Map.of results are wrapped in a HashMap so
                // the engine gets a mutable map.
                ProcessEngines.getDefaultProcessEngine().getTaskService().updateBillAndComplete(taskId, (Long) step[2], "Consent".equals(step[3])
                        ? new HashMap<>(Map.of("auditNumber", "Consent")) : new HashMap<>(Map.of("auditNumber", "Terminate", "auditType",
                        "terminate", "dynType", "auditAbort")));
                handled.put(step[1], taskId);
            }
            // the handled list of the handler (b2's after the withdraw), the applied list while the bill runs
            List<Object> texts = presentAssignees((String) step[0], "withdraw".equals(step[3]) ? 9994L : (Long) step[2]);
            // When the bill has ended or been terminated, the to-apply list drops it, so only the
            // handled list's text is expected. Otherwise both lists must show the same text. The
            // message names bill, node and action, so a failing step can be told apart.
            assertEquals("End".equals(step[4]) || "终止".equals(step[4]) ? List.of(step[4]) : List.of(step[4], step[4]), texts,
                    step[0] + " " + step[1] + " " + step[3]);
        }
    }

    /** Deploys an approval node A before an all-vote joint C (members in parallel); returns the version. */
    private static String deployJoint() {
        // The fragment ends in "name":, so each node's name follows it.
        String audit = "\"billsetting\":{},\"decisionoptions\":[{\"number\":\"Consent\",\"name\":\"Agree\",\"audittype\":\"approve\"}],\"name\":";
        // The model runs start, then approval node A, then C, then end. C's "dountersign" setting
        // with businessModel allVote makes it a joint that needs every member's vote.
        return deploy("jointlists", "{\"resourceId\":\"p\",\"stencil\":{\"id\":\"BPMNDiagram\"},\"properties\":"
                + "{\"process_id\":\"jointlists\"},\"childShapes\":[" + node("start", "StartSignalEvent", "", "a") + ","
                + node("a", "AuditTask", audit + "\"A\"", "c") + "," + node("c", "YunzhijiaTask", audit + "\"C\",\"dountersign\":"
                + "{\"businessModel\":\"allVote\"}", "end") + "," + node("end", "EndNoneEvent", "\"name\":\"End\"") + "]}");
    }

    /** After a member's vote at an open all-vote joint after an approval node, the lists name the joint with the member still to vote. */
    @Test
    void afterAJointMembersVoteTheListsNameTheMembersStillToVote() throws Exception {
        startEngine("9999");
        users(9611, 9612, 9613, 9999);
        SaveServiceHelper.save(new DynamicObject[] {row("wf_testbill", 9610L, "billno", "J1")});
        bill("Claim");
        String version = deployJoint();
        // The joint's members are given as one comma-separated value, 9612 and 9613.
        startProcess("9610", "jointlists", version, participants("a", "9611", "c", "9612,9613"));
        // Each step is a voter and the text after his vote. After A's 9611 agrees, both members
        // are pending ("C／u9612，u9613"). After 9612 votes, only 9613 is left.
        for (Object[] step : new Object[][] {{9611L, "C／u9612，u9613"}, {9612L, "C／u9613"}}) {
            as((Long) step[0]);
            // The task is found through the voter's participant row, so each voter needs a single
            // such row.
            Long taskId = QueryServiceHelper.queryOne("wf_participant", "taskid", new QFilter[] {new QFilter("userid", "=", step[0])}).getLong("taskid");
            ProcessEngines.getDefaultProcessEngine().getTaskService().updateBillAndComplete(taskId, (Long) step[0],
                    new HashMap<>(Map.of("auditNumber", "Consent")));
            // The voter's own handled list and the starter's to-apply list must show the same
            // remaining members.
            assertEquals(List.of(step[1], step[1]), presentAssignees("9610", (Long) step[0]));
        }
    }

    /** A member taken out of an open all-vote joint through the workflow service is no longer named in the lists. */
    @Test
    void aMemberTakenOutOfAnOpenJointIsNoLongerNamedInTheLists() throws Exception {
        startEngine("9999");
        users(9691, 9692, 9693, 9694, 9999);
        SaveServiceHelper.save(new DynamicObject[] {row("wf_testbill", 9690L, "billno", "J2")});
        bill("Claim");
        startProcess("9690", "jointlists", deployJoint(), participants("a", "9691", "c", "9692,9693,9694"));
        as(9691L);
        // At this point only A's task exists for bill 9690, so the query by bill key alone finds
        // it.
        ProcessEngines.getDefaultProcessEngine().getTaskService().updateBillAndComplete(QueryServiceHelper.queryOne("wf_task", "id",
                new QFilter[] {new QFilter("businesskey", "=", "9690")}).getLong("id"), 9691L, new HashMap<>(Map.of("auditNumber", "Consent")));
        // The member is removed by bill key, node key and user id while the joint is still open.
        ServiceFactory.getService(WorkflowService.class).removeJointAuditParticipants("9690", "c", List.of(9693L));
        // Both lists drop u9693 and keep the other two members in their order.
        assertEquals(List.of("C／u9692，u9694", "C／u9692，u9694"), presentAssignees("9690", 9691L));
    }

    /** A plain user node's task handled through its bill (the bill handling page's submit) is in its handler's handled list. */
    @Test
    void aPlainUserNodeHandledThroughItsBillIsInTheHandledList() throws Exception {
        startEngine("7339");
        users(7331, 7339);
        SaveServiceHelper.save(new DynamicObject[] {row("wf_testbill", 7332L, "billno", "P1")});
        bill("Claim");
        // The variant turns the audit node into a UserTask for 7331. A mobile page is spliced in
        // after the processing page by closing its string early, and the decision becomes
        // "submit".
        String version = deploy("plainlists", MODEL.replace("\"lists\"", "\"plainlists\"").replace("AuditTask", "UserTask").replace("7301", "7331")
                .replace("wf_approvalpage_bac", "wf_approvalbill\",\"processingmobilepage\":\"wf_approvalbill_mob").replace("\"Consent\"", "\"submit\""));
        // startProcess returns the first task, whose id is the expected handled row.
        Long taskId = startProcess("7332", "plainlists", version, new HashMap<>()).getId();
        as(7331);
        // The task is completed through its bill id, 7332, as the bill page's submit would do.
        ProcessEngines.getDefaultProcessEngine().getTaskService().completeUserTaskById(taskId, "7332");
        ListView handled = (ListView) host.openForm(WorkflowTCHandledPlugin.class.getName());
        handled.refresh();
        // The handled list for 7331 holds exactly that task.
        assertEquals(List.of(taskId), handled.getRowKeys());
    }

    /** Of two bills, one suspended by hand, the to-do list opened with a state filter shows the task in that state, also when it reads again. */
    @Test
    void theToDoListsStateFilterShowsTheTasksInThatState() throws Exception {
        startEngine("7369");
        users(7361, 7369);
        SaveServiceHelper.save(new DynamicObject[] {row("wf_testbill", 7362L, "billno", "H1"), row("wf_testbill", 7363L, "billno", "H2")});
        bill("Claim");
        String version = deploy("statelists", MODEL.replace("\"lists\"", "\"statelists\"").replace("7301", "7361"));
        Long running = startProcess("7362", "statelists", version, new HashMap<>()).getId();
        TaskEntity held = startProcess("7363", "statelists", version, new HashMap<>());
        // Only the second bill's process instance is suspended, so its task is held by hand and
        // the other stays to be handled.
        ProcessEngines.getDefaultProcessEngine().getManagementService().suspendProcessInstanceByProcessInstanceId(held.getProcessInstanceId());
        as(7361);
        // Each pair is a handlestate value and the single task expected under it.
        for (Object[] state : new Object[][] {{"willHandled", running}, {"manualSuspended", held.getId()}}) {
            ListShowParameter filtered = new ListShowParameter();
            filtered.getListFilterParameter().getQFilters().add(new QFilter("handlestate", "=", state[0]));
            // The filter rides in on the show parameter of a list built directly, not through the
            // host. The refresh after open checks that a second read still applies it.
            ListView toHandle = new ListView(filtered, new FormView(new FormShowParameter(), null));
            toHandle.addPlugin(new WorkflowTCToHandlePlugin());
            toHandle.open();
            assertEquals(List.of(state[1]), toHandle.getRowKeys());
            toHandle.refresh();
            assertEquals(List.of(state[1]), toHandle.getRowKeys());
        }
    }

    /** The to-do list's subject filter, set on the list, opened with it or as a scheme, keeps its task when the list reads again. */
    @Test
    void theToDoListsSubjectFilterKeepsItsTaskAtEachLoad() throws Exception {
        startEngine("7379");
        users(7371, 7379);
        // The bill entity's table is created before its rows are saved, so the bill number column
        // exists.
        DB.execute(DBRoute.of("wf"), "CREATE TABLE t_wf_subjectbill (fid BIGINT NOT NULL PRIMARY KEY, fbillno VARCHAR)");
        SaveServiceHelper.save(new DynamicObject[] {row("wf_subjectbill", 7372L, "billno", "K1"), row("wf_subjectbill", 7373L, "billno", "K2")});
        // The extra deploy arguments bind the process to the wf_subjectbill entity, so the task
        // subjects come from those bills. K1 can only match if the subject carries the bill
        // number.
        String version = deploy("subjectlists", MODEL.replace("\"lists\"", "\"subjectlists\"").replace("7301", "7371"), "AuditFlow",
                "wf_subjectbill", null);
        Long k1 = startProcess("7372", "subjectlists", version, new HashMap<>()).getId();
        startProcess("7373", "subjectlists", version, new HashMap<>());
        as(7371);
        ListShowParameter filtered = new ListShowParameter();
        filtered.getListFilterParameter().getQFilters().add(new QFilter("subject", "like", "%K1%"));
        // The same subject filter is given three ways: on the show parameter, added to the list
        // control's filters, and set as a serialized scheme filter.
        ListView opened = new ListView(filtered, new FormView(new FormShowParameter(), null));
        opened.addPlugin(new WorkflowTCToHandlePlugin());
        opened.open();
        ListView onList = (ListView) host.openForm(WorkflowTCToHandlePlugin.class.getName());
        ((BillList) onList.getControl("billlistap")).getQueryFilterParameter().getQFilters().add(new QFilter("subject", "like", "%K1%"));
        ListView scheme = (ListView) host.openForm(WorkflowTCToHandlePlugin.class.getName());
        ((BillList) scheme.getControl("billlistap")).getQueryFilterParameter().setQFilter(new QFilter("subject", "like", "%K1%").toSerializedString());
        for (ListView list : List.of(opened, onList, scheme)) {
            // Refreshing twice checks that the filter survives a repeated load, not only the first
            // one.
            list.refresh();
            list.refresh();
            assertEquals(List.of(k1), list.getRowKeys());
        }
    }

    /**
     * The to-do list's transfer and delegate views show the tasks the user transferred or delegated; a subject filter keeps one;
     * a transfer row names its starter, state and transferee, which the view searches and sorts by; a delegate row and a custom
     * folder's row name their starter and state, a delegate row its trustee, and the views sort by starter and previous handler.
     */
    @Test
    void transferAndDelegateViewsShowTheUsersTasks() throws Exception {
        startEngine("7349");
        users(7341, 7342, 7343, 7349);
        // a bill of an entity of its own, its table (with the bill number) there before its type is first read
        DB.execute(DBRoute.of("wf"), "CREATE TABLE t_wf_sublistbill (fid BIGINT NOT NULL PRIMARY KEY, fbillno VARCHAR)");
        SaveServiceHelper.save(new DynamicObject[] {row("wf_sublistbill", 7351L, "billno", "S1"), row("wf_sublistbill", 7352L, "billno", "S2"),
                row("wf_sublistbill", 7353L, "billno", "S3")});
        // The node is given allowtransfer, inserted right after its name, so its tasks can be
        // transferred. The bill entity here is wf_sublistbill.
        String version = deploy("sublists", MODEL.replace("7301", "7341").replace("\"lists\"", "\"sublists\"")
                .replace("\"name\":\"Approve\",", "\"name\":\"Approve\",\"allowtransfer\":true,"), "AuditFlow", "wf_sublistbill", null);
        // 7341's custom folder gathers its tasks
        SaveServiceHelper.save(new DynamicObject[] {row("wf_taskattributerule", 7355L, "userid", 7341L, "type", "folder", "expression", "${1 == 1}")});
        // t1 starts under the user current at this point. t2 starts as 7342, and both tasks go to
        // 7341.
        Long t1 = startProcess("7351", "sublists", version, new HashMap<>()).getId();
        as(7342);
        Long t2 = startProcess("7352", "sublists", version, new HashMap<>()).getId();
        as(7341);
        for (Long taskId : List.of(t1, t2)) {
            // 7341 transfers t1 to 7342 and t2 to 7343.
            ProcessEngines.getDefaultProcessEngine().getTaskService().taskTransfer(taskId, taskId.equals(t1) ? 7342L : 7343L,
                    new LocaleString("yours"), false, 7341L, true);
        }
        // from now on 7341 delegates to 7343
        SaveServiceHelper.save(new DynamicObject[] {row("wf_delegatesetting", 7354L, "assignorid", 7341L, "trusteeid", 7343L, "status", "1",
                "starttime", new Date(0L), "endtime", new Date(System.currentTimeMillis() + 86400000L))});
        Long t3 = startProcess("7353", "sublists", version, new HashMap<>()).getId();
        ListView transfer = (ListView) host.openForm(WorkflowTCToHandlePlugin.class.getName(), "transfer=true");
        ((BillList) transfer.getControl("billlistap")).getQueryFilterParameter().getQFilters().add(new QFilter("subject", "like", "%S2%"));
        transfer.refresh();
        assertEquals(List.of(t2), transfer.getRowKeys());
        DynamicObject row = PageRowCacheUtils.getPageRows(transfer.getPageId()).get(0);
        // A transfer row names the starter (u7342 for t2), the state, and in sendername the user
        // it went to, u7343.
        assertEquals(List.of("u7342", "willHandled", "u7343"), Arrays.asList(row.get("startname"), row.get("handlestate"), row.get("sendername")));
        List<QFilter> filters = ((BillList) transfer.getControl("billlistap")).getQueryFilterParameter().getQFilters();
        // The first filter is swapped in place. sendername u7342 matches t1, which went to 7342,
        // while startname u7342 matches t2, which 7342 started.
        filters.set(0, new QFilter("sendername", "like", "%u7342%"));
        transfer.refresh();
        assertEquals(List.of(t1), transfer.getRowKeys());
        filters.set(0, new QFilter("startname", "like", "%u7342%"));
        transfer.refresh();
        assertEquals(List.of(t2), transfer.getRowKeys());
        filters.clear();
        // Ascending sendername puts t1 (u7342) before t2 (u7343). Descending startname puts t1's
        // starter, who sorts above u7342, before t2, so both orders give t1 then t2.
        for (String orderBy : new String[] {"sendername asc", "startname desc"}) {
            ((BillList) transfer.getControl("billlistap")).setOrderBy(orderBy);
            transfer.refresh();
            assertEquals(List.of(t1, t2), transfer.getRowKeys());
        }
        ListView delegate = (ListView) host.openForm(WorkflowTCToHandlePlugin.class.getName(), "delegate=true");
        ListView custom = (ListView) host.openForm(WorkflowTCToHandlePlugin.class.getName(), "folderId=\"7355\"");
        // t1 and t2 have left 7341 by transfer, so the delegate view and the always-true folder
        // both hold only t3, started by 7341 after the delegation began.
        for (ListView view : List.of(delegate, custom)) {
            ((BillList) view.getControl("billlistap")).setOrderBy(view == delegate ? "startname asc" : "sendername desc,startname asc");
            view.refresh();
            assertEquals(List.of(t3), view.getRowKeys());
            row = PageRowCacheUtils.getPageRows(view.getPageId()).get(0);
            assertEquals(List.of("u7341", "willHandled"), Arrays.asList(row.get("startname"), row.get("handlestate")));
        }
        // The delegate row's trustee is 7343 from the delegation setting.
        assertEquals("u7343", PageRowCacheUtils.getPageRows(delegate.getPageId()).get(0).get("trustee"));
    }

    /** With the display-name setting on, the to-do list searches its tasks' starter by his formatted name. */
    @Test
    void withTheDisplaySettingOnTheToDoListFindsATaskByItsStarter() throws Exception {
        startEngine("7389");
        users(7381, 7389);
        SaveServiceHelper.save(new DynamicObject[] {row("wf_testbill", 7382L, "billno", "D1")});
        bill("Claim");
        String version = deploy("displaylists", MODEL.replace("\"lists\"", "\"displaylists\"").replace("7301", "7381"));
        // The display setting is switched on in the parameter table and switched back off in
        // finally, so a failing assertion still restores it.
        DB.execute(DBRoute.of("wf"), "UPDATE t_bos_appparameter SET fvalue = ? WHERE fkey = ?", new Object[] {true, "displaysetting"});
        try {
            Long taskId = startProcess("7382", "displaylists", version, new HashMap<>()).getId();
            as(7381);
            ListView toHandle = (ListView) host.openForm(WorkflowTCToHandlePlugin.class.getName());
            ((BillList) toHandle.getControl("billlistap")).getQueryFilterParameter().getQFilters().add(new QFilter("startname", "like", "%u7389%"));
            toHandle.refresh();
            assertEquals(List.of(taskId), toHandle.getRowKeys());
        } finally {
            DB.execute(DBRoute.of("wf"), "UPDATE t_bos_appparameter SET fvalue = ? WHERE fkey = ?", new Object[] {false, "displaysetting"});
        }
    }

    /** The team-work entry of the message center's side bar sends the page the signed-in user's (multi-language) name. */
    @Test
    void theSideBarOpensTeamWorkWithTheUsersName() throws Exception {
        users(7321);
        as(7321);
        // A bare message center view with its main tab on "appmiantab" stands in for the page the
        // side bar works with.
        FormView center = new FormView(new FormShowParameter(), null);
        center.getFormShowParameter().setFormId("wf_msg_center");
        center.declareControl("_submaintab_", Tab.class);
        ((Tab) center.getControl("_submaintab_")).activeTab("appmiantab");
        FormView bar = host.openForm(MsgCenterSideBarPlugin.class.getName(), "tabap:Tab");
        ((Tab) bar.getControl("tabap")).activeTab(center.getPageId());
        ((MsgCenterSideBarPlugin) bar.getPlugins().get(0)).homePageSideBarclick(new HomePageSideBarEvent(bar, Map.of("controlKey", "pageTeamWork")));
        // The click's first client action must carry the signed-in user's name, u7321, as the
        // username parameter.
        assertTrue(bar.getClientProxy().getActions().get(0).contains("username=u7321"));
    }
}
