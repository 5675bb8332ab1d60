/*
 * Runs the workflow engine on deployed processes, then opens monitor pages on what the runs left
 * and checks their lists, graphs, dialogs and stored records. node fills the NODE template to
 * build each BPMN shape. deploy deploys the two-audit claim once and keeps its version in a static
 * field that the helpers and tests reuse. start, taskOf and approve start a claim, find a user's
 * task by joining tasks to participants, and complete that task as the user through the host's
 * service call. Each test uses its own business keys so that runs on the shared engine do not mix,
 * and removeTheRuns deletes those runs after all tests end.
 */
package kd.bos.workflow.monitor.plugin;

import static kd.bos.workflow.engine.impl.EngineRunSupport.participants;
import static kd.bos.workflow.engine.impl.EngineRunSupport.row;
import static kd.bos.workflow.engine.impl.EngineRunSupport.startEngine;
import static kd.bos.workflow.engine.impl.EngineRunSupport.startProcess;
import static kd.bos.workflow.engine.impl.EngineRunSupport.users;
import static kd.bos.workflow.form.PageRunSupport.signInAsAdmin;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import kd.bos.bec.engine.pojo.BusinessObject;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.UserProp;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.BasedataEdit;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.HostExample;
import kd.bos.list.BillList;
import kd.bos.list.query.PageRowCacheUtils;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.basedata.role.WorkflowRole;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpm.monitor.plugin.BpmFlowViewBillRelationGraphPlugin;
import kd.bos.workflow.engine.impl.EngineRunSupport;
import kd.bos.workflow.engine.impl.asyncexecutor.schedule.AcquireTimerJobsTask;
import kd.bos.workflow.engine.impl.cmd.model.ApprovalHistoryRecord;
import kd.bos.workflow.basedata.role.WorkflowRoleEntry;
import kd.bos.workflow.component.WorkflowDesigner;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.design.plugin.WorkflowViewFlowchartPlugin;
import kd.bos.workflow.design.util.ProcessInstancePluginUtil;
import kd.bos.workflow.engine.impl.jobexecutor.AddressProcessJobHandler;
import kd.bos.workflow.monitor.plugin.worktransfer.WorkflowWorkTransferPlugin;
import kd.bos.workflow.runtime.plugin.AdminsSettingPlugin;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * The monitor screens on processes the engine ran: flowchart with approval records, the process configuration on the
 * node an instance stands at, work transfer, coordinated records, bill relation graph, the historical processes by their
 * starter, the dead letter alarm of the administrators saved on their page.
 */
class MonitorScreensRunTest {
    /**
     * The format arguments, in order, are: resource id, stencil id, name (the id again), extra
     * properties starting with a comma, left x, right x, the link key and its JSON value. Every
     * shape is 60 high at y 100.
     */
    private static final String NODE = "{\"resourceId\":\"%s\",\"stencil\":{\"id\":\"%s\"},\"properties\":{\"name\":\"%s\"%s},"
        + "\"bounds\":{\"upperLeft\":{\"x\":%d,\"y\":100},\"lowerRight\":{\"x\":%d,\"y\":160}},\"%s\":%s}";
    /**
     * Extra properties for each audit task: the bill entity and its form, the processing pages,
     * and one default decision "Consent" of type approve, which approve passes when completing a
     * task.
     */
    private static final String AUDIT = ",\"entitynumber\":\"wf_testbill\",\"billsetting\":{\"formkey\":\"wf_testbill\"},"
        + "\"processingpage\":\"wf_approvalpage_bac\",\"processingmobilepage\":\"wf_approvalpagemobile_bac\",\"decisionoptions\":[{\"number\":\"Consent\",\"name\":\"Agree\",\"audittype\":\"approve\",\"defaultdecision\":true}]";
    /**
     * Null until the first deploy. It also serves as the guard that makes deploy's setup run only
     * once across all tests.
     */
    private static String version;
    private final HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));

    /** A node with its outgoing flow, or a flow with its target. */
    private static String node(String id, String stencil, String extra, int x, String next) {
        // A flow links to a single target object, and any other shape links to an array of
        // outgoing flows. With no next shape, the link is an empty array.
        boolean flow = "SequenceFlow".equals(stencil);
        String link = next == null ? "[]" : (flow ? "" : "[") + "{\"resourceId\":\"" + next + "\"}" + (flow ? "" : "]");
        // For example, node("f1", "SequenceFlow", "", 100, "audit") gives bounds from x 100 to 180
        // and "target":{"resourceId":"audit"}. node("audit", "AuditTask", AUDIT, 200, "f2") gives
        // "outgoing":[{"resourceId":"f2"}].
        return String.format(NODE, id, stencil, id, extra, x, x + 80, flow ? "target" : "outgoing", link);
    }

    /** The two-node claim (audit by user 7, audit2 by user 8, who is its node's person participant) deployed once. */
    private static synchronized void deploy() {
        // The engine start runs on every call, before the once-only check.
        startEngine("9");
        if (version != null) {
            return;
        }
        // Users 7 and 8 approve the two audits; user 10 later coordinates, holds a role and takes
        // the called process's audit.
        users(7, 8, 9, 10);
        // the bill's form and its metadata row, as the platform holds them
        SaveServiceHelper.save(new DynamicObject[] {row("bos_formmeta", 9300L, "number", "wf_testbill", "modeltype", "BillFormModel")});
        FormMetadataCache.putFormConfig("wf_testbill", new FormConfig());
        String model = "{\"resourceId\":\"p\",\"stencil\":{\"id\":\"BPMNDiagram\"},\"properties\":{\"process_id\":\"monclaim\"},\"childShapes\":["
            + String.join(",", node("start", "StartSignalEvent", "", 0, "f1"), node("f1", "SequenceFlow", "", 100, "audit"),
                node("audit", "AuditTask", AUDIT, 200, "f2"), node("f2", "SequenceFlow", "", 300, "audit2"),
                node("audit2", "AuditTask", AUDIT + ",\"participant\":{\"participant\":[{\"type\":\"person\",\"value\":\"8\"}]}", 400, "f3"), node("f3", "SequenceFlow", "", 500, "end"),
                node("end", "EndNoneEvent", "", 600, null)) + "]}";
        // The returned version is what startProcess needs to pick this deployment.
        version = EngineRunSupport.deploy("monclaim", model);
    }

    /** Starts the claim of the bill; returns the task at audit. */
    private Long start(String bill) throws Exception {
        // Deploying first lets any test start a claim, whatever order the tests run in.
        deploy();
        // The participants map names user 7 for audit and user 8 for audit2.
        startProcess(bill, "monclaim", version, participants("audit", "7", "audit2", "8"));
        // Returns null when user 7 has no task on the bill, because taskOf yields null on an empty
        // result.
        return taskOf(bill, 7L);
    }

    private static Long taskOf(String bill, long user) {
        // Joining participants finds the task that the given user takes part in. Only the first
        // row is read, so when a bill has several such tasks just one id comes back.
        return DB.query(DBRoute.workflow, "SELECT t.fid FROM t_wf_task t JOIN t_wf_participant p ON p.ftaskid = t.fid"
            + " WHERE t.fbusinesskey = ? AND p.fuserid = ?", new Object[] {bill, user}, rs -> rs.next() ? rs.getLong(1) : null);
    }

    /** The work transfer page, opened on its first page, the tasks in transit. */
    private static FormView workTransfer() {
        // The controls and the transfer user field are declared by hand because this page is built
        // directly rather than through the host.
        FormView view = new FormView(new FormShowParameter(), new FormView(new FormShowParameter(), null));
        view.declareControl("toolbar_page", Toolbar.class);
        view.declareControl("tabap", Tab.class);
        view.declareControl("transfer", BasedataEdit.class);
        view.getDataModel().declareField("transfer", new UserProp());
        // The task tab is activated before open, so the plugin opens on the task list.
        view.<Tab>getControl("tabap").activeTab("tabpage_task");
        view.addPlugin(new WorkflowWorkTransferPlugin());
        view.open();
        return view;
    }

    private void approve(Long taskId, long user) throws Exception {
        // The request context is switched to the approver before the call. Tests that need a
        // different user set it again afterwards.
        RequestContext.get().setUserId(String.valueOf(user));
        // The JSON arguments are the task id, the user id, the decision number, an opinion, and an
        // options map with verify set to false.
        host.callService("WorkflowService", "completeTask", "[" + taskId + ", " + user + ", \"Consent\", \"ok\", {\"verify\":false}]");
    }

    /** The monitor lists of other tests see every running instance and log: what these runs left is removed. */
    @AfterAll
    static void removeTheRuns() {
        // The patterns 93% and 870% cover every business key these tests start except 14170, whose
        // test deletes its own rows.
        for (String table : new String[] {"t_wf_operationlog", "t_wf_execution", "t_wf_task", "t_wf_deadletterjob"}) {
            DB.execute(DBRoute.workflow, "DELETE FROM " + table + " WHERE fbusinesskey LIKE ? OR fbusinesskey LIKE ?", new Object[] {"93%", "870%"});
        }
        // a withdraw's log names only its task
        DB.execute(DBRoute.workflow, "DELETE FROM t_wf_operationlog WHERE ftaskid IN (SELECT fid FROM t_wf_hitaskinst WHERE fbusinesskey LIKE ?)",
            new Object[] {"93%"});
    }

    @Test
    void flowchartDrawsTheInstanceAndLoadsItsApprovalRecords() throws Exception {
        Long task = start("9301");
        // After user 7 approves, audit holds a handled task and the process waits at audit2.
        approve(task, 7L);
        String procInstId = String.valueOf(ServiceFactory.getService(WorkflowService.class).getRuntimeService().getProcInstIdByBusKey("9301"));
        FormView view = host.openForm(WorkflowViewFlowchartPlugin.class.getName(), "formId=wf_viewflowchart",
            "procinstid:TextProp", "workflowdesigner:" + WorkflowDesigner.class.getName());
        WorkflowDesigner designer = view.getControl("workflowdesigner");
        // Copying into a HashMap gives loadData a mutable map, since Map.of alone is immutable.
        designer.loadData("wf_viewflowchart", new HashMap<>(Map.of("procInstId", procInstId)));
        designer.loadApprovalRecords("audit", procInstId, null, false);
        designer.loadApprovalRecords("audit2", procInstId, null, false);
        List<String> actions = view.getClientProxy().getActions();
        // Three client actions are expected in this order: the designer opening with the graph,
        // audit's latest records, and audit2's empty record list, because audit2's task is not yet
        // handled.
        assertEquals(3, actions.size(), actions.toString());
        assertTrue(actions.get(0).startsWith("workflowdesigner.open[WorkflowModel") && actions.get(0).contains("graph_xml=<mxGraphModel"));
        assertTrue(actions.get(1).contains("ApprovalHistoryRecord@") && actions.get(1).contains("key=audit-latestRecords"));
        assertTrue(actions.get(2).contains("datas=[]"));
        assertEquals(0, view.getMessages().size(), view.getMessages().toString());
        // the node's records are its handled task's decision by its approver; the flow taken to it has none
        List<String> records = new ArrayList<>();
        // Records are read for the audit node and for flow f1; only audit is expected to
        // contribute one.
        for (String cell : new String[] {"audit", "f1"}) {
            for (ApprovalHistoryRecord r : ServiceFactory.getService(WorkflowService.class).getRepositoryService()
                    .getApprovalHistoryRecords(Long.valueOf(procInstId), cell, true)) {
                records.add(r.getActivityId() + " " + r.getTaskId() + " " + r.getUserId() + " " + r.getDecisionType());
            }
        }
        // The single record names the task that user 7 approved, with the approve decision type.
        assertEquals(Arrays.asList("audit " + task + " 7 approve"), records);
    }

    @Test
    void processConfigurationOpensOnTheNodeTheInstanceStandsAt() throws Exception {
        Long task = start("9305");
        // agreed and withdrawn: the task is back at audit, which the process is not entering again
        approve(task, 7L);
        host.callService("WorkflowService", "withdrawTask", "[" + task + ", 7]");
        signInAsAdmin();
        FormView view = new FormView(new FormShowParameter(), null);
        // Signed in as administrator, the configuration is opened into a fresh view, and its first
        // child carries the selected cell.
        ProcessInstancePluginUtil.showProcessConfiguration(view,
            ServiceFactory.getService(WorkflowService.class).getRuntimeService().getProcInstIdByBusKey("9305"));
        assertEquals("audit", view.getChildren().get(0).getFormShowParameter().getCustomParam("selected_cellId"));
    }

    @Test
    void workTransferListsTheTasksOfTheChosenUser() throws Exception {
        // Each claim is approved by user 7, so both now wait at audit2 with a task for user 8.
        approve(start("9302"), 7L);
        approve(start("9303"), 7L);
        // The page is opened as user 1, not as either approver.
        RequestContext.get().setUserId("1");
        FormView view = workTransfer();
        // Choosing user 8 as the user whose work is transferred opens a task list as the page's
        // newest child.
        host.run(view, new BufferedReader(new StringReader("set transfer 8\n")));
        List<FormView> lists = view.getChildren();
        List<Object> rows = ((ListView) lists.get(lists.size() - 1)).getRowKeys();
        // Rows are expected in bill order, with 9302's task before 9303's.
        assertEquals(Arrays.asList(taskOf("9302", 8L), taskOf("9303", 8L)), rows);
    }

    @Test
    void workTransferListsTheProcessesAndRolesOfTheChosenUserForTheBatchTransfer() throws Exception {
        deploy();
        signInAsAdmin();
        WorkflowService service = ServiceFactory.getService(WorkflowService.class);
        List<Long> roles = new ArrayList<>();
        // One role is made per user, each with that user as a member in org 100. Only user 8's
        // role should appear in the lists later.
        for (long user : new long[] {8, 10}) {
            WorkflowRole role = new WorkflowRole();
            role.setNumber("MONROLE" + user);
            role.setName("MONROLE" + user);
            WorkflowRoleEntry member = new WorkflowRoleEntry();
            member.setUser(user);
            member.setOrg(100L);
            role.setRoleEntry(Arrays.asList(member));
            // updateWorkflowRole must report success before the role's id is looked up by its
            // number.
            assertTrue(service.updateWorkflowRole(Arrays.asList(role)).getResult());
            roles.add(QueryServiceHelper.queryOne("wf_role", "id", new QFilter[] {new QFilter("number", "=", "MONROLE" + user)}).getLong("id"));
        }
        FormView view = workTransfer();
        // A pending confirmation is answered Yes first. Then user 8 is chosen and the process tab
        // is opened, which lists definitions.
        host.run(view, new BufferedReader(new StringReader("confirm Yes\nset transfer 8\ntab tabap tabpage_process\n")));
        Object procDefId = QueryServiceHelper.queryOne("wf_processdefinition", "id", new QFilter[] {new QFilter("key", "=", "monclaim")}).get("id");
        // The monclaim definition, where user 8 is audit2's person participant, is expected in the
        // process list.
        assertTrue(((ListView) view.getChildren().get(view.getChildren().size() - 1)).getRowKeys().contains(procDefId));
        host.run(view, new BufferedReader(new StringReader("tab tabap tabpage_role\n")));
        ListView list = (ListView) view.getChildren().get(view.getChildren().size() - 1);
        // The role tab lists user 8's role and not user 10's.
        assertTrue(list.getRowKeys().contains(roles.get(0)) && !list.getRowKeys().contains(roles.get(1)), list.getRowKeys().toString());
        // The role is selected on the list page itself, and the batch transfer is then run from
        // the main page's toolbar.
        host.run(list, new BufferedReader(new StringReader("selectpk " + roles.get(0) + "\n")));
        host.run(view, new BufferedReader(new StringReader("item toolbar_page batchtransfer\n")));
        FormShowParameter batch = view.getChildren().get(view.getChildren().size() - 1).getFormShowParameter();
        assertEquals("wf_batchoftransfer", batch.getFormId());
        // The batch form receives the type "role", the selected ids joined with a trailing comma
        // (for example "<id>,"), and the chosen user 8.
        assertEquals(Arrays.asList("role", roles.get(0) + ",", "8"), Arrays.asList(batch.getCustomParam("type"), batch.getCustomParam("pkIds"), batch.getCustomParam("transferId")));
    }

    @Test
    void approvalRecordsOfABillShowItsCoordinatedTask() throws Exception {
        Long task = start("9304");
        RequestContext.get().setUserId("7");
        WorkflowService service = ServiceFactory.getService(WorkflowService.class);
        // User 7 asks user 10 to coordinate on the audit task, and user 10 replies.
        service.getTaskService().taskCoordinateRequest(task, true, Arrays.asList(10L), new LocaleString("look"), 7L, true);
        service.getTaskService().taskCoordinateReply(task, new LocaleString("fine"), new HashMap<>(), 10L);
        List<IApprovalRecordGroup> groups = service.getAllApprovalRecordInclCoordinate("9304");
        // The coordination adds no second group: the bill's records form a single group keyed by
        // the task id.
        assertEquals(1, groups.size());
        assertEquals(String.valueOf(task), groups.get(0).getGroup());
        // A bill with no process yields null, not an empty list.
        assertNull(service.getAllApprovalRecordInclCoordinate("9399"));
    }

    /** A bill suspended by the user it waits on and then revoked (the API's revoke suspend) is offered its suspend again on the flowchart. */
    @Test
    void aBillSuspendedByItsUserAndRevokedIsOfferedItsSuspendOnTheFlowchart() throws Exception {
        deploy();
        // A dedicated user 9306 is audit's participant, so suspending by that user id reaches this
        // bill alone.
        users(9306L);
        startProcess("9306", "monclaim", version, participants("audit", "9306", "audit2", "8"));
        signInAsAdmin();
        WorkflowService service = ServiceFactory.getService(WorkflowService.class);
        // The bill is suspended by user id and then revoked by instance id; after this sequence
        // the flowchart must offer suspend again.
        service.suspendProcessInstanceByUserId(9306L, new LocaleString("left"));
        Long procInstId = service.getRuntimeService().getProcInstIdByBusKey("9306");
        service.revokeSuspendProcessInstancesByIds(procInstId);
        FormView view = host.openForm(WorkflowViewFlowchartPlugin.class.getName(), "formId=wf_viewflowchart",
            "procinstid:TextProp", "workflowdesigner:" + WorkflowDesigner.class.getName());
        view.<WorkflowDesigner>getControl("workflowdesigner").loadData("wf_viewflowchart",
            new HashMap<>(Map.of("procInstId", String.valueOf(procInstId), "showButtons", "true")));
        assertTrue(view.isEnable("suspend"));
    }

    /** The flowchart's abandon bill button opens the force terminate dialog: its OK with a cause ends the bill with the cause in its log. */
    @Test
    void theFlowchartsForceTerminateDialogEndsTheBillWithTheCauseEntered() throws Exception {
        start("9307");
        signInAsAdmin();
        Long procInstId = ServiceFactory.getService(WorkflowService.class).getRuntimeService().getProcInstIdByBusKey("9307");
        FormView view = host.openForm(WorkflowViewFlowchartPlugin.class.getName(), "formId=wf_viewflowchart",
            "procinstid:TextProp", "workflowdesigner:" + WorkflowDesigner.class.getName());
        // procinstid is set before the toolbar item runs, so the abandon action works on this
        // instance. The dialog opens as the first child.
        host.run(view, new BufferedReader(new StringReader("set procinstid \"" + procInstId + "\"\nitem toolbarap abandonbill\n")));
        // The cause is entered as a multilingual JSON value and confirmed with the OK button.
        host.run(view.getChildren().get(0), new BufferedReader(new StringReader("set message {\"zh_CN\":\"duplicate\"}\nclick btnok\n")));
        assertEquals("[success: 强制终止成功。]", view.getMessages().toString());
        assertEquals("40", QueryServiceHelper.queryOne("wf_hiprocinst", "endtype", new QFilter[] {new QFilter("id", "=", procInstId)}).getString("endtype"));
        assertEquals("duplicate", DB.query(DBRoute.workflow, "SELECT l.fnopinion FROM t_wf_operationlog o JOIN t_wf_operationlog_l l ON l.fid = o.fid"
            + " WHERE o.fprocinstid = ? AND o.ftype = ?", new Object[] {procInstId, "terminal_f"}, rs -> rs.next() ? rs.getString(1) : null));
    }

    /** The bill relation graph page of a bill (of an instance, where given): the graph the designer control is opened with. */
    private String relationGraph(String bill, String procInstId) throws Exception {
        // The page is opened with the bill id and its entity. loadData then gets the same values
        // plus an instance id, which is null for a bill viewed outside any instance.
        FormView view = host.openForm(BpmFlowViewBillRelationGraphPlugin.class.getName(), "formId=bpm_flowviewbillrelation",
            "billId=" + bill, "entityNumber=wf_graphbill", "procinstid:TextProp", "workflowdesigner:" + WorkflowDesigner.class.getName());
        Map<String, Object> params = new HashMap<>();
        params.put("procInstId", procInstId);
        params.put("billId", bill);
        params.put("entityNumber", "wf_graphbill");
        view.<WorkflowDesigner>getControl("workflowdesigner").loadData("bpm_flowviewbillrelation", params);
        assertEquals(0, view.getMessages().size(), view.getMessages().toString());
        // Only the first client action is returned: the designer opening that carries the graph
        // markup.
        return view.getClientProxy().getActions().get(0);
    }

    /** Bills of the entity (its form has the caption, its table a bill number), each with its bill number. */
    private static void bills(String entity, String caption, long... ids) {
        // The table is created only if it is absent, so a table made earlier with extra columns
        // keeps them.
        DB.execute(DBRoute.workflow, "CREATE TABLE IF NOT EXISTS t_" + entity + " (fid BIGINT NOT NULL PRIMARY KEY, fbillno VARCHAR)");
        FormConfig form = new FormConfig();
        // The caption becomes the title on the bill's card in the graph.
        form.setCaption(new LocaleString(caption));
        FormMetadataCache.putFormConfig(entity, form);
        for (long id : ids) {
            // Each bill's number is "B-" followed by its id, for example B-9311, which the graph
            // shows as a card's subtitle.
            SaveServiceHelper.save(new DynamicObject[] {row(entity, id, "billno", "B-" + id)});
        }
    }

    private static DynamicObject link(String targetEntity, long targetId) {
        // The tracker row uses the target id as its own id and always has bill 9311 as its source,
        // so it serves only the graph test on 9311.
        return row("botp_billtracker", targetId, "sentity", "wf_graphbill", "sbillid", 9311L, "tentity", targetEntity, "tbillid", targetId);
    }

    @Test
    void billRelationGraphDrawsTheBillAndTheBillsMadeFromItAsCardsWithTheirData() throws Exception {
        deploy();
        signInAsAdmin();
        bills("wf_graphbill", "Claim", 9311L, 9312L, 9314L);
        bills("wf_graphpay", "Payment request", 9313L);
        SaveServiceHelper.save(new DynamicObject[] {link("wf_graphbill", 9312L), link("wf_graphpay", 9313L), link("wf_graphbill", 9314L)});

        String graph = relationGraph("9311", null);
        // split with limit -1 keeps trailing empty pieces, so the piece count minus one equals the
        // number of occurrences even when the marker ends the text. Three links give three edges
        // and four cards: 9311 plus three targets.
        assertEquals(3, graph.split("edge=\"1\"", -1).length - 1, graph);
        assertEquals(4, graph.split("<Object as=\"value\"", -1).length - 1, graph);
        for (String data : new String[] {"subtitle=\"B-9311\"", "subtitle=\"B-9312\"", "subtitle=\"B-9313\"", "subtitle=\"B-9314\"",
            "businessKey=\"9313\"", "title=\"Payment request\"", "title=\"Claim\""}) {
            assertTrue(graph.contains(data), data + " in " + graph);
        }
    }

    @Test
    void aBusinessFlowStartedForABillShowsTheBillInTheGraphOfItsInstance() throws Exception {
        deploy();
        bills("wf_graphbill", "Claim", 9321L, 9322L);
        // monflow is a business flow on wf_graphbill with a single bill task.
        EngineRunSupport.deploy("monflow", "{\"resourceId\":\"p\",\"stencil\":{\"id\":\"BPMNDiagram\"},\"properties\":{\"process_id\":\"monflow\"},\"childShapes\":["
            + String.join(",", node("start", "StartSignalEvent", "", 0, "f1"), node("f1", "SequenceFlow", "", 100, "claim"),
                node("claim", "BillTask", ",\"entitynumber\":\"wf_graphbill\"", 200, "f2"), node("f2", "SequenceFlow", "", 300, "end"),
                node("end", "EndNoneEvent", "", 400, null)) + "]}", "BizFlow", "wf_graphbill", null);
        // started by the flow's number, as the addressing job does once past its licence check
        WorkflowService service = ServiceFactory.getService(WorkflowService.class);
        service.tryTriggerProcessByProcNumber("9321", "monflow", "wf_graphbill", new HashMap<>());
        // a bill made from it joins the instance
        service.tryMountTargetBySrcBill(Collections.singletonMap("9321", Arrays.asList(new BusinessObject("wf_graphbill", "9322"))));
        String procInstId = QueryServiceHelper.queryOne("wf_hiprocinst", "id", new QFilter[] {new QFilter("businesskey", "=", "9321")}).getString("id");
        signInAsAdmin();

        String graph = relationGraph("9321", procInstId);
        // The instance's graph has two claim cards, 9321 and the mounted 9322, joined by one edge.
        assertEquals(1, graph.split("edge=\"1\"", -1).length - 1, graph);
        assertEquals(2, graph.split("title=\"Claim\"", -1).length - 1, graph);
        assertTrue(graph.contains("subtitle=\"B-9321\"") && graph.contains("subtitle=\"B-9322\""), graph);
    }

    /**
     * The business flow of a claim whose payment request is pushed from it by hand (the claim's flow waits at the payment
     * node), deployed once; the claims 9331 and 9341, the payment request 9333 pushed from 9331 (its link field and the conversion's record).
     */
    private static synchronized void payFlow() {
        deploy();
        // Unlike deploy, the guard here is the stored definition itself, so a second call also
        // skips the bills, tables and links.
        if (QueryServiceHelper.exists("wf_procdef", new QFilter[] {new QFilter("key", "=", "monpay")})) {
            return;
        }
        bills("wf_graphbill", "Claim", 9331L, 9341L);
        // The request table is created with its source-bill link column before bills runs, because
        // bills creates the table only when it is absent.
        DB.execute(DBRoute.workflow, "CREATE TABLE IF NOT EXISTS t_wf_graphreq (fid BIGINT NOT NULL PRIMARY KEY, fbillno VARCHAR, fwf_graphreq_sbillid BIGINT)");
        bills("wf_graphreq", "Payment request", 9333L);
        // The column links request 9333 to claim 9331, and the tracker row saved next records the
        // same conversion.
        DB.execute(DBRoute.workflow, "UPDATE t_wf_graphreq SET fwf_graphreq_sbillid = ? WHERE fid = ?", new Object[] {9331L, 9333L});
        SaveServiceHelper.save(new DynamicObject[] {row("botp_billtracker", 9333L, "sentity", "wf_graphbill", "sbillid", 9331L, "tentity", "wf_graphreq", "tbillid", 9333L)});
        // %1$s fills both the entity number and the form key from a single argument.
        String bill = ",\"entitynumber\":\"%1$s\",\"billsetting\":{\"formkey\":\"%1$s\"},\"operationstr\":\"submit\"";
        // The request may not start a flow of its own (allowstart false). It can only join the
        // claim's flow, whose f2 waits for a manual push.
        EngineRunSupport.deploy("monpay", "{\"resourceId\":\"p\",\"stencil\":{\"id\":\"BPMNDiagram\"},\"properties\":{\"process_id\":\"monpay\","
            + "\"processType\":\"BizFlow\",\"startItems\":[{\"entitynumber\":\"wf_graphbill\",\"operation\":\"submit\"},"
            + "{\"entitynumber\":\"wf_graphreq\",\"operation\":\"submit\",\"allowstart\":false}]},\"childShapes\":["
            + String.join(",", node("start", "StartSignalEvent", "", 0, "f1"), node("f1", "SequenceFlow", "", 100, "claim"),
                node("claim", "BillTask", String.format(bill, "wf_graphbill"), 200, "f2"),
                node("f2", "SequenceFlow", ",\"billRelationshipModel\":{\"relationType\":\"botpTargetBills\",\"conversionMode\":\"manualpush\"}", 300, "pay"),
                node("pay", "BillTask", String.format(bill, "wf_graphreq"), 400, "f3"), node("f3", "SequenceFlow", "", 500, "end"),
                node("end", "EndNoneEvent", "", 600, null)) + "]}", "BizFlow", "wf_graphbill", null);
    }

    @Test
    void aBillTheBusinessFlowConvertsIsDrawnFromTheBillItWasMadeFrom() throws Exception {
        payFlow();
        WorkflowService service = ServiceFactory.getService(WorkflowService.class);
        service.tryTriggerProcessByProcNumber("9331", "monpay", "wf_graphbill", new HashMap<>());
        // the payment request pushed from the claim is submitted: the addressing job hangs it on the claim's flow
        service.tryTriggerProcess("9333", "submit", "wf_graphreq", new HashMap<>());
        String procInstId = QueryServiceHelper.queryOne("wf_hiprocinst", "id", new QFilter[] {new QFilter("businesskey", "=", "9331")}).getString("id");
        signInAsAdmin();

        String graph = relationGraph("9331", procInstId);
        // One edge joins the claim's card to the pushed request's card.
        assertEquals(1, graph.split("edge=\"1\"", -1).length - 1, graph);
        assertTrue(graph.contains("subtitle=\"B-9331\"") && graph.contains("subtitle=\"B-9333\""), graph);
    }

    @Test
    void theProcessMonitorListsABusinessFlowWithTheTraceNumberOfItsBill() throws Exception {
        payFlow();
        ServiceFactory.getService(WorkflowService.class).tryTriggerProcessByProcNumber("9341", "monpay", "wf_graphbill", new HashMap<>());
        signInAsAdmin();
        ListView view = (ListView) host.openForm(WorkflowProcessInstancePluginNew.class.getName(), "billFormId=wf_execution");
        // findFirst().get() throws if no row has bill number B-9341, which fails the test.
        DynamicObject row = PageRowCacheUtils.getPageRows(view.getPageId()).stream()
            .filter(r -> "B-9341".equals(r.getString("billno"))).findFirst().get();
        // The trace number shown is the bill number of the bill that started the flow.
        assertEquals("B-9341", row.getString("biztraceno"));
    }

    /** An instance whose names are held in another language only is still listed by the process monitor. */
    @Test
    void theProcessMonitorListsAnInstanceWithoutNamesInTheUsersLanguage() throws Exception {
        start("14170");
        Long procInstId = ServiceFactory.getService(WorkflowService.class).getRuntimeService().getProcInstIdByBusKey("14170");
        try {
            // Moving the instance's name row to an unused locale leaves no name in the user's
            // language.
            DB.execute(DBRoute.workflow, "UPDATE t_wf_execution_l SET flocaleid = ? WHERE fid = ?", new Object[] {"xx_XX", procInstId});
            signInAsAdmin();
            ListView view = (ListView) host.openForm(WorkflowProcessInstancePluginNew.class.getName(), "billFormId=wf_execution");
            assertTrue(PageRowCacheUtils.getPageRows(view.getPageId()).stream().anyMatch(r -> procInstId.equals(r.get("id"))));
        } finally {
            // Key 14170 does not match removeTheRuns' patterns, so this test deletes its own rows,
            // even when it fails.
            for (String table : new String[] {"t_wf_execution", "t_wf_task"}) {
                DB.execute(DBRoute.workflow, "DELETE FROM " + table + " WHERE fbusinesskey = ?", new Object[] {"14170"});
            }
        }
    }

    /** The historical processes list shows an ended instance's starter and process, and a search by the starter finds it. */
    @Test
    void theHistoricalProcessesListShowsAndFindsAnEndedInstanceByItsStarter() throws Exception {
        deploy();
        users(9371);
        // User 9371 starts the claim and so becomes its starter; the two approvals that follow end
        // the instance.
        RequestContext.get().setUserId("9371");
        startProcess("9371", "monclaim", version, participants("audit", "7", "audit2", "8"));
        approve(taskOf("9371", 7L), 7L);
        approve(taskOf("9371", 8L), 8L);
        signInAsAdmin();
        try {
            // The list must give the same result with the displaysetting parameter off and on.
            for (boolean displaySetting : new boolean[] {false, true}) {
                DB.execute(DBRoute.workflow, "UPDATE t_bos_appparameter SET fvalue = ? WHERE fkey = ?", new Object[] {displaySetting, "displaysetting"});
                ListView view = (ListView) host.openForm(WorkflowHistoricalProcessesPlugin.class.getName());
                ((BillList) view.getControl("billlistap")).getQueryFilterParameter().getQFilters().add(new QFilter("startname", "like", "%u9371%"));
                view.refresh();
                assertEquals(Arrays.asList("u9371 monclaim"), PageRowCacheUtils.getPageRows(view.getPageId()).stream()
                    .map(r -> r.getString("startname") + " " + r.getString("proandversion")).collect(Collectors.toList()));
            }
        } finally {
            // The parameter is reset to false whatever happens, so other tests see it off.
            DB.execute(DBRoute.workflow, "UPDATE t_bos_appparameter SET fvalue = ? WHERE fkey = ?", new Object[] {false, "displaysetting"});
        }
    }

    /** With the admin check on, an administrator of org 100 sees in the monitors the processes and tasks of the bills of org 100 only. */
    @Test
    void anOrgAdministratorsMonitorsShowTheProcessesAndTasksOfTheBillsOfHisOrg() throws Exception {
        deploy();
        DB.execute(DBRoute.workflow, "CREATE TABLE IF NOT EXISTS t_wf_orgbill (fid BIGINT NOT NULL PRIMARY KEY, fbillno VARCHAR, forg BIGINT)");
        // The entity's main org is its org field, whose value decides which administrator sees a
        // bill.
        EntityMetadataCache.getDataEntityType("wf_orgbill").setMainOrg("org");
        String version = EngineRunSupport.deploy("monorg", "{\"resourceId\":\"p\",\"stencil\":{\"id\":\"BPMNDiagram\"},\"properties\":{\"process_id\":\"monorg\"},\"childShapes\":["
            + String.join(",", node("start", "StartSignalEvent", "", 0, "f1"), node("f1", "SequenceFlow", "", 100, "audit"),
                node("audit", "AuditTask", AUDIT.replace("wf_testbill", "wf_orgbill"), 200, "f2"), node("f2", "SequenceFlow", "", 300, "end"),
                node("end", "EndNoneEvent", "", 400, null)) + "]}", "AuditFlow", "wf_orgbill", null);
        // Odd ids get org 100 and even ids org 200. Ids above 9382 are approved, which ends their
        // instances.
        for (long bill = 9381; bill <= 9384; bill++) {
            // 9381 and 9383 are of org 100, 9382 and 9384 of org 200; 9383 and 9384 end
            SaveServiceHelper.save(new DynamicObject[] {row("wf_orgbill", bill, "billno", "B-" + bill, "org", bill % 2 == 1 ? 100L : 200L)});
            startProcess(String.valueOf(bill), "monorg", version, participants("audit", "7"));
            if (bill > 9382) {
                approve(taskOf(String.valueOf(bill), 7L), 7L);
            }
        }
        users(9385);
        DynamicObject admin = row("wf_administrator", 9385L, "userid", 9385L);
        admin.getDynamicObjectCollection("orgentry").addNew().set("orgid", 100L);
        // The administrator is saved with org 100 in his org entry, and the app parameter switches
        // the admin check on.
        SaveServiceHelper.save(new DynamicObject[] {admin, row("bos_appparameter", 9385L, "appid", "a479ec06000000ac", "orgid", 0L, "key", "ischeckbyadmin", "value", true)});
        RequestContext.get().setUserId("9385");
        try {
            List<String> seen = new ArrayList<>();
            // Each pair holds a monitor plugin and the column carrying the bill number. Only
            // values containing B-938 are kept.
            for (String[] list : new String[][] {{WorkflowHistoricalProcessesPlugin.class.getName(), "subjectshow"},
                    {WorkflowProcessInstancePluginNew.class.getName(), "billno"}, {WorkflowTaskMonitoringPlugin.class.getName(), "billno"}}) {
                PageRowCacheUtils.getPageRows(host.openForm(list[0]).getPageId()).stream().map(r -> String.valueOf(r.get(list[1])))
                    .filter(s -> s.contains("B-938")).forEach(seen::add);
            }
            // The historical list shows only the ended org-100 bill 9383, its subject preceded by
            // a label. The instance list and the task monitor each show only the running org-100
            // bill 9381.
            assertEquals(Arrays.asList("单据编号：B-9383", "B-9381", "B-9381"), seen);
        } finally {
            // Deleting the parameter row switches the check off again for other tests.
            DB.execute(DBRoute.workflow, "DELETE FROM t_bos_appparameter WHERE fid = ?", new Object[] {9385L});
        }
    }

    /**
     * With the admin check on, the dead-letter list shows an org administrator the dead letters of the bills of his org (their
     * call activity's address job refused by the licence check to the end), and one who administers no org none.
     */
    @Test
    void anOrgAdministratorsDeadLetterListShowsTheDeadLettersOfTheBillsOfHisOrg() throws Exception {
        deploy();
        DB.execute(DBRoute.workflow, "CREATE TABLE IF NOT EXISTS t_wf_orgbill (fid BIGINT NOT NULL PRIMARY KEY, fbillno VARCHAR, forg BIGINT)");
        EntityMetadataCache.getDataEntityType("wf_orgbill").setMainOrg("org");
        String version = EngineRunSupport.deploy("monorgcall", "{\"resourceId\":\"p\",\"stencil\":{\"id\":\"BPMNDiagram\"},\"properties\":{\"process_id\":\"monorgcall\"},\"childShapes\":["
            + String.join(",", node("start", "StartSignalEvent", "", 0, "f1"), node("f1", "SequenceFlow", "", 100, "CallActivity1"),
                node("CallActivity1", "CallActivity", ",\"calledway\":\"bindByProdefId\",\"callProcessNumber\":\"monclaim\"", 200, "f2"),
                node("f2", "SequenceFlow", "", 300, "end"), node("end", "EndNoneEvent", "", 400, null)) + "]}", "AuditFlow", "wf_orgbill", null);
        for (long bill = 8701; bill <= 8703; bill++) {
            // 8701 and 8703 are of org 100, 8702 of org 200
            SaveServiceHelper.save(new DynamicObject[] {row("wf_orgbill", bill, "billno", "B-" + bill, "org", bill % 2 == 1 ? 100L : 200L)});
            startProcess(String.valueOf(bill), "monorgcall", version, new HashMap<>());
        }
        // Each pass moves the bills' timer jobs to the epoch and runs the acquisition task, so the
        // jobs are retried until they end as dead letters.
        for (int retry = 0; retry < 3; retry++) {
            DB.execute(DBRoute.workflow, "UPDATE t_wf_timerjob SET fduedate = ? WHERE fbusinesskey IN ('8701', '8702', '8703')", new Object[] {new Date(0L)});
            new AcquireTimerJobsTask().execute(RequestContext.get(), new HashMap<>());
        }
        users(8704, 8705);
        DynamicObject admin = row("wf_administrator", 8704L, "userid", 8704L);
        admin.getDynamicObjectCollection("orgentry").addNew().set("orgid", 100L);
        // User 8704 administers org 100, and 8705 is an administrator with no org row. The
        // check-by-admin parameter is switched on.
        SaveServiceHelper.save(new DynamicObject[] {admin, row("wf_administrator", 8705L, "userid", 8705L),
            row("bos_appparameter", 8704L, "appid", "a479ec06000000ac", "orgid", 0L, "key", "ischeckbyadmin", "value", true)});
        try {
            List<String> seen = new ArrayList<>();
            // Each user opens the dead-letter list, and its row ids are mapped back to their
            // business keys.
            for (String user : new String[] {"8704", "8705"}) {
                RequestContext.get().setUserId(user);
                for (Object job : ((ListView) host.openForm(WorkflowDeadLetterJobListPlugin.class.getName(), "billFormId=wf_deadletterjob")).getRowKeys()) {
                    seen.add(user + ":" + QueryServiceHelper.queryOne("wf_deadletterjob", "businesskey", new QFilter[] {new QFilter("id", "=", job)}).getString("businesskey"));
                }
            }
            // User 8704 sees only 8701 and 8703, and 8705 sees none.
            assertEquals(Arrays.asList("8704:8701", "8704:8703"), seen);
        } finally {
            DB.execute(DBRoute.workflow, "DELETE FROM t_bos_appparameter WHERE fid = ?", new Object[] {8704L});
        }
    }

    /** While the process the bill's call activity called runs, the instance list shows it in its caller's tree one level in. */
    @Test
    @SuppressWarnings("unchecked")
    void theProcessMonitorListsACalledProcessOneLevelInBelowItsCaller() throws Exception {
        deploy();
        String flow = "{\"resourceId\":\"p\",\"stencil\":{\"id\":\"BPMNDiagram\"},\"properties\":{\"process_id\":\"%s\"},\"childShapes\":[";
        // The child process has one audit, for person 10.
        String child = EngineRunSupport.deploy("monchild", String.format(flow, "monchild") + String.join(",", node("start", "StartSignalEvent", "", 0, "f1"),
            node("f1", "SequenceFlow", "", 100, "caudit"), node("caudit", "AuditTask", AUDIT + ",\"participant\":{\"participant\":[{\"type\":\"person\",\"value\":\"10\"}]}", 200, "f2"),
            node("f2", "SequenceFlow", "", 300, "end"), node("end", "EndNoneEvent", "", 400, null)) + "]}");
        // The caller audits with user 7 and then calls the child by its definition.
        startProcess("9351", "moncaller", EngineRunSupport.deploy("moncaller", String.format(flow, "moncaller") + String.join(",",
            node("start", "StartSignalEvent", "", 0, "f1"), node("f1", "SequenceFlow", "", 100, "audit"), node("audit", "AuditTask", AUDIT, 200, "f2"),
            node("f2", "SequenceFlow", "", 300, "CallActivity1"), node("CallActivity1", "CallActivity", ",\"calledway\":\"bindByProdefId\",\"callProcessNumber\":\"monchild\"", 400, "f3"),
            node("f3", "SequenceFlow", "", 500, "end"), node("end", "EndNoneEvent", "", 600, null)) + "]}"), participants("audit", "7"));
        // Approving moves the caller to its call activity, which leaves an address timer job for
        // the bill.
        approve(taskOf("9351", 7L), 7L);
        WorkflowService service = ServiceFactory.getService(WorkflowService.class);
        Long caller = service.getRuntimeService().getProcInstIdByBusKey("9351");
        // behind the licence check the address job's handler starts the called process with the job's variables
        Map<String, Object> variables = (Map<String, Object>) SerializationUtils.fromJsonString(QueryServiceHelper.queryOne("wf_timerjob",
            "jobhandlerconfiguration", new QFilter[] {new QFilter("businesskey", "=", "9351")}).getString("jobhandlerconfiguration"), Map.class).get("variables");
        // The business key and entity number are added to the job's variables before the child is
        // started by its signal event.
        variables.put("_businessKey_", "9351");
        variables.put("_entityNumber_", "wf_testbill");
        service.getRuntimeService().signalEventReceivedAsync(BizFlowUtil.getSignalEvent("AuditFlow", "monchild", "wf_testbill"), child, variables);
        // The address job is deleted, so no later timer run starts the child a second time.
        DB.execute(DBRoute.workflow, "DELETE FROM t_wf_timerjob WHERE fbusinesskey = ? AND fhandlertype = ?", new Object[] {"9351", AddressProcessJobHandler.TYPE});
        signInAsAdmin();
        ListView view = (ListView) host.openForm(WorkflowProcessInstancePluginNew.class.getName(), "billFormId=wf_execution");
        // The child row is indented five spaces beneath its caller, and both rows carry the caller
        // as their root instance.
        assertEquals(Arrays.asList("moncaller " + caller, "     monchild " + caller), PageRowCacheUtils.getPageRows(view.getPageId()).stream()
            .filter(r -> r.getString("name").trim().matches("moncaller|monchild")).map(r -> r.getString("name") + " " + r.get("rootprocinstid")).collect(Collectors.toList()));
    }

    /**
     * Administrators saved on their page hear of a dead letter of a bill (its call activity's address job refused by the
     * licence check to the end): the one whose org row holds the definition's org, and the one whose app row names the bill's app.
     */
    @Test
    @SuppressWarnings("unchecked")
    void aDeadLetterAlarmsTheAdministratorsSavedOnTheirPageForItsDefinitionsOrgAndItsBillsApp() throws Exception {
        deploy();
        signInAsAdmin();
        users(9361L, 9362L);
        // Org 9360 is the one the definition is given later.
        SaveServiceHelper.save(new DynamicObject[] {row("bos_org", 9360L, "number", "MONORG", "name", new LocaleString("Monitor org"))});
        bills("wf_adminbill", "Admin claim", 9361L);
        // The bill entity is tied to app monapp, which the second administrator's app row names.
        EntityMetadataCache.getDataEntityType("wf_adminbill").setAppId("monapp");
        // The array holds the plugin, the show parameters, and the control and property
        // declarations that the harness builds the administrator page from.
        String[] page = {AdminsSettingPlugin.class.getName(), "formId=wf_administrator", "status=ADDNEW", "advcontoolbarap:Toolbar",
            "advcontoolbarap1:Toolbar", "appnames:TextEdit", "userid:BasedataEdit", "orgid:BasedataEdit", "orgtype:ComboEdit", "biztype:ComboEdit",
            "orgentry:EntryGrid", "appentry:EntryGrid", "userid:UserProp", "orgid:OrgProp"};
        FormView orgAdmin = host.openForm(page);
        // First administrator: user 9361 with one org row for 9360. A successful save closes the
        // page.
        host.run(orgAdmin, new BufferedReader(new StringReader("set userid 9361\naddrow orgentry\nset orgid[0] 9360\nop save\n")));
        assertTrue(orgAdmin.isClosed());
        // Second administrator: user 9362 with an app row whose app is chosen through the app
        // dialog's close answer. The row is set to receive messages, then the page is saved.
        host.run(host.openForm(page), new BufferedReader(new StringReader("set userid 9362\nitem advcontoolbarap1 addnewapp\nset biztype[0] \"10001\"\n"
            + "select appentry 0\nclick appnames\nclose 0 {\"appids\":\"monapp\",\"appnames\":\"Monitor app\"}\nset receivemsg[0] true\nop save\n")));
        String version = EngineRunSupport.deploy("monadmin", "{\"resourceId\":\"p\",\"stencil\":{\"id\":\"BPMNDiagram\"},\"properties\":{\"process_id\":\"monadmin\"},\"childShapes\":["
            + String.join(",", node("start", "StartSignalEvent", "", 0, "f1"), node("f1", "SequenceFlow", "", 100, "CallActivity1"),
                node("CallActivity1", "CallActivity", ",\"calledway\":\"bindByProdefId\",\"callProcessNumber\":\"monclaim\"", 200, "f2"),
                node("f2", "SequenceFlow", "", 300, "end"), node("end", "EndNoneEvent", "", 400, null)) + "]}", "AuditFlow", "wf_adminbill", null);
        // The definition's org is set to 9360 directly in its table.
        DB.execute(DBRoute.workflow, "UPDATE t_wf_procdef SET forgunitid = ? WHERE fkey = ?", new Object[] {9360L, "monadmin"});
        startProcess("9361", "monadmin", version, new HashMap<>());
        // Two passes of due-date reset and acquisition run the address job to its end.
        for (int retry = 0; retry < 2; retry++) {
            DB.execute(DBRoute.workflow, "UPDATE t_wf_timerjob SET fduedate = ? WHERE fbusinesskey = ?", new Object[] {new Date(0L), "9361"});
            new AcquireTimerJobsTask().execute(RequestContext.get(), new HashMap<>());
        }
        DynamicObject alarm = QueryServiceHelper.queryOne("wf_job", "jobhandlerconfiguration", new QFilter[] {
            new QFilter("businesskey", "=", "9361"), new QFilter("entitynumber", "=", "wf_deadletterjob")});
        // The job configuration is JSON whose model entry is itself a JSON string, so it is parsed
        // twice to reach the message.
        Map<String, Object> message = SerializationUtils.fromJsonString((String) SerializationUtils.fromJsonString(
            alarm.getString("jobhandlerconfiguration"), Map.class).get("model"), Map.class);
        // Both administrators are recipients: 9361 through the definition's org and 9362 through
        // the bill's app.
        assertEquals("[9361, 9362]", String.valueOf(message.get("userIds")));
    }

    /** Reset participants opened from the process instance list (no task ids): the transfer fails, the page says so and stays open, no reset is logged. */
    @Test
    void aFailedParticipantResetIsShownAndNotLogged() throws Exception {
        startEngine("1");
        users(9763L);
        // The page is opened with an instance id and no task ids, as when it is reached from the
        // instance list.
        FormView view = host.openForm(WorkflowTransferTaskPlugin.class.getName(), "processInstanceId=9764", "touser:MulBasedataProp",
            "touser:MulBasedataEdit", "yunzhijiatouser:BasedataEdit", "confirmbtn:Button");
        // A multi-basedata value is a collection of link rows, each holding one user under
        // fbasedataid.
        DynamicObject link = new DynamicObject();
        link.set("fbasedataid", BusinessDataServiceHelper.loadSingle(9763L, "bos_user"));
        view.getModel().setValue("touser", new DynamicObjectCollection(null, null, Collections.singletonList(link)));
        host.run(view, new BufferedReader(new StringReader("click confirmbtn\n")));
        assertEquals(Arrays.asList("error: 重新设置参与人失败。"), view.getMessages());
        // The page stays open, and no app log entry names the chosen user in brackets.
        assertTrue(!view.isClosed() && QueryServiceHelper.query("bos_log_app", "id", new QFilter[] {new QFilter("opdescription", "like", "%[9763,]%")}).isEmpty());
    }
}
