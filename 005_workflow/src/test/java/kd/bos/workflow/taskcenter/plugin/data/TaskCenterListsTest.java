package kd.bos.workflow.taskcenter.plugin.data;

import static kd.bos.workflow.engine.impl.EngineRunSupport.bill;
import static kd.bos.workflow.engine.impl.EngineRunSupport.deploy;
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
import kd.bos.workflow.taskcenter.plugin.ApprovalPagePluginNew;
import kd.bos.workflow.taskcenter.plugin.MessageCenterPlugin;
import kd.bos.workflow.taskcenter.plugin.MsgCenterSideBarPlugin;
import kd.svc.control.events.HomePageSideBarEvent;

/** Processes started and handled on the approval page reach the handled, applied and in-progress lists and the message center. */
class TaskCenterListsTest {
    private static final String MODEL = "{\"resourceId\":\"p\",\"stencil\":{\"id\":\"BPMNDiagram\"},\"properties\":{\"process_id\":\"lists\"},"
            + "\"childShapes\":[{\"resourceId\":\"start\",\"stencil\":{\"id\":\"StartSignalEvent\"},\"properties\":{},\"outgoing\":[{\"resourceId\":\"f1\"}]},"
            + "{\"resourceId\":\"f1\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"audit\"}},"
            + "{\"resourceId\":\"audit\",\"stencil\":{\"id\":\"AuditTask\"},\"properties\":{\"name\":\"Approve\",\"billsetting\":{\"formkey\":\"wf_testbill\"},"
            + "\"participant\":{\"participant\":[{\"type\":\"person\",\"value\":\"7301\"}]},\"processingpage\":\"wf_approvalpage_bac\",\"decisionoptions\":"
            + "[{\"number\":\"Consent\",\"name\":\"Agree\",\"audittype\":\"approve\",\"defaultdecision\":true}]},\"outgoing\":[{\"resourceId\":\"f2\"}]},"
            + "{\"resourceId\":\"f2\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"end\"}},"
            + "{\"resourceId\":\"end\",\"stencil\":{\"id\":\"EndNoneEvent\"},\"properties\":{}}]}";

    private final HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));

    private static void as(long user) {
        RequestContext.get().setUserId(String.valueOf(user));
    }

    /** User 7301 approves bills started by 7309; the list and its links as the user sees them. */
    private ListView list(long user, Class<?> plugin, List<Long> rows) throws Exception {
        as(user);
        ListView view = (ListView) host.openForm(plugin.getName());
        host.run(view, new BufferedReader(new StringReader("refresh\nlistlink subject 0\n")));
        assertEquals(rows, view.getRowKeys());
        assertEquals(0, view.getMessages().size());
        FormView page = ((FormView) view.getParentView()).getChildren().get(0);
        page.addPlugin(new ApprovalPagePluginNew());
        page.open();
        assertEquals(0, page.getMessages().size());
        return view;
    }

    @Test
    void handledAppliedAndInProgressListsShowTheUsersRows() throws Exception {
        startEngine("7309");
        users(7301, 7309);
        SaveServiceHelper.save(new DynamicObject[] {row("wf_testbill", 7311L, "billno", "B1"), row("wf_testbill", 7312L, "billno", "B2")});
        bill("Claim");
        String version = deploy("lists", MODEL);
        for (String key : new String[] {"7311", "7312"}) {
            startProcess(key, "lists", version, new HashMap<>());
        }
        Map<String, Long> tasks = new HashMap<>();
        for (DynamicObject task : QueryServiceHelper.query("wf_task", "id,businesskey,processinstanceid", null)) {
            tasks.put(task.getString("businesskey"), task.getLong("id"));
            tasks.put("p" + task.getString("businesskey"), task.getLong("processinstanceid"));
        }
        as(7301);
        FormView approval = host.openForm(ApprovalPagePluginNew.class.getName(), "taskId=" + tasks.get("7311"), "type=toHandle",
                "combo_decision:ComboEdit");
        approval.getPageCache().put("billLoadingEnded", "true");
        approval.getModel().setValue("process_attachment", new DynamicObjectCollection());
        approval.getModel().setValue(ApprovalPagePluginNew.MSG_APPROVAL, new LocaleString("fine"));
        host.run(approval, new BufferedReader(new StringReader("click btnsubmit_approval\n")));
        assertTrue(approval.isClosed());

        list(7301L, WorkflowTCHandledPlugin.class, List.of(tasks.get("7311")));
        list(7309L, WorkflowTCApplyedPlugin.class, List.of(tasks.get("p7311")));
        list(7309L, WorkflowTCToApplyPlugin.class, List.of(tasks.get("p7312")));
        as(7301);
        FormView center = host.openForm(MessageCenterPlugin.class.getName(), "wfnavigationbarap:" + WFNavigationBar.class.getName(),
                "_submaintab_:Tab");
        NavigationTreeNode toHandle = (NavigationTreeNode) ((WFNavigationBar) center.getControl("wfnavigationbarap")).getData()
                .get("task").get(0);
        assertEquals(1, toHandle.getChildren().get(0).getCount());
    }

    /** A plain user node's task handled through its bill (the bill handling page's submit) is in its handler's handled list. */
    @Test
    void aPlainUserNodeHandledThroughItsBillIsInTheHandledList() throws Exception {
        startEngine("7339");
        users(7331, 7339);
        SaveServiceHelper.save(new DynamicObject[] {row("wf_testbill", 7332L, "billno", "P1")});
        bill("Claim");
        String version = deploy("plainlists", MODEL.replace("\"lists\"", "\"plainlists\"").replace("AuditTask", "UserTask").replace("7301", "7331")
                .replace("wf_approvalpage_bac", "wf_approvalbill\",\"processingmobilepage\":\"wf_approvalbill_mob").replace("\"Consent\"", "\"submit\""));
        Long taskId = startProcess("7332", "plainlists", version, new HashMap<>()).getId();
        as(7331);
        ProcessEngines.getDefaultProcessEngine().getTaskService().completeUserTaskById(taskId, "7332");
        ListView handled = (ListView) host.openForm(WorkflowTCHandledPlugin.class.getName());
        handled.refresh();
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
        ProcessEngines.getDefaultProcessEngine().getManagementService().suspendProcessInstanceByProcessInstanceId(held.getProcessInstanceId());
        as(7361);
        for (Object[] state : new Object[][] {{"willHandled", running}, {"manualSuspended", held.getId()}}) {
            ListShowParameter filtered = new ListShowParameter();
            filtered.getListFilterParameter().getQFilters().add(new QFilter("handlestate", "=", state[0]));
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
        DB.execute(DBRoute.of("wf"), "CREATE TABLE t_wf_subjectbill (fid BIGINT NOT NULL PRIMARY KEY, fbillno VARCHAR)");
        SaveServiceHelper.save(new DynamicObject[] {row("wf_subjectbill", 7372L, "billno", "K1"), row("wf_subjectbill", 7373L, "billno", "K2")});
        String version = deploy("subjectlists", MODEL.replace("\"lists\"", "\"subjectlists\"").replace("7301", "7371"), "AuditFlow",
                "wf_subjectbill", null);
        Long k1 = startProcess("7372", "subjectlists", version, new HashMap<>()).getId();
        startProcess("7373", "subjectlists", version, new HashMap<>());
        as(7371);
        ListShowParameter filtered = new ListShowParameter();
        filtered.getListFilterParameter().getQFilters().add(new QFilter("subject", "like", "%K1%"));
        ListView opened = new ListView(filtered, new FormView(new FormShowParameter(), null));
        opened.addPlugin(new WorkflowTCToHandlePlugin());
        opened.open();
        ListView onList = (ListView) host.openForm(WorkflowTCToHandlePlugin.class.getName());
        ((BillList) onList.getControl("billlistap")).getQueryFilterParameter().getQFilters().add(new QFilter("subject", "like", "%K1%"));
        ListView scheme = (ListView) host.openForm(WorkflowTCToHandlePlugin.class.getName());
        ((BillList) scheme.getControl("billlistap")).getQueryFilterParameter().setQFilter(new QFilter("subject", "like", "%K1%").toSerializedString());
        for (ListView list : List.of(opened, onList, scheme)) {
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
        String version = deploy("sublists", MODEL.replace("7301", "7341").replace("\"lists\"", "\"sublists\"")
                .replace("\"name\":\"Approve\",", "\"name\":\"Approve\",\"allowtransfer\":true,"), "AuditFlow", "wf_sublistbill", null);
        // 7341's custom folder gathers its tasks
        SaveServiceHelper.save(new DynamicObject[] {row("wf_taskattributerule", 7355L, "userid", 7341L, "type", "folder", "expression", "${1 == 1}")});
        Long t1 = startProcess("7351", "sublists", version, new HashMap<>()).getId();
        as(7342);
        Long t2 = startProcess("7352", "sublists", version, new HashMap<>()).getId();
        as(7341);
        for (Long taskId : List.of(t1, t2)) {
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
        assertEquals(List.of("u7342", "willHandled", "u7343"), Arrays.asList(row.get("startname"), row.get("handlestate"), row.get("sendername")));
        List<QFilter> filters = ((BillList) transfer.getControl("billlistap")).getQueryFilterParameter().getQFilters();
        filters.set(0, new QFilter("sendername", "like", "%u7342%"));
        transfer.refresh();
        assertEquals(List.of(t1), transfer.getRowKeys());
        filters.set(0, new QFilter("startname", "like", "%u7342%"));
        transfer.refresh();
        assertEquals(List.of(t2), transfer.getRowKeys());
        filters.clear();
        for (String orderBy : new String[] {"sendername asc", "startname desc"}) {
            ((BillList) transfer.getControl("billlistap")).setOrderBy(orderBy);
            transfer.refresh();
            assertEquals(List.of(t1, t2), transfer.getRowKeys());
        }
        ListView delegate = (ListView) host.openForm(WorkflowTCToHandlePlugin.class.getName(), "delegate=true");
        ListView custom = (ListView) host.openForm(WorkflowTCToHandlePlugin.class.getName(), "folderId=\"7355\"");
        for (ListView view : List.of(delegate, custom)) {
            ((BillList) view.getControl("billlistap")).setOrderBy(view == delegate ? "startname asc" : "sendername desc,startname asc");
            view.refresh();
            assertEquals(List.of(t3), view.getRowKeys());
            row = PageRowCacheUtils.getPageRows(view.getPageId()).get(0);
            assertEquals(List.of("u7341", "willHandled"), Arrays.asList(row.get("startname"), row.get("handlestate")));
        }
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
        FormView center = new FormView(new FormShowParameter(), null);
        center.getFormShowParameter().setFormId("wf_msg_center");
        center.declareControl("_submaintab_", Tab.class);
        ((Tab) center.getControl("_submaintab_")).activeTab("appmiantab");
        FormView bar = host.openForm(MsgCenterSideBarPlugin.class.getName(), "tabap:Tab");
        ((Tab) bar.getControl("tabap")).activeTab(center.getPageId());
        ((MsgCenterSideBarPlugin) bar.getPlugins().get(0)).homePageSideBarclick(new HomePageSideBarEvent(bar, Map.of("controlKey", "pageTeamWork")));
        assertTrue(bar.getClientProxy().getActions().get(0).contains("username=u7321"));
    }
}
