/*
 * Runs the workflow engine against process models written inline as designer JSON and checks where
 * each bill's tasks go. The builders node, flow, audit and model concatenate the JSON,
 * EngineRunSupport deploys and starts it, and decide, completeTask and the service calls move
 * tasks on. The helpers task, tasks, participants and history read state back through the shared
 * command executor. The engine, the executor and two route models are set up once in static
 * fields; two more models deploy lazily on first use. Every lookup goes by business key alone, so
 * each test needs keys no other test uses.
 */
package kd.bos.workflow.engine.impl;

import static kd.bos.workflow.engine.impl.EngineRunSupport.bill;
import static kd.bos.workflow.engine.impl.EngineRunSupport.executor;
import static kd.bos.workflow.engine.impl.EngineRunSupport.startEngine;
import static kd.bos.workflow.engine.impl.EngineRunSupport.startProcess;
import static kd.bos.workflow.engine.impl.EngineRunSupport.users;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.ExecutionListener;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.ProcessEngine;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.dynprocess.freeflow.WFAuditTask;
import kd.bos.workflow.engine.dynprocess.freeflow.WFConditionalEntity;
import kd.bos.workflow.engine.dynprocess.freeflow.WFConditionalRule;
import kd.bos.workflow.engine.dynprocess.freeflow.WFDecisionOption;
import kd.bos.workflow.engine.dynprocess.freeflow.WFJointAuditTask;
import kd.bos.workflow.engine.dynprocess.freeflow.WFParticipantEntity;
import kd.bos.workflow.engine.dynprocess.freeflow.WFParticipantModel;
import kd.bos.workflow.engine.dynprocess.freeflow.WFProcess;
import kd.bos.workflow.engine.dynprocess.freeflow.WFSequenceFlow;
import kd.bos.workflow.engine.dynprocess.freeflow.WFUserTask;
import kd.bos.workflow.engine.delegate.event.ActivitiEntityEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventListener;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.bos.workflow.engine.impl.asyncexecutor.schedule.AcquireTimerJobsTask;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.management.util.ConditionalRuleConvertUtil;
import kd.bos.workflow.engine.task.center.operation.ctx.OperationContext;
import kd.bos.workflow.engine.task.center.operation.expire.ExpireSkipOperation;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.validation.ValidationError;

/**
 * Decisions and commands route a running claim (start, audit, audit2, audit3, end, audit going back
 * to the node that rejected it; and a fork of auditA and auditB, auditB only for an amount over
 * 100, joined at auditJ): reject, terminate and abandon, batch agree, completion with check,
 * delegation, an appointed participant, withdraw, an automatic node's services, a join (a branch withdrawn from
 * it), a reject out of a fork and a condition on a branch's result; the next users of an approval node (by task and
 * by bill) and branches on a bill's amount, on its entry's rows and on a node's decision, approver and way passed (and their forecast); an approval node's own settings, the definition page's list, a free flow
 * (its fork, join and conditions, an add sign after at its approval node), a joint audit in series, a reject out of a joint audit coming back to it and one
 * into it going back, an add sign before by a joint audit's member (the last undecided one of an all-vote joint audit),
 * a jump back before a joint audit a member agreed at; a jump to a join (a reject after it, the other branch held on
 * entering its node); an automatic reject without a target, a batch reject to the node's target and a batch agree refused.
 */
class ProcessRouteTest {

    /**
     * Started once in deploy and shared by every test, so anything one test leaves on it, such as
     * a registered listener or saved rows, is still there for the next test.
     */
    private static ProcessEngine engine;
    /**
     * Runs lambdas as engine commands; the read helpers use it to reach the entity managers inside
     * a command context.
     */
    private static CommandExecutor executor;
    /**
     * Deployment version of the linear route model (audit, audit2, audit3); start() passes it when
     * the key is route.
     */
    private static String version;
    /**
     * Deployment version of the fork and join model; start() passes it for any key other than
     * route.
     */
    private static String forkJoinVersion;
    /**
     * Deployed lazily by startBill and then reused, so whichever test first calls startBill
     * performs the deployment, whatever the test order.
     */
    private static String billVersion;
    /**
     * Deployed lazily by startAtBatchReview, in the same way as billVersion.
     */
    private static String batchVersion;

    /**
     * Builds one shape. For example, node("a", "AuditTask", "", "f1") gives
     * {"resourceId":"a","stencil":{"id":"AuditTask"},"properties":{},"outgoing":[{"resourceId":"f1"}]},
     * followed by a trailing comma so shapes can simply be concatenated. props is pasted inside
     * the properties braces unquoted and unescaped, so it must already be valid JSON members.
     */
    private static String node(String id, String type, String props, String... out) {
        String flows = Arrays.stream(out).map(f -> "{\"resourceId\":\"" + f + "\"}").collect(Collectors.joining(","));
        return "{\"resourceId\":\"" + id + "\",\"stencil\":{\"id\":\"" + type + "\"},\"properties\":{" + props
                + "},\"outgoing\":[" + flows + "]},";
    }

    /**
     * A flow with no properties, that is an unconditional edge.
     */
    private static String flow(String id, String target) {
        return flow(id, target, "");
    }

    /**
     * Builds a SequenceFlow shape pointing at target, also with a trailing comma. When props is
     * given it usually carries a conditionalrule whose expression decides whether the flow is
     * taken.
     */
    private static String flow(String id, String target, String props) {
        return "{\"resourceId\":\"" + id + "\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{" + props
                + "},\"target\":{\"resourceId\":\"" + target + "\"}},";
    }

    /**
     * Properties of an approval node: its name, transfer allowed, an empty bill setting and two
     * decisions, Consent (approve, the default) and Reject (reject). extra is appended as is, so
     * it must start with a comma when not empty. Tests add a third option such as ConsentB by
     * replacing the text {"number":"Reject" that opens the Reject option.
     */
    private static String audit(String name, String extra) {
        return "\"name\":\"" + name + "\",\"allowtransfer\":true,\"billsetting\":{},\"decisionoptions\":[{\"number\":\"Consent\",\"name\":\"Agree\","
                + "\"audittype\":\"approve\",\"defaultdecision\":true},{\"number\":\"Reject\",\"name\":\"Reject\",\"audittype\":\"reject\"}]"
                + extra;
    }

    /**
     * Wraps the shapes in the BPMNDiagram root with process_id and name both set to key, and
     * always appends an EndNoneEvent with id end as the last shape. The replaceAll removes that
     * shape's trailing comma so the array closes as valid JSON. Because name is the last root
     * property, tests add model-level settings by replacing the text "name":"key".
     */
    private static String model(String key, String shapes) {
        return "{\"resourceId\":\"p\",\"stencil\":{\"id\":\"BPMNDiagram\"},\"properties\":{\"process_id\":\"" + key
                + "\",\"name\":\"" + key + "\"},\"childShapes\":[" + shapes + node("end", "EndNoneEvent", "").replaceAll(",$", "") + "]}";
    }

    @BeforeAll
    static void deploy() {
        // Started as user 209, the same user engineOn sets before each test; the free flow and
        // starter tests rely on 209 being the one who starts.
        engine = startEngine("209");
        executor = executor();
        // Registers the user ids the participant lists below name; the one test that uses 9701 to
        // 9703 registers those itself.
        users(207, 208, 209, 210, 211, 213);
        bill("Claim");
        // route: StartSignalEvent1, audit (set to go back to the node that rejected into it),
        // audit2, audit3, end, with one flow between each pair.
        version = EngineRunSupport.deploy("route", model("route", node("StartSignalEvent1", "StartSignalEvent", "", "f1") + flow("f1", "audit")
                + node("audit", "AuditTask", audit("Approve", ",\"backrejectedactivity\":true"), "f2") + flow("f2", "audit2")
                + node("audit2", "AuditTask", audit("Review", ""), "f3") + flow("f3", "audit3")
                + node("audit3", "AuditTask", audit("Final", ""), "f4") + flow("f4", "end")));
        // routefj: audit forks to auditA always and to auditB only when the amount variable is
        // over 100; both branches meet at auditJ, which waits until every branch that was taken
        // has arrived.
        forkJoinVersion = EngineRunSupport.deploy("routefj", model("routefj", node("start", "StartSignalEvent", "", "f1") + flow("f1", "audit")
                + node("audit", "AuditTask", audit("Approve", ",\"fork\":true"), "fa", "fb") + flow("fa", "auditA")
                + flow("fb", "auditB", "\"conditionalrule\":{\"expression\":\"${amount > 100}\"}")
                + node("auditA", "AuditTask", audit("Finance", ""), "fja") + flow("fja", "auditJ")
                + node("auditB", "AuditTask", audit("Legal", ""), "fjb") + flow("fjb", "auditJ")
                + node("auditJ", "AuditTask", audit("Final", ",\"join\":true,\"inset\":\"enterwhenallarrive\""), "fe")
                + flow("fe", "end")));
    }

    @BeforeEach
    void engineOn() {
        // Reset before every test together with the request user 209, because decide and several
        // tests switch the request user and leave it switched.
        System.setProperty(WfConfigurationUtil.ENGINESTART, "true");
        RequestContext.get().setUserId("209");
    }

    private static Map<String, Object> forkJoinUsers() {
        // Participants for routefj: audit 207, auditA 208, auditB 210, and auditJ both 207 and
        // 208; the tests let 207 decide auditJ.
        return EngineRunSupport.participants("audit", "207", "auditA", "208", "auditB", "210", "auditJ", "207,208");
    }

    private static WorkflowService service() {
        // Looked up on each call; the tests reach the prediction, window, batch, jump and withdraw
        // operations through this service rather than through the engine's own services.
        return ServiceFactory.getService(WorkflowService.class);
    }

    private static void start(String businessKey, String key, Map<String, Object> variables) {
        // Sets the amount that the routefj condition reads. A key ending in 1 gets 500, so both
        // branches run (jn1, fr1, tm31); any other key gets 50, so only auditA runs (jn2). The
        // route model ignores the amount.
        variables.put("amount", businessKey.endsWith("1") ? 500 : 50);
        // Any key other than route gets the fork and join version, so this overload only suits
        // those two models.
        startProcess(businessKey, key, "route".equals(key) ? version : forkJoinVersion, variables);
    }

    private static void start(String businessKey, String auditUsers) {
        // Linear route with the given users at audit; audit2 goes to 208 and 210, audit3 to 211.
        start(businessKey, "route", EngineRunSupport.participants("audit", auditUsers, "audit2", "208,210", "audit3", "211"));
    }

    private static TaskEntity task(String businessKey, String node) {
        // Finds tasks by business key and node id. When several tasks match, such as the member
        // tasks of a joint audit, only the first one returned is used.
        List<TaskEntity> tasks = executor.execute(commandContext -> commandContext.getTaskEntityManager()
                .findByQueryFilters(new QFilter[] {new QFilter("businesskey", "=", businessKey),
                        new QFilter("taskdefinitionkey", "=", node)}));
        // Null means no task is open at that node, which the tests assert with assertEquals(null,
        // ...) or assertNull.
        return tasks.isEmpty() ? null : tasks.get(0);
    }

    private static List<Long> participants(Long taskId) {
        List<IdentityLinkEntity> links = executor.execute(commandContext -> commandContext.getIdentityLinkEntityManager()
                .findIdentityLinksByTaskId(taskId));
        // Sorted ascending, so expected lists are written in ascending order, for example [207,
        // 210], whatever order the participants were given in.
        return links.stream().map(IdentityLinkEntity::getUserId).sorted().collect(Collectors.toList());
    }

    private static HistoricProcessInstanceEntity history(String businessKey) {
        // get(0) throws when the business key has no history row; when there are several rows,
        // only the first one returned is read.
        return executor.execute(commandContext -> commandContext.getHistoricProcessInstanceEntityManager()
                .findByQueryFilters(new QFilter[] {new QFilter("businesskey", "=", businessKey)}).get(0));
    }

    /** Completes the task the way the approval pages do: the decision on the task. */
    private static Long decide(String businessKey, String node, long userId, String... variables) {
        // A task lookup followed by the decision. It throws a NullPointerException when no task is
        // open at the node, so a wrong route shows up at the decide call itself.
        return decide(task(businessKey, node).getId(), userId, variables);
    }

    private static Long decide(Long taskId, long userId, String... variables) {
        // Every decision defaults to Consent. variables comes as key, value pairs, and a later
        // pair with the same key, such as auditNumber, Reject, overrides that default. An odd
        // number of strings reads past the end of the array.
        Map<String, Object> map = new HashMap<>();
        map.put("auditNumber", "Consent");
        for (int i = 0; i < variables.length; i += 2) {
            map.put(variables[i], variables[i + 1]);
        }
        // Leaves the request user set to the decider after returning; that is why later calls that
        // depend on the current user set it again.
        RequestContext.get().setUserId(String.valueOf(userId));
        // The result is JSON text with a success flag, so a refused decision fails the test right
        // here rather than at a later assert.
        assertTrue(JSON.parseObject(engine.getTaskService().updateBillAndComplete(taskId, userId, map)).getBoolean("success"));
        return taskId;
    }

    @Test
    void aRejectReturnsToTheChosenNodeAndTheProcessGoesOnFromThere() {
        // rj1 goes to 207 and 210 at audit; the amount that start() sets is ignored by the route
        // model.
        start("rj1", "207,210");
        decide("rj1", "audit", 207);
        // A reject as the approval page sends it: a Reject decision of type reject, the dynReject
        // kind, and the target node.
        decide("rj1", "audit2", 208, "auditNumber", "Reject", "auditType", "reject", "dynType", "dynReject", "nextNodeId", "audit");
        // The node rejected into gets the same participants as on its first pass.
        assertEquals(Arrays.asList(207L, 210L), participants(task("rj1", "audit").getId()));
        decide("rj1", "audit", 210);
        // audit goes back to audit2, the node that rejected into it, which here is also its next
        // node in the model.
        assertNotNull(task("rj1", "audit2"));
        assertEquals(null, history("rj1").getEndTime());
        decide("rj1", "audit2", 208);
        // This time audit3 rejects into audit, so audit's go-back setting now decides where the
        // bill goes after audit.
        decide("rj1", "audit3", 211, "auditNumber", "Reject", "auditType", "reject", "dynType", "dynReject", "nextNodeId", "audit");
        decide("rj1", "audit", 207);
        // audit leads straight back to audit3, the rejecting node, passing over audit2.
        assertNotNull(task("rj1", "audit3"));
    }

    /** After a reject back to a node going back to the rejecting node, on a wizard-made model and on one saved with no join setting, the forecast and the window go on through the rejecting node. */
    @Test
    void theForecastAndTheWindowAfterARejectBackToANodeWithNoJoinSettingGoOnThroughTheRejectingNode() {
        ModelEntityImpl model = new ModelEntityImpl();
        model.setKey("routewiz9640");
        model.setName("routewiz9640");
        model.setType("AuditFlow");
        model.setEntraBill("wf_testbill");
        // Decisions as the wizard lists them: Consent approving and Reject rejecting.
        List<Object> options = List.of(Map.of("number", "Consent", "auditType", "approve"), Map.of("number", "Reject", "auditType", "reject"));
        // The wizard's featuresConfig lists the node chain in order, from the Process entry to
        // end. Plain strings name elements saved with their defaults, and maps carry settings;
        // here audit is set to go back to the rejecting node and carries no join setting.
        engine.getRepositoryService().saveModel(model, Map.of("featuresConfig", List.of(Map.of("type", "Process", "number", "routewiz9640"),
                "StartSignalEvent", "SequenceFlow", Map.of("type", "AuditTask", "itemId", "audit", "entityNumber", "wf_testbill",
                        "backRejectedActivity", true, "decisionOptions", options), "SequenceFlow", Map.of("type", "AuditTask", "itemId", "audit2",
                        "entityNumber", "wf_testbill", "decisionOptions", options), "SequenceFlow", Map.of("type", "EndNoneEvent", "itemId", "end"))));
        // Deployed from the saved model's id rather than from JSON text.
        startProcess("9640", "routewiz9640", EngineRunSupport.deploy("routewiz9640", model.getId()), EngineRunSupport.participants("audit", "207", "audit2", "208"));
        // Appended to each approval node's settings to bind it to the test bill.
        String node = ",\"entitynumber\":\"wf_testbill\"";
        // The same chain written directly as designer JSON, again with no join setting on either
        // node.
        startProcess("9641", "routenojoin9641", EngineRunSupport.deploy("routenojoin9641", model("routenojoin9641", node("start", "StartSignalEvent", "", "f1")
                + flow("f1", "audit") + node("audit", "AuditTask", audit("Approve", node + ",\"backrejectedactivity\":true"), "f2") + flow("f2", "audit2")
                + node("audit2", "AuditTask", audit("Review", node), "f3") + flow("f3", "end"))), EngineRunSupport.participants("audit", "207", "audit2", "208"));
        for (String bill : new String[] {"9640", "9641"}) {
            decide(bill, "audit", 207);
            // audit2 rejects back into audit, so audit's next node is audit2 on both counts: by
            // the model and by going back.
            decide(bill, "audit2", 208, "auditNumber", "Reject", "auditType", "reject", "dynType", "dynReject", "nextNodeId", "audit");
            // The prediction record lists audit's next node ids as [audit2]; the outer brackets
            // come from collecting one list per matching record item.
            assertEquals("[[audit2]]", service().getPreComputorRecord(history(bill).getId()).getPcrData().stream()
                    .filter(item -> "audit".equals(item.getNodeId())).map(item -> item.getNextNodeId()).collect(Collectors.toList()).toString());
            // The nodes still to run, in order: audit, then audit2, then end; the rejecting node
            // audit2 is part of the route.
            assertEquals("[audit, audit2, end]", service().getProcessWindowRecords(bill).stream().filter(n -> Boolean.FALSE.equals(n.get("executed")))
                    .map(n -> n.get("nodeId")).collect(Collectors.toList()).toString());
        }
    }

    @Test
    void terminateAndAbandonEndTheInstance() {
        start("tm1", "207,210");
        // Both bills start at audit with 207 and 210.
        start("tm2", "207,210");
        // A terminate is a decision of type terminate with the auditAbort kind; the decision
        // number stays the default Consent.
        decide("tm1", "audit", 207, "auditType", "terminate", "dynType", "auditAbort");
        // The history row id is the process instance id, which is what abandonProcessInstance
        // takes.
        Long tm2 = history("tm2").getId();
        engine.getManagementService().abandonProcessInstance(tm2, new LocaleString("stop"));
        assertNotNull(history("tm1").getEndTime());
        assertNotNull(history("tm2").getEndTime());
        // a terminated instance is recorded with end type "40"
        assertEquals("40", history("tm1").getEndType());
        assertEquals("40", history("tm2").getEndType());
        assertEquals(null, task("tm2", "audit2"));
        // A second abandon of an ended instance throws instead of being ignored.
        assertThrows(WFEngineException.class,
                () -> engine.getManagementService().abandonProcessInstance(tm2, new LocaleString("again")));
        // tm31 ends in 1, so its amount is 500 and both branches open after audit.
        start("tm31", "routefj", forkJoinUsers());
        decide("tm31", "audit", 207);
        // A terminate in one branch ends the whole instance, including the other branch's open
        // task at auditB.
        decide("tm31", "auditA", 208, "auditType", "terminate", "dynType", "auditAbort");
        assertNotNull(history("tm31").getEndTime());
        assertEquals(null, task("tm31", "auditB"));
    }

    /** A cancel boundary event that occurs ends the run of the node it is attached to, and leaves by its own flow. */
    @Test
    void aCancelBoundaryEventEndsItsNodesRunAndLeaves() {
        // cancel is a cancel boundary event attached to audit that leaves by its own flow to end.
        String cancelVersion = EngineRunSupport.deploy("routecancel", model("routecancel", node("start", "StartSignalEvent", "", "f1")
                + flow("f1", "audit") + node("audit", "AuditTask", audit("Approve", ""), "f2") + flow("f2", "end")
                + node("cancel", "BoundaryCancelEvent", "\"attachedToRefId\":\"audit\"", "fc") + flow("fc", "end")));
        startProcess("9795", "routecancel", cancelVersion, EngineRunSupport.participants("audit", "207"));
        // The execution tree is found by the process instance id kept on the history row.
        Long instance = history("9795").getProcessInstanceId();
        executor.execute(commandContext -> {
            // Makes the boundary event occur: a new child execution of the instance is placed on
            // cancel, and a trigger on it is planned on the agenda, which the command runs before
            // it returns.
            ExecutionEntity boundary = commandContext.getExecutionEntityManager()
                    .createChildExecution(commandContext.getExecutionEntityManager().findById(instance));
            boundary.setCurrentFlowElement(ProcessDefinitionUtil.getProcessByProcInstId(instance).getFlowElement("cancel"));
            commandContext.getAgenda().planTriggerExecutionOperation(boundary);
            return null;
        });
        // audit's run ended with its task removed, and the instance ended through the cancel flow.
        assertNull(task("9795", "audit"));
        assertNotNull(history("9795").getEndTime());
    }

    @Test
    void batchAgreeMovesEachInstanceOnAndWritesTheApproversAgree() {
        start("ba1", "207,210");
        start("ba2", "207,210");
        // batchAgreeTask takes no user argument; the comment read below shows that the approver is
        // the request user, 207.
        RequestContext.get().setUserId("207");
        Long taskId = task("ba1", "audit").getId();
        // Both task ids are passed as one comma-separated string, with ok as the opinion.
        String result = service().batchAgreeTask(taskId + "," + task("ba2", "audit").getId(), "ok");
        assertTrue(JSON.parseObject(result).getBoolean("success"));
        assertNotNull(task("ba1", "audit2"));
        assertNotNull(task("ba2", "audit2"));
        // The first comment on ba1's audit task records who agreed and with which decision.
        CommentEntity comment = executor.execute(commandContext -> commandContext.getCommentEntityManager()
                .findCommentsByTaskId(taskId)).get(0);
        assertEquals(207L, comment.getUserId());
        assertEquals("Consent", comment.getResultNumber());
    }

    @Test
    void completionWithCheckRefusesANonParticipantAndWritesTheParticipantsComment() {
        start("cc1", "207,210");
        Long taskId = task("cc1", "audit").getId();
        Map<String, Object> variables = new HashMap<>();
        variables.put("auditNumber", "Consent");
        // 211 is not among audit's participants (207 and 210), so the completion is refused and
        // the task stays open.
        assertFalse(JSON.parseObject(engine.getTaskService().completeWithCheck(taskId, 211L, variables)).getBoolean("success"));
        assertNotNull(task("cc1", "audit"));
        // 210 is a participant, so the same call with 210 completes the task.
        assertTrue(JSON.parseObject(engine.getTaskService().completeWithCheck(taskId, 210L, variables)).getBoolean("success"));
        CommentEntity comment = executor.execute(commandContext -> commandContext.getCommentEntityManager()
                .findCommentsByTaskId(taskId)).get(0);
        assertEquals(210L, comment.getUserId());
        // The decision type comes from the Consent option's audittype, approve.
        assertEquals("approve", comment.getDecisionType());
        assertNotNull(task("cc1", "audit2"));
    }

    @Test
    void aDelegatedTaskReachesTheDelegateAndResumingTakesItBack() {
        // Delegation from 213 to 211, active with status 1 from one day before now to one day
        // after; 86400000 ms is one day.
        DynamicObject setting = BusinessDataServiceHelper.newDynamicObject("wf_delegatesetting");
        setting.set("id", 9213L);
        setting.set("assignorid", 213L);
        setting.set("trusteeid", 211L);
        setting.set("status", "1");
        setting.set("starttime", new Date(System.currentTimeMillis() - 86400000L));
        setting.set("endtime", new Date(System.currentTimeMillis() + 86400000L));
        // Saved before the bills start so that the delegation applies when their audit tasks are
        // created.
        SaveServiceHelper.save(new DynamicObject[] {setting});
        start("dl1", "213");
        start("dl2", "213");
        // The task goes to both the assignor and the delegate: [211, 213].
        assertEquals(Arrays.asList(211L, 213L), participants(task("dl1", "audit").getId()));
        // The delegate decides in the assignor's place.
        decide("dl1", "audit", 211);
        assertNotNull(task("dl1", "audit2"));
        // The printed comment's assignee text names the delegate and the assignor together.
        assertEquals(List.of("u211 代 u213"), engine.getTaskService().getCommentForPrint("dl1").stream().map(c -> c.get("assignee"))
                .collect(Collectors.toList()));
        Long taskId = task("dl2", "audit").getId();
        RequestContext.get().setUserId("213");
        // 213, now the request user, transfers dl2's task to 210 with a message.
        engine.getTaskService().tasksTransfer(Arrays.asList(taskId), 210L, new LocaleString("yours"), false, 213L);
        // The delegate's share goes with the transfer: 211 is no longer a participant.
        assertFalse(participants(taskId).contains(211L));
    }

    @Test
    void theAppointedParticipantGetsTheNextTask() {
        start("ap1", "207");
        // dynParticipant appoints 211 for audit2 on this decision only.
        decide("ap1", "audit", 207, "dynParticipant", "[{\"nodeId\":\"audit2\",\"userIds\":\"211\"}]");
        assertEquals(Arrays.asList(211L), participants(task("ap1", "audit2").getId()));
        // audit2 rejects into audit, and audit goes back to audit2 as it is set to.
        decide("ap1", "audit2", 211, "auditNumber", "Reject", "auditType", "reject", "dynType", "dynReject", "nextNodeId", "audit");
        decide("ap1", "audit", 207);
        // On that pass no appointment is sent, so audit2 gets the model's participants again.
        assertEquals(Arrays.asList(208L, 210L), participants(task("ap1", "audit2").getId()));
    }

    @Test
    void theParticipantsAppointedAtAForkReachEachBranch() {
        start("fa1", "routefj", forkJoinUsers());
        // fa1 ends in 1, so both branches open, and one decision appoints 211 for each of them.
        decide("fa1", "audit", 207, "dynParticipant", "[{\"nodeId\":\"auditA\",\"userIds\":\"211\"},{\"nodeId\":\"auditB\",\"userIds\":\"211\"}]");
        assertEquals(Arrays.asList(211L), participants(task("fa1", "auditA").getId()));
        assertEquals(Arrays.asList(211L), participants(task("fa1", "auditB").getId()));
    }

    /** Each relation participant's collaboration parameters, set as the participant panel's JSON text, reach the collaboration service. */
    @Test
    void aRelationParticipantsCollaborationParamsReachItsService() {
        // A cooperation definition numbered rpt40400 whose service name is users; the other pairs
        // are stored on the row as given.
        DynamicObject def = EngineRunSupport.row("wf_cooperation_def", 40400L, "number", "rpt40400", "servicename", "users", "cloudkey", "wfroute",
                "appkey", "rel");
        // One relation type, rel40400, whose api method is users.
        def.getDynamicObjectCollection("relationtypeentry").addNew().set("reltypenum", "rel40400");
        def.getDynamicObjectCollection("relationtypeentry").get(0).set("apimethod", "users");
        // Bill 14400 is saved with creator 209, the person that ENTI_creator refers to in the rows
        // below.
        SaveServiceHelper.save(new DynamicObject[] {def, EngineRunSupport.row("wf_testbill", 14400L, "creator", 209L)});
        List<ParticipantModelEntityImpl> rows = new ArrayList<>();
        // One relation participant row per user; each row names the same report type and relation
        // but a different parameter value.
        for (String user : new String[] {"208", "210"}) {
            ParticipantModelEntityImpl row = new ParticipantModelEntityImpl();
            row.setType("relation");
            row.setReferencePerson("ENTI_creator");
            row.setReportType("rpt40400");
            row.setPersonRelation("rel40400");
            // The participant panel's JSON list; setCollaborationParams stores it as one entry row
            // with its keys lower-cased, so valueExpression becomes valueexpression.
            row.setCollaborationParams("[{\"number\":\"user\",\"paramType\":\"text\",\"valueExpression\":\"" + user + "\",\"valueFormat\":\"1\"}]");
            rows.add(row);
        }
        // Calculating the two rows for bill 14400 yields one user per row, which shows each row's
        // parameters reached the service on their own.
        assertEquals(Arrays.asList(208L, 210L), engine.getRuntimeService().getUserIdsByCalculate("14400",
                new BusinessModelVariableScope("14400", "wf_testbill"), rows));
    }

    /** Starts a claim of the test bill with the amount: audit (207), then audit2 (208) for an amount over 100, else audit3 (211). */
    private static void startBill(long bill, int amount) {
        // The routebill model is deployed only on the first call; later calls reuse billVersion.
        if (billVersion == null) {
            String node = ",\"entitynumber\":\"wf_testbill\"";
            // audit leaves by f2 to audit2 when the bill's amount is over 100 and by f3 to audit3
            // otherwise. The flows carry the numbers f2 and f3, so conditions judged on them are
            // recorded under those numbers.
            billVersion = EngineRunSupport.deploy("routebill", model("routebill", node("start", "StartSignalEvent", "", "f1")
                    + flow("f1", "audit") + node("audit", "AuditTask", audit("Approve", node), "f2", "f3")
                    + flow("f2", "audit2", "\"number\":\"f2\",\"conditionalrule\":{\"expression\":\"${model.amount > 100}\"}")
                    + flow("f3", "audit3", "\"number\":\"f3\",\"conditionalrule\":{\"expression\":\"${model.amount <= 100}\"}")
                    + node("audit2", "AuditTask", audit("Review", node), "f4") + flow("f4", "end")
                    + node("audit3", "AuditTask", audit("Final", node), "f5") + flow("f5", "end")));
        }
        // The bill row must exist before the start because the conditions read model.amount from
        // it: 500 sends the bill to audit2 and 50 to audit3.
        SaveServiceHelper.save(new DynamicObject[] {EngineRunSupport.row("wf_testbill", bill, "amount", amount)});
        startProcess(String.valueOf(bill), "routebill", billVersion, EngineRunSupport.participants("audit", "207", "audit2", "208", "audit3", "211"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void theNextUsersOfAnApprovalNodeAreThoseOfTheNodeItsDecisionLeadsTo() {
        startBill(2391L, 500);
        // Asked at audit with the decision Consent, the prediction maps each next node id to its
        // scope. Bill 2391 with amount 500 leads to audit2, whose users are [208].
        assertEquals(Arrays.asList(208L), service().getNextUseableUserAndScope(task("2391", "audit").getId(), "Consent")
                .get("audit2").get("users"));
        // by the bill, the node's default decision leads there
        Map<String, Object> next = service().getNextUserTaskNodeByBusinessKey("2391").get(0);
        // Each entry holds the next FlowElement under nextNode and its users as DynamicObjects
        // under users.
        assertEquals("audit2", ((FlowElement) next.get("nextNode")).getId());
        assertEquals(208L, ((List<DynamicObject>) next.get("users")).get(0).getLong("id"));
    }

    @Test
    void aConditionOnABillFieldTakesEachBillsBranch() {
        // Amount 500 is over 100 and amount 50 is not, so the two bills part at audit.
        startBill(2392L, 500);
        startBill(2393L, 50);
        decide("2392", "audit", 207);
        decide("2393", "audit", 207);
        assertNotNull(task("2392", "audit2"));
        assertNotNull(task("2393", "audit3"));
    }

    /**
     * A participant row's condition, as the participant panel writes it (an object) or keeps a rule picked from the management center (its JSON
     * text, with its id), gives its user where it holds, else the default row's: in the prediction and the run.
     */
    @Test
    void aParticipantRowsConditionGivesItsUserWhereItHoldsElseTheDefaultRowsInThePredictionAndTheRun() {
        String node = ",\"entitynumber\":\"wf_testbill\"";
        // A saved rule with id 5050 and type participant, over the same condition as the inline
        // form.
        ConditionalRuleEntityImpl rule = new ConditionalRuleEntityImpl();
        rule.setId(5050L);
        rule.setType("participant");
        rule.setExpression("${model.amount > 1000}");
        // Two ways a row can carry its condition. The first is an inline rule object with its
        // entry row and display text. The second is the rule as conditionalRuleToJson gives it,
        // encoded by toJSONString, followed by a condRuleId key that becomes a sibling of condrule
        // in the row.
        String[] condrules = {"{\"expression\":\"${model.amount > 1000}\",\"entryentity\":[{\"paramnumber\":\"model.amount\",\"operation\":\">\","
                + "\"value\":\"1000\"}],\"showtext\":{\"zh_CN\":\"amount > 1000\"}}",
                JSON.toJSONString(ConditionalRuleConvertUtil.conditionalRuleToJson(rule)) + ",\"condRuleId\":5050"};
        for (int form = 0; form < condrules.length; form++) {
            // A separate model key for each form, so the two deployments stay apart.
            String key = form == 0 ? "routepartcond" : "routepart5001";
            // Two rows for audit2: 208 with the condition amount over 1000, and 210 marked as the
            // default row.
            String rows = ",\"participant\":{\"participant\":[{\"type\":\"person\",\"value\":\"208\",\"conditionExpression\":\"${model.amount > 1000}\","
                    + "\"condrule\":" + condrules[form] + "},{\"type\":\"person\",\"value\":\"210\",\"defaultCondition\":true}]}";
            String conditioned = EngineRunSupport.deploy(key, model(key, node("start", "StartSignalEvent", "", "f1") + flow("f1", "audit")
                    + node("audit", "AuditTask", audit("Approve", node), "f2") + flow("f2", "audit2")
                    + node("audit2", "AuditTask", audit("Review", node + rows), "f3") + flow("f3", "end")));
            // Each triple is bill id, amount and expected user: 500 fails the condition and gets
            // the default 210, while 2000 passes it and gets 208.
            for (long[] bill : form == 0 ? new long[][] {{4101L, 500, 210}, {4102L, 2000, 208}} : new long[][] {{5001L, 500, 210}, {5002L, 2000, 208}}) {
                // The amount is cast to int because the triples are longs.
                SaveServiceHelper.save(new DynamicObject[] {EngineRunSupport.row("wf_testbill", bill[0], "amount", (int) bill[1])});
                startProcess(String.valueOf(bill[0]), key, conditioned, EngineRunSupport.participants("audit", "207"));
                // The prediction at audit for Consent names the expected user for audit2.
                assertEquals(Arrays.asList(bill[2]), service().getNextUseableUserAndScope(task(String.valueOf(bill[0]), "audit").getId(), "Consent")
                        .get("audit2").get("users"));
                decide(String.valueOf(bill[0]), "audit", 207);
                // The run then gives audit2's task to that same user.
                assertEquals(Arrays.asList(bill[2]), participants(task(String.valueOf(bill[0]), "audit2").getId()));
            }
        }
    }

    /** A row's condition on a node's decision: the approval page asked for another decision first, the forecast and the run follow the decision taken. */
    @Test
    void aParticipantRowsConditionOnANodesDecisionFollowsTheDecisionTakenWhateverThePageWasAskedBefore() {
        String node = ",\"entitynumber\":\"wf_testbill\"";
        // Inserts a second approving decision, ConsentB, before Reject.
        String decisions = audit("Approve", node).replace("{\"number\":\"Reject\"", "{\"number\":\"ConsentB\",\"audittype\":\"approve\"},{\"number\":\"Reject\"");
        // 208 when audit's decision is ConsentB; otherwise the default row's 210.
        String rows = ",\"participant\":{\"participant\":[{\"type\":\"person\",\"value\":\"208\",\"conditionExpression\":\"${proc.auditAuditNumber == 'ConsentB'}\","
                + "\"condrule\":{\"expression\":\"${proc.auditAuditNumber == 'ConsentB'}\"}},{\"type\":\"person\",\"value\":\"210\",\"defaultCondition\":true}]}";
        String bound = EngineRunSupport.deploy("routepart5002", model("routepart5002", node("start", "StartSignalEvent", "", "f1") + flow("f1", "audit")
                + node("audit", "AuditTask", decisions, "f2") + flow("f2", "audit2")
                + node("audit2", "AuditTask", audit("Review", node + rows), "f3") + flow("f3", "end")));
        startProcess("5003", "routepart5002", bound, EngineRunSupport.participants("audit", "207"));
        // The prediction is asked as 207, audit's participant, not as 209.
        RequestContext.get().setUserId("207");
        // Asking the page for ConsentB predicts 208.
        assertEquals(Arrays.asList(208L), service().getNextUseableUserAndScope(task("5003", "audit").getId(), "ConsentB").get("audit2").get("users"));
        // The whole-process forecast still reads 210 at audit2: the question asked of the page
        // does not change it.
        assertEquals("[[210]]", service().getPreComputorRecord(history("5003").getId()).getPcrData().stream()
                .filter(item -> "audit2".equals(item.getNodeId())).map(item -> item.getAssignee()).collect(Collectors.toList()).toString());
        // Decided with Consent, so the run gives audit2 to 210, the default row's user.
        decide("5003", "audit", 207, "auditNumber", "Consent");
        assertEquals(Arrays.asList(210L), participants(task("5003", "audit2").getId()));
    }

    /** A started bill holds the variables its model's variables panel declares at their default values (days 7), one the caller passes (days 2) taking precedence: the run and the prediction take its branch. */
    @Test
    void aConditionOnADeclaredProcessVariableTakesItsDefaultUnlessTheCallerPassesIt() {
        String node = ",\"entitynumber\":\"wf_testbill\"";
        // Conditions read a process variable days: over 3 leads to audit2, 3 or less to audit3.
        // The replace adds a variables panel to the process properties, declaring days with
        // default 7 and region with no default.
        String declared = EngineRunSupport.deploy("routevars", model("routevars", node("start", "StartSignalEvent", "", "f1") + flow("f1", "audit")
                + node("audit", "AuditTask", audit("Approve", node), "f2", "f3") + flow("f2", "audit2", "\"conditionalrule\":{\"expression\":\"${days > 3}\"}")
                + flow("f3", "audit3", "\"conditionalrule\":{\"expression\":\"${days <= 3}\"}") + node("audit2", "AuditTask", audit("Review", node), "f4")
                + flow("f4", "end") + node("audit3", "AuditTask", audit("Final", node), "f5") + flow("f5", "end")).replace("\"name\":\"routevars\"}",
                "\"name\":\"routevars\",\"variableGroup\":{\"variables\":[{\"name\":\"days\",\"defaultvalue\":7},{\"name\":\"region\"}]}}"));
        // Triples of bill, days passed (empty for none) and expected node: 3710 keeps the default
        // 7 and goes to audit2, while 3711 passes 2 and goes to audit3.
        for (String[] bill : new String[][] {{"3710", "", "audit2"}, {"3711", "2", "audit3"}}) {
            Map<String, Object> variables = EngineRunSupport.participants("audit", "207", "audit2", "208", "audit3", "211");
            if (!bill[1].isEmpty()) {
                variables.put("days", Integer.valueOf(bill[1]));
            }
            startProcess(bill[0], "routevars", declared, variables);
            // The prediction names the expected node and no other.
            assertEquals(Collections.singleton(bill[2]), service().getNextUseableUserAndScope(task(bill[0], "audit").getId(), "Consent").keySet());
            decide(bill[0], "audit", 207);
            assertNotNull(task(bill[0], bill[2]));
        }
    }

    /** The forecast from a branch of a node's conditional flows, which meet again at the end, waits at the end for no other branch. */
    @Test
    void theForecastOfConditionalBranchesMeetingAgainAtTheEndWaitsForNoOtherBranch() {
        startBill(3201L, 500);
        decide("3201", "audit", 207);
        // Collects the error message of every forecast item flagged as not normal; an empty list
        // means no item waits for a branch that is never taken.
        assertEquals("[]", service().getPreComputorRecord(history("3201").getId()).getPcrData().stream().filter(item -> !item.getIsNormal())
                .map(item -> item.getErrMsg().getLocaleValue()).collect(Collectors.toList()).toString());
    }

    /** Each condition judged on a numbered flow is kept in the condition history: its expression, under the flow's number. */
    @Test
    void eachConditionJudgedOnANumberedFlowIsKeptInTheConditionHistory() {
        startBill(2382L, 500);
        decide("2382", "audit", 207);
        // Amount 500 took f2 to audit2.
        assertNotNull(task("2382", "audit2"));
        // Both f2 and f3 are recorded, including the one not taken. The regex cuts each key at its
        // first _[ so that only the flow number, such as f2, stands next to the expression.
        assertEquals(Arrays.asList("f2 ${model.amount > 100}", "f3 ${model.amount <= 100}"), QueryServiceHelper.query("wf_hiconditioninst",
                "key,expression", new QFilter[] {new QFilter("businesskey", "=", "2382")}, "key").stream()
                .map(row -> row.getString("key").replaceAll("_\\[.*", "") + " " + row.getString("expression")).collect(Collectors.toList()));
    }

    /** The conditions on a bill's entry rows the expression editor writes (the sum of a field, the count of the rows). */
    @Test
    void conditionsOnABillsEntryRowsTakeEachBillsBranch() {
        String node = ",\"entitynumber\":\"wf_entrybill\"";
        // Conditions over the entry rows: the sum of the amount field over 100 leads to audit2,
        // and fewer than two rows leads to audit3. This deploy call also names the model type and
        // the entry bill.
        String rows = EngineRunSupport.deploy("routerows", model("routerows", node("start", "StartSignalEvent", "", "f1")
                + flow("f1", "audit") + node("audit", "AuditTask", audit("Approve", node), "f2", "f3")
                + flow("f2", "audit2", "\"conditionalrule\":{\"expression\":\"${sum(model.entryentity.amount) > 100}\"}")
                + flow("f3", "audit3", "\"conditionalrule\":{\"expression\":\"${count(model.entryentity) < 2}\"}")
                + node("audit2", "AuditTask", audit("Review", node), "f4") + flow("f4", "end")
                + node("audit3", "AuditTask", audit("Final", node), "f5") + flow("f5", "end")), "AuditFlow", "wf_entrybill", null);
        // Entry bills built by EngineRunSupport with the amounts given.
        EngineRunSupport.entryBill(2395L, "120", "80", "40");
        EngineRunSupport.entryBill(2396L, "50", "50");
        for (String bill : new String[] {"2395", "2396"}) {
            startProcess(bill, "routerows", rows, EngineRunSupport.participants("audit", "207", "audit2", "208", "audit3", "211"));
            decide(bill, "audit", 207);
        }
        assertNotNull(task("2395", "audit2"));
        assertNotNull(task("2396", "audit3"));
    }

    /** Branches on the node's decision, approver and way passed, taken as the next users of the node predict. */
    @Test
    void conditionsOnANodesDecisionApproverAndWayPassedTakeEachBillsBranch() {
        String node = ",\"entitynumber\":\"wf_testbill\"";
        // Adds ConsentB as a second approving decision.
        String decisions = audit("Approve", node).replace("{\"number\":\"Reject\"", "{\"number\":\"ConsentB\",\"audittype\":\"approve\"},{\"number\":\"Reject\"");
        // f2 is taken on ConsentB; f3 on Consent decided by 207 by hand.
        String macros = EngineRunSupport.deploy("routemacro", model("routemacro", node("start", "StartSignalEvent", "", "f1")
                + flow("f1", "audit") + node("audit", "AuditTask", decisions, "f2", "f3")
                + flow("f2", "audit2", "\"conditionalrule\":{\"expression\":\"${proc.auditAuditNumber == 'ConsentB'}\"}")
                + flow("f3", "audit3", "\"conditionalrule\":{\"expression\":\"${proc.auditAuditNumber == 'Consent' && proc.auditAssignee == '207'"
                + " && proc.auditExecutionType == 'byHand'}\"}") + node("audit2", "AuditTask", audit("Review", node), "f4") + flow("f4", "end")
                + node("audit3", "AuditTask", audit("Final", node), "f5") + flow("f5", "end")));
        // 2397 decides ConsentB and goes to audit2; 2398 decides Consent and goes to audit3.
        for (String[] bill : new String[][] {{"2397", "ConsentB", "audit2"}, {"2398", "Consent", "audit3"}}) {
            startProcess(bill[0], "routemacro", macros, EngineRunSupport.participants("audit", "207", "audit2", "208", "audit3", "211"));
            // Asked as 207, the approver that f3's condition names, rather than as 209.
            RequestContext.get().setUserId("207");
            // The prediction for that decision names only the node that the run then reaches.
            assertEquals(Collections.singleton(bill[2]), service().getNextUseableUserAndScope(task(bill[0], "audit").getId(), bill[1]).keySet());
            decide(bill[0], "audit", 207, "auditNumber", bill[1]);
            assertNotNull(task(bill[0], bill[2]));
        }
    }

    /** The whole-process forecast takes such a route on what it predicts at the node: the branch the run takes, also after a reject back. */
    @Test
    void theForecastOfARouteOnANodesDecisionApproverAndWayPassedNamesTheBranchTheRunTakes() {
        String node = ",\"entitynumber\":\"wf_testbill\"";
        String decisions = audit("Approve", node).replace("{\"number\":\"Reject\"", "{\"number\":\"ConsentB\",\"audittype\":\"approve\"},{\"number\":\"Reject\"");
        // Here f2 is the Consent-by-207-by-hand route and f3 the ConsentB route, the reverse of
        // the model above.
        String macros = EngineRunSupport.deploy("routeforecast", model("routeforecast", node("start", "StartSignalEvent", "", "f1")
                + flow("f1", "audit") + node("audit", "AuditTask", decisions, "f2", "f3")
                + flow("f2", "audit2", "\"conditionalrule\":{\"expression\":\"${proc.auditAuditNumber == 'Consent' && proc.auditAssignee == '207'"
                + " && proc.auditExecutionType == 'byHand'}\"}") + flow("f3", "audit3", "\"conditionalrule\":{\"expression\":\"${proc.auditAuditNumber == 'ConsentB'}\"}")
                + node("audit2", "AuditTask", audit("Review", node), "f4") + flow("f4", "end") + node("audit3", "AuditTask", audit("Final", node), "f5") + flow("f5", "end")));
        startProcess("8750", "routeforecast", macros, EngineRunSupport.participants("audit", "207", "audit2", "208", "audit3", "211"));
        // Before any decision, the window's pending audit entry names audit2, the branch of the
        // default decision Consent.
        assertEquals(Collections.singletonList("audit2"), service().getProcessWindowRecords("8750").stream()
                .filter(n -> "audit".equals(n.get("nodeId")) && Boolean.FALSE.equals(n.get("executed"))).findFirst().get().get("nextNode"));
        // The run takes ConsentB to audit3, which then rejects back into audit.
        decide("8750", "audit", 207, "auditNumber", "ConsentB");
        decide("8750", "audit3", 211, "auditNumber", "Reject", "auditType", "reject", "dynType", "dynReject", "nextNodeId", "audit");
        // On the next pass the window again names audit2 and does not carry over ConsentB from the
        // round before.
        assertEquals(Collections.singletonList("audit2"), service().getProcessWindowRecords("8750").stream()
                .filter(n -> "audit".equals(n.get("nodeId")) && Boolean.FALSE.equals(n.get("executed"))).findFirst().get().get("nextNode"));
        // Decided with the default Consent, the run does reach audit2.
        decide("8750", "audit", 207);
        assertNotNull(task("8750", "audit2"));
    }

    /** Branches on the approver of a joint audit passed by one: the member who decided, not the node's own result. */
    @Test
    void aConditionOnAJointAuditsApproverTakesTheBranchOfTheMemberWhoDecided() {
        // A joint audit passed by one member's agreement, branching on which member decided: 208
        // to audit2, 210 to audit3.
        String joint = EngineRunSupport.deploy("routejointap", model("routejointap", node("start", "StartSignalEvent", "", "f1")
                + flow("f1", "joint") + node("joint", "YunzhijiaTask", audit("Joint", ",\"businessModel\":\"passByOne\""), "f2", "f3")
                + flow("f2", "audit2", "\"conditionalrule\":{\"expression\":\"${proc.jointAssignee == '208'}\"}")
                + flow("f3", "audit3", "\"conditionalrule\":{\"expression\":\"${proc.jointAssignee == '210'}\"}")
                + node("audit2", "AuditTask", audit("Review", ""), "f4") + flow("f4", "end")
                + node("audit3", "AuditTask", audit("Final", ""), "f5") + flow("f5", "end")));
        for (String[] bill : new String[][] {{"jas1", "208", "audit2"}, {"jas2", "210", "audit3"}}) {
            startProcess(bill[0], "routejointap", joint, EngineRunSupport.participants("joint", "208,210", "audit2", "207", "audit3", "211"));
            // Picks the member task held by the given user and lets only that member agree.
            long member = Long.parseLong(bill[1]);
            decide(tasks(bill[0]).stream().filter(t -> participants(t.getId()).contains(member)).findFirst().get().getId(), member);
            assertNotNull(task(bill[0], bill[2]));
        }
    }

    /** Branches on an all-vote joint audit's decision: the member's who decided it (a second approving decision, a reject), as predicted. */
    @Test
    void aConditionOnAJointAuditsDecisionTakesTheBranchOfTheDecisionOfTheMemberWhoDecided() {
        String node = ",\"entitynumber\":\"wf_testbill\"";
        // An all-vote joint audit with ConsentB added, branching on its decision: ConsentB to
        // audit2, Reject to audit3.
        String joint = EngineRunSupport.deploy("routejointan", model("routejointan", node("start", "StartSignalEvent", "", "f1")
                + flow("f1", "joint") + node("joint", "YunzhijiaTask", audit("Joint", node + ",\"businessModel\":\"allVote\"").replace("{\"number\":\"Reject\"",
                "{\"number\":\"ConsentB\",\"audittype\":\"approve\"},{\"number\":\"Reject\""), "f2", "f3")
                + flow("f2", "audit2", "\"conditionalrule\":{\"expression\":\"${proc.jointAuditNumber == 'ConsentB'}\"}")
                + flow("f3", "audit3", "\"conditionalrule\":{\"expression\":\"${proc.jointAuditNumber == 'Reject'}\"}")
                + node("audit2", "AuditTask", audit("Review", node), "f4") + flow("f4", "end")
                + node("audit3", "AuditTask", audit("Final", node), "f5") + flow("f5", "end")));
        for (String[] bill : new String[][] {{"2821", "ConsentB", "audit2"}, {"2822", "Reject", "audit3"}}) {
            startProcess(bill[0], "routejointan", joint, EngineRunSupport.participants("joint", "208,210", "audit2", "207", "audit3", "211"));
            // Member tasks are the ones with a parent task; the node's own task has no parent.
            List<Long> members = tasks(bill[0]).stream().filter(t -> t.getParentTaskId() != null).map(TaskEntity::getId).collect(Collectors.toList());
            // The first member agrees with the default Consent.
            decide(members.get(0), participants(members.get(0)).get(0));
            // The prediction for the second member is asked as that member.
            RequestContext.get().setUserId(String.valueOf(participants(members.get(1)).get(0)));
            // The second member's decision, ConsentB or Reject, is the one the branch follows.
            assertEquals(Collections.singleton(bill[2]), service().getNextUseableUserAndScope(members.get(1), bill[1]).keySet());
            decide(members.get(1), participants(members.get(1)).get(0), "auditNumber", bill[1]);
            assertNotNull(task(bill[0], bill[2]));
        }
    }

    /** Branches on an approval node's own reject without a target: the reject's, as predicted, also after an earlier round's agreement. */
    @Test
    void aConditionOnAnApprovalNodesRejectWithoutATargetTakesTheRejectsBranch() {
        String node = ",\"entitynumber\":\"wf_testbill\"";
        // f2 is taken when audit's decision is Reject and f3 when it is Consent; a Reject with no
        // target leaves by the model's flows like any other decision.
        String routes = EngineRunSupport.deploy("routereject", model("routereject", node("start", "StartSignalEvent", "", "f1")
                + flow("f1", "audit") + node("audit", "AuditTask", audit("Approve", node), "f2", "f3")
                + flow("f2", "audit2", "\"conditionalrule\":{\"expression\":\"${proc.auditAuditNumber == 'Reject'}\"}")
                + flow("f3", "audit3", "\"conditionalrule\":{\"expression\":\"${proc.auditAuditNumber == 'Consent'}\"}")
                + node("audit2", "AuditTask", audit("Rework", node), "f4") + flow("f4", "end")
                + node("audit3", "AuditTask", audit("Review", node), "f5") + flow("f5", "end")));
        for (String bill : new String[] {"3760", "3761"}) {
            startProcess(bill, "routereject", routes, EngineRunSupport.participants("audit", "207", "audit2", "208", "audit3", "211"));
            // 3761 first agrees to audit3 and is rejected back, so audit already has a Consent on
            // record before the Reject below.
            if ("3761".equals(bill)) {
                decide(bill, "audit", 207);
                decide(bill, "audit3", 211, "auditNumber", "Reject", "auditType", "reject", "dynType", "dynReject", "nextNodeId", "audit");
            }
            // Predicted as audit's participant 207.
            RequestContext.get().setUserId("207");
            // Reject at audit predicts audit2 for both bills, whatever the earlier round decided.
            assertEquals(Collections.singleton("audit2"), service().getNextUseableUserAndScope(task(bill, "audit").getId(), "Reject").keySet());
            // completeTask takes the task, the user, the decision number and an opinion text.
            service().completeTask(task(bill, "audit").getId(), 207L, "Reject", "");
            assertNotNull(task(bill, "audit2"));
        }
    }

    /** Such a reject read past an automatic node, and a node left by the repeat-approver skip read undecided: the branch predicted, no loop. */
    @Test
    void aConditionOnARejectPastAnAutomaticNodeOrOnANodeSkippedForARepeatApproverTakesThePredictedBranch() {
        String node = ",\"entitynumber\":\"wf_testbill\"";
        // The shared exits: fa to audit2 when audit's decision is Reject, fb to audit3 otherwise.
        String branches = flow("fa", "audit2", "\"conditionalrule\":{\"expression\":\"${proc.auditAuditNumber == 'Reject'}\"}")
                + flow("fb", "audit3", "\"conditionalrule\":{\"expression\":\"${proc.auditAuditNumber != 'Reject'}\"}")
                + node("audit3", "AuditTask", audit("Review", node), "f5") + flow("f5", "end");
        // routerejectauto reads the exits at auto1, an automatic node after audit.
        String auto = EngineRunSupport.deploy("routerejectauto", model("routerejectauto", node("start", "StartSignalEvent", "", "f1")
                + flow("f1", "audit") + node("audit", "AuditTask", audit("Approve", node), "f2") + flow("f2", "auto1")
                + node("auto1", "AutoTask", "", "fa", "fb") + branches + node("audit2", "AuditTask", audit("Rework", node), "f4") + flow("f4", "end")));
        // routerejectskip reads them at audit itself, which skips a repeat approver, and audit2
        // loops back into audit.
        String skip = EngineRunSupport.deploy("routerejectskip", model("routerejectskip", node("start", "StartSignalEvent", "", "f1")
                + flow("f1", "audit") + node("audit", "AuditTask", audit("Approve", node + ",\"repeaterbtn\":true,\"repeaterModel\":\"skip\""), "fa", "fb")
                + branches + node("audit2", "AuditTask", audit("Rework", node), "f4") + flow("f4", "audit")));
        startProcess("4480", "routerejectauto", auto, EngineRunSupport.participants("audit", "207", "audit2", "208", "audit3", "211"));
        // 4481 gives audit2 to 207 as well, so 207 comes back to audit as a repeat approver.
        startProcess("4481", "routerejectskip", skip, EngineRunSupport.participants("audit", "207", "audit2", "207", "audit3", "211"));
        RequestContext.get().setUserId("207");
        // 4480: audit's Reject carries past auto1 to audit2, as predicted.
        assertEquals(Collections.singleton("audit2"), service().getNextUseableUserAndScope(task("4480", "audit").getId(), "Reject").keySet());
        service().completeTask(task("4480", "audit").getId(), 207L, "Reject", "");
        assertNotNull(task("4480", "audit2"));
        // 4481: audit's Reject reaches audit2 by fa.
        service().completeTask(task("4481", "audit").getId(), 207L, "Reject", "");
        // audit2 leads back to audit, where 207 is skipped. The skip reads audit as undecided
        // rather than as the earlier Reject, so fb is taken to audit3 instead of looping into
        // audit2 again.
        assertEquals(Collections.singleton("audit3"), service().getNextUseableUserAndScope(task("4481", "audit2").getId(), "Consent").keySet());
        decide("4481", "audit2", 207);
        assertNotNull(task("4481", "audit3"));
    }

    /**
     * A reject read from a later approval node, or an all-vote joint (parallel, serial) its members agree at, also from a wait
     * node after it in a later command, is an earlier node's decision: by its approving comments in the prediction, the window and the run there.
     */
    @Test
    void aRejectReadFromALaterApprovalNodeCountsByTheApprovingCommentsInThePredictionTheWindowAndTheRun() {
        String node = ",\"entitynumber\":\"wf_testbill\"";
        // Each case gives the bill, audit2's node type, extra settings, audit2's users and the
        // node whose exits are read. The cases are a plain node, a parallel all-vote joint, a
        // serial all-vote joint, and those two joints with a wait node after them.
        for (String[] bill : new String[][] {{"5200", "AuditTask", "", "208", "audit2"}, {"6000", "YunzhijiaTask", ",\"businessModel\":\"allVote\"", "208,210", "audit2"},
                {"6001", "YunzhijiaTask", ",\"dountersign\":{\"businessModel\":\"allVote\",\"signType\":\"serialAudit\"}", "208,210", "audit2"},
                {"6100", "YunzhijiaTask", ",\"businessModel\":\"allVote\"", "208,210", "wait"},
                {"6102", "YunzhijiaTask", ",\"dountersign\":{\"businessModel\":\"allVote\",\"signType\":\"serialAudit\"}", "208,210", "wait"}}) {
            // audit leads only to audit2, so its Reject with no target still goes there; the exits
            // after audit2, or after the wait, read audit's decision.
            String later = EngineRunSupport.deploy("routelater" + bill[0], model("routelater" + bill[0], node("start", "StartSignalEvent", "", "f1")
                    + flow("f1", "audit") + node("audit", "AuditTask", audit("Approve", node), "f2") + flow("f2", "audit2")
                    + ("wait".equals(bill[4]) ? node("audit2", bill[1], audit("Rework", node + bill[2]), "fw") + flow("fw", "wait")
                    + node("wait", "WaitTask", "\"timingModel\":{\"type\":\"delay\",\"duration\":\"5\",\"calendarUnit\":13}", "fa", "fb")
                    : node("audit2", bill[1], audit("Rework", node + bill[2]), "fa", "fb"))
                    + flow("fa", "audit3", "\"conditionalrule\":{\"expression\":\"${proc.auditAuditNumber == 'Reject'}\"}")
                    + flow("fb", "audit4", "\"conditionalrule\":{\"expression\":\"${proc.auditAuditNumber != 'Reject'}\"}")
                    + node("audit3", "AuditTask", audit("Final", node), "f5") + flow("f5", "end")
                    + node("audit4", "AuditTask", audit("Review", node), "f6") + flow("f6", "end")));
            startProcess(bill[0], "routelater" + bill[0], later, EngineRunSupport.participants("audit", "207", "audit2", bill[3], "audit3", "210", "audit4", "211"));
            // audit is rejected by hand with no target.
            service().completeTask(task(bill[0], "audit").getId(), 207L, "Reject", "");
            // Handles audit2's members one at a time; in the serial case the next member's task
            // exists only after the previous member has decided.
            for (String user : bill[3].split(",")) {
                // The task whose only participant is this user.
                Long next = tasks(bill[0]).stream().filter(t -> participants(t.getId()).equals(Arrays.asList(Long.valueOf(user)))).findFirst().get().getId();
                RequestContext.get().setUserId(user);
                // Each member's prediction and the window's pending entry at the reading node name
                // audit4, the not-Reject exit.
                assertEquals(Collections.singleton("audit4"), service().getNextUseableUserAndScope(next, "Consent").keySet());
                assertEquals(Collections.singletonList("audit4"), service().getProcessWindowRecords(bill[0]).stream()
                        .filter(n -> bill[4].equals(n.get("nodeId")) && Boolean.FALSE.equals(n.get("executed"))).findFirst().get().get("nextNode"));
                decide(next, Long.parseLong(user));
            }
            if ("wait".equals(bill[4])) {
                assertEquals(Collections.singletonList("audit4"), service().getProcessWindowRecords(bill[0]).stream()
                        .filter(n -> "wait".equals(n.get("nodeId")) && Boolean.FALSE.equals(n.get("executed"))).findFirst().get().get("nextNode"));
                // The wait node's timer is made due one second ago and the timer acquisition task
                // is run, so the wait is passed inside the test instead of after its delay.
                DB.execute(DBRoute.workflow, "UPDATE t_wf_timerjob SET fduedate = ? WHERE fbusinesskey = ?",
                        new Object[] {new Date(System.currentTimeMillis() - 1000L), bill[0]});
                new AcquireTimerJobsTask().execute(RequestContext.get(), new HashMap<>());
            }
            // The run reaches audit4 in every case.
            assertNotNull(task(bill[0], "audit4"));
        }
    }

    /** Such a reject read after a join, forecast at an approval node or a joint in a branch of the fork (the join goes on with the other branch): the run's exit. */
    @Test
    void aRejectReadAfterAJoinForecastInABranchOfTheForkNamesTheExitTheRunTakes() {
        String node = ",\"entitynumber\":\"wf_testbill\"";
        // The delay timer both wait nodes use; it is fired below by moving its due date into the
        // past.
        String wait = "\"timingModel\":{\"type\":\"delay\",\"duration\":\"5\",\"calendarUnit\":13}";
        // Cases: audit2 as a plain node (6400) or as an all-vote joint (6401).
        for (String[] bill : new String[][] {{"6400", "AuditTask", "", "208"}, {"6401", "YunzhijiaTask", ",\"businessModel\":\"allVote\"", "208,210"}}) {
            // audit forks to audit2 and waitB, which meet at auditJ. After auditJ, a wait node
            // reads audit's decision: Reject to audit3, anything else to audit4.
            String fork = EngineRunSupport.deploy("routefork" + bill[0], model("routefork" + bill[0], node("start", "StartSignalEvent", "", "f1")
                    + flow("f1", "audit") + node("audit", "AuditTask", audit("Approve", node + ",\"fork\":true"), "fa", "fb") + flow("fa", "audit2")
                    + flow("fb", "waitB") + node("audit2", bill[1], audit("Rework", node + bill[2]), "fja") + flow("fja", "auditJ")
                    + node("waitB", "WaitTask", wait, "fjb") + flow("fjb", "auditJ") + node("auditJ", "AuditTask", audit("Final", node
                    + ",\"join\":true,\"inset\":\"enterwhenallarrive\""), "fw") + flow("fw", "wait") + node("wait", "WaitTask", wait, "fx", "fy")
                    + flow("fx", "audit3", "\"conditionalrule\":{\"expression\":\"${proc.auditAuditNumber == 'Reject'}\"}")
                    + flow("fy", "audit4", "\"conditionalrule\":{\"expression\":\"${proc.auditAuditNumber != 'Reject'}\"}")
                    + node("audit3", "AuditTask", audit("Final", node), "f5") + flow("f5", "end")
                    + node("audit4", "AuditTask", audit("Review", node), "f6") + flow("f6", "end")));
            startProcess(bill[0], "routefork" + bill[0], fork, EngineRunSupport.participants("audit", "207", "audit2", bill[3], "auditJ", "211",
                    "audit3", "210", "audit4", "211"));
            // The Reject at the forking node opens both branches.
            service().completeTask(task(bill[0], "audit").getId(), 207L, "Reject", "");
            // The forecast at the wait after the join names audit4.
            assertEquals("[[audit4]]", service().getPreComputorRecord(history(bill[0]).getId()).getPcrData().stream()
                    .filter(item -> "wait".equals(item.getNodeId())).map(item -> item.getNextNodeId()).collect(Collectors.toList()).toString());
            // Decides the open approval tasks in audit2's branch. The two booleans match only for
            // member tasks (with a parent) when audit2 is a joint and only for plain tasks
            // otherwise.
            for (TaskEntity mid : tasks(bill[0]).stream().filter(t -> (t.getParentTaskId() != null) == bill[2].contains("allVote")).collect(Collectors.toList())) {
                decide(mid.getId(), participants(mid.getId()).get(0));
            }
            // The first pass fires waitB, the join opens and auditJ is agreed; the second pass
            // fires the wait after auditJ. The update touches every timer job of the bill, so
            // whichever wait is pending is released.
            for (String next : new String[] {"auditJ", "wait"}) {
                DB.execute(DBRoute.workflow, "UPDATE t_wf_timerjob SET fduedate = ? WHERE fbusinesskey = ?",
                        new Object[] {new Date(System.currentTimeMillis() - 1000L), bill[0]});
                new AcquireTimerJobsTask().execute(RequestContext.get(), new HashMap<>());
                if ("auditJ".equals(next)) {
                    decide(bill[0], "auditJ", 211);
                }
            }
            assertNotNull(task(bill[0], "audit4"));
        }
    }

    /** Such a reject read after a join, the node after it handled by hand before the fork: counted in the branch made at the fork, which leaves the join last, as forecast. */
    @Test
    void aNodeHandledByHandBeforeAForkCountsInTheBranchMadeAtTheForkAfterTheJoin() {
        String node = ",\"entitynumber\":\"wf_testbill\"";
        // audit, then auditf forks to two automatic nodes that meet at the automatic join autoJ,
        // whose exits read audit's decision.
        String fork = EngineRunSupport.deploy("routeforkhand8550", model("routeforkhand8550", node("start", "StartSignalEvent", "", "f1")
                + flow("f1", "audit") + node("audit", "AuditTask", audit("Approve", node), "f2") + flow("f2", "auditf")
                + node("auditf", "AuditTask", audit("Fork", node + ",\"fork\":true"), "fa", "fb") + flow("fa", "auto2") + flow("fb", "auto3")
                + node("auto2", "AutoTask", "", "fja") + flow("fja", "autoJ") + node("auto3", "AutoTask", "", "fjb") + flow("fjb", "autoJ")
                + node("autoJ", "AutoTask", "\"join\":true,\"inset\":\"enterwhenallarrive\"", "fx", "fy")
                + flow("fx", "audit3", "\"conditionalrule\":{\"expression\":\"${proc.auditAuditNumber == 'Reject'}\"}")
                + flow("fy", "audit4", "\"conditionalrule\":{\"expression\":\"${proc.auditAuditNumber != 'Reject'}\"}")
                + node("audit3", "AuditTask", audit("Final", node), "f5") + flow("f5", "end")
                + node("audit4", "AuditTask", audit("Review", node), "f6") + flow("f6", "end")));
        startProcess("8550", "routeforkhand8550", fork, EngineRunSupport.participants("audit", "207", "auditf", "208", "audit3", "210", "audit4", "211"));
        // audit's Reject has no target and only one way on, to auditf.
        service().completeTask(task("8550", "audit").getId(), 207L, "Reject", "");
        // The forecast names audit4 at autoJ: auditf's agreement by hand, made before the fork,
        // counts in the branches after it.
        assertEquals("[[audit4]]", service().getPreComputorRecord(history("8550").getId()).getPcrData().stream()
                .filter(item -> "autoJ".equals(item.getNodeId())).map(item -> item.getNextNodeId()).collect(Collectors.toList()).toString());
        // Once auditf agrees, the run passes the automatic nodes and reaches audit4.
        service().completeTask(task("8550", "auditf").getId(), 208L, "Consent", "");
        assertNotNull(task("8550", "audit4"));
    }

    /** Such a reject read in a branch made at a fork inside the other branch of the fork, past its join: a node by hand in the first branch does not count. */
    @Test
    void aNodeHandledByHandInTheOtherBranchOfAForkDoesNotCountInAForkInsideThisBranch() {
        String node = ",\"entitynumber\":\"wf_testbill\"";
        // Exit condition on Reject; the replace below builds the opposite condition for the other
        // exit.
        String reject = "\"conditionalrule\":{\"expression\":\"${proc.auditAuditNumber == 'Reject'}\"}";
        // audit forks to auditX, which ends on its own, and to waitB. waitB leads to a second fork
        // at auto2, whose branches meet at autoJ and read audit's decision.
        String fork = EngineRunSupport.deploy("routeforkway9700", model("routeforkway9700", node("start", "StartSignalEvent", "", "f1")
                + flow("f1", "audit") + node("audit", "AuditTask", audit("Approve", node + ",\"fork\":true"), "fa", "fb") + flow("fa", "auditX")
                + flow("fb", "waitB") + node("auditX", "AuditTask", audit("Branch", node), "fx") + flow("fx", "end")
                + node("waitB", "WaitTask", "\"timingModel\":{\"type\":\"delay\",\"duration\":\"5\",\"calendarUnit\":13}", "fw") + flow("fw", "auto2")
                + node("auto2", "AutoTask", "\"fork\":true", "f21", "f22") + flow("f21", "auto3") + flow("f22", "auto4")
                + node("auto3", "AutoTask", "", "fj3") + flow("fj3", "autoJ") + node("auto4", "AutoTask", "", "fj4") + flow("fj4", "autoJ")
                + node("autoJ", "AutoTask", "\"join\":true,\"inset\":\"enterwhenallarrive\"", "fr", "fc") + flow("fr", "audit3", reject)
                + flow("fc", "audit4", reject.replace("==", "!=")) + node("audit3", "AuditTask", audit("Final", node), "f5") + flow("f5", "end")
                + node("audit4", "AuditTask", audit("Review", node), "f6") + flow("f6", "end")));
        // Registered here because only this bill uses them.
        users(9701, 9702, 9703);
        startProcess("9700", "routeforkway9700", fork, EngineRunSupport.participants("audit", "9701", "auditX", "9702", "audit3", "9703", "audit4", "9703"));
        // The Reject at audit opens both branches.
        service().completeTask(task("9700", "audit").getId(), 9701L, "Reject", "");
        // auditX in the other branch agrees by hand before the wait is released.
        service().completeTask(task("9700", "auditX").getId(), 9702L, "Consent", "");
        // Releases waitB, so auto2, its branches and autoJ all run in this call.
        DB.execute(DBRoute.workflow, "UPDATE t_wf_timerjob SET fduedate = ? WHERE fbusinesskey = ?", new Object[] {new Date(System.currentTimeMillis() - 1000L), "9700"});
        new AcquireTimerJobsTask().execute(RequestContext.get(), new HashMap<>());
        // autoJ takes the Reject exit: auditX's agreement in the other branch does not count here.
        assertNotNull(task("9700", "audit3"));
    }

    /** A wait node entered by two lines that no fork pairs with, the bill waiting there: the forecast and the window name the way on. */
    @Test
    void aWaitNodeEnteredByTwoLinesNoForkPairsWithIsNoJoinInTheForecastAndTheWindow() {
        // Condition on audit1 agreeing; the replace builds the opposite condition for the flow to
        // auditQ.
        String consent = "\"conditionalrule\":{\"expression\":\"${proc.audit1AuditNumber == 'Consent'}\"}";
        // waitC is entered both straight from audit1 and through auditQ, with no fork before it;
        // it waits for the event evt9760.
        String twoIn = EngineRunSupport.deploy("routetwoin9760", model("routetwoin9760", node("start", "StartSignalEvent", "", "f1")
                + flow("f1", "audit1") + node("audit1", "AuditTask", audit("Approve", ""), "fc", "fq") + flow("fc", "waitC", consent)
                + flow("fq", "auditQ", consent.replace("==", "!=")) + node("auditQ", "AuditTask", audit("Review", ""), "fqc") + flow("fqc", "waitC")
                + node("waitC", "WaitTask", "\"timingModel\":{\"type\":\"event\",\"event\":\"evt9760\"}", "fw") + flow("fw", "fin")
                + node("fin", "AuditTask", audit("Final", ""), "fe") + flow("fe", "end")));
        startProcess("9760", "routetwoin9760", twoIn, EngineRunSupport.participants("audit1", "207", "auditQ", "208", "fin", "209"));
        // Consent sends the bill straight to waitC, where it stays waiting.
        service().completeTask(task("9760", "audit1").getId(), 207L, "Consent", "");
        // Both the forecast and the window name fin as the way on from waitC, so the two entering
        // flows are not read as a join still missing a branch.
        assertEquals("[[fin]]", service().getPreComputorRecord(history("9760").getId()).getPcrData().stream()
                .filter(item -> "waitC".equals(item.getNodeId())).map(item -> item.getNextNodeId()).collect(Collectors.toList()).toString());
        assertEquals(Collections.singletonList("fin"), service().getProcessWindowRecords("9760").stream()
                .filter(n -> "waitC".equals(n.get("nodeId"))).findFirst().get().get("nextNode"));
    }

    /** Starts the bill on that model, all agree up to c, and 213 rejects at c into the branches' nodes given. */
    private static void rejectFromTheJoinAfterAllAgree(String bill, String key, String version, List<String> targets, boolean skip) {
        // Users: a 207, b1 208, b1x 210, b2 211, c 213; key and version choose the model.
        startProcess(bill, key, version, EngineRunSupport.participants("a", "207", "b1", "208", "b1x", "210", "b2", "211", "c", "213"));
        decide(bill, "a", 207);
        decide(bill, "b1", 208);
        decide(bill, "b1x", 210);
        decide(bill, "b2", 211);
        RequestContext.get().setUserId("213");
        // The join's participant rejects into the given inner nodes; skip asks that nodes after
        // each target be passed on the way back.
        service().rejectToInnerNode(task(bill, "c").getId(), 213L, "Reject", "", targets, skip, new HashMap<>());
    }

    /**
     * A reject from a fork's join into its branches: only the branches rejected into run again, the nodes after the one
     * rejected into passed where the skip is asked, and the join waits for those branches only.
     */
    @Test
    void aRejectFromAJoinIntoTheBranchesOfItsForkRunsOnlyThoseBranchesAndTheJoinWaitsForThem() {
        // The plain fork model with c leading to end and no bill binding.
        String inner = deployForkInner("routeinner9761", "", flow("fe", "end"));
        for (String bill : new String[] {"9761", "9762"}) {
            // 9761 is rejected into b1 with the skip, 9762 into b1x and b2 without it.
            rejectFromTheJoinAfterAllAgree(bill, "routeinner9761", inner, "9761".equals(bill) ? Arrays.asList("b1")
                    : Arrays.asList("b1x", "b2"), "9761".equals(bill));
        }
        // 9761: only b1 runs again; b2 is not reopened.
        assertEquals(Arrays.asList("b1"), tasks("9761").stream().map(TaskEntity::getTaskDefinitionKey).collect(Collectors.toList()));
        decide("9761", "b1", 208);
        // With the skip, b1's agreement passes b1x and goes straight to c.
        assertEquals(Arrays.asList("c"), tasks("9761").stream().map(TaskEntity::getTaskDefinitionKey).collect(Collectors.toList()));
        // 9762: both targets reopen; the list is sorted because task order is not fixed.
        assertEquals(Arrays.asList("b1x", "b2"), tasks("9762").stream().map(TaskEntity::getTaskDefinitionKey).sorted().collect(Collectors.toList()));
        decide("9762", "b1x", 210);
        // b1x alone does not open c: the join also waits for b2.
        assertNull(task("9762", "c"));
        decide("9762", "b2", 211);
        // Both branches arrived, so c opens; once it is decided the instance ends.
        decide("9762", "c", 213);
        assertNotNull(history("9762").getEndTime());
    }

    /** start -> a (fork) -> b1 -> b1x -> c and a -> b2 -> c; c (join, enter when all arrive) leaves by flow fe, then the given tail. */
    private static String deployForkInner(String key, String node, String tail) {
        // node is appended to each approval node's settings, such as a bill binding or nothing.
        // tail must start with a flow named fe, because c's outgoing names fe.
        return EngineRunSupport.deploy(key, model(key, node("start", "StartSignalEvent", "", "f1")
                + flow("f1", "a") + node("a", "AuditTask", audit("Approve", node + ",\"fork\":true"), "fa1", "fa2") + flow("fa1", "b1")
                + flow("fa2", "b2") + node("b1", "AuditTask", audit("B1", node), "fb1") + flow("fb1", "b1x")
                + node("b1x", "AuditTask", audit("B1x", node), "fb1x") + flow("fb1x", "c") + node("b2", "AuditTask", audit("B2", node), "fb2")
                + flow("fb2", "c") + node("c", "AuditTask", audit("Final", node + ",\"join\":true,\"inset\":\"enterwhenallarrive\""), "fe")
                + tail));
    }

    /** After a reject from after the join into a branch with skip, the window (forecasting b1x skipped) leaves no marker: a reject back before the fork runs it again by the model. */
    @Test
    void aWindowReadAfterARejectIntoABranchWithSkipLeavesTheBillToRunByTheModelAfterARejectBeforeTheFork() {
        // Bill 9841 on the model with d after c, bound to the test bill, agreed through c and now
        // standing at d.
        startAtTheNodeAfterAJoin("9841", ",\"entitynumber\":\"wf_testbill\"");
        // The round's nodes and their users, in model order.
        String[][] round = {{"a", "207"}, {"b1", "208"}, {"b1x", "210"}, {"b2", "211"}, {"c", "213"}, {"d", "207"}};
        RequestContext.get().setUserId("207");
        // d's holder 207 rejects into b1 with the skip.
        service().rejectToInnerNode(task("9841", "d").getId(), 207L, "Reject", "", Arrays.asList("b1"), true, new HashMap<>());
        // The window marks b1x, still pending, as skipped.
        assertEquals("skip", service().getProcessWindowRecords("9841").stream().filter(n -> "b1x".equals(n.get("nodeId"))
                && Boolean.FALSE.equals(n.get("executed"))).findFirst().get().get("status"));
        // b1 in turn rejects back to a, before the fork.
        decide("9841", "b1", 208, "auditNumber", "Reject", "auditType", "reject", "dynType", "dynReject", "nextNodeId", "a");
        // a and b1 agree again.
        Arrays.stream(round).limit(2).forEach(step -> decide("9841", step[0], Long.parseLong(step[1])));
        // b1x now opens by the model instead of being skipped, next to the reopened b2.
        assertEquals(Arrays.asList("b1x", "b2"), tasks("9841").stream().map(TaskEntity::getTaskDefinitionKey).sorted().collect(Collectors.toList()));
        // b1x, b2, c and d agree, and the instance ends.
        Arrays.stream(round).skip(2).forEach(step -> decide("9841", step[0], Long.parseLong(step[1])));
        assertNotNull(history("9841").getEndTime());
    }

    /**
     * A reject from the join into a branch (with skip: b1x passed), the branch handled again and the join opened: the withdraw
     * of the branch's task gives it back and takes the join's task away; the join then waits for that branch only.
     */
    @Test
    void aWithdrawAfterTheJoinOpenedOnARejectIntoABranchTakesItBackAndTheJoinWaitsForThatBranch() {
        String inner = deployForkInner("routeinner9831", "", flow("fe", "end"));
        for (String bill : new String[] {"9831", "9832"}) {
            // The node expected back after the withdraw: b1x for 9831, b1 for 9832.
            String node = "9831".equals(bill) ? "b1x" : "b1";
            // 9831 is rejected into b1 without the skip, 9832 with it.
            rejectFromTheJoinAfterAllAgree(bill, "routeinner9831", inner, Arrays.asList("b1"), "9832".equals(bill));
            Long handled = decide(bill, "b1", 208);
            if ("9831".equals(bill)) {
                // Without the skip, b1x must be handled as well, and its task is the one
                // withdrawn.
                handled = decide(bill, "b1x", 210);
            }
            // The branch arrived again and c opened.
            assertNotNull(task(bill, "c"));
            // Withdrawn by the user who handled the task: 210 for b1x, 208 for b1.
            engine.getTaskService().withdrawTask(handled, null, "9831".equals(bill) ? 210L : 208L);
            // The withdrawn node is the only open task; c's task is gone.
            assertEquals(Arrays.asList(node), tasks(bill).stream().map(TaskEntity::getTaskDefinitionKey).collect(Collectors.toList()));
        }
        // 9831: b1x arriving again reopens c, which then ends the instance.
        decide("9831", "b1x", 210);
        assertEquals(Arrays.asList("c"), tasks("9831").stream().map(TaskEntity::getTaskDefinitionKey).collect(Collectors.toList()));
        decide("9831", "c", 213);
        assertNotNull(history("9831").getEndTime());
    }

    /**
     * A reject from the join into a branch with skip, the branch's task withdrawn once the join opened: agreeing again passes
     * b1x again and opens the join; a later reject into it without skip, withdrawn and agreed again, opens b1x.
     */
    @Test
    void aWithdrawAtANodeRejectedIntoWithTheSkipKeepsTheSkipWhenAgreedAgain() {
        String inner = deployForkInner("routeinner9881", "", flow("fe", "end"));
        // The same bill in both passes: first a reject with the skip, then one without.
        for (boolean skip : new boolean[] {true, false}) {
            if (skip) {
                rejectFromTheJoinAfterAllAgree("9881", "routeinner9881", inner, Arrays.asList("b1"), true);
            } else {
                // On the second pass c is open again after the first pass, and 213 rejects into b1
                // without the skip.
                RequestContext.get().setUserId("213");
                service().rejectToInnerNode(task("9881", "c").getId(), 213L, "Reject", "", Arrays.asList("b1"), false, new HashMap<>());
            }
            // b1 is agreed and withdrawn at once; decide returns the handled task id, which
            // withdrawTask takes.
            service().withdrawTask(decide("9881", "b1", 208), 208L);
            decide("9881", "b1", 208);
            // With the skip the renewed agreement goes on to c; without it, it opens b1x.
            assertEquals(Arrays.asList(skip ? "c" : "b1x"), tasks("9881").stream().map(TaskEntity::getTaskDefinitionKey).collect(Collectors.toList()));
        }
    }

    /** The branch that reached the join first, withdrawn once the join opened: it is given back, the join's task goes and the join waits for it. */
    @Test
    void aWithdrawOfTheBranchThatReachedTheJoinFirstAfterTheJoinOpenedTakesBackOnlyItsArrival() {
        startProcess("9891", "routeinner9891", deployForkInner("routeinner9891", "", flow("fe", "end")),
                EngineRunSupport.participants("a", "207", "b1", "208", "b1x", "210", "b2", "211", "c", "213"));
        decide("9891", "a", 207);
        // b2 reaches c first; its task id is kept for the withdraw.
        Long first = decide("9891", "b2", 211);
        decide("9891", "b1", 208);
        // b1x's agreement brings the second branch in and opens c.
        decide("9891", "b1x", 210);
        // Withdrawing the first arrival takes c's task away and gives b2 back.
        service().withdrawTask(first, 211L);
        assertEquals(Arrays.asList("b2"), tasks("9891").stream().map(TaskEntity::getTaskDefinitionKey).collect(Collectors.toList()));
        // b2 arrives again and c opens once more.
        decide("9891", "b2", 211);
        assertEquals(Arrays.asList("c"), tasks("9891").stream().map(TaskEntity::getTaskDefinitionKey).collect(Collectors.toList()));
        decide("9891", "c", 213);
        assertNotNull(history("9891").getEndTime());
    }

    /**
     * The branch that reached the join last, withdrawn once the join opened, then jumped back onto the join: the join's task,
     * then the next node's, stand on an active execution; the status and the forecast name them and a jump from there is taken.
     */
    @Test
    void aJumpBackOntoAJoinAfterTheWithdrawOfTheBranchThatOpenedItLeavesTheBillRunningThere() {
        // Tail after c: d, named Next, and then end.
        startProcess("9970", "routeinner9970", deployForkInner("routeinner9970", "", flow("fe", "d") + node("d", "AuditTask",
                audit("Next", ""), "fd") + flow("fd", "end")), EngineRunSupport.participants("a", "207", "b1", "208", "b1x", "210",
                "b2", "211", "c", "213", "d", "207"));
        decide("9970", "a", 207);
        // b2 arrives first; b1 and b1x follow, and b1x's agreement opens c.
        decide("9970", "b2", 211);
        decide("9970", "b1", 208);
        // b1x, the branch that opened the join, is withdrawn.
        service().withdrawTask(decide("9970", "b1x", 210), 210L);
        RequestContext.get().setUserId("209");
        // Administrator 209 jumps from b1x onto c; jumpToNode takes the instance id, the target
        // node and the node jumped from.
        service().jumpToNode(history("9970").getId(), "c", "b1x");
        // At c and then at d, the status names the node (Final, then Next) and the forecast gives
        // that node's next node.
        for (String[] at : new String[][] {{"c", "Final", "[[d]]"}, {"d", "Next", "[[end]]"}}) {
            assertEquals(at[1], engine.getRuntimeService().getBizProcessStatus(new String[] {"9970"}).get("9970").get(0).getNodeName());
            assertEquals(at[2], service().getPreComputorRecord(history("9970").getId()).getPcrData().stream()
                    .filter(item -> at[0].equals(item.getNodeId())).map(item -> item.getNextNodeId()).collect(Collectors.toList()).toString());
            if ("c".equals(at[0])) {
                decide("9970", "c", 213);
            }
        }
        RequestContext.get().setUserId("209");
        // Jumping from d back onto c leaves c's task as the only one.
        service().jumpToNode(history("9970").getId(), "c", "d");
        assertEquals(Arrays.asList("c"), tasks("9970").stream().map(TaskEntity::getTaskDefinitionKey).collect(Collectors.toList()));
    }

    /**
     * The same at a join making no task of its own (an automatic node; a node passed by the skip after a reject into the
     * branches), the last branch withdrawn once the next node opened: after the jump back the status names the next node
     * (at the skip join once the join's task is agreed) and an administrator's jump from there is taken.
     */
    @Test
    void aJumpBackOntoAJoinMakingNoTaskAfterTheWithdrawOfTheBranchThatPassedItLeavesTheBillRunningThere() {
        // 9981 runs up to d with c an approval node, then d rejects into b1x and b2 with the skip,
        // so c is the join passed by the skip.
        startAtTheNodeAfterAJoin("9981", "");
        RequestContext.get().setUserId("207");
        service().rejectToInnerNode(task("9981", "d").getId(), 207L, "Reject", "", Arrays.asList("b1x", "b2"), true, new HashMap<>());
        // 9980 has an automatic join c and stands at b1 and b2.
        startAtTheBranchesOfAnAutomaticJoin("9980");
        // For each bill: the node of the branch that arrives last, and its user.
        for (String[] bill : new String[][] {{"9980", "b1", "208"}, {"9981", "b1x", "210"}}) {
            // b2 arrives first; the other branch's agreement then passes the join.
            decide(bill[0], "b2", 211);
            // The last branch is agreed and at once withdrawn by its user.
            service().withdrawTask(decide(bill[0], bill[1], Long.parseLong(bill[2])), Long.parseLong(bill[2]));
            RequestContext.get().setUserId("209");
            // Jumps from that branch's node back onto c.
            service().jumpToNode(history(bill[0]).getId(), "c", bill[1]);
            if ("9981".equals(bill[0])) {
                // For 9981, c's own task exists after the jump and is agreed.
                decide("9981", "c", 213);
            }
            // The status names Final, which is d's name in both models.
            assertEquals("Final", engine.getRuntimeService().getBizProcessStatus(new String[] {bill[0]}).get(bill[0]).get(0).getNodeName());
            RequestContext.get().setUserId("209");
            // A jump from d back to a is taken and leaves a as the only task.
            service().jumpToNode(history(bill[0]).getId(), "a", "d");
            assertEquals(Arrays.asList("a"), tasks(bill[0]).stream().map(TaskEntity::getTaskDefinitionKey).collect(Collectors.toList()));
        }
    }

    /** A joint audit as the join, the branch that arrived first left waiting there: the forecast reads the joint open, then the node after it. */
    @Test
    void theForecastAtAndAfterAJointAuditJoinReadsNoJoinStillWaiting() {
        String node = ",\"entitynumber\":\"wf_testbill\"";
        // An all-vote joint audit is the join of audit's fork and leads to audit2.
        String joint = EngineRunSupport.deploy("routejointjoin", model("routejointjoin", node("start", "StartSignalEvent", "", "f1")
                + flow("f1", "audit") + node("audit", "AuditTask", audit("Approve", node + ",\"fork\":true"), "fa", "fb") + flow("fa", "auditA")
                + flow("fb", "auditB") + node("auditA", "AuditTask", audit("Finance", node), "fja") + flow("fja", "joint")
                + node("auditB", "AuditTask", audit("Legal", node), "fjb") + flow("fjb", "joint") + node("joint", "YunzhijiaTask",
                audit("Joint", node + ",\"businessModel\":\"allVote\",\"join\":true,\"inset\":\"enterwhenallarrive\""), "f2")
                + flow("f2", "audit2") + node("audit2", "AuditTask", audit("Final", node), "f3") + flow("f3", "end")));
        startProcess("9930", "routejointjoin", joint, EngineRunSupport.participants("audit", "207", "auditA", "208", "auditB", "210",
                "joint", "211,213", "audit2", "207"));
        decide("9930", "audit", 207);
        decide("9930", "auditA", 208);
        decide("9930", "auditB", 210);
        // The first read is taken with the joint open, the second after its member tasks agree.
        for (String read : new String[] {"[joint[audit2], audit2[end]]", "[audit2[end]]"}) {
            // Keeps items flagged not normal or having an assignee and prints each node id
            // followed by its next node ids; the first read shows joint and audit2, the second
            // only audit2.
            assertEquals(read, service().getPreComputorRecord(history("9930").getId()).getPcrData().stream()
                    .filter(item -> !item.getIsNormal() || !item.getAssignee().isEmpty())
                    .map(item -> item.getNodeId() + item.getNextNodeId()).collect(Collectors.toList()).toString());
            // Agrees every member task as its own participant.
            tasks("9930").stream().filter(t -> t.getParentTaskId() != null).forEach(t -> decide(t.getId(), participants(t.getId()).get(0)));
        }
    }

    /**
     * The branch that reached first a join making no task of its own (an automatic node; a node passed by the skip after a
     * reject into the branches), withdrawn once the next node opened: it is given back, that node's task goes and the join
     * waits for it; agreed again, it passes the join again.
     */
    @Test
    void aWithdrawOfTheBranchThatReachedFirstAJoinMakingNoTaskTakesBackTheNextNodeAndTheJoinWaitsForIt() {
        // 9940 has an automatic join at c; 9941 stands at d and is then rejected into b1x and b2
        // with the skip.
        startAtTheBranchesOfAnAutomaticJoin("9940");
        startAtTheNodeAfterAJoin("9941", "");
        RequestContext.get().setUserId("207");
        service().rejectToInnerNode(task("9941", "d").getId(), 207L, "Reject", "", Arrays.asList("b1x", "b2"), true, new HashMap<>());
        // For each bill: the node of the branch that arrives first, and its user.
        for (String[] bill : new String[][] {{"9940", "b1", "208"}, {"9941", "b1x", "210"}}) {
            Long first = decide(bill[0], bill[1], Long.parseLong(bill[2]));
            decide(bill[0], "b2", 211);
            // b2's arrival passes the join and opens d.
            assertNotNull(task(bill[0], "d"));
            // The first arrival is withdrawn: d's task goes and that branch's node is open again.
            service().withdrawTask(first, Long.parseLong(bill[2]));
            assertEquals(Arrays.asList(bill[1]), tasks(bill[0]).stream().map(TaskEntity::getTaskDefinitionKey).collect(Collectors.toList()));
            decide(bill[0], bill[1], Long.parseLong(bill[2]));
            // Agreed again, it passes the join a second time and d opens.
            assertEquals(Arrays.asList("d"), tasks(bill[0]).stream().map(TaskEntity::getTaskDefinitionKey).collect(Collectors.toList()));
            decide(bill[0], "d", 207);
            assertNotNull(history(bill[0]).getEndTime());
        }
    }

    /**
     * The branch that reached first a joint audit's join (the joint the join, or after an automatic join), withdrawn while
     * no member decided: it is given back, the joint's tasks go and the join waits for it; agreed again, the joint opens once.
     */
    @Test
    void aWithdrawOfTheBranchThatReachedFirstAJointAuditJoinTakesBackTheJointAndTheJoinWaitsForIt() {
        // Join settings with a leading comma, for appending to an approval node's settings.
        String join = ",\"join\":true,\"inset\":\"enterwhenallarrive\"";
        // Common head of both models: a forks to b1 and b2, which meet at c.
        String branches = node("start", "StartSignalEvent", "", "f1") + flow("f1", "a") + node("a", "AuditTask", audit("Approve",
                ",\"fork\":true"), "fa1", "fa2") + flow("fa1", "b1") + flow("fa2", "b2") + node("b1", "AuditTask", audit("B1", ""), "fb1")
                + flow("fb1", "c") + node("b2", "AuditTask", audit("B2", ""), "fb2") + flow("fb2", "c");
        // All-vote joint audit settings.
        String joint = audit("Joint", ",\"businessModel\":\"allVote\"");
        // 9960 makes c itself a joint audit join. 9961 makes c an automatic join, whose settings
        // need the leading comma cut off, followed by the joint jd.
        String[][] bills = {{"9960", node("c", "YunzhijiaTask", joint + join, "fe") + flow("fe", "end")},
            {"9961", node("c", "AutoTask", join.substring(1), "fe") + flow("fe", "jd") + node("jd", "YunzhijiaTask", joint, "fj")
                + flow("fj", "end")}};
        for (String[] bill : bills) {
            String key = "routejointjoin" + bill[0];
            startProcess(bill[0], key, EngineRunSupport.deploy(key, model(key, branches + bill[1])),
                    EngineRunSupport.participants("a", "207", "b1", "208", "b2", "211", "c", "213,210", "jd", "213,210"));
            decide(bill[0], "a", 207);
            // b1 arrives first.
            Long first = decide(bill[0], "b1", 208);
            // b2's arrival opens the joint.
            decide(bill[0], "b2", 211);
            // Withdrawn while no member has decided.
            service().withdrawTask(first, 208L);
            assertEquals(Arrays.asList("b1"), tasks(bill[0]).stream().map(TaskEntity::getTaskDefinitionKey).collect(Collectors.toList()));
            decide(bill[0], "b1", 208);
            List<TaskEntity> members = tasks(bill[0]).stream().filter(t -> t.getParentTaskId() != null).collect(Collectors.toList());
            // Agreed again, the joint opens once: exactly two member tasks, not four.
            assertEquals(2, members.size());
            members.forEach(t -> decide(t.getId(), participants(t.getId()).get(0)));
            assertNotNull(history(bill[0]).getEndTime());
        }
    }

    /** Starts the bill on a (fork) -> b1 -> c | a -> b2 -> c; c (automatic node, join, all arrive) -> d -> end, a agreed. */
    private static void startAtTheBranchesOfAnAutomaticJoin(String bill) {
        String key = "routeautoj" + bill;
        startProcess(bill, key, EngineRunSupport.deploy(key, model(key, node("start", "StartSignalEvent", "", "f1") + flow("f1", "a")
                + node("a", "AuditTask", audit("Approve", ",\"fork\":true"), "fa1", "fa2") + flow("fa1", "b1") + flow("fa2", "b2")
                + node("b1", "AuditTask", audit("B1", ""), "fb1") + flow("fb1", "c") + node("b2", "AuditTask", audit("B2", ""), "fb2")
                + flow("fb2", "c") + node("c", "AutoTask", "\"join\":true,\"inset\":\"enterwhenallarrive\"", "fe") + flow("fe", "d")
                + node("d", "AuditTask", audit("Final", ""), "fd") + flow("fd", "end"))),
                EngineRunSupport.participants("a", "207", "b1", "208", "b2", "211", "d", "207"));
        // a is agreed, so b1 and b2 are open when this returns.
        decide(bill, "a", 207);
    }

    /** Starts the bill on a (fork) -> b1 -> b1x -> c | a -> b2 -> c; c (join, all arrive) -> d -> end (deployForkInner), all agreeing up to d. */
    private static void startAtTheNodeAfterAJoin(String bill, String node) {
        String key = "routeinner" + bill;
        // node is the extra settings passed to every approval node, d included; d is named Final,
        // like c.
        String inner = deployForkInner(key, node, flow("fe", "d") + node("d", "AuditTask", audit("Final", node), "fd") + flow("fd", "end"));
        startProcess(bill, key, inner, EngineRunSupport.participants("a", "207", "b1", "208", "b1x", "210", "b2", "211", "c", "213", "d", "207"));
        decide(bill, "a", 207);
        decide(bill, "b1", 208);
        decide(bill, "b1x", 210);
        decide(bill, "b2", 211);
        // c is agreed, so d is open when this returns.
        decide(bill, "c", 213);
    }

    /** A reject with the skip from after a fork's join into two of its branches: the join waits for both, then is passed once. */
    @Test
    void aRejectWithTheSkipFromAfterAJoinIntoTwoBranchesPassesTheJoinOnceBothArrived() {
        startAtTheNodeAfterAJoin("9801", "");
        RequestContext.get().setUserId("207");
        // d's holder 207 rejects into b1x and b2 with the skip.
        service().rejectToInnerNode(task("9801", "d").getId(), 207L, "Reject", "", Arrays.asList("b1x", "b2"), true, new HashMap<>());
        decide("9801", "b1x", 210);
        // b1x alone passes nothing: b2 is the only task left.
        assertEquals(Arrays.asList("b2"), tasks("9801").stream().map(TaskEntity::getTaskDefinitionKey).collect(Collectors.toList()));
        decide("9801", "b2", 211);
        // With both branches in, the join is passed once and d opens.
        assertEquals(Arrays.asList("d"), tasks("9801").stream().map(TaskEntity::getTaskDefinitionKey).collect(Collectors.toList()));
        decide("9801", "d", 207);
        assertNotNull(history("9801").getEndTime());
    }

    /** A node rejected into with the skip and left by a reject-type decision: the node after it opens, as the page predicts. */
    @Test
    void aRejectTypeDecisionAtANodeRejectedIntoWithTheSkipOpensTheNextNode() {
        startAtTheNodeAfterAJoin("9802", "");
        RequestContext.get().setUserId("207");
        service().rejectToInnerNode(task("9802", "d").getId(), 207L, "Reject", "", Arrays.asList("b1"), true, new HashMap<>());
        // A Reject decision with no dynReject and no target, at the node rejected into.
        decide("9802", "b1", 208, "auditNumber", "Reject");
        assertEquals(Arrays.asList("b1x"), tasks("9802").stream().map(TaskEntity::getTaskDefinitionKey).collect(Collectors.toList()));
        // b1x opens with its model participant, 210.
        assertEquals(Arrays.asList(210L), participants(task("9802", "b1x").getId()));
    }

    /** The node being decided left by its automatic agreement's reject, or by its joint members' rejects, then an automatic node: the reject's branch, as predicted. */
    @Test
    void anAutomaticRejectOrAJointsRejectPastAnAutomaticNodeTakesTheRejectsBranch() {
        String node = ",\"entitynumber\":\"wf_testbill\"";
        // Shared tail: f2 to auto1, then Reject to audit2 and Consent to audit3.
        String branches = flow("f2", "auto1") + node("auto1", "AutoTask", "", "fa", "fb")
                + flow("fa", "audit2", "\"conditionalrule\":{\"expression\":\"${proc.auditAuditNumber == 'Reject'}\"}")
                + flow("fb", "audit3", "\"conditionalrule\":{\"expression\":\"${proc.auditAuditNumber == 'Consent'}\"}")
                + node("audit2", "AuditTask", audit("Rework", node), "f4") + flow("f4", "end")
                + node("audit3", "AuditTask", audit("Review", node), "f5") + flow("f5", "end");
        // audit0 comes first; audit decides Reject automatically when the bill's amount is over
        // 100.
        String auto = EngineRunSupport.deploy("routeautorej5210", model("routeautorej5210", node("start", "StartSignalEvent", "", "f0") + flow("f0", "audit0")
                + node("audit0", "AuditTask", audit("First", node), "f1") + flow("f1", "audit")
                + node("audit", "AuditTask", audit("Approve", node + ",\"autoaudit\":{\"autoauditwhenmatch\":true,\"autoauditcondition\":"
                        + "{\"expression\":\"${model.amount > 100}\"},\"autodecisionwhenmatch\":\"Reject\"}"), "f2") + branches));
        // Second model: the node is an all-vote joint audit.
        String joint = EngineRunSupport.deploy("routejointrej5211", model("routejointrej5211", node("start", "StartSignalEvent", "", "f1") + flow("f1", "audit")
                + node("audit", "YunzhijiaTask", audit("Joint", node + ",\"businessModel\":\"allVote\""), "f2") + branches));
        // Amount 500, so audit's automatic rule matches.
        SaveServiceHelper.save(new DynamicObject[] {EngineRunSupport.row("wf_testbill", 5210L, "amount", 500)});
        startProcess("5210", "routeautorej5210", auto, EngineRunSupport.participants("audit0", "210", "audit", "207", "audit2", "208", "audit3", "211"));
        // 210 holds audit0 and asks for the prediction.
        RequestContext.get().setUserId("210");
        // The prediction at audit0 already takes audit's automatic Reject into account and names
        // audit2.
        assertEquals(Collections.singleton("audit2"), service().getNextUseableUserAndScope(task("5210", "audit0").getId(), "Consent").keySet());
        decide("5210", "audit0", 210);
        assertNotNull(task("5210", "audit2"));
        startProcess("5211", "routejointrej5211", joint, EngineRunSupport.participants("audit", "207,210", "audit2", "208", "audit3", "211"));
        // Member tasks of the joint.
        List<Long> members = tasks("5211").stream().filter(t -> t.getParentTaskId() != null).map(TaskEntity::getId).collect(Collectors.toList());
        // Both members reject; the second member's prediction is asked between the two decisions.
        decide(members.get(0), participants(members.get(0)).get(0), "auditNumber", "Reject");
        RequestContext.get().setUserId(String.valueOf(participants(members.get(1)).get(0)));
        assertEquals(Collections.singleton("audit2"), service().getNextUseableUserAndScope(members.get(1), "Reject").keySet());
        decide(members.get(1), participants(members.get(1)).get(0), "auditNumber", "Reject");
        assertNotNull(task("5211", "audit2"));
    }

    /** The next-node panel of a joint audit's last member sees every member who agreed before him: a node whose approver agreed there, not last, is skipped, as the run skips it. */
    @Test
    void theNextNodeOfAJointAuditsLastMemberSkipsANodeWhoseApproverAgreedAtTheJointBeforeTheLatestMember() {
        String node = ",\"entitynumber\":\"wf_testbill\"";
        // audit2 skips a repeat approver and is held by 207, who is also a joint member.
        String joint = EngineRunSupport.deploy("routejointag", model("routejointag", node("start", "StartSignalEvent", "", "f1")
                + flow("f1", "joint") + node("joint", "YunzhijiaTask", audit("Joint", node + ",\"businessModel\":\"allVote\""), "f2")
                + flow("f2", "audit2") + node("audit2", "AuditTask", audit("Review", node + ",\"repeaterbtn\":true,\"repeaterModel\":\"skip\""), "f3")
                + flow("f3", "audit3") + node("audit3", "AuditTask", audit("Final", node), "f4") + flow("f4", "end")));
        startProcess("14090", "routejointag", joint, EngineRunSupport.participants("joint", "207,208,210", "audit2", "207", "audit3", "211"));
        // 207 and 208 agree first, so 210 is the last member.
        for (long user : new long[] {207, 208}) {
            decide(tasks("14090").stream().filter(t -> participants(t.getId()).equals(Arrays.asList(user))).findFirst().get().getId(), user);
        }
        Long last = tasks("14090").stream().filter(t -> participants(t.getId()).equals(Arrays.asList(210L))).findFirst().get().getId();
        RequestContext.get().setUserId("210");
        // The prediction names audit3: audit2 would be skipped because 207 agreed at the joint,
        // even though 207 was not the latest member.
        assertEquals(Collections.singleton("audit3"), service().getNextUseableUserAndScope(last, "Consent").keySet());
        decide(last, 210);
        assertNotNull(task("14090", "audit3"));
    }

    /**
     * A node skipped for a repeat approver counts undecided along the whole walk to the next node a user handles (here past an
     * automatic node), after a reject by hand or an earlier round's agreement: the prediction's branch in the window and the run, no loop.
     */
    @Test
    void aNodeSkippedForARepeatApproverCountsUndecidedAlongTheWalkInTheWindowThePredictionAndTheRun() {
        String node = ",\"entitynumber\":\"wf_testbill\"";
        // auto1 reads audit's decision three ways: Reject to audit2, which loops back into audit;
        // Consent to audit3; and empty to audit4.
        String skip = EngineRunSupport.deploy("routeskip5220", model("routeskip5220", node("start", "StartSignalEvent", "", "f1")
                + flow("f1", "audit0") + node("audit0", "AuditTask", audit("First", node), "f0") + flow("f0", "audit")
                + node("audit", "AuditTask", audit("Approve", node + ",\"repeaterbtn\":true,\"repeaterModel\":\"skip\""), "f2")
                + flow("f2", "auto1") + node("auto1", "AutoTask", "", "fa", "fb", "fc")
                + flow("fa", "audit2", "\"conditionalrule\":{\"expression\":\"${proc.auditAuditNumber == 'Reject'}\"}")
                + flow("fb", "audit3", "\"conditionalrule\":{\"expression\":\"${proc.auditAuditNumber == 'Consent'}\"}")
                + flow("fc", "audit4", "\"conditionalrule\":{\"expression\":\"${proc.auditAuditNumber == ''}\"}")
                + node("audit2", "AuditTask", audit("Rework", node), "f4") + flow("f4", "audit") + node("audit3", "AuditTask", audit("Review", node), "f5")
                + flow("f5", "end") + node("audit4", "AuditTask", audit("Final", node), "f6") + flow("f6", "end")));
        for (String bill : new String[] {"5220", "5221"}) {
            // audit and audit2 both go to 207, so 207 returns to audit as a repeat approver.
            startProcess(bill, "routeskip5220", skip, EngineRunSupport.participants("audit0", "211", "audit", "207", "audit2", "207",
                    "audit3", "208", "audit4", "210"));
            decide(bill, "audit0", 211);
            // 5220: audit is rejected by hand and reaches audit2 by fa.
            if ("5220".equals(bill)) {
                service().completeTask(task(bill, "audit").getId(), 207L, "Reject", "");
            } else {
                // 5221: audit is agreed and reaches audit3, which rejects into audit2.
                decide(bill, "audit", 207);
                decide(bill, "audit3", 208, "auditNumber", "Reject", "auditType", "reject", "dynType", "dynReject", "nextNodeId", "audit2");
            }
            // The prediction is asked as audit2's holder, 207.
            RequestContext.get().setUserId("207");
            // From audit2 the walk goes into audit, where 207 is skipped. That skip reads audit as
            // undecided, an empty decision, so auto1 leads to audit4 instead of back to audit2.
            assertEquals(Collections.singleton("audit4"), service().getNextUseableUserAndScope(task(bill, "audit2").getId(), "Consent").keySet());
            // The window's pending auto1 entry names audit4 as well.
            assertEquals(Collections.singletonList("audit4"), service().getProcessWindowRecords(bill).stream()
                    .filter(n -> "auto1".equals(n.get("nodeId")) && Boolean.FALSE.equals(n.get("executed"))).findFirst().get().get("nextNode"));
            decide(bill, "audit2", 207);
            assertNotNull(task(bill, "audit4"));
        }
    }

    /** A node handled by hand fires the enter and leave events to their subscriptions: one job each in t_evt_jobrecord. */
    @Test
    void enteringAndLeavingANodeByHandMakeTheSubscribedEventsJobs() {
        // First id of the rows inserted below; each event takes one id and its subscription the
        // next.
        long event = 1890000000000078010L;
        for (String number : new String[] {"AfterNodeEnterEvent", "AfterNodeOutEvent"}) {
            // One custom event row per number: the enter event, then the leave event.
            DB.execute(DBRoute.workflow, "insert into t_evt_event (fid, fnumber, fstatus, ftype) values (?, ?, '1', 'custom')", new Object[] {event, number});
            // Its subscription, with id event + 1.
            DB.execute(DBRoute.workflow, "insert into t_evt_subscription (fid, fnumber, fevent, feventnumber, fstatus) values (?, ?, ?, ?, '1')",
                    new Object[] {event + 1, "s" + event, event, number});
            // After the loop, event is the first id plus 4, so event - 3 and event - 1 are the two
            // subscription ids deleted below.
            event += 2;
        }
        start("nev1", "207");
        decide("nev1", "audit", 207);
        // The subscriptions are removed once nev1 has moved on, so other tests' nodes make no such
        // jobs; the event rows stay.
        DB.execute(DBRoute.workflow, "delete from t_evt_subscription where fid in (?, ?)", new Object[] {event - 3, event - 1});
        // Job rows whose handler configuration mentions nev1, in id order. Each holds the event
        // number and, as nested JSON text, the node it fired at.
        List<String> jobs = DB.query(DBRoute.workflow, "select fhandlercfg from t_evt_jobrecord where fhandlercfg like ? order by fid", new Object[] {"%nev1%"}, rs -> {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                JSONObject job = JSON.parseObject(rs.getString(1));
                rows.add(job.getString("eventNumber") + " " + JSON.parseObject(job.getString("json")).getString("currentNodeId"));
            }
            return rows;
        });
        // Entering audit at start, leaving it on the decision, then entering audit2.
        assertEquals(Arrays.asList("AfterNodeEnterEvent audit", "AfterNodeOutEvent audit", "AfterNodeEnterEvent audit2"), jobs);
    }

    /**
     * A joint audit fires its leave event as the member whose decision leaves it handled his task, as a plain node does: in
     * series, the member after one skipped as a repeat approver deciding by hand fires it once; the member skipped after
     * one who decided by hand, none.
     */
    @Test
    void aJointAuditFiresItsLeaveEventOnlyWhenAMemberDecidingByHandLeavesIt() {
        // A leave event and its subscription; only the subscription is deleted at the end.
        DB.execute(DBRoute.workflow, "insert into t_evt_event (fid, fnumber, fstatus, ftype) values (?, 'AfterNodeOutEvent', '1', 'custom')", new Object[] {1890000000000078020L});
        DB.execute(DBRoute.workflow, "insert into t_evt_subscription (fid, fnumber, fevent, feventnumber, fstatus) values (?, 's78021', ?, 'AfterNodeOutEvent', '1')",
                new Object[] {1890000000000078021L, 1890000000000078020L});
        // A serial all-vote joint after audit that skips repeat approvers; 207 agrees at audit and
        // so is a repeat approver in the joint.
        String joint = EngineRunSupport.deploy("routejointout", model("routejointout", node("start", "StartSignalEvent", "", "f1")
                + flow("f1", "audit") + node("audit", "AuditTask", audit("Approve", ""), "f2") + flow("f2", "joint")
                + node("joint", "YunzhijiaTask", audit("Joint", ",\"dountersign\":{\"businessModel\":\"allVote\",\"signType\":"
                + "\"serialAudit\"},\"repeaterbtn\":true,\"repeaterModel\":\"skip\""), "f3") + flow("f3", "end")));
        // 8860 puts 207 first: 207 is skipped and 208's decision by hand leaves the joint, so
        // audit and joint have leave jobs. 8861 puts 208 first: 208 decides by hand and 207,
        // skipped last, leaves it, so only audit has one.
        for (String[] bill : new String[][] {{"8860", "207,208", "[audit, joint]"}, {"8861", "208,207", "[audit]"}}) {
            startProcess(bill[0], "routejointout", joint, EngineRunSupport.participants("audit", "207", "joint", bill[1]));
            decide(bill[0], "audit", 207);
            // 208 decides his member task by hand.
            decide(tasks(bill[0]).stream().filter(t -> t.getParentTaskId() != null).findFirst().get().getId(), 208);
            // The like filter can match other text, so each job's JSON is also checked for this
            // bill's key.
            assertEquals(bill[2], DB.query(DBRoute.workflow, "select fhandlercfg from t_evt_jobrecord where fhandlercfg like ?", new Object[] {"%" + bill[0] + "%"}, rs -> {
                List<String> nodes = new ArrayList<>();
                while (rs.next()) {
                    JSONObject json = JSON.parseObject(JSON.parseObject(rs.getString(1)).getString("json"));
                    if (bill[0].equals(json.getString("businKey"))) {
                        nodes.add(json.getString("currentNodeId"));
                    }
                }
                return nodes;
            }).toString());
        }
        DB.execute(DBRoute.workflow, "delete from t_evt_subscription where fid = ?", new Object[] {1890000000000078021L});
    }

    /** A node the engine passes by itself is recorded as passed automatically, so a route on it takes the branch predicted. */
    @Test
    void aRouteOnHowAnAutomaticNodeWasPassedTakesTheBranchPredicted() {
        String node = ",\"entitynumber\":\"wf_testbill\"";
        // auto1 branches on how it was passed: byAuto leads to audit2, anything else to audit3.
        String auto = EngineRunSupport.deploy("routebyauto", model("routebyauto", node("start", "StartSignalEvent", "", "f1")
                + flow("f1", "audit") + node("audit", "AuditTask", audit("Approve", node), "f2") + flow("f2", "auto1")
                + node("auto1", "AutoTask", "", "fa", "fb")
                + flow("fa", "audit2", "\"conditionalrule\":{\"expression\":\"${proc.auto1ExecutionType == 'byAuto'}\"}")
                + flow("fb", "audit3", "\"conditionalrule\":{\"expression\":\"${proc.auto1ExecutionType != 'byAuto'}\"}")
                + node("audit2", "AuditTask", audit("Review", node), "f4") + flow("f4", "end")
                + node("audit3", "AuditTask", audit("Final", node), "f5") + flow("f5", "end")));
        startProcess("2381", "routebyauto", auto, EngineRunSupport.participants("audit", "207", "audit2", "208", "audit3", "211"));
        RequestContext.get().setUserId("207");
        // Predicted as 207: audit2.
        assertEquals(Collections.singleton("audit2"), service().getNextUseableUserAndScope(task("2381", "audit").getId(), "Consent").keySet());
        decide("2381", "audit", 207);
        assertNotNull(task("2381", "audit2"));
        // The start node is not recorded as passed by hand.
        assertNotEquals("byHand", executionType("2381", "start"));
    }

    @Test
    void withdrawGivesTheTaskBackToItsParticipantsAndABillWithdrawEndsTheHistory() {
        start("wd1", "207,210");
        start("wd2", "207,210");
        // decide returns the handled task id, which withdrawTask takes.
        Long handled = decide("wd1", "audit", 207);
        // A withdraw by 207 of the task 207 handled, with null as the second argument.
        engine.getTaskService().withdrawTask(handled, null, 207L);
        // The next node's task is taken away.
        assertEquals(null, task("wd1", "audit2"));
        assertEquals(Arrays.asList(207L, 210L), participants(task("wd1", "audit").getId()));
        // The execution back at audit points to the withdrawn task id again, so the restored task
        // keeps its id.
        Long restoredExecution = task("wd1", "audit").getExecutionId();
        assertEquals(handled, executor.execute(commandContext -> commandContext.getExecutionEntityManager()
                .findById(restoredExecution).getCurrentTaskId()));
        Long again = decide("wd1", "audit", 210);
        decide("wd1", "audit2", 208);
        // Two nodes later the audit task can no longer be withdrawn.
        assertThrows(KDException.class, () -> engine.getTaskService().withdrawTask(again, null, 210L));
        assertNotNull(task("wd1", "audit3"));
        // Withdraws the whole bill wd2, with withdraw as the reason text.
        engine.getTaskService().withdrawProcess("wd2", "withdraw");
        // The delete reason reads process instance withdraw, not the text passed.
        assertEquals("process instance withdraw", history("wd2").getDeleteReason());
        assertNotNull(history("wd2").getEndTime());
        // a withdrawn instance ends with end type "20", which the latest-instance lookups leave out
        assertEquals("20", history("wd2").getEndType());
        assertNull(executor.execute(commandContext -> commandContext.getHistoricProcessInstanceEntityManager()
                .findLatestHistoricProcessInstanceByBusinessKey("wd2")));
    }

    /** A whole withdraw tells the listeners of each deleted historic task that has a handler (its handled count goes down). */
    @Test
    void aWholeWithdrawReportsItsHandledHistoricTasksDeleted() {
        start("9790", "207");
        // Gives the bill's historic tasks a handler, 207, directly in the table, so the
        // deleted-task event has one to report.
        DB.execute(DBRoute.workflow, "UPDATE t_wf_hitaskinst SET fassigneeid = 207 WHERE fbusinesskey = '9790'");
        // Filled by the listener below, which stays registered on the shared engine after this
        // test; that is why it filters by this bill's key.
        List<Long> deleted = new ArrayList<>();
        ((ProcessEngineConfigurationImpl) engine.getProcessEngineConfiguration()).getEventDispatcher().addEventListener(new ActivitiEventListener() {
            @Override
            public void onEvent(ActivitiEvent event) {
                // Collects only historic task entities of bill 9790; any other entity in a
                // TASK_DELETED event passes by.
                if (((ActivitiEntityEvent) event).getEntity() instanceof HistoricTaskInstanceEntity hitask && "9790".equals(hitask.getBusinessKey())) {
                    deleted.add(hitask.getAssigneeId());
                }
            }

            @Override
            public boolean isFailOnException() {
                // An exception in the listener must not fail the withdraw.
                return false;
            }
        }, ActivitiEventType.TASK_DELETED);
        engine.getTaskService().withdrawProcess("9790", "withdraw");
        // Exactly one deleted historic task, reported with its handler 207.
        assertEquals(List.of(207L), deleted);
    }

    /** A class service of an automatic node: keeps its calls. */
    public static class RecordingService implements IWorkflowPlugin {
        /**
         * Static and never cleared, so the exact list asserted below holds only while routesvc is
         * the one model that names this class.
         */
        static final List<String> CALLS = new ArrayList<>();

        @Override
        public void forward(AgentExecution execution) {
            CALLS.add("forward " + execution.getBusinessKey());
        }

        @Override
        public void withdraw(AgentExecution execution) {
            CALLS.add("withdraw " + execution.getBusinessKey());
        }
    }

    /**
     * An automatic node's services (kept as the designer keeps them: the operation picked with its bill, merged into it in
     * no set order) run as it is passed, their withdraw as a withdraw takes it back.
     */
    @Test
    void anAutomaticNodeRunsItsServicesAndAWithdrawBackAcrossItTheirWithdraw() {
        // Two external interfaces, each a JSON string inside the extItf array: the class service
        // RecordingService, and the operation service on wf_testbill that runs audit on forward
        // and unaudit on withdraw. The escapes are three levels deep because each entry is JSON
        // text inside JSON inside a Java string.
        String services = "\"service\":{\"extItf\":[\"{\\\"type\\\":\\\"class\\\", \\\"value\\\":\\\""
                + RecordingService.class.getName() + "\\\"}\",\"{\\\"entityName\\\":\\\"Bill\\\",\\\"entityNumber\\\":"
                + "\\\"wf_testbill\\\",\\\"entityId\\\":\\\"wf_testbill\\\",\\\"type\\\":\\\"operation\\\",\\\"value\\\":"
                + "{\\\"forward\\\":\\\"audit\\\",\\\"withdraw\\\":\\\"unaudit\\\"}}\"]}";
        String json = model("routesvc", node("StartSignalEvent1", "StartSignalEvent", "", "f1")
                + flow("f1", "audit") + node("audit", "AuditTask", audit("Approve", ""), "f2") + flow("f2", "AutoTask1")
                + node("AutoTask1", "AutoTask", services, "f3") + flow("f3", "audit2")
                + node("audit2", "AuditTask", audit("Review", ""), "f4") + flow("f4", "end"));
        // Bill 2394 starts with status B, so each operation's effect shows in billstatus.
        SaveServiceHelper.save(new DynamicObject[] {EngineRunSupport.row("wf_testbill", 2394L, "billstatus", "B")});
        // the publish check reads the services' operations on the process's bill (the node names none) and finds the unknown one
        String unknown = json.replace("\"name\":\"routesvc\"", "\"name\":\"routesvc\",\"entrabill\":\"wf_testbill\"")
                .replace("\\\"audit\\\"", "\\\"audt\\\"");
        // Only the escaped "audit" inside the service text matches the replace, so the operation
        // becomes audt while the node id audit stays. The validation error kept by the filter is
        // the one about operation audt.
        assertEquals("[外部接口 operation audt 不存在]", engine.getRepositoryService()
                .validateProcesses(ProcessDefinitionUtil.getBpmnModel(unknown), null).stream().map(ValidationError::getInfo)
                .filter(info -> info.startsWith("外部接口")).collect(Collectors.toList()).toString());
        String auto = EngineRunSupport.deploy("routesvc", json);
        startProcess("2394", "routesvc", auto, EngineRunSupport.participants("audit", "207", "audit2", "208"));
        // Passing audit runs AutoTask1: the class service records forward and the operation moves
        // the bill to C.
        Long handled = decide("2394", "audit", 207);
        assertEquals("C", QueryServiceHelper.queryOne("wf_testbill", "billstatus", new QFilter[] {new QFilter("id", "=", 2394L)})
                .getString("billstatus"));
        // Withdrawing audit's task takes the bill back across AutoTask1: the class service records
        // withdraw and unaudit returns the status to B.
        engine.getTaskService().withdrawTask(handled, null, 207L);
        assertEquals(Arrays.asList("forward 2394", "withdraw 2394"), RecordingService.CALLS);
        assertEquals("B", QueryServiceHelper.queryOne("wf_testbill", "billstatus", new QFilter[] {new QFilter("id", "=", 2394L)})
                .getString("billstatus"));
        // audit's task is back with 207.
        assertEquals(Arrays.asList(207L), participants(task("2394", "audit").getId()));
    }

    @Test
    void aJoinWaitsForTheBranchesTaken() {
        start("jn1", "routefj", forkJoinUsers());
        // jn1's amount 500 opens both branches; the fork decision is kept for the withdraw.
        Long fork = decide("jn1", "audit", 207);
        engine.getTaskService().withdrawTask(fork, null, 207L);
        // Withdrawing the fork decision leaves no execution standing at auditB.
        assertTrue(executor.execute(commandContext -> commandContext.getExecutionEntityManager()
                .findChildExecutionsByProcessInstanceId(history("jn1").getId())).stream()
                .noneMatch(execution -> "auditB".equals(execution.getActivityId())));
        decide("jn1", "audit", 207);
        // auditA arrives; auditJ waits for auditB.
        Long finance = decide("jn1", "auditA", 208);
        assertEquals(null, task("jn1", "auditJ"));
        // a branch waiting at the join is withdrawn from it and arrives again
        engine.getTaskService().withdrawTask(finance, null, 208L);
        decide("jn1", "auditA", 208);
        // auditB's arrival opens auditJ, now the only task.
        Long legal = decide("jn1", "auditB", 210);
        List<TaskEntity> joined = tasks("jn1");
        assertEquals(1, joined.size());
        assertEquals("auditJ", joined.get(0).getTaskDefinitionKey());
        // the branch that passed the join is withdrawn from it and passes it again; once the join's node is handled, it is not
        engine.getTaskService().withdrawTask(legal, null, 210L);
        decide("jn1", "auditB", 210);
        // auditJ is decided by 207 and the instance ends.
        decide("jn1", "auditJ", 207);
        assertNotNull(history("jn1").getEndTime());
        // Once the join's node has been handled, withdrawing auditB throws.
        assertThrows(KDException.class, () -> engine.getTaskService().withdrawTask(legal, null, 210L));
        // jn2's amount 50 takes only auditA.
        start("jn2", "routefj", forkJoinUsers());
        decide("jn2", "audit", 207);
        assertEquals(null, task("jn2", "auditB"));
        decide("jn2", "auditA", 208);
        // auditA alone opens auditJ, since auditB was never taken.
        assertNotNull(task("jn2", "auditJ"));
    }

    @Test
    void aForkRejectedBackBeforeItselfJoinsBothBranchesOnTheNextPass() {
        start("fr1", "routefj", forkJoinUsers());
        decide("fr1", "audit", 207);
        decide("fr1", "auditA", 208);
        // auditB rejects back to audit, before the fork; routefj's audit has no go-back setting,
        // so it forks again.
        decide("fr1", "auditB", 210, "auditNumber", "Reject", "auditType", "reject", "dynType", "dynReject", "nextNodeId", "audit");
        decide("fr1", "audit", 207);
        decide("fr1", "auditA", 208);
        // auditA's arrivals from the two passes count as one: auditJ still waits for auditB.
        assertEquals(null, task("fr1", "auditJ"));
        decide("fr1", "auditB", 210);
        decide("fr1", "auditJ", 207);
        assertNotNull(history("fr1").getEndTime());
    }

    @Test
    void aConditionOnABranchsResultAfterTheJoinTakesTheFlowOfThatBranchsDecisionInEachPassOfTheFork() {
        // Condition on auditB's result in audit's fork, formatted below with approve or reject.
        String result = "\"conditionalrule\":{\"expression\":\"${proc.fork$audit$auditBForkResult == '%s'}\"}";
        // auditJ joins the branches and leaves by fok to end when auditB approved, or by fback to
        // audit when auditB rejected.
        String forkResult = EngineRunSupport.deploy("routefr", model("routefr", node("start", "StartSignalEvent", "", "f1") + flow("f1", "audit")
                + node("audit", "AuditTask", audit("Approve", ",\"fork\":true"), "fa", "fb") + flow("fa", "auditA") + flow("fb", "auditB")
                + node("auditA", "AuditTask", audit("Finance", ""), "fja") + flow("fja", "auditJ")
                + node("auditB", "AuditTask", audit("Legal", ""), "fjb") + flow("fjb", "auditJ")
                + node("auditJ", "AuditTask", audit("Final", ",\"join\":true,\"inset\":\"enterwhenallarrive\""), "fok", "fback")
                + flow("fok", "end", String.format(result, "approve")) + flow("fback", "audit", String.format(result, "reject"))));
        startProcess("frc", "routefr", forkResult, forkJoinUsers());
        // In the first pass auditB rejects as a plain decision and auditJ goes back to audit; in
        // the second pass auditB agrees and auditJ ends the instance.
        for (String legal : new String[] {"reject", "approve"}) {
            decide("frc", "audit", 207);
            decide("frc", "auditA", 208, "auditType", "approve");
            decide("frc", "auditB", 210, "auditNumber", "reject".equals(legal) ? "Reject" : "Consent", "auditType", legal);
            decide("frc", "auditJ", 207);
        }
        // Legal's reject took the flow back to the fork, its agreement in the second pass the one to the end
        assertNotNull(history("frc").getEndTime());
    }

    /**
     * An approval node's own settings act on its new task: the starter among its participants approves it
     * (autoAuditWhenSamePerson), a repeat approver's earlier approval approves it again, an audit point waits for
     * the approver left with the task.
     */
    @Test
    void theStarterAndARepeatApproverApproveByThemselvesAndAnAuditPointWaitsForTheApprover() {
        // The model-level autoAuditWhenSamePerson is added after the name; audit2 approves a
        // repeat approver automatically and carries a manual audit point.
        String auto = EngineRunSupport.deploy("routeauto", model("routeauto", node("start", "StartSignalEvent", "", "f1")
                + flow("f1", "audit") + node("audit", "AuditTask", audit("Approve", ""), "f2") + flow("f2", "audit2")
                + node("audit2", "AuditTask", audit("Review", ",\"repeaterbtn\":true,\"repeaterModel\":\"auto\",\"auditPointModel\":"
                        + "{\"auditPointWhenMatch\":true,\"auditPoints\":[{\"id\":\"p1\",\"type\":\"manualchecks\",\"displayname\":"
                        + "\"Receipts\",\"instruction\":\"Check them\",\"needmark\":true}]}"), "f3") + flow("f3", "end"))
                .replace("\"name\":\"routeauto\"", "\"name\":\"routeauto\",\"autoAuditWhenSamePerson\":true"));
        // sa1's audit goes to 209, the starter, so it passes by itself; audit2 goes to 208.
        startProcess("sa1", "routeauto", auto, EngineRunSupport.participants("audit", "209", "audit2", "208"));
        // sa2 gives both audit and audit2 to 207.
        startProcess("sa2", "routeauto", auto, EngineRunSupport.participants("audit", "207", "audit2", "207"));
        assertEquals("byAuto", executionType("sa1", "audit"));
        // audit2's audit point waits, unconfirmed, for 208.
        assertEquals("unconfirmed", engine.getTaskService().getAuditPointInstancesByTaskId(task("sa1", "audit2").getId())
                .get(0).getCheckResult());
        decide("sa2", "audit", 207);
        // 207's earlier agreement passes audit2 automatically, and the instance ends.
        assertEquals("byAuto", executionType("sa2", "audit2"));
        assertNotNull(history("sa2").getEndTime());
    }

    private static String executionType(String businessKey, String node) {
        // Reads the first historic activity of the node in the instance; it throws when the node
        // was never entered.
        Long instance = history(businessKey).getId();
        return executor.execute(commandContext -> commandContext.getHistoricActivityInstanceEntityManager()
                .findByProcessInstanceId(instance)).stream().filter(a -> node.equals(a.getActivityId())).findFirst().get()
                .getExecutionType();
    }

    /** An automatic reject whose decision has no reject target leaves the node as a reject by hand without one does. */
    @Test
    void anAutomaticRejectWithoutATargetLeavesTheNodeByTheModel() {
        // audit decides Reject automatically with no condition. The Reject option has no target,
        // so the model's flow to audit2 is taken.
        String auto = EngineRunSupport.deploy("routeautorej", model("routeautorej", node("start", "StartSignalEvent", "", "f1")
                + flow("f1", "audit") + node("audit", "AuditTask", audit("Approve", ",\"autoaudit\":{\"autoauditwhenmatch\":true,"
                        + "\"autodecisionwhenmatch\":\"Reject\"}"), "f2") + flow("f2", "audit2")
                + node("audit2", "AuditTask", audit("Review", ""), "f3") + flow("f3", "end")));
        startProcess("3501", "routeautorej", auto, EngineRunSupport.participants("audit", "207", "audit2", "208"));
        assertNotNull(task("3501", "audit2"));
        assertEquals("byAuto", executionType("3501", "audit"));
    }

    /** Starts a claim at Review (208), agreed at Approve (207): Review with batch agree off and batch reject on, Reject to Approve. */
    private static void startAtBatchReview(String businessKey) {
        if (batchVersion == null) {
            // Deployed on first use only. audit2 refuses batch agree and allows batch reject, with
            // the decision Reject back to audit.
            batchVersion = EngineRunSupport.deploy("routebatch", model("routebatch", node("start", "StartSignalEvent", "", "f1")
                    + flow("f1", "audit") + node("audit", "AuditTask", audit("Approve", ""), "f2") + flow("f2", "audit2")
                    + node("audit2", "AuditTask", audit("Review", ",\"batchapprove\":{\"batchapprove\":false},\"batchreject\":"
                            + "{\"batchreject\":true,\"batchrejectdec\":\"Reject\",\"batchrejectnode\":\"audit\"}"), "f3") + flow("f3", "end")));
        }
        startProcess(businessKey, "routebatch", batchVersion, EngineRunSupport.participants("audit", "207", "audit2", "208"));
        // audit is agreed, so the bill stands at audit2 with 208.
        decide(businessKey, "audit", 207);
    }

    private static Map<String, Object> batchAudit(String operation, String businessKey) {
        // A mutable copy of the options: the batch operation type, with 208 as the handler.
        Map<String, Object> options = new HashMap<>(Map.of("auditUserId", "208", "batchOpType", operation));
        // Returns the service's result map; refusals are listed under errorInfos.
        return service().batchAuditByBusinesskeys(Collections.singletonList(businessKey), options);
    }

    @Test
    void aBatchRejectTakesTheNodesBatchRejectDecisionAndNode() {
        startAtBatchReview("3511");
        // The batch reject uses audit2's configured decision and target, so the bill is back at
        // audit and still running.
        batchAudit("reject", "3511");
        assertNotNull(task("3511", "audit"));
        assertNull(history("3511").getEndTime());
    }

    @Test
    void aBatchAgreeOfANodeWithBatchAgreeOffIsRefused() {
        startAtBatchReview("3513");
        // audit2's batch flags as the task stores them.
        assertEquals("0-1", task("3513", "audit2").getBatchOp());
        // The refusal names the bill in errorInfos, and audit2's task stays open.
        assertEquals("[[3513]处理失败，不可批量同意。]", batchAudit("approve", "3513").get("errorInfos").toString());
        assertNotNull(task("3513", "audit2"));
    }

    /** Batch agree (amount > 4210) and batch reject (amount > 4220) are each allowed only where their condition holds on the bill. */
    @Test
    void aBatchRejectIsAllowedOnlyWhereTheNodesBatchRejectConditionHoldsOnTheBill() {
        // The same settings under camel-case keys, each with a condition on the bill: batch agree
        // over 4210, batch reject over 4220.
        String conditioned = EngineRunSupport.deploy("routebatchcond", model("routebatchcond", node("start", "StartSignalEvent", "", "f1")
                + flow("f1", "audit") + node("audit", "AuditTask", audit("Approve", ""), "f2") + flow("f2", "audit2")
                + node("audit2", "AuditTask", audit("Review", ",\"entitynumber\":\"wf_testbill\",\"batchApprove\":{\"batchApprove\":true,"
                        + "\"batchApproveCond\":{\"expression\":\"${model.amount > 4210}\"}},\"batchReject\":{\"batchReject\":true,\"batchRejectCond\":"
                        + "{\"expression\":\"${model.amount > 4220}\"},\"batchRejectDec\":\"Reject\",\"batchRejectNode\":\"audit\"}"), "f3") + flow("f3", "end")));
        // Bill 5520 with 100 fails both conditions; 5521 with 5000 meets both.
        for (long[] bill : new long[][] {{5520L, 100}, {5521L, 5000}}) {
            SaveServiceHelper.save(new DynamicObject[] {EngineRunSupport.row("wf_testbill", bill[0], "amount", (int) bill[1])});
            startProcess(String.valueOf(bill[0]), "routebatchcond", conditioned, EngineRunSupport.participants("audit", "207", "audit2", "208"));
            decide(String.valueOf(bill[0]), "audit", 207);
        }
        assertEquals("0-0 1-1", task("5520", "audit2").getBatchOp() + " " + task("5521", "audit2").getBatchOp());
        // 5520's batch reject is refused and its task stays.
        assertEquals("[[5520]处理失败，不可批量驳回。]", batchAudit("reject", "5520").get("errorInfos").toString());
        assertNotNull(task("5520", "audit2"));
        // 5521's batch reject goes back to audit.
        batchAudit("reject", "5521");
        assertNotNull(task("5521", "audit"));
    }

    /** The definition page lists the bill of each enabled definition; the free flow template is none. */
    @Test
    void theDefinitionPageListsTheBillsOfTheDeployedDefinitions() {
        // First page of ten definitions with no filter; the test bill must be among their bills.
        assertTrue(engine.getRepositoryService().getProcessDefinitionInfoData(0, 10, "", new ArrayList<>()).stream()
                .map(row -> row.getString("entitynumber")).collect(Collectors.toList()).contains("wf_testbill"));
    }

    /**
     * Started as the start-process job starts what createProcessAndStart sends: the free flow template, the flow built in
     * code, a manual node (on the flow's bill, handled on the pages that show it), an approval node that also names a
     * role of the bill's organisation, then a joint audit (one agreeing passes it) whose participants each get a task
     * under the node's task. A bill withdraw at its first node ends it as it ends a designer model's.
     */
    @Test
    void aFreeFlowGivesItsNodesTasksInTurnThenEndsAndIsAbandonedOrWithdrawnOnRequest() {
        // Three identical flows: ff1 is run through, ff2 is abandoned and ff3 is withdrawn.
        for (String bill : new String[] {"ff1", "ff2", "ff3"}) {
            WFProcess flow = new WFProcess();
            flow.setEntraBill("wf_testbill");
            // First a manual node for 207.
            WFUserTask first = freeFlowNode(new WFUserTask(flow), "207");
            flow.addNextNode(first);
            WFAuditTask second = freeFlowNode(new WFAuditTask(flow), "208");
            // A second participant for the approval node: a role found through a field of the bill
            // creator's entry. Only 208 is expected at the node below.
            WFParticipantEntity role = new WFParticipantEntity();
            role.setType("role");
            role.setRoleId("887560420028580864");
            role.setBusinessOrgField("ENTI_creator.entryentity.dpt");
            second.getParticipant().getParticipant().add(role);
            first.addNextNode(second);
            // Then a joint audit for 207 and 208 that one agreement passes.
            WFJointAuditTask joint = freeFlowNode(new WFJointAuditTask(flow), "207,208");
            joint.setBusinessModel("passByOne");
            second.addNextNode(joint);
            // Free flows start from the template freeflowtpl, version 0001, and carry the flow
            // serialized in freeflowmodelstr with dynType freeflow.
            Map<String, Object> variables = new HashMap<>();
            variables.put("procdefid", "886006942529487872");
            variables.put("dynType", "freeflow");
            variables.put("freeflowmodelstr", SerializationUtils.toJsonString(flow));
            startProcess(bill, "freeflowtpl", "0001", variables);
        }
        // The manual node's task has the flow's bill as its form and the approval page as its
        // processing page; node ids such as UserTask_1 come from the free flow model.
        assertEquals("wf_testbill", task("ff1", "UserTask_1").getFormKey());
        assertEquals("wf_approvalbill", task("ff1", "UserTask_1").getProcessingPage());
        decide("ff1", "UserTask_1", 207);
        assertEquals(Arrays.asList(208L), participants(task("ff1", "AuditTask_3").getId()));
        decide("ff1", "AuditTask_3", 208);
        TaskEntity node = task("ff1", "JointAuditTask_5");
        // Member tasks of the joint, sorted by their one participant.
        List<TaskEntity> members = tasks("ff1").stream().filter(t -> node.getId().equals(t.getParentTaskId()))
                .sorted((a, b) -> Long.compare(participants(a.getId()).get(0), participants(b.getId()).get(0))).collect(Collectors.toList());
        // The joint's node task has no participant of its own.
        assertEquals(Arrays.asList(), participants(node.getId()));
        assertEquals(Arrays.asList(Arrays.asList(207L), Arrays.asList(208L)),
                members.stream().map(t -> participants(t.getId())).collect(Collectors.toList()));
        // 207 rejects first and the instance stays open; then 208 agrees and, since one agreement
        // passes, ends it.
        for (TaskEntity member : members) {
            long user = participants(member.getId()).get(0);
            decide(member.getId(), user, "auditNumber", user == 207 ? "Reject" : "Consent", "auditType", user == 207 ? "reject" : "approve");
            assertEquals(user == 207, history("ff1").getEndTime() == null);
        }
        // ff2 is abandoned through the service.
        service().abandonProInstance(history("ff2").getId());
        assertNotNull(history("ff2").getEndTime());
        assertEquals(null, task("ff2", "UserTask_1"));
        engine.getTaskService().withdrawProcess("ff3", "unsubmit");
        // ff3's withdraw ends it with end type 20, as for a designer model.
        assertEquals("20", history("ff3").getEndType());
    }

    /**
     * A joint audit signing in series (set as the designer keeps it, under "dountersign") gives its participants their
     * tasks one after another; all agreeing passes it, each member's record for the withdraw ended.
     */
    @Test
    void aJointAuditInSeriesGivesEachParticipantItsTaskInTurn() {
        String joint = EngineRunSupport.deploy("routejoint", model("routejoint", node("start", "StartSignalEvent", "", "f1")
                + flow("f1", "joint") + node("joint", "YunzhijiaTask", audit("Joint", ",\"dountersign\":{\"businessModel\":\"allVote\","
                + "\"signType\":\"serialAudit\"}"), "f2") + flow("f2", "end")));
        // Members in the order given: 208 first, then 207.
        startProcess("sj1", "routejoint", joint, EngineRunSupport.participants("joint", "208,207"));
        for (long user : new long[] {208, 207}) {
            // Only one member task is open at a time, held by the member whose turn it is.
            List<TaskEntity> member = tasks("sj1").stream().filter(t -> t.getParentTaskId() != null).collect(Collectors.toList());
            assertEquals(Arrays.asList(user), participants(member.get(0).getId()));
            assertEquals(1, member.size());
            decide(member.get(0).getId(), user, "auditType", "approve");
        }
        assertNotNull(history("sj1").getEndTime());
        // each member's user node record (read by the withdraw) ended with its agreement
        assertEquals(2, executor.execute(commandContext -> commandContext.getHiUserActInstEntityManager().findByQueryFilters(
                new QFilter[] {new QFilter("businesskey", "=", "sj1"), new QFilter("endTime", "is not null", null)})).size());
    }

    /** A member's reject out of a joint audit back to a node set to go back to the rejecting node comes back to the joint audit. */
    @Test
    void aRejectOutOfAJointAuditComesBackToItFromANodeSetSo() {
        // audit goes back to the rejecting node; joint is a one-vote-veto joint audit for 208 and
        // 210.
        String joint = EngineRunSupport.deploy("routejointrj", model("routejointrj", node("start", "StartSignalEvent", "", "f1")
                + flow("f1", "audit") + node("audit", "AuditTask", audit("Approve", ",\"backrejectedactivity\":true"), "f2")
                + flow("f2", "audit2") + node("audit2", "AuditTask", audit("Review", ""), "f3") + flow("f3", "joint")
                + node("joint", "YunzhijiaTask", audit("Joint", ",\"businessModel\":\"oneVoteVeto\""), "f4") + flow("f4", "end")));
        startProcess("jr1", "routejointrj", joint, EngineRunSupport.participants("audit", "207", "audit2", "209", "joint", "208,210"));
        decide("jr1", "audit", 207);
        decide("jr1", "audit2", 209);
        TaskEntity member = tasks("jr1").stream().filter(t -> participants(t.getId()).contains(208L)).findFirst().get();
        // 208 rejects out of the joint into audit.
        decide(member.getId(), 208, "auditNumber", "Reject", "auditType", "reject", "dynType", "dynReject", "nextNodeId", "audit");
        decide("jr1", "audit", 207);
        // audit leads straight back to joint, passing over audit2.
        assertNull(task("jr1", "audit2"));
        // Both members get member tasks again.
        assertEquals(Arrays.asList(208L, 210L), tasks("jr1").stream().filter(t -> t.getParentTaskId() != null)
                .flatMap(t -> participants(t.getId()).stream()).sorted().collect(Collectors.toList()));
    }

    /** A joint audit set to go back to the node that rejected into it goes back there once its members agree. */
    @Test
    void aJointAuditRejectedIntoGoesBackToTheRejectingNodeOnceItsMembersAgree() {
        // Here the joint itself is set to go back to the node that rejected into it.
        String joint = EngineRunSupport.deploy("routejointbk", model("routejointbk", node("start", "StartSignalEvent", "", "f1")
                + flow("f1", "joint") + node("joint", "YunzhijiaTask", audit("Joint", ",\"businessModel\":\"oneVoteVeto\","
                + "\"backrejectedactivity\":true"), "f2") + flow("f2", "audit2") + node("audit2", "AuditTask", audit("Final", ""), "f3")
                + flow("f3", "audit3") + node("audit3", "AuditTask", audit("Archive", ""), "f4") + flow("f4", "end")));
        startProcess("jb1", "routejointbk", joint, EngineRunSupport.participants("joint", "208,210", "audit2", "211", "audit3", "207"));
        for (int pass = 0; pass < 2; pass++) {
            // In each pass both members agree; in the first pass the bill then goes on to audit3,
            // which rejects into joint.
            tasks("jb1").stream().filter(t -> t.getParentTaskId() != null).forEach(t -> decide(t.getId(), participants(t.getId()).get(0)));
            if (pass == 0) {
                decide("jb1", "audit2", 211);
                decide("jb1", "audit3", 207, "auditNumber", "Reject", "auditType", "reject", "dynType", "dynReject", "nextNodeId", "joint");
            }
        }
        // After the second pass, the joint leads straight back to audit3, passing over audit2.
        assertEquals(Arrays.asList(207L), participants(task("jb1", "audit3").getId()));
    }

    /**
     * A reject out of a fork (as the page sends it) while a joint audit in the other branch has both members undecided
     * gives the fork's node its task again and takes the joint audit with its members' tasks; the fork then runs to the end.
     */
    @Test
    void aRejectOutOfAForkEndsTheJointAuditOpenInTheOtherBranch() {
        String fj = forkWithJointAudit("routefjj");
        // audit forks to auditA and to the joint for 211 and 213.
        startProcess("fjr", "routefjj", fj, EngineRunSupport.participants("audit", "207", "auditA", "208", "joint", "211,213", "auditJ", "210"));
        decide("fjr", "audit", 207);
        // The reject as the page sends it, passed as a map to completeTask together with Reject
        // and an opinion.
        Map<String, Object> reject = new HashMap<>(Map.of("auditNumber", "Reject", "auditType", "reject", "dynType", "dynReject", "nextNodeId", "audit"));
        RequestContext.get().setUserId("208");
        service().completeTask(task("fjr", "auditA").getId(), 208L, "Reject", "back", reject);
        // Only audit is open: the joint's node and member tasks are gone along with the other
        // branch.
        assertEquals(Arrays.asList("audit"), tasks("fjr").stream().map(TaskEntity::getTaskDefinitionKey).collect(Collectors.toList()));
        decide("fjr", "audit", 207);
        decide("fjr", "auditA", 208);
        // The fork runs again; both members agree, then auditJ.
        for (TaskEntity member : tasks("fjr").stream().filter(t -> t.getParentTaskId() != null).collect(Collectors.toList())) {
            decide(member.getId(), participants(member.getId()).get(0), "auditType", "approve");
        }
        decide("fjr", "auditJ", 210);
        assertNotNull(history("fjr").getEndTime());
    }

    /** A joint audit as the join of a fork gives its members their tasks once both branches are in; their votes leave it. */
    @Test
    void aJointAuditAsTheJoinOfAForkGivesItsMembersTheirTasksOnceBothBranchesArrive() {
        // The second branch is an automatic node that arrives at once; the joint at the join waits
        // for auditA.
        String jj = EngineRunSupport.deploy("routejj8950", model("routejj8950", node("start", "StartSignalEvent", "", "f1") + flow("f1", "audit")
                + node("audit", "AuditTask", audit("Approve", ",\"fork\":true"), "fa", "fb") + flow("fa", "auditA") + flow("fb", "auto")
                + node("auditA", "AuditTask", audit("Finance", ""), "fja") + flow("fja", "auditJ") + node("auto", "AutoTask", "", "fjb")
                + flow("fjb", "auditJ") + node("auditJ", "YunzhijiaTask", audit("Final", ",\"businessModel\":\"allVote\",\"join\":true,"
                + "\"inset\":\"enterwhenallarrive\""), "fe") + flow("fe", "audit3") + node("audit3", "AuditTask", audit("Archive", ""), "f3")
                + flow("f3", "end")));
        startProcess("8950", "routejj8950", jj, EngineRunSupport.participants("audit", "207", "auditA", "208", "auditJ", "210,211", "audit3", "207"));
        decide("8950", "audit", 207);
        decide("8950", "auditA", 208);
        // After auditA the joint's member tasks appear, for 210 and 211.
        List<TaskEntity> members = tasks("8950").stream().filter(t -> t.getParentTaskId() != null).collect(Collectors.toList());
        assertEquals(Arrays.asList(210L, 211L), members.stream().flatMap(t -> participants(t.getId()).stream()).sorted().collect(Collectors.toList()));
        members.forEach(t -> decide(t.getId(), participants(t.getId()).get(0)));
        assertNotNull(task("8950", "audit3"));
    }

    /** A member added to and one taken out of a joint audit that is a fork's join: the open member tasks follow; the rest's votes end it. */
    @Test
    void aMemberAddedToAndOneTakenOutOfAJointAuditAsAForksJoinGetAndLoseTheirTasks() {
        String jj = EngineRunSupport.deploy("routejj9710", model("routejj9710", node("start", "StartSignalEvent", "", "f1") + flow("f1", "audit")
                + node("audit", "AuditTask", audit("Approve", ",\"fork\":true"), "fa", "fb") + flow("fa", "auditA") + flow("fb", "auditB")
                + node("auditA", "AuditTask", audit("Finance", ""), "fja") + flow("fja", "auditJ") + node("auditB", "AuditTask", audit("Legal", ""), "fjb")
                + flow("fjb", "auditJ") + node("auditJ", "YunzhijiaTask", audit("Final", ",\"businessModel\":\"allVote\",\"join\":true,"
                + "\"inset\":\"enterwhenallarrive\""), "fe") + flow("fe", "end")));
        // The joint at the join starts with 210 and 211.
        startProcess("9710", "routejj9710", jj, EngineRunSupport.participants("audit", "207", "auditA", "208", "auditB", "210", "auditJ", "210,211"));
        decide("9710", "audit", 207);
        decide("9710", "auditA", 208);
        decide("9710", "auditB", 210);
        // 207 is added; the list is wrapped in an ArrayList so the service gets a mutable one.
        service().addJointAuditParticipants("9710", "auditJ", new ArrayList<>(Arrays.asList(207L)), new HashMap<>());
        // 211 is removed.
        service().removeJointAuditParticipants("9710", "auditJ", Arrays.asList(211L));
        List<TaskEntity> members = tasks("9710").stream().filter(t -> t.getParentTaskId() != null).collect(Collectors.toList());
        // The open member tasks follow the change: 207 and 210.
        assertEquals(Arrays.asList(207L, 210L), members.stream().flatMap(t -> participants(t.getId()).stream()).sorted().collect(Collectors.toList()));
        members.forEach(t -> decide(t.getId(), participants(t.getId()).get(0)));
        assertNotNull(history("9710").getEndTime());
    }

    /** audit (a fork) -> auditA and joint (a one-vote-veto joint audit) -> auditJ (joins when all arrive) -> end, deployed. */
    private static String forkWithJointAudit(String key) {
        // The joint's participants come from the caller's participant map.
        return EngineRunSupport.deploy(key, model(key, node("start", "StartSignalEvent", "", "f1") + flow("f1", "audit")
                + node("audit", "AuditTask", audit("Approve", ",\"fork\":true"), "fa", "fb") + flow("fa", "auditA") + flow("fb", "joint")
                + node("auditA", "AuditTask", audit("Finance", ""), "fja") + flow("fja", "auditJ")
                + node("joint", "YunzhijiaTask", audit("Joint", ",\"businessModel\":\"oneVoteVeto\""), "fjb") + flow("fjb", "auditJ")
                + node("auditJ", "AuditTask", audit("Final", ",\"join\":true,\"inset\":\"enterwhenallarrive\""), "fe") + flow("fe", "end")));
    }

    /** An add sign before by a joint audit's member, the other undecided, gives the added user his task at once, then the members theirs. */
    @Test
    void anAddSignBeforeByAJointAuditsMemberGivesTheAddedUserHisTaskAtOnce() {
        String joint = EngineRunSupport.deploy("routejointas", model("routejointas", node("start", "StartSignalEvent", "", "f1")
                + flow("f1", "joint") + node("joint", "YunzhijiaTask", audit("Joint", ",\"businessModel\":\"oneVoteVeto\""), "f2") + flow("f2", "end")));
        startProcess("ja1", "routejointas", joint, EngineRunSupport.participants("joint", "208,210"));
        // 208 adds 211 before himself while 210 is still undecided.
        addSign("ja1", 208, "addsignbefore");
        // 211's task is the only one open.
        assertEquals(Arrays.asList(211L), tasks("ja1").stream().flatMap(t -> participants(t.getId()).stream()).collect(Collectors.toList()));
        decide(tasks("ja1").get(0).getId(), 211);
        // Then the members' tasks come back and both agree.
        tasks("ja1").stream().filter(t -> t.getParentTaskId() != null).forEach(t -> decide(t.getId(), participants(t.getId()).get(0)));
        assertNotNull(history("ja1").getEndTime());
    }

    /** The user's add sign before, or after, (as the page sends it) with 211 added. */
    private static void addSign(String businessKey, long user, String type) {
        // An add sign of the given type, handled by one user, with a message under the request's
        // language and a new node named Extra for 211.
        AddSignInfo info = new AddSignInfo();
        info.setAddSignType(type);
        info.setAddSignDealType("one");
        info.setAddSingMsg(Map.of(RequestContext.get().getLang().toString(), "Li: please check first"));
        info.setNodeNames(Arrays.asList(new LocaleString("Extra")));
        info.setUserIds(Arrays.asList(211L));
        // The first task the acting user holds.
        Long member = tasks(businessKey).stream().filter(t -> participants(t.getId()).contains(user)).findFirst().get().getId();
        RequestContext.get().setUserId(String.valueOf(user));
        // The service reports success with this exact text.
        assertEquals("addsignsucces", service().addSign(member, info));
    }

    /**
     * An add sign before by the last undecided member of an all-vote joint audit gives the added user his task at once;
     * after him the joint audit is entered again with both members, and the instance ends.
     */
    @Test
    void anAddSignBeforeByTheLastUndecidedMemberOfAnAllVoteJointAuditGivesTheAddedUserHisTask() {
        String joint = EngineRunSupport.deploy("routejointav", model("routejointav", node("start", "StartSignalEvent", "", "f1")
                + flow("f1", "joint") + node("joint", "YunzhijiaTask", audit("Joint", ",\"businessModel\":\"allVote\""), "f2") + flow("f2", "end")));
        startProcess("jav", "routejointav", joint, EngineRunSupport.participants("joint", "208,210"));
        // 208 decides first, leaving 210 as the last undecided member.
        decide(tasks("jav").stream().filter(t -> participants(t.getId()).contains(208L)).findFirst().get().getId(), 208);
        // 210 adds 211 before himself.
        addSign("jav", 210, "addsignbefore");
        assertEquals(Arrays.asList(211L), tasks("jav").stream().flatMap(t -> participants(t.getId()).stream()).collect(Collectors.toList()));
        decide(tasks("jav").get(0).getId(), 211);
        // After 211, the joint is entered again with both members.
        List<TaskEntity> members = tasks("jav").stream().filter(t -> t.getParentTaskId() != null).collect(Collectors.toList());
        assertEquals(2, members.size());
        members.forEach(t -> decide(t.getId(), participants(t.getId()).get(0)));
        assertNotNull(history("jav").getEndTime());
    }

    /** A joint audit's task-received message (an execution listener on it): keeps its calls. */
    public static class TaskReceived implements ExecutionListener {
        /**
         * Static and shared; the test clears it before the count it checks.
         */
        static final List<String> CALLS = new ArrayList<>();

        @Override
        public void notify(AgentExecution execution) {
            CALLS.add(execution.getBusinessKey());
        }
    }

    /**
     * A jump back before a joint audit one member agreed at leaves no vote counted: entered again, the joint audit's
     * task-received message comes once, as its members' tasks arrive again, and the first pass's comment stays.
     */
    @Test
    void aJumpBackBeforeAJointAuditAMemberAgreedAtStartsItsCountAgain() {
        // The joint sends a task-received message and calls TaskReceived on that event.
        String joint = EngineRunSupport.deploy("routejointjb", model("routejointjb", node("start", "StartSignalEvent", "", "f1")
                + flow("f1", "audit") + node("audit", "AuditTask", audit("Approve", ""), "f2") + flow("f2", "joint")
                + node("joint", "YunzhijiaTask", audit("Joint", ",\"businessModel\":\"allVote\",\"inMsg\":[{\"sendevt\":\"taskReceived\"}],"
                + "\"executionListeners\":[{\"event\":\"taskReceived\",\"implementationType\":\"class\",\"implementation\":\""
                + TaskReceived.class.getName() + "\"}]"), "f3") + flow("f3", "end")));
        // startProcess returns an object carrying the process instance id, which jumpToNode needs.
        Long procInstId = startProcess("jjb", "routejointjb", joint, EngineRunSupport.participants("audit", "207", "joint", "208,210"))
                .getProcessInstanceId();
        decide("jjb", "audit", 207);
        // 208's agreement; its task id is kept so its comments can be counted later.
        Long agreed = decide(tasks("jjb").stream().filter(t -> participants(t.getId()).contains(208L)).findFirst().get().getId(), 208);
        RequestContext.get().setUserId("209");
        // Administrator 209 jumps from joint back to audit.
        service().jumpToNode(procInstId, "audit", "joint");
        // Calls from the first entry are cleared, so only the second entry is counted.
        TaskReceived.CALLS.clear();
        decide("jjb", "audit", 207);
        // Entering the joint again fires the message once.
        assertEquals(Arrays.asList("jjb"), TaskReceived.CALLS);
        decide(tasks("jjb").stream().filter(t -> participants(t.getId()).contains(208L)).findFirst().get().getId(), 208);
        decide(tasks("jjb").stream().filter(t -> participants(t.getId()).contains(210L)).findFirst().get().getId(), 210);
        // The members' decisions add no further call.
        assertEquals(Arrays.asList("jjb"), TaskReceived.CALLS);
        // 208's comment from the first pass is kept.
        assertEquals(1, executor.execute(commandContext -> commandContext.getCommentEntityManager().findCommentsByTaskId(agreed)).size());
        assertNotNull(history("jjb").getEndTime());
    }

    /** A reject from a node added by a sign before goes back to the node chosen, which then has the only task. */
    @Test
    void aRejectFromANodeAddedBeforeAnotherGoesBackToTheNodeChosen() {
        start("asr", "207");
        decide("asr", "audit", 207);
        // 208, a participant of audit2, adds 211 before it; the added node is AuditTask_addsign1.
        addSign("asr", 208, "addsignbefore");
        decide("asr", "AuditTask_addsign1", 211, "auditNumber", "Reject", "auditType", "reject", "dynType", "dynReject", "nextNodeId", "audit");
        // audit is the only open task; the added node and audit2 have none.
        assertEquals(Arrays.asList("audit"), tasks("asr").stream().map(TaskEntity::getTaskDefinitionKey).collect(Collectors.toList()));
    }

    /**
     * A joint audit's member skipped as a repeat approver leaves the other member his vote, whether the other member's
     * task was made before or after the skipped one's.
     */
    @Test
    void aJointAuditsMemberSkippedAsARepeatApproverLeavesTheOtherMemberHisVote() {
        String joint = EngineRunSupport.deploy("routejointrp", model("routejointrp", node("start", "StartSignalEvent", "", "f1")
                + flow("f1", "audit") + node("audit", "AuditTask", audit("Approve", ""), "f2") + flow("f2", "joint")
                + node("joint", "YunzhijiaTask", audit("Joint", ",\"businessModel\":\"oneVoteVeto\",\"repeaterbtn\":true,"
                + "\"repeaterModel\":\"skip\""), "f3") + flow("f3", "end")));
        for (String bill : new String[] {"jp1", "jp2"}) {
            // jp1 makes 207's member task first, jp2 makes it second.
            String members = "jp1".equals(bill) ? "207,208" : "208,207";
            startProcess(bill, "routejointrp", joint, EngineRunSupport.participants("audit", "207", "joint", members));
            decide(bill, "audit", 207);
            List<TaskEntity> open = tasks(bill).stream().filter(t -> t.getParentTaskId() != null).collect(Collectors.toList());
            // 207, who agreed at audit, is skipped, so only 208's member task is open.
            assertEquals(Arrays.asList(208L), participants(open.get(0).getId()));
            assertEquals(1, open.size());
            decide(open.get(0).getId(), 208);
            // The joint's node task holds a Consent comment.
            assertEquals("Consent", executor.execute(commandContext -> commandContext.getCommentEntityManager()
                    .findCommentsByTaskId(open.get(0).getParentTaskId())).get(0).getResultNumber());
            assertNotNull(history(bill).getEndTime());
        }
    }

    /**
     * A joint audit's member skipped as a repeat approver counts as his agree: an all-vote joint audit passing only on
     * all agreeing passes on the other member's agree, whether that member's task was made before or after the skipped one's,
     * and leaves by a flow on its decision.
     */
    @Test
    void anAllVoteJointAuditsMemberSkippedAsARepeatApproverCountsAsHisAgree() {
        // A passPercentage of 100 lets the joint pass only if all members agree, and it leaves
        // only by a flow on Consent.
        String joint = EngineRunSupport.deploy("routejointra", model("routejointra", node("start", "StartSignalEvent", "", "f1")
                + flow("f1", "audit") + node("audit", "AuditTask", audit("Approve", ""), "f2") + flow("f2", "joint")
                + node("joint", "YunzhijiaTask", audit("Joint", ",\"businessModel\":\"allVote\",\"passPercentage\":100,"
                + "\"repeaterbtn\":true,\"repeaterModel\":\"skip\""), "f3")
                + flow("f3", "end", "\"conditionalrule\":{\"expression\":\"${proc.jointAuditNumber == 'Consent'}\"}")));
        for (String members : new String[] {"207,208", "208,207"}) {
            // The bill is named from the third character of the member string: 207,208 gives ra7,
            // and 208,207 gives ra8.
            String bill = "ra" + members.charAt(2);
            startProcess(bill, "routejointra", joint, EngineRunSupport.participants("audit", "207", "joint", members));
            decide(bill, "audit", 207);
            // 208's agreement, with 207's skip counted as an agree, passes the joint.
            decide(tasks(bill).stream().filter(t -> t.getParentTaskId() != null).findFirst().get().getId(), 208);
            assertEquals("Consent", nodeResult(bill));
            assertNotNull(history(bill).getEndTime());
        }
    }

    /**
     * A joint audit's member skipped as a repeat approver passes a pass-by-one joint audit with his agree, as an agree by
     * hand does: with both members skipped, and with one skipped while the other has not voted.
     */
    @Test
    void aPassByOneJointAuditsMemberSkippedAsARepeatApproverPassesItWithHisAgree() {
        String joint = EngineRunSupport.deploy("routejointpo", model("routejointpo", node("start", "StartSignalEvent", "", "f1")
                + flow("f1", "audit") + node("audit", "AuditTask", audit("Approve", ""), "f2") + flow("f2", "audit2")
                + node("audit2", "AuditTask", audit("Review", ""), "fj") + flow("fj", "joint") + node("joint", "YunzhijiaTask",
                audit("Joint", ",\"businessModel\":\"passByOne\",\"repeaterbtn\":true,\"repeaterModel\":\"skip\""), "f3") + flow("f3", "end")));
        // po1 gives audit2 to 208, so both joint members are repeat approvers and are skipped; po2
        // gives it to 210, so only 207 is skipped.
        for (String[] bill : new String[][] {{"po1", "208"}, {"po2", "210"}}) {
            startProcess(bill[0], "routejointpo", joint, EngineRunSupport.participants("audit", "207", "audit2", bill[1], "joint", "208,207"));
            decide(bill[0], "audit", 207);
            decide(bill[0], "audit2", Long.parseLong(bill[1]));
            // No member decides by hand, yet the instance ends with the joint's result Consent.
            assertNotNull(history(bill[0]).getEndTime());
            assertEquals("Consent", nodeResult(bill[0]));
        }
    }

    /**
     * A joint audit's member skipped as a repeat approver is recorded as a repeat approver's automatic decision: marked
     * automatic with his earlier opinion in the approval record, left out of his handled list and named in the process
     * window, in both member orders and with both members skipped.
     */
    @Test
    void aJointAuditsMemberSkippedAsARepeatApproverIsRecordedAsHisAutomaticDecision() {
        String joint = EngineRunSupport.deploy("routejointau", model("routejointau", node("start", "StartSignalEvent", "", "f1")
                + flow("f1", "audit") + node("audit", "AuditTask", audit("Approve", ""), "f2") + flow("f2", "audit2")
                + node("audit2", "AuditTask", audit("Review", ""), "fj") + flow("fj", "joint") + node("joint", "YunzhijiaTask",
                audit("Joint", ",\"businessModel\":\"allVote\",\"repeaterbtn\":true,\"repeaterModel\":\"skip\""), "f3") + flow("f3", "end")));
        // au1 and au2 skip 207 in both member orders; au3 gives audit2 to 208, so both members are
        // skipped.
        for (String[] bill : new String[][] {{"au1", "210", "207,208"}, {"au2", "210", "208,207"}, {"au3", "208", "207,208"}}) {
            startProcess(bill[0], "routejointau", joint, EngineRunSupport.participants("audit", "207", "audit2", bill[1], "joint", bill[2]));
            // 207 agrees at audit with the opinion fine.
            decide(bill[0], "audit", 207, "auditMessage", "fine");
            decide(bill[0], "audit2", Long.parseLong(bill[1]));
            // 208 decides any member task still open; au3 has none.
            tasks(bill[0]).stream().filter(task -> task.getParentTaskId() != null).forEach(task -> decide(task.getId(), 208));
            // 207's record at the joint.
            IApprovalRecordItem his = service().getAllApprovalRecord(bill[0]).stream().flatMap(group -> group.getChildren().stream())
                    .filter(item -> "joint".equals(item.getActivityId()) && item.getUserId() == 207L).findFirst().get();
            // The result carries the automatic mark and reuses 207's opinion from audit.
            assertEquals("Agree[自动] fine", his.getResult().trim() + " " + his.getMessage());
            // 207's handled list shows the bill once, for audit only.
            assertEquals(1, engine.getTaskService().getHistoryTasksDataForApi(0, 100, "207", "", "pc", new ArrayList<>(), null).stream()
                    .filter(row -> bill[0].equals(row.getString("businesskey"))).count());
            // The window names the joint's members in the order given.
            assertEquals(Arrays.stream(bill[2].split(",")).map(Long::valueOf).collect(Collectors.toList()), service()
                    .getProcessWindowRecords(bill[0]).stream().filter(node -> "joint".equals(node.get("nodeId"))).findFirst().get().get("assignee"));
        }
    }

    /**
     * A joint audit in series whose last member is skipped as a repeat approver (after the other agreed, or skipped as
     * well) is left with its vote's result, and the instance ends.
     */
    @Test
    void aJointAuditInSeriesWhoseLastMemberIsSkippedAsARepeatApproverIsLeftWithItsVotesResult() {
        String joint = EngineRunSupport.deploy("routejointsr", model("routejointsr", node("start", "StartSignalEvent", "", "f1")
                + flow("f1", "audit") + node("audit", "AuditTask", audit("Approve", ""), "f2") + flow("f2", "audit2")
                + node("audit2", "AuditTask", audit("Review", ""), "fj") + flow("fj", "joint")
                + node("joint", "YunzhijiaTask", audit("Joint", ",\"dountersign\":{\"businessModel\":\"allVote\",\"signType\":"
                + "\"serialAudit\"},\"repeaterbtn\":true,\"repeaterModel\":\"skip\""), "f3") + flow("f3", "end")));
        for (String bill : new String[] {"sr1", "sr2"}) {
            // sr1 gives audit2 to 210, so 208 decides by hand and 207, last, is skipped; sr2 gives
            // it to 208, so both members are skipped.
            String reviewer = "sr1".equals(bill) ? "210" : "208";
            startProcess(bill, "routejointsr", joint, EngineRunSupport.participants("audit", "207", "audit2", reviewer, "joint", "208,207"));
            decide(bill, "audit", 207);
            decide(bill, "audit2", Long.parseLong(reviewer));
            if ("sr1".equals(bill)) {
                decide(tasks(bill).stream().filter(t -> t.getParentTaskId() != null).findFirst().get().getId(), 208);
            }
            assertNotNull(history(bill).getEndTime());
            // The joint leaves with Consent.
            assertEquals("Consent", nodeResult(bill));
        }
    }

    /**
     * An all-vote joint audit in series whose last member is skipped as a repeat approver leaves by the other member's vote
     * by hand (a second approving decision, a reject), as predicted, not by the skipped member's automatic agreement.
     */
    @Test
    void aJointAuditInSeriesWhoseLastMemberIsSkippedAsARepeatApproverLeavesByTheOtherMembersVote() {
        String node = ",\"entitynumber\":\"wf_testbill\"";
        // A serial all-vote joint with ConsentB added, leaving by its decision: Consent to audit2,
        // ConsentB to audit3, Reject to audit4.
        String joint = EngineRunSupport.deploy("routejointsv", model("routejointsv", node("start", "StartSignalEvent", "", "f1")
                + flow("f1", "audit") + node("audit", "AuditTask", audit("Approve", node), "f2") + flow("f2", "joint")
                + node("joint", "YunzhijiaTask", audit("Joint", node + ",\"dountersign\":{\"businessModel\":\"allVote\",\"signType\":"
                + "\"serialAudit\"},\"repeaterbtn\":true,\"repeaterModel\":\"skip\"").replace("{\"number\":\"Reject\"",
                "{\"number\":\"ConsentB\",\"audittype\":\"approve\"},{\"number\":\"Reject\""), "fa", "fb", "fc")
                + flow("fa", "audit2", "\"conditionalrule\":{\"expression\":\"${proc.jointAuditNumber == 'Consent'}\"}")
                + flow("fb", "audit3", "\"conditionalrule\":{\"expression\":\"${proc.jointAuditNumber == 'ConsentB'}\"}")
                + flow("fc", "audit4", "\"conditionalrule\":{\"expression\":\"${proc.jointAuditNumber == 'Reject'}\"}")
                + node("audit2", "AuditTask", audit("Review", node), "f4") + flow("f4", "end")
                + node("audit3", "AuditTask", audit("Final", node), "f5") + flow("f5", "end")
                + node("audit4", "AuditTask", audit("Rework", node), "f6") + flow("f6", "end")));
        // 208 decides ConsentB or Reject; 207, last in the series and a repeat approver, is
        // skipped afterwards.
        for (String[] bill : new String[][] {{"6230", "ConsentB", "audit3"}, {"6231", "Reject", "audit4"}}) {
            startProcess(bill[0], "routejointsv", joint, EngineRunSupport.participants("audit", "207", "joint", "208,207",
                    "audit2", "210", "audit3", "211", "audit4", "213"));
            decide(bill[0], "audit", 207);
            Long member = tasks(bill[0]).stream().filter(t -> t.getParentTaskId() != null).findFirst().get().getId();
            RequestContext.get().setUserId("208");
            // Predicted as 208.
            assertEquals(Collections.singleton(bill[2]), service().getNextUseableUserAndScope(member, bill[1]).keySet());
            service().completeTask(member, 208L, bill[1], "");
            // The exit follows 208's decision, not the skipped member's automatic agreement.
            assertNotNull(task(bill[0], bill[2]));
        }
    }

    /**
     * A parallel pass-by-one joint audit its member skipped as a repeat approver passes alone leaves by his agreement (the
     * other member's record, closed with the joint, is no vote), as forecast.
     */
    @Test
    void aParallelPassByOneJointAuditItsSkippedMemberPassesAloneLeavesByHisAgreement() {
        String node = ",\"entitynumber\":\"wf_testbill\"";
        String joint = EngineRunSupport.deploy("routejointps7960", model("routejointps7960", node("start", "StartSignalEvent", "", "f1")
                + flow("f1", "audit") + node("audit", "AuditTask", audit("Approve", node), "f2") + flow("f2", "joint")
                + node("joint", "YunzhijiaTask", audit("Joint", node + ",\"businessModel\":\"passByOne\",\"repeaterbtn\":true,"
                + "\"repeaterModel\":\"skip\""), "fa", "fc")
                + flow("fa", "audit2", "\"conditionalrule\":{\"expression\":\"${proc.jointAuditNumber == 'Consent'}\"}")
                + flow("fc", "audit4", "\"conditionalrule\":{\"expression\":\"${proc.jointAuditNumber == 'Reject'}\"}")
                + node("audit2", "AuditTask", audit("Review", node), "f4") + flow("f4", "end")
                + node("audit4", "AuditTask", audit("Rework", node), "f6") + flow("f6", "end")));
        // audit and the joint both have 207, so once audit is agreed 207 is skipped at the joint.
        startProcess("7960", "routejointps7960", joint, EngineRunSupport.participants("audit", "207", "joint", "207,208", "audit2", "210", "audit4", "213"));
        // Before audit is decided, the forecast names audit2 after the joint.
        assertEquals("[[audit2]]", service().getPreComputorRecord(history("7960").getId()).getPcrData().stream()
                .filter(item -> "joint".equals(item.getNodeId())).map(item -> item.getNextNodeId()).collect(Collectors.toList()).toString());
        service().completeTask(task("7960", "audit").getId(), 207L, "Consent", "");
        // The joint passes on 207's skip alone, and only audit2 is open.
        assertEquals(Arrays.asList("audit2"), tasks("7960").stream().map(TaskEntity::getTaskDefinitionKey).collect(Collectors.toList()));
    }

    /** The result number of the joint audit's summary comment on its node task. */
    private static String nodeResult(String businessKey) {
        // The summary comment is the one with user id 0 on the joint's activity in this instance.
        return QueryServiceHelper.queryOne("wf_hicomment", "resultnumber", new QFilter[] {new QFilter("processinstanceid", "=",
                history(businessKey).getId()), new QFilter("activityid", "=", "joint"), new QFilter("userid", "=", 0L)}).getString("resultnumber");
    }

    /** An expired joint audit no member voted at is skipped whole: the next node's task is the only one left. */
    @Test
    void anExpireSkipOfAJointAuditNoMemberVotedAtLeavesOnlyTheNextNodesTask() {
        String joint = EngineRunSupport.deploy("routejointex", model("routejointex", node("start", "StartSignalEvent", "", "f1")
                + flow("f1", "joint") + node("joint", "YunzhijiaTask", audit("Joint", ",\"businessModel\":\"oneVoteVeto\""), "f2")
                + flow("f2", "audit") + node("audit", "AuditTask", audit("Final", ""), "f3") + flow("f3", "end")));
        Long procInstId = startProcess("je1", "routejointex", joint, EngineRunSupport.participants("joint", "207,208", "audit", "210"))
                .getProcessInstanceId();
        OperationContext context = new OperationContext();
        // The task without a parent is the joint's node task, not a member task.
        context.setTaskId(tasks("je1").stream().filter(t -> t.getParentTaskId() == null).findFirst().get().getId());
        context.setProcessInstanceId(procInstId);
        // The expire skip operation runs inside a command.
        executor.execute(commandContext -> {
            new ExpireSkipOperation().execute(context, new HashMap<>());
            return null;
        });
        // Only audit remains.
        assertEquals(Arrays.asList("audit"), tasks("je1").stream().map(TaskEntity::getTaskDefinitionKey).collect(Collectors.toList()));
    }

    /**
     * A jump out of a joint audit in a branch of a fork to the join, with one member agreed, ends the other member with
     * the node: the join's task is the only one left, no member execution stays, and the instance runs to its end.
     */
    @Test
    void aJumpOutOfAJointAuditInAForkToTheJoinEndsItsMembers() {
        String fj = forkWithJointAudit("routefjjp");
        Long procInstId = startProcess("fjp", "routefjjp", fj, EngineRunSupport.participants("audit", "207", "auditA", "208",
                "joint", "211,213", "auditJ", "210")).getProcessInstanceId();
        decide("fjp", "audit", 207);
        TaskEntity member = tasks("fjp").stream().filter(t -> participants(t.getId()).contains(211L)).findFirst().get();
        // 211 agrees; 213 is still undecided.
        decide(member.getId(), 211, "auditType", "approve");
        RequestContext.get().setUserId("209");
        // Administrator 209 jumps from joint to auditJ.
        service().jumpToNode(procInstId, "auditJ", "joint");
        assertEquals(Arrays.asList("auditJ"), tasks("fjp").stream().map(TaskEntity::getTaskDefinitionKey).collect(Collectors.toList()));
        // No execution remains at joint.
        assertTrue(executor.execute(commandContext -> commandContext.getExecutionEntityManager()
                .findChildExecutionsByProcessInstanceId(procInstId)).stream().noneMatch(e -> "joint".equals(e.getActivityId())));
        decide("fjp", "auditJ", 210);
        assertNotNull(history("fjp").getEndTime());
    }

    /** A reject out of the join a jump went to goes back to the node chosen, and the fork runs again to the end. */
    @Test
    void aRejectAfterAJumpToTheJoinGoesBackToTheNodeChosen() {
        String fj = forkWithJointAudit("routefjjr");
        Long procInstId = startProcess("fjj", "routefjjr", fj, EngineRunSupport.participants("audit", "207", "auditA", "208",
                "joint", "211,213", "auditJ", "210")).getProcessInstanceId();
        decide("fjj", "audit", 207);
        RequestContext.get().setUserId("209");
        // The jump takes the joint's branch to auditJ straight after audit.
        service().jumpToNode(procInstId, "auditJ", "joint");
        // auditJ rejects back to audit, which forks again.
        decide("fjj", "auditJ", 210, "auditNumber", "Reject", "auditType", "reject", "dynType", "dynReject", "nextNodeId", "audit");
        assertEquals(Arrays.asList("audit"), tasks("fjj").stream().map(TaskEntity::getTaskDefinitionKey).collect(Collectors.toList()));
        decide("fjj", "audit", 207);
        decide("fjj", "auditA", 208);
        tasks("fjj").stream().filter(t -> t.getParentTaskId() != null).forEach(t -> decide(t.getId(), participants(t.getId()).get(0)));
        decide("fjj", "auditJ", 210);
        assertNotNull(history("fjj").getEndTime());
    }

    /** A jump to the join while the other branch is held on entering its node (its job a dead letter) waits for that branch. */
    @Test
    void aJumpToTheJoinWaitsForABranchHeldOnEnteringItsNode() {
        start("jh1", "routefj", forkJoinUsers());
        // While this check stands, any task row for jh1 at a node other than audit is refused, so
        // entering the branches fails.
        DB.execute(DBRoute.workflow, "ALTER TABLE t_wf_task ADD CONSTRAINT held_branches CHECK (fbusinesskey <> 'jh1' OR ftaskdefid = 'audit')");
        decide("jh1", "audit", 207);
        // Two rounds of making the bill's timer jobs due and acquiring them.
        for (int retry = 0; retry < 2; retry++) {
            DB.execute(DBRoute.workflow, "UPDATE t_wf_timerjob SET fduedate = ? WHERE fbusinesskey = ?",
                    new Object[] {new Date(System.currentTimeMillis() - 1000L), "jh1"});
            new AcquireTimerJobsTask().execute(RequestContext.get(), new HashMap<>());
        }
        // Dropped so that the branch can get its task later.
        DB.execute(DBRoute.workflow, "ALTER TABLE t_wf_task DROP CONSTRAINT held_branches");
        RequestContext.get().setUserId("209");
        // Administrator 209 jumps from auditA to auditJ.
        service().jumpToNode(history("jh1").getId(), "auditJ", "auditA");
        // auditB now has a task, and the join waits for it.
        assertEquals(Arrays.asList("auditB"), tasks("jh1").stream().map(TaskEntity::getTaskDefinitionKey).collect(Collectors.toList()));
        decide("jh1", "auditB", 210);
        decide("jh1", "auditJ", 207);
        assertNotNull(history("jh1").getEndTime());
    }

    /** A jump onto the join where the other branch waits: the forecast and the window read the join open and the way on. */
    @Test
    void theForecastAndTheWindowAfterAJumpOntoAJoinWhereTheOtherBranchWaitsReadTheJoin() {
        // 9931 ends in 1, so both branches open.
        start("9931", "routefj", forkJoinUsers());
        decide("9931", "audit", 207);
        decide("9931", "auditA", 208);
        RequestContext.get().setUserId("209");
        // After auditA, the bill jumps from auditB onto the join.
        service().jumpToNode(history("9931").getId(), "auditJ", "auditB");
        // The forecast and the window read auditJ as open and leading to end.
        assertEquals("[[end]]", service().getPreComputorRecord(history("9931").getId()).getPcrData().stream()
                .filter(item -> "auditJ".equals(item.getNodeId())).map(item -> item.getNextNodeId()).collect(Collectors.toList()).toString());
        assertEquals(Collections.singletonList("end"), service().getProcessWindowRecords("9931").stream()
                .filter(n -> "auditJ".equals(n.get("nodeId")) && Boolean.FALSE.equals(n.get("executed"))).findFirst().get().get("nextNode"));
    }

    /**
     * A joint audit in series: an add sign before by its first member gives the added user his task at once, then the
     * node from its first member again; a jump out of it then leaves only the next node's task and the instance ends.
     */
    @Test
    void anAddSignBeforeInAJointAuditInSeriesAndAJumpOutOfItLeaveTheNode() {
        String joint = EngineRunSupport.deploy("routejointsj", model("routejointsj", node("start", "StartSignalEvent", "", "f1")
                + flow("f1", "joint") + node("joint", "YunzhijiaTask", audit("Joint", ",\"dountersign\":{\"businessModel\":\"allVote\","
                + "\"signType\":\"serialAudit\"}"), "f2") + flow("f2", "audit2") + node("audit2", "AuditTask", audit("Final", ""), "f3")
                + flow("f3", "end")));
        Long procInstId = startProcess("sja", "routejointsj", joint, EngineRunSupport.participants("joint", "208,210", "audit2", "207"))
                .getProcessInstanceId();
        // 208, first in the series, adds 211 before himself.
        addSign("sja", 208, "addsignbefore");
        assertEquals(Arrays.asList(211L), tasks("sja").stream().flatMap(t -> participants(t.getId()).stream()).collect(Collectors.toList()));
        decide(tasks("sja").get(0).getId(), 211);
        // After 211, the joint starts again from 208.
        assertEquals(Arrays.asList(208L), tasks("sja").stream().flatMap(t -> participants(t.getId()).stream()).collect(Collectors.toList()));
        RequestContext.get().setUserId("209");
        // Administrator 209 jumps from joint to audit2.
        service().jumpToNode(procInstId, "audit2", "joint");
        assertEquals(Arrays.asList("audit2"), tasks("sja").stream().map(TaskEntity::getTaskDefinitionKey).collect(Collectors.toList()));
        assertTrue(executor.execute(commandContext -> commandContext.getExecutionEntityManager()
                .findChildExecutionsByProcessInstanceId(procInstId)).stream().noneMatch(e -> "joint".equals(e.getActivityId())));
        decide("sja", "audit2", 207);
        assertNotNull(history("sja").getEndTime());
    }

    /**
     * A free flow's fork (as FreeFlowPlugin's flows set it) runs both its branches; the conditions after one of them
     * take one branch by the bill; the join makes its one task once every branch taken has arrived.
     */
    @Test
    void aFreeFlowsForkWaitsAtItsJoinAndItsConditionsTakeOneBranch() {
        for (String bill : new String[] {"2401", "2402"}) {
            // Bills 2401 and 2402 with bill numbers FF-2401 and FF-2402, which the conditions
            // compare.
            SaveServiceHelper.save(new DynamicObject[] {EngineRunSupport.row("wf_testbill", Long.valueOf(bill), "billno", "FF-" + bill)});
            WFProcess flow = new WFProcess();
            flow.setEntraBill("wf_testbill");
            WFAuditTask fork = freeFlowNode(new WFAuditTask(flow), "207");
            // The fork node, with leavewhenallmeet as its out setting.
            fork.setFork(true);
            fork.setOutSet("leavewhenallmeet");
            flow.addNextNode(fork);
            WFAuditTask left = freeFlowNode(new WFAuditTask(flow), "208");
            WFAuditTask right = freeFlowNode(new WFAuditTask(flow), "210");
            // The fork leads to left and right.
            fork.addNextNode(left).addNextNode(right);
            WFAuditTask yes = freeFlowNode(new WFAuditTask(flow), "211");
            WFAuditTask no = freeFlowNode(new WFAuditTask(flow), "211");
            // right goes to yes when the bill number equals FF-2401, and to no otherwise.
            right.addNextNode(yes, billnoFlow("==")).addNextNode(no, billnoFlow("!="));
            WFAuditTask join = freeFlowNode(new WFAuditTask(flow), "207");
            // join waits until every branch that was taken has arrived.
            join.setJoin(true);
            join.setInSet("enterwhenallarrive");
            left.addNextNode(join);
            yes.addNextNode(join);
            no.addNextNode(join);
            Map<String, Object> variables = new HashMap<>();
            variables.put("dynType", "freeflow");
            variables.put("freeflowmodelstr", SerializationUtils.toJsonString(flow));
            // Names the bill entity for the start.
            variables.put("_entityNumber_", "wf_testbill");
            startProcess(bill, "freeflowtpl", "0001", variables);
            decide(bill, fork.getId(), 207);
            decide(bill, left.getId(), 208);
            // left has arrived, but join is not open yet.
            assertNull(task(bill, join.getId()));
            decide(bill, right.getId(), 210);
            // 2401 takes yes, 2402 takes no.
            String taken = "2401".equals(bill) ? yes.getId() : no.getId();
            // Only the taken node's task is open.
            assertEquals(1, tasks(bill).size());
            decide(bill, taken, 211);
            // Then join is the only task.
            assertEquals(Arrays.asList(join.getId()), tasks(bill).stream().map(TaskEntity::getTaskDefinitionKey).collect(Collectors.toList()));
            decide(bill, join.getId(), 207);
            assertNotNull(history(bill).getEndTime());
        }
    }

    /** A free flow's manual, approval and joint nodes are on the flow's bill: the forecast and the window from its first node reach the end. */
    @Test
    void theForecastAndTheWindowOfAFreeFlowReachTheEndFromItsFirstNode() {
        WFProcess flow = new WFProcess();
        flow.setEntraBill("wf_testbill");
        WFUserTask first = freeFlowNode(new WFUserTask(flow), "207");
        flow.addNextNode(first);
        WFAuditTask second = freeFlowNode(new WFAuditTask(flow), "208");
        first.addNextNode(second);
        WFJointAuditTask joint = freeFlowNode(new WFJointAuditTask(flow), "207,210");
        // The joint's only decision is made its default, so the forecast has a decision to follow.
        joint.getDecisionOptions().get(0).setDefaultDecision(true);
        second.addNextNode(joint);
        Map<String, Object> variables = new HashMap<>();
        variables.put("dynType", "freeflow");
        variables.put("freeflowmodelstr", SerializationUtils.toJsonString(flow));
        startProcess("9982", "freeflowtpl", "0001", variables);
        // Prints every non-flow item as its id with sorted assignees, or ! when it has an error
        // message; all nodes through end resolve.
        assertEquals("[UserTask_1[207], AuditTask_3[208], JointAuditTask_5[207, 210], end[]]", service().getPreComputorRecord(history("9982").getId())
                .getPcrData().stream().filter(item -> !"SequenceFlow".equals(item.getNodeType())).map(item -> item.getNodeId()
                + (item.getErrMsg() == null ? item.getAssignee().stream().sorted().collect(Collectors.toList()) : "!")).collect(Collectors.toList()).toString());
        // The window lists the template's start and every node.
        assertEquals("[StartSignalEvent1, UserTask_1, AuditTask_3, JointAuditTask_5, end]", service().getProcessWindowRecords("9982").stream()
                .map(row -> row.get("nodeId")).collect(Collectors.toList()).toString());
    }

    /** A free flow's lines are lines of its model, no jump lines: the next-node panel of its approval task lists the joint with its people, the joint's the end. */
    @Test
    @SuppressWarnings("unchecked")
    void theNextNodeOfAFreeFlowsTaskIsTheNodeItsLineLeadsTo() {
        WFProcess flow = new WFProcess();
        flow.setEntraBill("wf_testbill");
        WFAuditTask approval = freeFlowNode(new WFAuditTask(flow), "208");
        WFJointAuditTask joint = freeFlowNode(new WFJointAuditTask(flow), "207,210");
        for (WFAuditTask node : Arrays.asList(approval, joint)) {
            // Both nodes' only decision is made the default.
            node.getDecisionOptions().get(0).setDefaultDecision(true);
        }
        flow.addNextNode(approval);
        approval.addNextNode(joint);
        SaveServiceHelper.save(new DynamicObject[] {EngineRunSupport.row("wf_testbill", 9983L, "billno", "FF-9983")});
        Map<String, Object> variables = new HashMap<>();
        variables.put("dynType", "freeflow");
        variables.put("freeflowmodelstr", SerializationUtils.toJsonString(flow));
        variables.put("_entityNumber_", "wf_testbill");
        startProcess("9983", "freeflowtpl", "0001", variables);
        // By the bill, the next node from the approval task is the joint, with its two users.
        Map<String, Object> next = service().getNextUserTaskNodeByBusinessKey("9983").get(0);
        assertEquals(joint.getId(), ((FlowElement) next.get("nextNode")).getId());
        assertEquals("[207, 210]", ((List<DynamicObject>) next.get("users")).stream().map(user -> user.getLong("id")).sorted()
                .collect(Collectors.toList()).toString());
        decide("9983", approval.getId(), 208);
        // After the approval, the next node from the joint is end.
        assertEquals("end", ((FlowElement) service().getNextUserTaskNodeByBusinessKey("9983").get(0).get("nextNode")).getId());
    }

    /** An add sign after at a free flow's approval node (its nodes placed below the template's start) adds the node: its task opens after the node's decision, then the bill ends. */
    @Test
    void anAddSignAfterAtAFreeFlowsApprovalNodeGivesTheAddedUserHisTaskAfterTheNodesDecision() {
        WFProcess flow = new WFProcess();
        // No bill is set on this flow.
        WFAuditTask approval = freeFlowNode(new WFAuditTask(flow), "208");
        flow.addNextNode(approval);
        startProcess("9630", "freeflowtpl", "0001", new HashMap<>(Map.of("dynType", "freeflow", "freeflowmodelstr", SerializationUtils.toJsonString(flow))));
        // 208 adds 211 after himself.
        addSign("9630", 208, "addsignafter");
        decide("9630", approval.getId(), 208);
        // After the approval's decision, the added node opens for 211.
        assertEquals(Arrays.asList(211L), tasks("9630").stream().flatMap(t -> participants(t.getId()).stream()).collect(Collectors.toList()));
        decide(tasks("9630").get(0).getId(), 211);
        assertNotNull(history("9630").getEndTime());
    }

    /** The flow is taken when the bill number compares with the first bill's as given ("==" or "!="). */
    private static WFSequenceFlow billnoFlow(String operation) {
        // One entry comparing model.billno with FF-2401 using the operation given.
        WFConditionalEntity line = new WFConditionalEntity();
        line.setParamnumber("model.billno");
        line.setOperation(operation);
        line.setValue("FF-2401");
        WFConditionalRule rule = new WFConditionalRule();
        rule.setEntryentity(Arrays.asList(line));
        WFSequenceFlow flow = new WFSequenceFlow();
        flow.setConditionalRule(rule);
        return flow;
    }

    private static <T extends WFUserTask> T freeFlowNode(T node, String users) {
        // users is a comma-separated list set as the value of one person entry.
        WFParticipantEntity person = new WFParticipantEntity();
        person.setType("person");
        person.setValue(users);
        node.setParticipant(new WFParticipantModel());
        node.getParticipant().getParticipant().add(person);
        // A single Consent decision of type approve; callers that need a default set it
        // afterwards.
        WFDecisionOption agree = new WFDecisionOption();
        agree.setNumber("Consent");
        agree.setAuditType("approve");
        node.setDecisionOptions(Arrays.asList(agree));
        // Returns the same node with the type it was passed as, so callers keep WFAuditTask or
        // WFJointAuditTask.
        return node;
    }

    private static List<TaskEntity> tasks(String businessKey) {
        // All open tasks of the bill in the order returned; tests sort or filter where order
        // matters.
        return executor.execute(commandContext -> commandContext.getTaskEntityManager()
                .findByQueryFilters(new QFilter[] {new QFilter("businesskey", "=", businessKey)}));
    }
}
