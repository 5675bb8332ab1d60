/*
 * Runs a workflow engine against process models written as designer JSON, and checks the records
 * that running processes leave for their readers. deploy starts the engine once and deploys three
 * models built from MODEL, in which audit (user 7) leads to audit2 (user 8) and then to end. Most
 * other tests deploy their own variant by replacing literal pieces of MODEL, so the pieces NODE
 * and flow produce must stay byte-identical to what MODEL contains. A test saves a bill row,
 * starts a process for it as user 9, and then acts on tasks after switching RequestContext's user
 * id. The engine, the deployed versions and the store are shared by all tests, and two tests reuse
 * bill 2111.
 */
package kd.bos.workflow.engine.impl;

import static kd.bos.workflow.engine.impl.EngineRunSupport.bill;
import static kd.bos.workflow.engine.impl.EngineRunSupport.row;
import static kd.bos.workflow.engine.impl.EngineRunSupport.startEngine;
import static kd.bos.workflow.engine.impl.EngineRunSupport.startProcess;
import static kd.bos.workflow.engine.impl.EngineRunSupport.task;
import static kd.bos.workflow.engine.impl.EngineRunSupport.users;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.BatchAgreeTaskApiService;
import kd.bos.workflow.api.TaskController;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.engine.ProcessEngine;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.dynprocess.freeflow.WFDecisionOption;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.cmd.procinst.CalculateProcInstCycleCmd;
import kd.bos.workflow.engine.impl.cmd.task.TashHandleParam;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordGroup;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * Processes started for bills leave the records their readers look for: approval records and print
 * comments by business key, the reject-to-node list, the process window (each branch of a fork, its join listed once, a
 * joint audit's members still to decide, then its members alone, a repeat approver of the waiting node skipped, a plain
 * user node with no decisions by hand), add-sign
 * (on an approval node, its message naming the bill, and on a user task), a user task's batch agree, coordination, instance delete and schemes; tasks
 * and instances carry their subject and the bill number, a task's texts the bill's values, participants their names, a next
 * node's task its previous handler (after a joint audit, each member; for a later member in series, the node before's; after a
 * join, at the node or past a gateway, each branch's).
 */
class RuntimeRecordsTest {
    /**
     * Template for one audit node of entity wf_testbill. Its arguments are, in order: the node id,
     * the left and right x of its bounds, its name, the participant user id and the id of its
     * outgoing flow. Its one decision is Consent, named Agree, of audit type approve and marked
     * default. The trailing comma lets the next shape follow it directly inside childShapes.
     */
    private static final String NODE = "{\"resourceId\":\"%s\",\"stencil\":{\"id\":\"AuditTask\"},\"bounds\":{\"upperLeft\":{\"x\":%d,\"y\":100},"
            + "\"lowerRight\":{\"x\":%d,\"y\":140}},\"properties\":{\"name\":\"%s\",\"entitynumber\":\"wf_testbill\",\"billsetting\":{},"
            + "\"participant\":{\"participant\":[{\"type\":\"person\",\"value\":\"%s\"}]},\"processingpage\":\"wf_approvalpage_bac\","
            + "\"decisionoptions\":[{\"number\":\"Consent\",\"name\":\"Agree\",\"audittype\":\"approve\",\"defaultdecision\":true}]},"
            + "\"outgoing\":[{\"resourceId\":\"%s\"}]},";
    /**
     * Process key records: start goes by f1 to audit (Approve, user 7), by f2 to audit2 (Review,
     * user 8), and by f3 to end. Variants swap the quoted key "records" and often replace
     * flow("f3", "end") to add nodes after audit2.
     */
    private static final String MODEL = "{\"resourceId\":\"p\",\"stencil\":{\"id\":\"BPMNDiagram\"},\"properties\":{\"process_id\":\"records\","
            + "\"name\":\"Records\"},\"childShapes\":[{\"resourceId\":\"start\",\"stencil\":{\"id\":\"StartSignalEvent\"},\"bounds\":"
            + "{\"upperLeft\":{\"x\":0,\"y\":100},\"lowerRight\":{\"x\":40,\"y\":140}},\"properties\":{},\"outgoing\":[{\"resourceId\":\"f1\"}]},"
            + flow("f1", "audit") + String.format(NODE, "audit", 100, 180, "Approve", "7", "f2") + flow("f2", "audit2")
            + String.format(NODE, "audit2", 300, 380, "Review", "8", "f3") + flow("f3", "end")
            + "{\"resourceId\":\"end\",\"stencil\":{\"id\":\"EndNoneEvent\"},\"bounds\":{\"upperLeft\":{\"x\":500,\"y\":100},"
            + "\"lowerRight\":{\"x\":540,\"y\":140}},\"properties\":{\"name\":\"End\"}}]}";
    // the first node a user task with both processing pages and a decision of no audit type, as the wizard's submit node
    private static final String SUBMIT_MODEL = MODEL.replace("\"records\"", "\"submits\"").replaceFirst("AuditTask", "UserTask")
            .replaceFirst(",\"audittype\":\"approve\",\"defaultdecision\":true", "")
            .replaceFirst("\"processingpage\"", "\"processingmobilepage\":\"wf_approvalpagemobile_bac\",\"processingpage\"");
    // the first node audits the bill when it is agreed to, and unsubmits it when a reject returns there (operation listeners)
    private static final String AUDITED_MODEL = MODEL.replace("\"records\"", "\"audited\"").replace("\"name\":\"Approve\"",
            "\"name\":\"Approve\",\"taskListeners\":[{\"event\":\"complete\",\"implementationType\":\"operation\",\"operation\":\"Consent\","
            + "\"implementation\":" + JSON.toJSONString(ExternalInterfaceUtil.buildExtItfOperationValue("audit", "audit", "unaudit", "unaudit")) + "}],"
            + "\"executionListeners\":[{\"event\":\"start\",\"implementationType\":\"operation\",\"operation\":\"reject\",\"implementation\":"
            + JSON.toJSONString(ExternalInterfaceUtil.buildExtItfOperationValue("unsubmit", "unsubmit", "submit", "submit")) + "}]");

    /**
     * Set by deploy and used by every task call and query on the engine's services.
     */
    private static ProcessEngine engine;
    /**
     * The deployed version of the records model, which start(bill) passes to startProcess.
     */
    private static String version;
    private static String submitVersion;
    private static String auditedVersion;

    /**
     * Builds a SequenceFlow shape ending in a comma. Variants locate flows by calling this again,
     * so any change to its text stops their replace calls from matching, and the models then
     * deploy unchanged.
     */
    private static String flow(String id, String target) {
        return "{\"resourceId\":\"" + id + "\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\""
                + target + "\"}},";
    }

    /**
     * The engine must exist before users, the bill type and the deployments are registered. Users
     * 7, 8, 10 and 11 are the participants named in the models, and the add-sign test expects the
     * bill name Claim in its message title.
     */
    @BeforeAll
    static void deploy() {
        // The engine is started with user 9, the same user that the start helpers set as
        // initiator.
        engine = startEngine("9");
        users(7L, 8L, 10L, 11L);
        bill("Claim");
        version = EngineRunSupport.deploy("records", MODEL);
        submitVersion = EngineRunSupport.deploy("submits", SUBMIT_MODEL);
        auditedVersion = EngineRunSupport.deploy("audited", AUDITED_MODEL);
    }

    /**
     * Looked up through ServiceFactory on every call rather than being kept in a field.
     */
    private static WorkflowService ws() {
        return ServiceFactory.getService(WorkflowService.class);
    }

    /**
     * Starts bill on the records model as user 9 and returns the first task, which is audit's task
     * for user 7.
     */
    private static TaskEntity start(String bill) {
        return start(bill, "records", version);
    }

    /**
     * The bill id must parse as a long because it is the row's id, and its bill number is "B"
     * followed by the id, so "2101" gives B2101. The row is saved before the process starts, so
     * the process finds the bill.
     */
    private static TaskEntity start(String bill, String key, String keyVersion) {
        RequestContext.get().setUserId("9");
        SaveServiceHelper.save(new DynamicObject[] {row("wf_testbill", Long.parseLong(bill), "billno", "B" + bill)});
        return startProcess(bill, key, keyVersion, new HashMap<>());
    }

    /**
     * Completes the task as user with the Consent decision of type approve and the given message.
     * The user is set first, so later calls in the test also run as this user until another
     * switch.
     */
    private static void agree(TaskEntity task, long user, String message) {
        RequestContext.get().setUserId(String.valueOf(user));
        Map<String, Object> variables = new HashMap<>();
        variables.put("auditType", "approve");
        variables.put("auditNumber", "Consent");
        variables.put("auditMessage", message);
        Map<String, String> name = new HashMap<>(); // the approval page hands the decision name as a map by locale
        // Keyed by the current language, so the decision name reads Agree in whatever locale the
        // context has.
        name.put(RequestContext.get().getLang().toString(), "Agree");
        variables.put("auditName", name);
        engine.getTaskService().updateBillAndComplete(task.getId(), user, variables);
    }

    @Test
    void recordsAndPrintCommentsAreFoundByBusinessKey() {
        TaskEntity audit = start("2101");
        Comment note = ws().createNewComment();
        note.setUserId(7L);
        note.setTaskId(audit.getId());
        note.setMessage(new LocaleString("a note"));
        note.setResultNumber("Consent");
        note.setTime(new Date());
        // No activity is set on the note; the stored row's activityid of audit is taken from the
        // task.
        WorkflowServiceHelper.addComment(note);
        DynamicObject stored = QueryServiceHelper.queryOne("wf_hicomment", "processinstanceid,activityid",
                new QFilter[] {new QFilter("taskid", "=", audit.getId())});
        assertEquals(audit.getProcessInstanceId(), stored.getLong("processinstanceid"));
        assertEquals("audit", stored.getString("activityid"));
        agree(audit, 7L, "fine");
        assertEquals(2, ws().getAllApprovalRecord("2101").size()); // the handled node and the pending one
        assertTrue(engine.getTaskService().getCommentForPrint("2101").stream().anyMatch(c -> "fine".equals(c.get("message"))
                && "Agree".equals(String.valueOf(c.get("resultName")))));
        Map<String, List<Comment>> last = ws().getLastNodesComments(Arrays.asList("2199", "2101")); // 2199 never went into a process
        assertTrue(last.get("2199").isEmpty());
        // Bill 2101 has comments at its last node, while 2199 is still given a key, with an empty
        // list.
        assertFalse(last.get("2101").isEmpty());
        assertTrue(ws().getAllApprovalRecord("2199").isEmpty());
    }

    /** A plain opinion, with no decision, is kept, named after its node. */
    @Test
    void aPlainOpinionAtANodeIsSaved() {
        // Unlike the test above, no result number is set, so the opinion carries no decision.
        TaskEntity audit = start("14110");
        Comment note = ws().createNewComment();
        note.setUserId(7L);
        note.setTaskId(audit.getId());
        note.setMessage(new LocaleString("just a note"));
        note.setTime(new Date());
        WorkflowServiceHelper.addComment(note);
        DynamicObject stored = QueryServiceHelper.queryOne("wf_hicomment", "message,activityname",
                new QFilter[] {new QFilter("taskid", "=", audit.getId())});
        assertEquals("just a note", stored.getString("message"));
        // The activity name is filled from the task's node even though the note never named one.
        assertFalse(stored.getString("activityname").isEmpty());
    }

    @Test
    void anEndedInstanceHasItsCycleAsARunningOneHas() {
        // Both nodes are agreed, so the instance reaches end and ends before its cycle is worked
        // out.
        TaskEntity audit = start("2111");
        Long procInstId = audit.getProcessInstanceId();
        agree(audit, 7L, "fine");
        agree(task("2111"), 8L, "fine");
        // The command runs through the executor directly and yields historic activities. They come
        // back from the latest to the earliest, so the expected list runs from end back to start.
        List<String> cycle = EngineRunSupport.executor().execute(new CalculateProcInstCycleCmd(procInstId)).stream()
                .map(HistoricActivityInstanceEntity::getActivityId).collect(Collectors.toList());
        assertEquals(Arrays.asList("end", "audit2", "audit", "start"), cycle);
    }

    @Test
    void aBillNeverInAProcessHasNoProcessSubject() {
        // Only 2113 is started. The assertions show that a started bill has a subject and that
        // bill 2198, never started, yields null.
        start("2113");
        assertNotNull(ws().getProcessSubjectByBusinessKey("2113"));
        assertNull(ws().getProcessSubjectByBusinessKey("2198")); // 2198 never went into a process
    }

    @Test
    void tasksAndInstancesCarryTheirSubjectAndTheBillNumber() {
        // a bill of an entity of its own, its table (with the bill number) there before its type is first read
        DB.execute(DBRoute.of("wf"), "CREATE TABLE t_wf_subjectbill (fid BIGINT NOT NULL PRIMARY KEY, fbillno VARCHAR)");
        // The row is saved after its table is created, so the entity's storage exists when its
        // type is first read.
        SaveServiceHelper.save(new DynamicObject[] {row("wf_subjectbill", 2114L, "billno", "S2114")});
        // The Approve node carries a custom subject, Travel claim, and the five-argument deploy
        // binds the model to wf_subjectbill instead of wf_testbill.
        String subjects = EngineRunSupport.deploy("subjects", MODEL.replace("\"records\"", "\"subjects\"").replaceFirst("\"name\":\"Approve\",",
                "\"name\":\"Approve\",\"subject\":[{\"customSubject\":\"Travel claim\",\"timing\":\"normal\"}],"), "AuditFlow", "wf_subjectbill", null);
        RequestContext.get().setUserId("9");
        TaskEntity audit = startProcess("2114", "subjects", subjects, new HashMap<>());
        // The task's subject is the node's custom subject alone, and its bill number S2114 is kept
        // separately.
        assertEquals("Travel claim S2114", audit.getSubject().getLocaleValue() + " " + audit.getBillNo());
        // The instance's subject is not the node's custom subject; it ends with the bill number
        // S2114.
        assertEquals("单据编号：S2114", ws().getProcessSubjectByBusinessKey("2114").getLocaleValue());
        // The historic instance row records the bill number against the business key 2114.
        assertEquals("S2114", QueryServiceHelper.queryOne("wf_hiprocinst", "billno", new QFilter[] {new QFilter("businesskey", "=", "2114")})
                .getString("billno"));
    }

    /** A bill subject naming the initiator gives the instance and its history (the lists, the alarm) his id and name, as it gives the task. */
    @Test
    void anInstancesSubjectNamesItsInitiator() {
        // Registers user 9 so that the initiator's name, u9, can be resolved for the subject.
        users(9L);
        DB.execute(DBRoute.of("wf"), "CREATE TABLE t_wf_initiatorbill (fid BIGINT NOT NULL PRIMARY KEY, fbillno VARCHAR)");
        // The subject template is stored as a wf_billsubjectmodel row for the entity. For this
        // bill, {model.billno} becomes I2127, {proc.initiator} becomes 9 and {proc.initiatorName}
        // becomes u9.
        SaveServiceHelper.save(new DynamicObject[] {row("wf_initiatorbill", 2127L, "billno", "I2127"), row("wf_billsubjectmodel", 2128L,
                "entitynumber", "wf_initiatorbill", "billsubject", new LocaleString("{model.billno} | I {proc.initiator} | IN {proc.initiatorName}"))});
        String initiators = EngineRunSupport.deploy("initiators", MODEL.replace("\"records\"", "\"initiators\""), "AuditFlow", "wf_initiatorbill", null);
        RequestContext.get().setUserId("9");
        TaskEntity audit = startProcess("2127", "initiators", initiators, new HashMap<>());
        assertEquals("I2127 | I 9 | IN u9", audit.getSubject().getLocaleValue());
        assertEquals("I2127 | I 9 | IN u9", ws().getProcessSubjectByBusinessKey("2127").getLocaleValue());
        // The wf_execution row whose id is the process instance id is the instance's runtime row,
        // and its subject matches the task's.
        assertEquals("I2127 | I 9 | IN u9", QueryServiceHelper.queryOne("wf_execution", "subject", new QFilter[] {
            new QFilter("id", "=", audit.getProcessInstanceId())}).getLocaleString("subject").getLocaleValue());
    }

    /** A task whose node names no form opens the form its bill's subject names, not the bill itself. */
    @Test
    void aTaskOpensTheFormItsBillsSubjectNames() {
        DB.execute(DBRoute.of("wf"), "CREATE TABLE t_wf_formkeybill (fid BIGINT NOT NULL PRIMARY KEY, fbillno VARCHAR)");
        // Registers a form config for the page, so the form key named by the subject model can be
        // resolved.
        FormMetadataCache.putFormConfig("wf_formkeybill_page", new FormConfig());
        // The subject model row names no subject, only the formkey wf_formkeybill_page for the
        // entity.
        SaveServiceHelper.save(new DynamicObject[] {row("wf_formkeybill", 14094L, "billno", "F14094"), row("wf_billsubjectmodel", 14095L,
                "entitynumber", "wf_formkeybill", "formkey", "wf_formkeybill_page")});
        // Every wf_testbill in the model is replaced, so both nodes are bound to the new entity
        // and name no processing form of their own for it.
        String formKeys = EngineRunSupport.deploy("formkeys", MODEL.replace("\"records\"", "\"formkeys\"").replace("wf_testbill", "wf_formkeybill"),
                "AuditFlow", "wf_formkeybill", null);
        RequestContext.get().setUserId("9");
        TaskEntity audit = startProcess("14094", "formkeys", formKeys, new HashMap<>());
        // Runs as user 7, audit's participant, to open the task as a to-do.
        RequestContext.get().setUserId("7");
        TashHandleParam param = new TashHandleParam();
        param.setTaskId(audit.getId());
        param.setType("toHandle");
        assertEquals("wf_formkeybill_page", engine.getTaskService().setUpTaskHandleContext(param).getFormKey());
    }

    /** A task's texts (its subject, notices, a bill's card) carry the bill's values, its entry's sum and count and the initiator. */
    @Test
    void aTasksTextCarriesTheBillsValuesItsEntrysSumAndCountAndTheInitiator() {
        users(9L);
        // The entry bill's amount is 150 and its two entries are 80 and 40. The expected text
        // therefore shows 150.00 for the bill, 120.00 for the sum (80 + 40), a count of 2, and
        // EX2126 with status C as the bill number and status the assertion expects.
        DynamicObject bill = EngineRunSupport.entryBill(2126L, "150", "80", "40");
        String entries = EngineRunSupport.deploy("entries", MODEL.replace("\"records\"", "\"entries\"").replace("wf_testbill", "wf_entrybill"),
                "AuditFlow", "wf_entrybill", null);
        RequestContext.get().setUserId("9");
        TaskEntity audit = startProcess("2126", "entries", entries, new HashMap<>());
        // The placeholders are resolved against the bill object and the task, so the initiator
        // fields come from the instance started by user 9.
        assertEquals("EX2126 C 150.00 120.00 2 u9 9", engine.getTaskService().contentParser("{model.billno} {model.billstatus} {model.amount} "
                + "{sum(model.entryentity.amount)} {count(model.entryentity)} {proc.initiatorName} {proc.initiator}", bill, audit, true));
    }

    @Test
    void aTasksParticipantIsLinkedUnderTheirName() {
        // Participants are named as "u" followed by their id, so user 7's link reads u7.
        assertEquals("u7", engine.getTaskService().getNameFormatByTaskIdAndUserId(start("2115").getId(), 7L).getLocaleValue());
    }

    @Test
    void rejectToNodeListsTheEarlierNode() {
        // With audit agreed, the instance waits at audit2, and audit is offered as the node it can
        // reject back to.
        agree(start("2102"), 7L, "fine");
        List<Map<String, Object>> nodes = engine.getTaskService().getRejectInnerNodes(task("2102").getProcessInstanceId(), "audit2");
        // Only the first entry is checked; audit is the only node before audit2.
        assertEquals("audit", nodes.get(0).get("id"));
    }

    @Test
    void theProcessWindowListsTheNodesPassedWithTheirHandlers() {
        // The first task is agreed as user 7, so audit2's task records 7 as its sender.
        agree(start("2109"), 7L, "fine");
        // the next node's task names its previous handler (the to-do lists' column)
        assertEquals("7 u7", task("2109").getSenderId() + " " + task("2109").getSenderName().getLocaleValue());
        // Agreeing audit2 as user 8 ends the instance, so the window shows only handled nodes,
        // start first and end last.
        agree(task("2109"), 8L, "ok");
        List<Map<String, Object>> window = ws().getProcessWindowRecords("2109");
        assertEquals(Arrays.asList("start", "audit", "audit2", "end"), window.stream().map(n -> n.get("nodeId")).collect(Collectors.toList()));
        // Entry 1 is audit: its assignee list is [7] and its next node is audit2.
        assertEquals(Arrays.asList(7L), window.get(1).get("assignee"));
        assertEquals(Arrays.asList("audit2"), window.get(1).get("nextNode"));
        // Entry 2 is audit2, handled by user 8.
        assertEquals(Arrays.asList(8L), window.get(2).get("assignee"));
    }

    /** A plain user node with no decisions (a new one from the designer) is listed by hand with its user, and the window goes on past it. */
    @Test
    void theProcessWindowGoesOnPastAPlainUserNodeWithNoDecisions() {
        // Formatted exactly as MODEL formats audit2, so the replace on the next line finds it.
        String node = String.format(NODE, "audit2", 300, 380, "Review", "8", "f3");
        // Turns audit2 into a UserTask and removes its decisionoptions, leaving a node with no
        // decision to offer.
        String bare = EngineRunSupport.deploy("bare", MODEL.replace("\"records\"", "\"bare\"").replace(node, node.replace("AuditTask", "UserTask")
                .replace(",\"decisionoptions\":[{\"number\":\"Consent\",\"name\":\"Agree\",\"audittype\":\"approve\",\"defaultdecision\":true}]", "")));
        // Nothing is agreed here: the window is read while audit waits, and the plain node ahead
        // of it is predicted.
        start("2124", "bare", bare);
        List<Map<String, Object>> window = ws().getProcessWindowRecords("2124");
        assertEquals(Arrays.asList("start", "audit", "audit2", "end"), window.stream().map(n -> n.get("nodeId")).collect(Collectors.toList()));
        // Entry 2 is the plain node, predicted as handled by hand by its participant 8.
        assertEquals("byHand [8]", window.get(2).get("status") + " " + window.get(2).get("assignee"));
    }

    /** The users the process window gives the node still to decide. */
    private static Object predicted(String bill, String node) {
        // Takes the first entry for the node that is not yet executed. get() throws
        // NoSuchElementException when the node has no such entry, for example once it is handled.
        return ws().getProcessWindowRecords(bill).stream().filter(n -> node.equals(n.get("nodeId")) && Boolean.FALSE.equals(n.get("executed")))
                .findFirst().get().get("assignee");
    }

    @Test
    void theProcessWindowGivesEachBranchOfAForkItsUsersAndListsItsJoinOnce() {
        // Gives audit fork:true and a second outgoing flow fb. Branch f2 leads to audit2 (user 8)
        // and then to auditJ, and branch fb leads to auditB (user 10) and then to auditJ (user
        // 11). auditJ is a join that waits for all branches to arrive and then leads to end.
        String forks = EngineRunSupport.deploy("forks", MODEL.replace("\"records\"", "\"forks\"")
                .replace("\"name\":\"Approve\"", "\"name\":\"Approve\",\"fork\":true").replace("\"f2\"}]}", "\"f2\"},{\"resourceId\":\"fb\"}]}")
                .replace(flow("f3", "end"), flow("f3", "auditJ") + flow("fb", "auditB") + String.format(NODE, "auditB", 300, 380, "Legal", "10", "fjb")
                        + flow("fjb", "auditJ") + String.format(NODE, "auditJ", 500, 540, "Final", "11", "fe").replace("\"Final\"",
                        "\"Final\",\"join\":true,\"inset\":\"enterwhenallarrive\"") + flow("fe", "end")));
        start("2117", "forks", forks);
        // Predicted while audit still waits: the fb branch's node goes to user 10.
        assertEquals(Arrays.asList(10L), predicted("2117", "auditB"));
        agree(byUser("2117", 7L), 7L, "fine");
        // once both branches are in, the join is listed once: with its user still to decide, then as handled by him
        agree(byUser("2117", 8L), 8L, "ok");
        // Only after both branches are agreed does the join's task exist, naming 8 and 10 together
        // as its senders.
        agree(byUser("2117", 10L), 10L, "ok");
        assertEquals("8,10", byUser("2117", 11L).getSenderId());
        // Before user 11 decides, the join has a single entry that is not executed.
        assertEquals(Arrays.asList("false [11]"), joinEntries("2117"));
        agree(byUser("2117", 11L), 11L, "ok");
        // After user 11 decides, that one entry turns executed and no second entry appears.
        assertEquals(Arrays.asList("true [11]"), joinEntries("2117"));
    }

    /** The node after a join gateway names each branch's handler as its previous handler; the window lists the gateway once. */
    @Test
    void theNodeAfterAJoinNamesTheHandlerOfEachBranch() {
        // As in the fork test, except that the branches meet at an InclusiveGateway named meet
        // with join:true, and auditJ follows the gateway by the flow fj.
        String joins = EngineRunSupport.deploy("joins", MODEL.replace("\"records\"", "\"joins\"")
                .replace("\"name\":\"Approve\"", "\"name\":\"Approve\",\"fork\":true").replace("\"f2\"}]}", "\"f2\"},{\"resourceId\":\"fb\"}]}")
                .replace(flow("f3", "end"), flow("f3", "meet") + flow("fb", "auditB") + String.format(NODE, "auditB", 300, 380, "Legal", "10", "fm")
                        + flow("fm", "meet") + "{\"resourceId\":\"meet\",\"stencil\":{\"id\":\"InclusiveGateway\"},\"properties\":{\"join\":true},"
                        + "\"outgoing\":[{\"resourceId\":\"fj\"}]}," + flow("fj", "auditJ") + String.format(NODE, "auditJ", 500, 540, "Final", "11", "fe")
                        + flow("fe", "end")));
        // User 7 agrees audit, which opens the tasks of both branches.
        agree(start("2157", "joins", joins), 7L, "fine");
        agree(byUser("2157", 8L), 8L, "ok");
        agree(byUser("2157", 10L), 10L, "ok");
        // The task past the gateway lists both branch handlers, with ids and names joined by
        // commas in the same order.
        assertEquals("8,10 u8,u10", task("2157").getSenderId() + " " + task("2157").getSenderName().getLocaleValue());
        // The gateway reached by two branches still appears as a single window entry.
        assertEquals(1, ws().getProcessWindowRecords("2157").stream().filter(n -> "meet".equals(n.get("nodeId"))).count());
    }

    /**
     * Finds the bill's task for that user by business key. This is needed where parallel or joint
     * tasks make task(bill) ambiguous.
     */
    private static TaskEntity byUser(String bill, long user) {
        return engine.getTaskService().getTask(engine.getTaskService().getTaskIdByBusinessKeyAndUserId(bill, user));
    }

    /**
     * Gives each auditJ entry as "executed assignee", for example "false [11]".
     */
    private static List<String> joinEntries(String bill) {
        return ws().getProcessWindowRecords(bill).stream().filter(n -> "auditJ".equals(n.get("nodeId")))
                .map(n -> n.get("executed") + " " + n.get("assignee")).collect(Collectors.toList());
    }

    @Test
    void theProcessWindowGivesAJointAuditsMembersStillToDecide() {
        // Gives audit2 the participants 8 and 10, the YunzhijiaTask stencil and an allVote
        // countersign. Only audit2 has the value 8, so audit is left unchanged.
        String joints = EngineRunSupport.deploy("joints", MODEL.replace("\"records\"", "\"joints\"").replace("\"value\":\"8\"", "\"value\":\"8,10\"")
                .replace("\"audit2\",\"stencil\":{\"id\":\"AuditTask\"}", "\"audit2\",\"stencil\":{\"id\":\"YunzhijiaTask\"}")
                .replace("\"Review\"", "\"Review\",\"dountersign\":{\"businessModel\":\"allVote\"}"));
        agree(start("2118", "joints", joints), 7L, "fine");
        assertEquals(Arrays.asList(8L, 10L), predicted("2118", "audit2"));
        agree(engine.getTaskService().getTask(engine.getTaskService().getTaskIdByBusinessKeyAndUserId("2118", 8L)), 8L, "ok");
        // With 8 decided, only 10 remains predicted for the joint node.
        assertEquals(Arrays.asList(10L), predicted("2118", "audit2"));
        agree(engine.getTaskService().getTask(engine.getTaskService().getTaskIdByBusinessKeyAndUserId("2118", 10L)), 10L, "ok");
        // Once both have decided, entry 2 (audit2) lists both members as its handlers.
        assertEquals(Arrays.asList(8L, 10L), ws().getProcessWindowRecords("2118").get(2).get("assignee"));
    }

    /** The node after a joint audit names every member who decided as its previous handler. */
    @Test
    void theNodeAfterAJointAuditNamesEveryMemberAsItsPreviousHandler() {
        // Here the joint audit is the first node, with members 8 and 10, so audit2 follows it.
        String joint = EngineRunSupport.deploy("jointsend", MODEL.replace("\"records\"", "\"jointsend\"").replace("\"value\":\"7\"", "\"value\":\"8,10\"")
                .replace("\"audit\",\"stencil\":{\"id\":\"AuditTask\"}", "\"audit\",\"stencil\":{\"id\":\"YunzhijiaTask\"}")
                .replace("\"Approve\"", "\"Approve\",\"dountersign\":{\"businessModel\":\"allVote\"}"));
        start("2129", "jointsend", joint);
        agree(byUser("2129", 8L), 8L, "ok");
        agree(byUser("2129", 10L), 10L, "ok");
        // audit2's task names both members, in the order 8,10, as its senders.
        assertEquals("8,10 u8,u10", task("2129").getSenderId() + " " + task("2129").getSenderName().getLocaleValue());
    }

    /** A later member of a joint audit in series names the node before's handler as his previous handler. */
    @Test
    void aSerialJointsLaterMemberNamesTheNodeBeforesHandler() {
        // The same joint node as above, but with signType serialAudit, so 10 gets a task only
        // after 8 decides.
        String serial = EngineRunSupport.deploy("jointserial", MODEL.replace("\"records\"", "\"jointserial\"").replace("\"value\":\"8\"", "\"value\":\"8,10\"")
                .replace("\"audit2\",\"stencil\":{\"id\":\"AuditTask\"}", "\"audit2\",\"stencil\":{\"id\":\"YunzhijiaTask\"}")
                .replace("\"Review\"", "\"Review\",\"dountersign\":{\"businessModel\":\"allVote\",\"signType\":\"serialAudit\"}"));
        agree(start("2143", "jointserial", serial), 7L, "fine");
        agree(byUser("2143", 8L), 8L, "ok");
        // The later member's sender is 7, the handler of audit, and not 8, who decided before him
        // at the same node.
        assertEquals("7 u7", byUser("2143", 10L).getSenderId() + " " + byUser("2143", 10L).getSenderName().getLocaleValue());
    }

    /** A node that skips a repeat approver of the node right before is shown skipped while that node still waits for him. */
    @Test
    void theProcessWindowSkipsARepeatApproverOfTheWaitingNodeBefore() {
        // audit3's approver is 8, the approver of audit2, which is still waiting right before it,
        // so the window predicts a skip.
        assertEquals("skip", repeatNodeStatus("repeats", "2119", "8"));
    }

    /** That node stays by hand for an approver of a node further back (adjacent nodes only), as the run gives him a task. */
    @Test
    void theProcessWindowKeepsAnApproverOfANodeFurtherBackByHand() {
        // audit3's approver is 7, who handled audit two nodes back; with adjacent nodes only,
        // audit3 stays by hand.
        assertEquals("byHand", repeatNodeStatus("back", "2120", "7"));
    }

    /** A repeat approver is skipped again after a node skipped for him (adjacent nodes only), in the window as in the run. */
    @Test
    void aRepeatApproverIsSkippedAgainAfterANodeSkippedForHim() {
        // Repeat-approver settings: skip the node when its approver already approved, checking the
        // adjacent node only.
        String repeat = ",\"repeaterbtn\":true,\"repeaterModel\":\"skip\",\"adjacentnodeonly\":true";
        // Gives audit2 the approver 7 and the repeat settings, then adds audit3 (also 7, same
        // settings) before end. All three nodes therefore belong to user 7.
        String again = EngineRunSupport.deploy("again", MODEL.replace("\"records\"", "\"again\"").replace("\"value\":\"8\"", "\"value\":\"7\"")
                .replace("\"Review\"", "\"Review\"" + repeat).replace(flow("f3", "end"), flow("f3", "audit3")
                + String.format(NODE, "audit3", 400, 480, "Again", "7", "f4").replace("\"Again\"", "\"Again\"" + repeat) + flow("f4", "end")));
        TaskEntity audit = start("2121", "again", again);
        // The window is read before anything is agreed, yet audit3 is already shown as skipped
        // after audit2's predicted skip.
        assertEquals("skip", ws().getProcessWindowRecords("2121").stream().filter(n -> "audit3".equals(n.get("nodeId"))).findFirst().get().get("status"));
        agree(audit, 7L, "fine");
        // One agree by 7 at audit skips both audit2 and audit3, so the instance ends with no task
        // left.
        assertNull(task("2121"));
    }

    /** A repeat approver is kept by hand after a plain user node another handled (adjacent nodes only), as the preview gives him. */
    @Test
    void aRepeatApproverIsKeptByHandAfterAPlainUserNodeAnotherHandled() {
        // The plain node audit2 belongs to user 8, and agreeing audit moves the instance there.
        agree(start("2122", "plain", plainThenRepeat("plain", "8")), 7L, "fine");
        RequestContext.get().setUserId("8");
        // Completes the plain user task as its own user 8, with the bill id as its business key.
        engine.getTaskService().completeUserTaskById(task("2122").getId(), "2122");
        // audit3 is not skipped, because the adjacent node was handled by 8, not by the repeat
        // approver 7.
        assertEquals("audit3", task("2122").getTaskDefinitionKey());
    }

    /** A repeat approver is kept by hand after a plain user node he handled himself (adjacent nodes only), in the window as in the run. */
    @Test
    void aRepeatApproverIsKeptByHandAfterAPlainUserNodeHeHandled() {
        // The plain node belongs to 7 as well, so 7 handles audit, audit2 and audit3 in turn.
        agree(start("2125", "own", plainThenRepeat("own", "7")), 7L, "fine");
        assertEquals("byHand", ws().getProcessWindowRecords("2125").stream().filter(n -> "audit3".equals(n.get("nodeId"))).findFirst().get().get("status"));
        // Still runs as user 7, the user left in the context by the agree above.
        engine.getTaskService().completeUserTaskById(task("2125").getId(), "2125");
        // 7 handled the plain node himself, yet audit3 still waits for him, as the window
        // predicted.
        assertEquals("audit3", task("2125").getTaskDefinitionKey());
    }

    /** Deploys the model with audit2 a plain user node of the given user, then audit3 (7, repeat approver skipped, adjacent nodes only). */
    private static String plainThenRepeat(String key, String plainUser) {
        // Turns audit2 into a UserTask with a mobile processing page and makes plainUser its
        // participant. audit3 for user 7 follows it, with repeat skipping on adjacent nodes only.
        return EngineRunSupport.deploy(key, MODEL.replace("\"records\"", "\"" + key + "\"").replace("\"audit2\",\"stencil\":{\"id\":\"AuditTask\"}",
                "\"audit2\",\"stencil\":{\"id\":\"UserTask\"}").replace("\"Review\"", "\"Review\",\"processingmobilepage\":\"wf_approvalbill_mob\"")
                .replace("\"value\":\"8\"", "\"value\":\"" + plainUser + "\"").replace(flow("f3", "end"), flow("f3", "audit3")
                + String.format(NODE, "audit3", 400, 480, "Again", "7", "f4").replace("\"Again\"",
                "\"Again\",\"repeaterbtn\":true,\"repeaterModel\":\"skip\",\"adjacentnodeonly\":true") + flow("f4", "end")));
    }

    /** A node where a branch skipped for a repeat approver meets another approver's branch is his by hand, in the window as in the run. */
    @Test
    void aRepeatApproverIsNotSkippedWhereABranchSkippedForHimMeetsAnother() {
        String repeat = ",\"repeaterbtn\":true,\"repeaterModel\":\"skip\",\"adjacentnodeonly\":true";
        // audit forks to audit2 (user 8) and to aside (user 7, repeat skipped). Both branches meet
        // at audit3 (user 7, repeat skipped), which is a join waiting for all branches.
        String joined = EngineRunSupport.deploy("joined", MODEL.replace("\"records\"", "\"joined\"").replace("\"Approve\"", "\"Approve\",\"fork\":true")
                .replace("{\"resourceId\":\"f2\"}]", "{\"resourceId\":\"f2\"},{\"resourceId\":\"fb\"}]").replace(flow("f3", "end"), flow("f3", "audit3")
                + flow("fb", "aside") + String.format(NODE, "aside", 300, 380, "Aside", "7", "fb2").replace("\"Aside\"", "\"Aside\"" + repeat)
                + flow("fb2", "audit3") + String.format(NODE, "audit3", 500, 580, "Again", "7", "f4").replace("\"Again\"", "\"Again\"" + repeat
                + ",\"join\":true,\"inset\":\"enterwhenallarrive\"") + flow("f4", "end")));
        TaskEntity audit = start("2123", "joined", joined);
        // The window predicts audit3 by hand, because one of its incoming branches is handled by
        // 8.
        assertEquals("byHand", ws().getProcessWindowRecords("2123").stream().filter(n -> "audit3".equals(n.get("nodeId")))
                .findFirst().get().get("status"));
        // 7 agrees audit. aside is then skipped for him, and audit2's task goes to 8.
        agree(audit, 7L, "fine");
        agree(task("2123"), 8L, "fine");
        // After 8 agrees, the join gives its task to 7 instead of skipping it.
        assertEquals("audit3", task("2123").getTaskDefinitionKey());
    }

    /** The window's status of audit3 (the given approver, repeat approver skipped, adjacent nodes only) once 7 agrees. */
    private static String repeatNodeStatus(String key, String bill, String approver) {
        // Adds audit3 after audit2 for the given approver, with repeat skipping on adjacent nodes
        // only. It starts the bill, lets 7 agree audit, and returns audit3's status while audit2
        // waits.
        String model = EngineRunSupport.deploy(key, MODEL.replace("\"records\"", "\"" + key + "\"").replace(flow("f3", "end"), flow("f3", "audit3")
                + String.format(NODE, "audit3", 400, 480, "Again", approver, "f4").replace("\"Again\"",
                "\"Again\",\"repeaterbtn\":true,\"repeaterModel\":\"skip\",\"adjacentnodeonly\":true") + flow("f4", "end")));
        agree(start(bill, key, model), 7L, "fine");
        return (String) ws().getProcessWindowRecords(bill).stream().filter(n -> "audit3".equals(n.get("nodeId"))).findFirst().get().get("status");
    }

    /**
     * Builds an add-sign request of the given type (addsignbefore or addsignafter) with deal type
     * "one", further add-sign not allowed, one node named Extra and the given users.
     */
    private static AddSignInfo addSign(String type, List<Long> users) {
        AddSignInfo info = new AddSignInfo();
        info.setAddSignType(type);
        info.setAddSignDealType("one");
        info.setAllowAddSign(false);
        Map<String, String> message = new HashMap<>();
        // The message is keyed by the current language, like the decision name in agree. The
        // add-sign records later show it back.
        message.put(RequestContext.get().getLang().toString(), "Wang: please check");
        info.setAddSingMsg(message);
        info.setNodeNames(Arrays.asList(new LocaleString("Extra")));
        info.setUserIds(users);
        return info;
    }

    /**
     * Returns the user id of the bill's current task's participant row, through a single-row
     * query.
     */
    private static long participant(String bill) {
        return QueryServiceHelper.queryOne("wf_participant", "userid",
                new QFilter[] {new QFilter("taskid", "=", task(bill).getId())}).getLong("userid");
    }

    @Test
    void addSignAfterGivesTheNextTaskToTheAddedUser() {
        TaskEntity audit = start("2103");
        RequestContext.get().setUserId("7");
        // An empty user list is refused with a message string instead of addsignsucces, and the
        // task is left as it was.
        assertEquals("加签人员不能为空，请验证。", engine.getTaskService().addSign(audit.getId(), addSign("addsignafter", Arrays.asList())));
        assertEquals("addsignsucces", engine.getTaskService().addSign(audit.getId(), addSign("addsignafter", Arrays.asList(10L))));
        // With an after-sign on audit, 7's agree sends the next task to 10 instead of continuing
        // at audit2.
        agree(audit, 7L, "fine");
        assertEquals(10L, participant("2103"));
    }

    @Test
    void addSignBeforeGivesTheTaskToTheAddedUserAndThenBackToTheNodeWhoseApprovalAloneAuditsTheBill() {
        // Uses the audited model, where audit's complete listener runs the audit operation on
        // Consent.
        TaskEntity audit = start("2108", "audited", auditedVersion);
        // Resaves the bill with status B and adds an app parameter row, needpreaddsignmsg set to
        // true, under the id 2108.
        SaveServiceHelper.save(new DynamicObject[] {row("wf_testbill", 2108L, "billno", "B2108", "billstatus", "B"),
            row("bos_appparameter", 2108L, "appid", "a479ec06000000ac", "orgid", 0L, "key", "needpreaddsignmsg", "value", true)});
        RequestContext.get().setUserId("7");
        assertEquals("加签人员不能为空，请验证。", engine.getTaskService().addSign(audit.getId(), addSign("addsignbefore", Arrays.asList())));
        assertEquals("addsignsucces", engine.getTaskService().addSign(audit.getId(), addSign("addsignbefore", Arrays.asList(10L))));
        // The parameter row is removed right after the add-sign, so it does not reach later tests
        // in the shared store.
        DB.execute(DBRoute.workflow, "DELETE FROM t_bos_appparameter WHERE fid = ?", new Object[] {2108L});
        // the added user is told, by the bill's name
        assertEquals(Arrays.asList("加签：Claim"), QueryServiceHelper.query("wf_job", "jobhandlerconfiguration", new QFilter[] {
            new QFilter("businesskey", "=", "2108"), new QFilter("handlertype", "=", "async-message")}).stream().map(job -> JSON.parseObject(
            JSON.parseObject(job.getString("jobhandlerconfiguration")).getString("model")).getJSONObject("messageTitle").getString("zh_CN"))
            .collect(Collectors.toList()));
        assertEquals(10L, participant("2108"));
        // The added user decides first, and the task then returns to audit and to 7.
        agree(task("2108"), 10L, "seen first");
        assertEquals("audit", task("2108").getTaskDefinitionKey());
        assertEquals(7L, participant("2108"));
        // The bill stays B after the added user's approval; the audit operation has not run yet.
        assertEquals("B", billStatus(2108L));
        agree(task("2108"), 7L, "fine");
        // Only 7's own approval at audit audits the bill, moving its status to C.
        assertEquals("C", billStatus(2108L));
    }

    @Test
    void aRejectBackToANodeRunsTheNodesRejectListener() {
        // 7's Consent at audit runs the complete listener, so the bill reaches status C.
        agree(start("2116", "audited", auditedVersion), 7L, "fine");
        assertEquals("C", billStatus(2116L));
        RequestContext.get().setUserId("8");
        Map<String, Object> reject = new HashMap<>();
        reject.put("auditNumber", "Reject");
        reject.put("auditType", "reject");
        // dynReject with nextNodeId audit sends the instance back to audit, not to the start.
        reject.put("dynType", "dynReject");
        reject.put("nextNodeId", "audit");
        engine.getTaskService().updateBillAndComplete(task("2116").getId(), 8L, reject);
        assertEquals("audit", task("2116").getTaskDefinitionKey());
        // Re-entering audit after a reject runs its start listener bound to the reject operation,
        // which unsubmits the bill and gives status A.
        assertEquals("A", billStatus(2116L));
    }

    /**
     * The current status of wf_testbill row bill, read from the store.
     */
    private static String billStatus(long bill) {
        return QueryServiceHelper.queryOne("wf_testbill", "billstatus", new QFilter[] {new QFilter("id", "=", bill)}).getString("billstatus");
    }

    /** Approves the task with the first decision its node offers, which the approval page lists when it has an audit type. */
    private static void approveAsOffered(TaskEntity task, long user) {
        // The node's first offered option. The assertion makes the test fail if that option
        // carries no approve audit type.
        WFDecisionOption offered = engine.getTaskService().getApprovalDecisionOptions(task.getId()).get(0);
        assertEquals("approve", offered.getAuditType());
        RequestContext.get().setUserId(String.valueOf(user));
        Map<String, Object> variables = new HashMap<>();
        variables.put("auditNumber", offered.getNumber());
        variables.put("auditType", offered.getAuditType());
        // Sends only the decision number and type, with no message or name, unlike agree.
        engine.getTaskService().updateBillAndComplete(task.getId(), user, variables);
    }

    /** Whether the task's node lets its handler add sign, as the approval page of a to-do reads the node (TaskService.setUpTaskHandleContext). */
    private static boolean addSignAllowed(TaskEntity task, long user) {
        // Opens the task as a to-do for user and reads the node that the handling context returns.
        // The cast requires that node to be an AuditTask.
        RequestContext.get().setUserId(String.valueOf(user));
        TashHandleParam param = new TashHandleParam();
        param.setTaskId(task.getId());
        param.setType("toHandle");
        return ((AuditTask) engine.getTaskService().setUpTaskHandleContext(param).getFlowElement()).isCountersigned();
    }

    @Test
    void addSignBeforeAndAfterOnAUserTaskGiveTheAddedUsersTheirTasks() {
        // The submits model's first node is a UserTask whose decision has no audit type.
        TaskEntity submit = start("2110", "submits", submitVersion);
        RequestContext.get().setUserId("7");
        AddSignInfo before = addSign("addsignbefore", Arrays.asList(10L));
        // The before-sign allows further add-sign, which the added user's context then shows.
        before.setAllowAddSign(true);
        assertEquals("addsignsucces", engine.getTaskService().addSign(submit.getId(), before));
        assertEquals(10L, participant("2110"));
        assertTrue(addSignAllowed(task("2110"), 10L));
        // The approval record groups keep the add-sign message next to the records.
        assertTrue(ws().getAllApprovalRecord("2110").stream().anyMatch(g -> "Wang: please check".equals(((ApprovalRecordGroup) g).getAddSignMsg())));
        // The added user's task offers an approve decision, and approving it sends the task back
        // to audit.
        approveAsOffered(task("2110"), 10L);
        assertEquals("audit", task("2110").getTaskDefinitionKey());
        RequestContext.get().setUserId("7");
        // An after-sign with the default setting, further add-sign not allowed, for user 11.
        assertEquals("addsignsucces", engine.getTaskService().addSign(task("2110").getId(), addSign("addsignafter", Arrays.asList(11L))));
        agree(task("2110"), 7L, "submitted");
        assertEquals(11L, participant("2110"));
        // 11's task does not let him add sign, matching the false setting in addSign.
        assertFalse(addSignAllowed(task("2110"), 11L));
        approveAsOffered(task("2110"), 11L);
        // After 11 approves, the instance goes on to audit2 as the model orders.
        assertEquals("audit2", task("2110").getTaskDefinitionKey());
    }

    @Test
    void batchAgreeCompletesAUserTaskByItsDecision() {
        // Two bills started on the submits model give two user tasks at audit, both for user 7.
        Long submit = start("2111", "submits", submitVersion).getId();
        Long other = start("2112", "submits", submitVersion).getId();
        Map<String, Object> params = new HashMap<>();
        // Task ids are passed as one comma-joined string under taskids.
        params.put("taskids", submit + "," + other);
        RequestContext.get().setUserId("7");
        assertTrue(new BatchAgreeTaskApiService().doCustomService(params).getSuccess());
        assertEquals("audit2", task("2111").getTaskDefinitionKey());
        assertEquals("audit2", task("2112").getTaskDefinitionKey());
        // The stored result number Consent is the decision the node offers, since the batch
        // request names no decision.
        assertEquals("Consent", QueryServiceHelper.queryOne("wf_hicomment", "resultnumber",
                new QFilter[] {new QFilter("taskid", "=", submit)}).getString("resultnumber"));
    }

    @Test
    void theCoordinatorRepliesAndOthersAreRefused() {
        TaskEntity audit = start("2104");
        RequestContext.get().setUserId("7");
        // User 7 asks user 11 to coordinate, so user 11 is the only coordinator.
        engine.getTaskService().taskCoordinateRequest(audit.getId(), false, Arrays.asList(11L), new LocaleString("view?"), 7L, true);
        RequestContext.get().setUserId("10");
        // User 10 was not asked, so his reply fails.
        assertFalse(new TaskController().replyCoordinateTask(audit.getId(), "me too", 10L).isStatus());
        RequestContext.get().setUserId("11");
        assertTrue(new TaskController().replyCoordinateTask(audit.getId(), "looks fine", 11L).isStatus());
    }

    /** A coordinator's reply takes away only his earlier coordinate attachments: one he left on the task otherwise stays. */
    @Test
    void aCoordinatorsReplyKeepsHisOtherAttachmentsOnTheTask() {
        TaskEntity audit = start("14092");
        // An attachment row by user 11 of type comment on the task, saved before the coordinate
        // request.
        SaveServiceHelper.save(new DynamicObject[] {row("wf_hiattachment", 14093L, "taskid", audit.getId(), "userid", 11L,
                "type", "comment", "processinstanceid", audit.getProcessInstanceId())});
        RequestContext.get().setUserId("7");
        engine.getTaskService().taskCoordinateRequest(audit.getId(), false, Arrays.asList(11L), new LocaleString("view?"), 7L, true);
        RequestContext.get().setUserId("11");
        assertTrue(new TaskController().replyCoordinateTask(audit.getId(), "looks fine", 11L).isStatus());
        // After 11's reply the earlier comment attachment still exists.
        assertTrue(QueryServiceHelper.exists("wf_hiattachment", 14093L));
    }

    /** A coordinate request removes the other participants' links, and their to-do caches hear of each removal. */
    @Test
    void aCoordinateRequestTellsTheRemovedParticipantsCaches() {
        // Registers the extra users 40450 and 40451 before they are made participants.
        users(40450L, 40451L);
        SaveServiceHelper.save(new DynamicObject[] {row("wf_testbill", 14452L, "billno", "B14452")});
        // Starts the records model with participants 7, 40450 and 40451 given to audit, instead of
        // the model's user 7 alone.
        TaskEntity audit = startProcess("14452", "records", version, EngineRunSupport.participants("audit", "7,40450,40451"));
        RequestContext.get().setUserId("7");
        engine.getTaskService().taskCoordinateRequest(audit.getId(), false, Arrays.asList(11L), new LocaleString("view?"), 7L, true);
        // A "true" delete sign for a user's task cache marks that a link of theirs was removed.
        assertEquals("true", MsgServiceCacheHelper.getPsDeleteOneSign(40450L, "task"));
        assertEquals("true", MsgServiceCacheHelper.getPsDeleteOneSign(40451L, "task"));
    }

    @Test
    void deletingAnInstanceRemovesItsRecords() {
        Long instance = start("2105").getProcessInstanceId();
        // Removes the instance and its records by process instance id.
        engine.getRuntimeService().deleteAllByProcessInstanceId(instance);
        assertFalse(QueryServiceHelper.exists("wf_hiprocinst", instance));
        // Both the historic instance and its historic tasks are gone.
        assertFalse(QueryServiceHelper.exists("wf_hitaskinst", new QFilter[] {new QFilter("processinstanceid", "=", instance)}));
    }

    @Test
    void aSavedSchemeReachesNewInstances() {
        TaskEntity before = start("2106");
        // The first dynamic config scheme of the records definition, read before any change.
        DynamicConfigSchemeEntity scheme = engine.getManagementService()
                .getDynamicConfigSchemeByProcDefId(before.getProcessDefinitionId(), false).get(0);
        String model = engine.getManagementService().getDynamicConfigSchemeModelString(scheme.getId());
        // Saves the scheme with audit renamed to Approve v2, passing the old model as well, with
        // null and an empty set for the remaining arguments.
        engine.getManagementService().updateDynamicConfigScheme(scheme, model.replace("\"Approve\"", "\"Approve v2\""), model,
                null, new HashSet<>());
        TaskEntity after = start("2107");
        assertEquals("Approve v2", after.getName().getLocaleValue());
        // An instance started before the update keeps the old name.
        assertEquals("Approve", task("2106").getName().getLocaleValue());
        // The new instance's runtime row records the scheme it was started from.
        assertNotNull(QueryServiceHelper.queryOne("wf_execution", "schemeid",
                new QFilter[] {new QFilter("id", "=", after.getProcessInstanceId())}).get("schemeid"));
    }
}
