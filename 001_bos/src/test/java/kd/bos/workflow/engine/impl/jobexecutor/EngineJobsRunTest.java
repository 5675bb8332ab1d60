/*
 * Drives a started workflow engine through real database tables to check how its jobs run: each
 * test deploys a designer model built by model, node, caller or startingAtItsCallActivity, starts
 * a bill under its own business key and reads the engine's rows for that key through rows. The
 * engine, service and database are shared by every test, so each test uses bills no other test
 * touches, and callerVersion deploys the call-activity pair once for all. Jobs are made to fail by
 * a CHECK constraint on t_wf_task that refuses one business key, dropped again once the failure is
 * recorded. acquireJobsDueNow moves that key's timer jobs into the past so one run of the
 * acquisition task picks them up at once, and calledProcessStarted starts a called process from
 * its address job's variables.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import static kd.bos.workflow.engine.impl.EngineRunSupport.bill;
import static kd.bos.workflow.engine.impl.EngineRunSupport.definition;
import static kd.bos.workflow.engine.impl.EngineRunSupport.deploy;
import static kd.bos.workflow.engine.impl.EngineRunSupport.row;
import static kd.bos.workflow.engine.impl.EngineRunSupport.startEngine;
import static kd.bos.workflow.engine.impl.EngineRunSupport.task;
import static kd.bos.workflow.engine.impl.EngineRunSupport.users;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.workflow.basedata.role.WorkflowRole;
import kd.bos.workflow.basedata.role.WorkflowRoleEntry;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.ProcessEngine;
import kd.bos.workflow.engine.impl.EngineRunSupport;
import kd.bos.workflow.engine.impl.asyncexecutor.schedule.AcquireTimerJobsTask;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.WorkCalendarUtil;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * The engine's jobs run from their entries: a bill operation and a process number start a process
 * through their jobs (a bill withdrawn starts again), a failed job waits as a timer job until the
 * scheduled acquisition runs it again, an instance held on the dead letter of entering its node
 * ends when force terminated, goes to the node it is jumped to, or, activated, runs its job with
 * nothing kept of the failed attempts, a dead letter alarms the administrators of its definition's
 * org, naming the bill and its node, a node's time limit runs its expire operation, a wait node holds the bill until
 * its timer is due or its event comes (one sent before it is reached is kept for it, both wait while the bill is
 * suspended) and keeps neither once the bill is force terminated or jumped out, a transfer files the task for the new
 * participant and names it after him, and workflow roles keep their members and give a node's task to them.
 */
class EngineJobsRunTest {

    /**
     * Started once in engineWithUsersAndBills and shared, with service, by every test; tests reach
     * its data only through their own business keys.
     */
    private static ProcessEngine engine;
    private static WorkflowService service;

    /** start -> audit (user 7, with the given settings) -> audit2 (user 8) -> end. */
    private static String model(String key, String auditSettings) {
        // The start event leads by f1 to audit, f2 to audit2 and f3 to end. caller and
        // startedBeforeAWaitNode rewrite this string by exact text replacement, so changing how it
        // spells f2's target or audit2's name silently leaves their replacements unmade.
        return "{\"resourceId\":\"p\",\"stencil\":{\"id\":\"BPMNDiagram\"},\"properties\":{\"process_id\":\"" + key + "\"},\"childShapes\":["
                + "{\"resourceId\":\"StartSignalEvent1\",\"stencil\":{\"id\":\"StartSignalEvent\"},\"properties\":{},\"outgoing\":[{\"resourceId\":\"f1\"}]},"
                + "{\"resourceId\":\"f1\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"audit\"}},"
                + node("audit", auditSettings, "f2") + node("audit2", "", "f3")
                + "{\"resourceId\":\"f2\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"audit2\"}},"
                + "{\"resourceId\":\"f3\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"end\"}},"
                + "{\"resourceId\":\"end\",\"stencil\":{\"id\":\"EndNoneEvent\"},\"properties\":{}}]}";
    }

    /**
     * settings is spliced in front of the name property, so it must be empty or end with a comma,
     * as every caller's settings do; out is the id of the node's outgoing flow, and the returned
     * shape ends with a comma for the shape after it.
     */
    private static String node(String id, String settings, String out) {
        return "{\"resourceId\":\"" + id + "\",\"stencil\":{\"id\":\"UserTask\"},\"properties\":{" + settings + "\"name\":\"" + id
                + "\",\"entitynumber\":\"wf_testbill\",\"billsetting\":{},\"processingpage\":\"wf_approvalpage_bac\"},"
                + "\"outgoing\":[{\"resourceId\":\"" + out + "\"}]},";
    }

    /**
     * Users 7, 8 and 10 are the participants the models use; user 9 is stored enabled and as an
     * administrator, the user several tests switch the request back to. Bills 2201 to 2212 are
     * stored with numbers JB-2201 to JB-2212; tests using higher keys save their own bill first.
     */
    @BeforeAll
    static void engineWithUsersAndBills() {
        engine = startEngine("9");
        service = ServiceFactory.getService(WorkflowService.class);
        // The bill name given here is the one the dead letter alarm quotes in
        // aDeadLetterAlarmsTheAdministratorsOfItsDefinitionsOrgOnly.
        bill("Job bill");
        DB.execute(DBRoute.workflow, "CREATE TABLE IF NOT EXISTS t_wf_testbill (fid BIGINT NOT NULL PRIMARY KEY, fbillno VARCHAR)");
        users(7, 8, 10);
        SaveServiceHelper.save(new DynamicObject[] {row("bos_user", 9L, "enable", "1", "isadmin", "1")});
        for (long id = 2201; id <= 2212; id++) {
            SaveServiceHelper.save(new DynamicObject[] {row("wf_testbill", id, "billno", "JB-" + id)});
        }
    }

    /**
     * Start variables fixing audit's participant as user 7 and audit2's as user 8.
     */
    private static Map<String, Object> participants() {
        return EngineRunSupport.participants("audit", "7", "audit2", "8");
    }

    /**
     * Every row of the entity whose businesskey equals the bill's key, with only the listed
     * fields; the tests' view of tasks, executions, jobs and history per bill.
     */
    private static DynamicObjectCollection rows(String entity, String fields, String businessKey) {
        return QueryServiceHelper.query(entity, fields, new QFilter[] {new QFilter("businesskey", "=", businessKey)});
    }

    /**
     * Sets every timer job of the key due one second ago and runs one acquisition, so a failed
     * job's retry or a timer runs now instead of at its due date. Each call is one more attempt:
     * after a first failed attempt, two calls are what turn a job into a dead letter in the tests
     * below.
     */
    private static void acquireJobsDueNow(String businessKey) {
        DB.execute(DBRoute.workflow, "UPDATE t_wf_timerjob SET fduedate = ? WHERE fbusinesskey = ?",
                new Object[] {new Date(System.currentTimeMillis() - 1000L), businessKey});
        new AcquireTimerJobsTask().execute(RequestContext.get(), new HashMap<>());
    }

    @Test
    void aBillOperationIsAddressedUpToTheLicenceCheckAndAProcessNumberStartsItsProcess() {
        // Deploys with submit as the startup operation, which the startup items of the definition
        // then report.
        deploy("jobsubmit", model("jobsubmit", "\"operationstr\":\"submit\","), "submit");
        Long procDefId = definition("jobsubmit").getId();
        assertEquals("submit", engine.getManagementService().findBpmStartupItemsByProcDefId(procDefId).get(0).getOperation());
        // audit is not the startup operation, so no job is made for the bill.
        service.tryTriggerProcess("2201", "audit", "wf_testbill", new HashMap<>());
        assertTrue(rows("wf_timerjob", "id", "2201").isEmpty());

        // submit addresses the process, but the address job is refused at the licence check and
        // stays as one timer job carrying the refusal in its message.
        service.tryTriggerProcess("2201", "submit", "wf_testbill", new HashMap<>());
        DynamicObjectCollection refused = rows("wf_timerjob", "jobhandlertype,exceptionmessage", "2201");
        assertEquals(1, refused.size());
        assertEquals(AddressProcessJobHandler.TYPE, refused.get(0).getString("jobhandlertype"));
        assertTrue(refused.get(0).getString("exceptionmessage").contains("许可"));

        // Starting by process number passes the licence check and reaches audit; the unknown
        // number in the last call is refused with KDBizException.
        service.tryTriggerProcessByProcNumber("2202", "jobsubmit", "wf_testbill", participants());
        assertEquals("audit", rows("wf_task", "taskdefinitionkey", "2202").get(0).getString("taskdefinitionkey"));
        assertThrows(KDBizException.class,
                () -> service.tryTriggerProcessByProcNumber("2203", "nosuchprocess", "wf_testbill", participants()));
    }

    @Test
    void aBillWithdrawnAfterItsStartIsNoLongerInProcessAndStartsAgain() {
        deploy("jobagain", model("jobagain", ""), null);
        service.tryTriggerProcessByProcNumber("2206", "jobagain", "wf_testbill", participants());
        // ExtendedDataEntity wraps the loaded bill for getInProcessDataEntity, which returns the
        // bills still in a process: one before the withdraw, none after.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(2206L, "wf_testbill");
        ExtendedDataEntity[] bills = {new ExtendedDataEntity(bill, 0, 0)};
        assertEquals(1, service.getInProcessDataEntity(bills).length);
        service.withdraw(bill, "unsubmit");
        assertEquals(0, service.getInProcessDataEntity(bills).length);
        // The same key starts again and has exactly one task, so nothing of the withdrawn
        // instance's task remains.
        service.tryTriggerProcessByProcNumber("2206", "jobagain", "wf_testbill", participants());
        assertEquals(1, rows("wf_task", "id", "2206").size());
    }

    @Test
    void aFailedJobWaitsAsATimerJobUntilTheAcquisitionRunsItAgain() {
        deploy("jobretry", model("jobretry", ""), null);
        // The constraint refuses any task row for bill 2203, so storing audit's task fails and the
        // start job with it; it is dropped right after so a later run can succeed.
        DB.execute(DBRoute.workflow, "ALTER TABLE t_wf_task ADD CONSTRAINT job_retry_block CHECK (fbusinesskey <> '2203')");
        service.tryTriggerProcessByProcNumber("2203", "jobretry", "wf_testbill", participants());
        DB.execute(DBRoute.workflow, "ALTER TABLE t_wf_task DROP CONSTRAINT job_retry_block");
        // The failed job is kept as a timer job with two retries left, recording the database
        // route and process type it runs under.
        DynamicObjectCollection waiting = rows("wf_timerjob", "retries,source,processtype", "2203");
        assertEquals(1, waiting.size());
        assertEquals(2, waiting.get(0).getInt("retries"));
        assertEquals("dbRoute_wf", waiting.get(0).getString("source"));
        assertEquals("AuditFlow", waiting.get(0).getString("processtype"));

        // An acquisition without moving the due date leaves the job alone, since its retry is not
        // yet due.
        new AcquireTimerJobsTask().execute(RequestContext.get(), new HashMap<>());
        assertTrue(rows("wf_task", "id", "2203").isEmpty());
        // Once due, the retry stores the task and the timer job is gone.
        acquireJobsDueNow("2203");
        assertEquals(1, rows("wf_task", "id", "2203").size());
        assertTrue(rows("wf_timerjob", "id", "2203").isEmpty());
    }

    @Test
    void aBillInProcessIsNotStartedAgainButASubProcessStartOfItIs() {
        String version = deploy("jobtwice", model("jobtwice", ""), null);
        // The second start for the same bill is refused inside its job: still one task, and a job
        // whose message ends with the exists text.
        service.startProcessInstanceByKeyAndVersion("2207", "jobtwice", version, participants());
        service.startProcessInstanceByKeyAndVersion("2207", "jobtwice", version, participants());
        assertEquals(1, rows("wf_task", "id", "2207").size());
        assertTrue(rows("wf_job", "exceptionmessage", "2207").stream()
                .anyMatch(job -> String.valueOf(job.getString("exceptionmessage")).endsWith("of businesskey[2207] is exist!")));

        Map<String, Object> subProcess = participants();
        // With the create-subprocess action the check for a bill already in process is not
        // applied, so this start adds a second task.
        subProcess.put(AddressProcessJobHandler.JOB_ACTION, AddressProcessJobHandler.JOB_ACTION_CREATESUBPROCESS);
        service.startProcessInstanceByKeyAndVersion("2207", "jobtwice", version, subProcess);
        assertEquals(2, rows("wf_task", "id", "2207").size());
    }

    @Test
    void aForceTerminatedInstanceHeldOnADeadLetterEndsOnceItsJobRunsAgain() {
        // the flow out of audit reads a value the bill lacks: leaving the node fails until its job is a dead letter
        String version = deploy("jobdead", model("jobdead", "\"processingmobilepage\":\"wf_approvalpagemobile_bac\",").replace("\"properties\":{},\"target\":{\"resourceId\":\"audit2\"}",
                "\"properties\":{\"conditionalrule\":{\"expression\":\"${amount > 100}\"}},\"target\":{\"resourceId\":\"audit2\"}"), null);
        // 7 agrees on audit; leaving audit then fails on the condition, and the two due
        // acquisitions after it exhaust the job's retries.
        service.startProcessInstanceByKeyAndVersion("2208", "jobdead", version, participants());
        engine.getTaskService().complete(task("2208").getId(), 7L, null);
        acquireJobsDueNow("2208");
        acquireJobsDueNow("2208");
        forceTerminatedOnItsDeadLetterEnds("2208");
    }

    @Test
    void aForceTerminatedInstanceHeldOnADeadLetterOfEnteringItsNodeEndsOnceItsJobRunsAgain() {
        heldOnADeadLetterOfEnteringAudit("2209", "jobenter");
        forceTerminatedOnItsDeadLetterEnds("2209");
    }

    @Test
    void anInstanceHeldOnADeadLetterOfEnteringItsNodeJumpsToTheNodeChosen() {
        Long instance = heldOnADeadLetterOfEnteringAudit("2211", "jobjump");
        // from the node the skip page offers as the jump's source, the first the instance stands at
        service.jumpToNode(instance, "audit2", (String) engine.getManagementService().getJumpNodes(instance).get(0).get("value"));
        // Only audit2's task is left: the jump from the held instance stored its target's task,
        // the constraint having been dropped before it.
        assertEquals("[audit2]", rows("wf_task", "taskdefinitionkey", "2211").stream()
                .map(task -> task.getString("taskdefinitionkey")).toList().toString());
    }

    @Test
    void aJobFailedThreeTimesKeepsNothingOfItsAttemptsOnceItRunsAfterTheActivation() {
        // Revoking the suspension of the held instance runs the job entering audit again, now
        // without the constraint, so audit gets its task.
        service.revokeSuspendProcessInstancesByIds(heldOnADeadLetterOfEnteringAudit("2212", "jobfailed"));
        engine.getTaskService().complete(task("2212").getId(), 7L, null);
        // Exactly one activity row for audit, and it has ended: the three failed attempts left no
        // row of their own.
        DynamicObjectCollection audits = QueryServiceHelper.query("wf_hiactinst", "endtime", new QFilter[] {
            new QFilter("businesskey", "=", "2212"), new QFilter("activityid", "=", "audit")});
        assertEquals(1, audits.size());
        assertTrue(audits.get(0).getDate("endtime") != null);
    }

    /**
     * Version of jobcaller, set by callerVersion on first use and kept for every later test;
     * aDeadLetterAlarmsTheAdministratorsOfItsDefinitionsOrgOnly reads it directly once
     * callerAtItsCallActivity has set it.
     */
    private static String callerVersion;

    /**
     * Mobile processing page setting for node settings; it ends with a comma as node requires.
     */
    private static final String MOBILE = "\"processingmobilepage\":\"wf_approvalpagemobile_bac\",";

    /** model(key) with the designer's call activity (calledway bindByProdefId, callProcessNumber called) between audit and audit2. */
    private static String caller(String key, String auditSettings, String called, String audit2Settings) {
        // The first replace sends f2 to CallActivity1 instead of audit2 and inserts the call
        // activity with its flow fc to audit2; the second puts audit2Settings in front of audit2's
        // name. Both match the exact text model produces, and a replace that finds no match leaves
        // the string as it was.
        return model(key, auditSettings).replace("\"target\":{\"resourceId\":\"audit2\"}},",
                "\"target\":{\"resourceId\":\"CallActivity1\"}},{\"resourceId\":\"CallActivity1\",\"stencil\":{\"id\":\"CallActivity\"},"
                + "\"properties\":{\"name\":\"Sub flow\",\"calledway\":\"bindByProdefId\",\"callProcessNumber\":\"" + called + "\"},\"outgoing\":[{\"resourceId\":\"fc\"}]},"
                + "{\"resourceId\":\"fc\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"audit2\"}},")
                .replace("\"name\":\"audit2\"", audit2Settings + "\"name\":\"audit2\"");
    }

    /**
     * audit (7) -> the designer's call activity (calledway bindByProdefId, callProcessNumber jobchild: childaudit, user 10)
     * -> audit2 (8), started for the bill and agreed by 7; the address job its call activity scheduled.
     */
    private static DynamicObject callerAtItsCallActivity(String businessKey) {
        // Deploys jobchild and jobcaller on first use, then takes the bill up to its call
        // activity.
        return startedToItsCallActivity(businessKey, "jobcaller", callerVersion());
    }

    private static String callerVersion() {
        // jobchild is deployed before jobcaller, whose call activity names it by number; the field
        // is set only after both deploys return.
        if (callerVersion == null) {
            deploy("jobchild", "{\"resourceId\":\"c\",\"stencil\":{\"id\":\"BPMNDiagram\"},\"properties\":{\"process_id\":\"jobchild\"},"
                    + "\"childShapes\":[{\"resourceId\":\"StartSignalEvent1\",\"stencil\":{\"id\":\"StartSignalEvent\"},\"properties\":{},"
                    + "\"outgoing\":[{\"resourceId\":\"f1\"}]},{\"resourceId\":\"f1\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},"
                    + "\"target\":{\"resourceId\":\"childaudit\"}},"
                    + node("childaudit", MOBILE + "\"participant\":{\"participant\":[{\"type\":\"person\",\"value\":\"10\"}]},", "f3")
                    + "{\"resourceId\":\"f3\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"end\"}},"
                    + "{\"resourceId\":\"end\",\"stencil\":{\"id\":\"EndNoneEvent\"},\"properties\":{}}]}", null);
            callerVersion = deploy("jobcaller", caller("jobcaller", MOBILE, "jobchild", MOBILE), null);
        }
        return callerVersion;
    }

    /**
     * Saves the bill first, since keys past 2212 have none from the setup; then 7 agrees on audit,
     * the caller reaches its call activity, and the bill's first timer job is returned, the
     * address job the call activity scheduled.
     */
    private static DynamicObject startedToItsCallActivity(String businessKey, String key, String version) {
        SaveServiceHelper.save(new DynamicObject[] {row("wf_testbill", Long.valueOf(businessKey), "billno", "JB-" + businessKey)});
        service.startProcessInstanceByKeyAndVersion(businessKey, key, version, participants());
        engine.getTaskService().complete(task(businessKey).getId(), 7L, null);
        return rows("wf_timerjob", "jobhandlertype,jobhandlerconfiguration,exceptionmessage", businessKey).get(0);
    }

    /**
     * Behind the licence check the handler starts, with the address job's variables, the process the calling node names
     * in the model of the instance the job names (else the job's number), and its job is done.
     */
    @SuppressWarnings("unchecked")
    private static void calledProcessStarted(String businessKey, DynamicObject address) {
        // The address job's configuration is JSON whose variables map carries the
        // create-subprocess action and the ids of the root instance and of the calling execution.
        Map<String, Object> variables = (Map<String, Object>) SerializationUtils.fromJsonString(
                address.getString("jobhandlerconfiguration"), Map.class).get("variables");
        assertEquals(AddressProcessJobHandler.JOB_ACTION_CREATESUBPROCESS, variables.get(AddressProcessJobHandler.JOB_ACTION));
        // Inside an engine command context, looks up the root instance's process model and the
        // node where the super execution stands, the calling node.
        FlowElement node = EngineRunSupport.executor().execute(cc -> ProcessDefinitionUtil.getProcessByProcInstId((Long) variables.get(
                "rootProcessInstanceId")).getFlowElement(cc.getExecutionEntityManager().findById((Long) variables.get("superExecutionId")).getActivityId()));
        // The called process's number comes from the calling node when it is a call activity, else
        // from the job's own variable.
        String called = node instanceof CallActivity ? ((CallActivity) node).getCallProcessNumber()
                : (String) variables.get(AddressProcessJobHandler.CALLACTIVITYPROCDEFKEY);
        // The started process gets the bill's key and entity through these variables, so rows
        // queried by the bill's businesskey include its tasks.
        variables.put("_businessKey_", businessKey);
        variables.put("_entityNumber_", "wf_testbill");
        // Deletes the refused address job so later acquisitions cannot run it again, and so the
        // next query of the bill's timer jobs finds the next level's address job first, as the
        // multi-level tests rely on.
        DB.execute(DBRoute.workflow, "DELETE FROM t_wf_timerjob WHERE fbusinesskey = ? AND fhandlertype = ?",
                new Object[] {businessKey, AddressProcessJobHandler.TYPE});
        // Starts the called process asynchronously through the signal event for AuditFlow, the
        // called number and wf_testbill, at the version definition(called) returns.
        engine.getRuntimeService().signalEventReceivedAsync(BizFlowUtil.getSignalEvent("AuditFlow", called, "wf_testbill"),
                definition(called).getVersion(), variables);
    }

    @Test
    void aCallInACalledProcessWhoseCallActivityHasItsCallersIdCallsTheProcessItNamesAndTheBillEndsThroughAllLevels() {
        callerVersion(); // jobchild deployed, the inner process
        // Format of a person participant; with it jobmiddle's audit goes to 7 and its audit2 to 8.
        String person = "\"participant\":{\"participant\":[{\"type\":\"person\",\"value\":\"%s\"}]},";
        deploy("jobmiddle", caller("jobmiddle", MOBILE + String.format(person, 7), "jobchild", MOBILE + String.format(person, 8)), null);
        // jobtop calls jobmiddle, which calls jobchild: this address job starts jobmiddle, whose
        // audit 7 agrees next, and the second starts jobchild from jobmiddle's own call activity.
        calledProcessStarted("9670", startedToItsCallActivity("9670", "jobtop", deploy("jobtop", caller("jobtop", MOBILE, "jobmiddle", MOBILE), null)));
        engine.getTaskService().complete(task("9670").getId(), 7L, null);
        calledProcessStarted("9670", rows("wf_timerjob", "jobhandlerconfiguration", "9670").get(0));
        assertEquals("childaudit", task("9670").getTaskDefinitionKey());
        // 10 handles childaudit, then 8 handles jobmiddle's audit2 and jobtop's audit2 in turn,
        // each end passing control up one level.
        for (long user : new long[] {10, 8, 8}) {
            engine.getTaskService().complete(task("9670").getId(), user, null);
        }
        assertTrue(rows("wf_execution", "id", "9670").isEmpty());
        // All three instances of the bill, one per level, have an end time.
        assertEquals(3, rows("wf_hiprocinst", "endtime", "9670").stream().filter(p -> p.getDate("endtime") != null).count());
    }

    @Test
    void aCallActivityAddressesItsCalledProcessWhichOnceStartedIsLinkedAndLetsTheCallerGoOnWhenItEnds() {
        DynamicObject address = callerAtItsCallActivity("2215");
        assertEquals(AddressProcessJobHandler.TYPE, address.getString("jobhandlertype"));
        assertTrue(address.getString("exceptionmessage").contains("许可"));

        calledProcessStarted("2215", address);
        Long child = task("2215").getProcessInstanceId();
        // The caller's activity history for CallActivity1 records the child instance, the one that
        // now owns the bill's only task.
        assertEquals(child, QueryServiceHelper.queryOne("wf_hiactinst", "calledprocessinstanceid", new QFilter[] {
            new QFilter("businesskey", "=", "2215"), new QFilter("activityid", "=", "CallActivity1")}).getLong("calledprocessinstanceid"));
        // 10 handling childaudit ends the child, and the caller moves on to audit2.
        engine.getTaskService().complete(task("2215").getId(), 10L, null);
        assertEquals("audit2", task("2215").getTaskDefinitionKey());
    }

    /** The history the entity manager makes of a called process names the caller's process instance as its parent. */
    @Test
    void theHistoryOfACalledProcessNamesTheCallersInstanceAsItsParent() {
        calledProcessStarted("9796", callerAtItsCallActivity("9796"));
        Long child = task("9796").getProcessInstanceId();
        // The history row whose superprocessinstanceid reads 0 is the top-level caller.
        Long caller = rows("wf_hiprocinst", "id,superprocessinstanceid", "9796").stream()
                .filter(p -> p.getLong("superprocessinstanceid") == 0L).findFirst().get().getLong("id");
        // Builds a fresh history entity from the child's execution inside a command context and
        // checks the parent it takes.
        assertEquals(caller, EngineRunSupport.executor().execute(cc -> cc.getHistoricProcessInstanceEntityManager()
                .create(cc.getExecutionEntityManager().findById(child)).getSuperProcessInstanceId()));
    }

    @Test
    void theCallersApprovalRecordKeepsItsCallActivityWithTheLinkToTheCalledProcessOnceItEnds() {
        calledProcessStarted("2241", callerAtItsCallActivity("2241"));
        Long child = task("2241").getProcessInstanceId();
        engine.getTaskService().complete(task("2241").getId(), 10L, null);
        // Flattens the record's groups to their items and keeps the call activity ones: exactly
        // one, linked by the child's instance id as a string.
        assertEquals(List.of(String.valueOf(child)), service.getAllApprovalRecord("2241").stream()
                .flatMap(group -> group.getChildren().stream()).map(ApprovalRecordItem.class::cast)
                .filter(ApprovalRecordItem::isCallActivity).map(ApprovalRecordItem::getProcInstId).toList());
    }

    @Test
    void onceTheCallerAndItsCalledProcessHaveEndedTheBillsProcessIsTheCaller() {
        calledProcessStarted("2291", callerAtItsCallActivity("2291"));
        engine.getTaskService().complete(task("2291").getId(), 10L, null);
        // After the child ends the task at audit2 belongs to the caller, whose id is taken from it
        // before 8 ends the process.
        Long caller = task("2291").getProcessInstanceId();
        engine.getTaskService().complete(task("2291").getId(), 8L, null);
        assertEquals(caller, engine.getRuntimeService().getProcInstIdByBusKey("2291"));
    }

    @Test
    void theInstanceListsJumpFromAWaitingCallActivityEndsItsCalledProcessAndGoesOn() {
        calledProcessStarted("2216", callerAtItsCallActivity("2216"));
        Long caller = rows("wf_hiprocinst", "id,superprocessinstanceid", "2216").stream()
                .filter(p -> p.getLong("superprocessinstanceid") == 0L).findFirst().get().getLong("id");

        // Jumping the caller from CallActivity1 to audit2 ends the waiting child; the child's
        // history row, found by its parent id, gets end type 40.
        engine.getManagementService().jumpToNode(caller, "audit2", "CallActivity1");
        assertEquals("audit2", task("2216").getTaskDefinitionKey());
        assertEquals("40", rows("wf_hiprocinst", "endtype,superprocessinstanceid", "2216").stream()
                .filter(p -> caller.equals(p.getLong("superprocessinstanceid"))).findFirst().get().getString("endtype"));
    }

    @Test
    void theBillsWithdrawWhileItsCalledProcessRunsIsTheCallersAndRefusedOnceItsTaskIsHandled() {
        calledProcessStarted("2218", callerAtItsCallActivity("2218"));
        // The bill's withdraw while the child runs acts on the caller, whose audit task was
        // already handled, so it is refused with a KDException.
        KDException refused = assertThrows(KDException.class,
                () -> service.withdraw(BusinessDataServiceHelper.loadSingle(2218L, "wf_testbill"), "unsubmit"));
        assertTrue(refused.getMessage().contains("后续任务已处理"));
        // The refused withdraw leaves the child running: 10 still ends it, and the caller goes on
        // to audit2.
        engine.getTaskService().complete(task("2218").getId(), 10L, null);
        assertEquals("audit2", task("2218").getTaskDefinitionKey());
    }

    @Test
    void aWithdrawAcrossAWaitingCallActivityEndsItsCalledProcessAndTakesTheCallerBackToWhereItWas() {
        // 7 withdraws his task while the called process runs untouched: audit is his again
        calledProcessStarted("2231", callerAtItsCallActivity("2231"));
        // Withdraws 7's latest handled task on the bill; the caller is back at audit, and the
        // child, the history row with a parent, ends with end type 20.
        engine.getTaskService().withdrawTask(engine.getTaskService().getLatestHiTaskIdByBusinessKeyAndUserId("2231", 7L), null, 7L);
        assertEquals("audit", task("2231").getTaskDefinitionKey());
        assertEquals("20", rows("wf_hiprocinst", "endtype,superprocessinstanceid", "2231").stream()
                .filter(p -> p.getLong("superprocessinstanceid") != 0L).findFirst().get().getString("endtype"));

        // a bill that starts at its call activity is withdrawn whole: both instances end withdrawn
        String version = deploy("jobstartcaller", startingAtItsCallActivity("jobstartcaller", "CallActivity1", "jobchild"), null);
        SaveServiceHelper.save(new DynamicObject[] {row("wf_testbill", 2232L, "billno", "JB-2232")});
        // The bill's only timer job is the address job of the call activity it starts at.
        service.startProcessInstanceByKeyAndVersion("2232", "jobstartcaller", version, participants());
        calledProcessStarted("2232", rows("wf_timerjob", "jobhandlerconfiguration", "2232").get(0));
        // Withdrawing the bill ends both the caller and the child, each history row with end type
        // 20.
        service.withdraw(BusinessDataServiceHelper.loadSingle(2232L, "wf_testbill"), "unsubmit");
        assertEquals("[20, 20]", rows("wf_hiprocinst", "endtype", "2232").stream().map(p -> p.getString("endtype")).toList().toString());
    }

    /** start -> the call activity (callId) calling the process called -> audit2 (8) -> end. */
    private static String startingAtItsCallActivity(String key, String callId, String called) {
        // Past the call activity the flow ids match model's, with audit2 built by node without
        // settings, so participants() gives it to 8.
        return "{\"resourceId\":\"s\",\"stencil\":{\"id\":\"BPMNDiagram\"},\"properties\":{\"process_id\":\"" + key + "\"},"
                + "\"childShapes\":[{\"resourceId\":\"StartSignalEvent1\",\"stencil\":{\"id\":\"StartSignalEvent\"},\"properties\":{},"
                + "\"outgoing\":[{\"resourceId\":\"f1\"}]},{\"resourceId\":\"f1\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},"
                + "\"target\":{\"resourceId\":\"" + callId + "\"}},{\"resourceId\":\"" + callId + "\",\"stencil\":{\"id\":\"CallActivity\"},"
                + "\"properties\":{\"calledway\":\"bindByProdefId\",\"callProcessNumber\":\"" + called + "\"},\"outgoing\":[{\"resourceId\":\"fc\"}]},"
                + "{\"resourceId\":\"fc\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"audit2\"}},"
                + node("audit2", "", "f3") + "{\"resourceId\":\"f3\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},"
                + "\"target\":{\"resourceId\":\"end\"}},{\"resourceId\":\"end\",\"stencil\":{\"id\":\"EndNoneEvent\"},\"properties\":{}}]}";
    }

    /**
     * A caller force terminated from the instance list while the process its called process called waits at its task
     * ends both processes below it, terminated, with no task or execution left.
     */
    @Test
    void aCallerForceTerminatedEndsTheProcessesItCalledAtEveryDepth() {
        // Ensures jobchild is deployed; jobendtop calls jobendmiddle, which calls jobchild, each
        // at its start.
        callerVersion();
        deploy("jobendmiddle", startingAtItsCallActivity("jobendmiddle", "CallActivity2", "jobchild"), null);
        String version = deploy("jobendtop", startingAtItsCallActivity("jobendtop", "CallActivity1", "jobendmiddle"), null);
        SaveServiceHelper.save(new DynamicObject[] {row("wf_testbill", 9650L, "billno", "JB-9650")});
        service.startProcessInstanceByKeyAndVersion("9650", "jobendtop", version, participants());
        // Each call takes the bill's first timer job: first jobendtop's address job, starting
        // jobendmiddle, then jobendmiddle's, starting jobchild; calledProcessStarted deletes each
        // before its signal.
        calledProcessStarted("9650", rows("wf_timerjob", "jobhandlerconfiguration", "9650").get(0));
        calledProcessStarted("9650", rows("wf_timerjob", "jobhandlerconfiguration", "9650").get(0));
        assertEquals("childaudit", task("9650").getTaskDefinitionKey());
        // Force terminates only the top instance, the history row without a parent; the two below
        // end with it.
        engine.getManagementService().abandonProInstance(rows("wf_hiprocinst", "id,superprocessinstanceid", "9650").stream()
                .filter(p -> p.getLong("superprocessinstanceid") == 0L).findFirst().get().getLong("id"));
        assertEquals("[40, 40, 40]", rows("wf_hiprocinst", "endtype", "9650").stream().map(p -> p.getString("endtype")).toList().toString());
        assertTrue(rows("wf_task", "id", "9650").isEmpty());
        assertTrue(rows("wf_execution", "id", "9650").isEmpty());
    }

    @Test
    void aBillWaitingAtItsCallActivityHasItAsItsStatus() {
        DynamicObject address = callerAtItsCallActivity("2233");
        // Before the child starts, the bill's status is the call activity, under the name Sub flow
        // that caller gives it.
        assertEquals("Sub flow", engine.getRuntimeService().getBizProcessStatus(new String[] {"2233"}).get("2233").get(0).getNodeName());
        calledProcessStarted("2233", address);
        // Once the child runs, the status lists childaudit alone, not the caller's node as well.
        assertEquals("[childaudit]", engine.getRuntimeService().getBizProcessStatus(new String[] {"2233"}).get("2233").stream()
                .map(BizProcessStatus::getNodeName).toList().toString());
    }

    @Test
    void aJobOfTheCalledProcessFailingToTheEndSuspendsTheCallerTooWhichGoesOnActiveOnceTheRevokedCalledProcessEnds() {
        DynamicObject address = callerAtItsCallActivity("2217");
        // Blocks the child's task, so the child's job entering childaudit fails and the two due
        // acquisitions make it a dead letter.
        DB.execute(DBRoute.workflow, "ALTER TABLE t_wf_task ADD CONSTRAINT called_enter_block CHECK (fbusinesskey <> '2217')");
        calledProcessStarted("2217", address);
        acquireJobsDueNow("2217");
        acquireJobsDueNow("2217");
        DB.execute(DBRoute.workflow, "ALTER TABLE t_wf_task DROP CONSTRAINT called_enter_block");
        // Every execution of the bill, caller and child alike, has suspension state 2.
        for (DynamicObject instance : rows("wf_execution", "suspensionstate", "2217")) {
            assertEquals("2", instance.getString("suspensionstate"));
        }
        // The dead letter names the child instance; revoking it runs the job again, now storing
        // childaudit's task.
        service.revokeSuspendProcessInstancesByIds(rows("wf_deadletterjob", "processinstanceid", "2217").get(0).getLong("processinstanceid"));
        engine.getTaskService().complete(task("2217").getId(), 10L, null);
        assertEquals("audit2", task("2217").getTaskDefinitionKey());
        // Once the child ends, every remaining execution, the caller's, reads suspension state 1.
        for (DynamicObject caller : rows("wf_execution", "suspensionstate", "2217")) {
            assertEquals("1", caller.getString("suspensionstate"));
        }
    }

    /** A caller suspended by hand while its called process runs stays suspended when that process ends; the revoke takes it on. */
    @Test
    void aCallerSuspendedByHandStaysSuspendedWhenItsCalledProcessEndsAndGoesOnOnceRevoked() {
        DynamicObject address = callerAtItsCallActivity("9871");
        // Before the child starts, the bill's only execution row is the caller's.
        Long caller = rows("wf_execution", "processinstanceid", "9871").get(0).getLong("processinstanceid");
        calledProcessStarted("9871", address);
        service.suspendProcessInstanceByProcessInstanceId(caller);
        // The child ends, but the caller, suspended by hand, takes no step: no task, and its state
        // still 2.
        engine.getTaskService().complete(task("9871").getId(), 10L, null);
        assertTrue(rows("wf_task", "id", "9871").isEmpty());
        assertEquals("2", rows("wf_execution", "suspensionstate", "9871").get(0).getString("suspensionstate"));
        // Revoking the hand suspension lets the caller leave the call activity for audit2.
        service.revokeSuspendProcessInstancesByIds(caller);
        assertEquals("audit2", task("9871").getTaskDefinitionKey());
    }

    /** A caller suspended by hand once its called process's error hold was revoked stays suspended when that process ends. */
    @Test
    void aCallerSuspendedByHandAfterItsCalledProcesssErrorHoldWasRevokedStaysSuspendedWhenThatProcessEnds() {
        DynamicObject address = callerAtItsCallActivity("9911");
        Long caller = rows("wf_execution", "processinstanceid", "9911").get(0).getLong("processinstanceid");
        // The same error hold as for bill 2217: the child's entry job fails until it is a dead
        // letter.
        DB.execute(DBRoute.workflow, "ALTER TABLE t_wf_task ADD CONSTRAINT called_enter_9911 CHECK (fbusinesskey <> '9911')");
        calledProcessStarted("9911", address);
        acquireJobsDueNow("9911");
        acquireJobsDueNow("9911");
        DB.execute(DBRoute.workflow, "ALTER TABLE t_wf_task DROP CONSTRAINT called_enter_9911");
        // The child's hold is revoked first, then the caller's, before the caller is suspended by
        // hand.
        service.revokeSuspendProcessInstancesByIds(rows("wf_deadletterjob", "processinstanceid", "9911").get(0).getLong("processinstanceid"));
        service.revokeSuspendProcessInstancesByIds(caller);
        service.suspendProcessInstanceByProcessInstanceId(caller);
        engine.getTaskService().complete(task("9911").getId(), 10L, null);
        // The hand suspension survives the child's end even though the caller had been held by the
        // error before.
        assertEquals("2", rows("wf_execution", "suspensionstate", "9911").get(0).getString("suspensionstate"));
        service.revokeSuspendProcessInstancesByIds(caller);
        assertEquals("audit2", task("9911").getTaskDefinitionKey());
    }

    /** A caller held by hand at its call activity after its called process ended has that node, suspended, as its status. */
    @Test
    void aCallerHeldByHandAtItsCallActivityAfterItsCalledProcessEndedHasItAsItsSuspendedStatus() {
        calledProcessStarted("9912", callerAtItsCallActivity("9912"));
        service.suspendProcessInstanceByProcessInstanceId(rows("wf_execution", "processinstanceid", "9912").get(0).getLong("processinstanceid"));
        engine.getTaskService().complete(task("9912").getId(), 10L, null);
        // getOrDefault gives an empty list when the bill has no status entry, failing the
        // comparison instead of throwing; each status is written as its node name and its status
        // value.
        assertEquals("[Sub flow 2]", engine.getRuntimeService().getBizProcessStatus(new String[] {"9912"}).getOrDefault("9912", List.of())
                .stream().map(status -> status.getNodeName() + " " + status.getStatus()).toList().toString());
    }

    /**
     * A caller held by hand at its call activity after its called process ended, taken back to audit by the confirmed
     * jump, is no longer held by hand: once its next called process, held by its failing job, is revoked and ends, it goes on.
     */
    @Test
    void aCallerJumpedOnByTheConfirmedJumpFromItsHoldByHandGoesOnWhenItsNextCalledProcessEndsAfterItsErrorHold() {
        calledProcessStarted("9950", callerAtItsCallActivity("9950"));
        Long caller = rows("wf_hiprocinst", "id,superprocessinstanceid", "9950").stream()
                .filter(p -> p.getLong("superprocessinstanceid") == 0L).findFirst().get().getLong("id");
        service.suspendProcessInstanceByProcessInstanceId(caller);
        engine.getTaskService().complete(task("9950").getId(), 10L, null);
        // The true flag confirms the jump from CallActivity1 back to audit, which the following
        // steps need to go on once the next child ends.
        engine.getManagementService().jumpToNode(caller, "audit", true, "CallActivity1");
        // 7 agrees on audit again, so the caller reaches CallActivity1 anew and schedules a new
        // address job, the one read two lines on.
        engine.getTaskService().complete(task("9950").getId(), 7L, null);
        DB.execute(DBRoute.workflow, "ALTER TABLE t_wf_task ADD CONSTRAINT called_enter_9950 CHECK (fbusinesskey <> '9950')");
        calledProcessStarted("9950", rows("wf_timerjob", "jobhandlerconfiguration", "9950").get(0));
        acquireJobsDueNow("9950");
        acquireJobsDueNow("9950");
        DB.execute(DBRoute.workflow, "ALTER TABLE t_wf_task DROP CONSTRAINT called_enter_9950");
        // Revoking the child's hold lets childaudit's task be stored; 10's handling ends the child
        // and the caller goes on to audit2.
        service.revokeSuspendProcessInstancesByIds(rows("wf_deadletterjob", "processinstanceid", "9950").get(0).getLong("processinstanceid"));
        engine.getTaskService().complete(task("9950").getId(), 10L, null);
        assertEquals("audit2", task("9950").getTaskDefinitionKey());
    }

    /** Its address job refused until it is a dead letter: the caller is held at its call activity; the caller's id. */
    private static Long callerHeldOnItsAddressJob(String businessKey) {
        // The address job is refused at the licence check on every run, so the two due
        // acquisitions after the first refusal make it a dead letter.
        callerAtItsCallActivity(businessKey);
        acquireJobsDueNow(businessKey);
        acquireJobsDueNow(businessKey);
        return rows("wf_execution", "processinstanceid", businessKey).get(0).getLong("processinstanceid");
    }

    @Test
    void aCallerHeldOnItsAddressJobJumpsOrIsForceTerminatedWithNothingCalled() {
        // The confirmed jump takes the held caller from CallActivity1 to audit2, leaving no
        // address job to start the called process.
        engine.getManagementService().jumpToNode(callerHeldOnItsAddressJob("2261"), "audit2", true, "CallActivity1");
        assertEquals("audit2", task("2261").getTaskDefinitionKey());
        assertTrue(rows("wf_timerjob", "id", "2261").isEmpty());
        // Force terminating another held caller removes its executions, and its history ends with
        // end type 40.
        engine.getManagementService().abandonProInstance(callerHeldOnItsAddressJob("2262"));
        assertTrue(rows("wf_execution", "id", "2262").isEmpty());
        assertEquals("40", rows("wf_hiprocinst", "endtype", "2262").get(0).getString("endtype"));
    }

    @Test
    void aCallerWhoseAddressJobWaitsForItsRetryIsForceTerminatedWithNothingLeftToRun() {
        // The address job still waits for its retry when the caller is force terminated, and it is
        // removed with the caller.
        callerAtItsCallActivity("2263");
        engine.getManagementService().abandonProInstance(rows("wf_execution", "processinstanceid", "2263").get(0).getLong("processinstanceid"));
        assertEquals("40", rows("wf_hiprocinst", "endtype", "2263").get(0).getString("endtype"));
        assertTrue(rows("wf_timerjob", "id", "2263").isEmpty());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> alarm(String businessKey) {
        DynamicObject alarm = QueryServiceHelper.queryOne("wf_job", "jobhandlerconfiguration", new QFilter[] {
            new QFilter("businesskey", "=", businessKey), new QFilter("entitynumber", "=", "wf_deadletterjob")});
        return SerializationUtils.fromJsonString((String) SerializationUtils.fromJsonString(
                alarm.getString("jobhandlerconfiguration"), Map.class).get("model"), Map.class);
    }

    @Test
    @SuppressWarnings("unchecked")
    void aDeadLetterAlarmsTheAdministratorsOfItsDefinitionsOrgOnly() {
        callerAtItsCallActivity("2264");
        // the caller's definition is of org 2270, which 10 administers; 11 administers another org only
        DB.execute(DBRoute.workflow, "UPDATE t_wf_procdef SET forgunitid = ? WHERE fkey = ?", new Object[] {2270L, "jobcaller"});
        for (long[] userOrg : new long[][] {{10L, 2270L}, {11L, 2271L}}) {
            // Administrator rows 2274 and 2275 (2264 plus the user id), each with one org entry:
            // 10 for org 2270, 11 for org 2271.
            DynamicObject admin = row("wf_administrator", 2264L + userOrg[0], "userid", userOrg[0]);
            admin.getDynamicObjectCollection("orgentry").addNew().set("orgid", userOrg[1]);
            SaveServiceHelper.save(new DynamicObject[] {admin});
        }
        // Two due acquisitions after the first refusal make the address job a dead letter, which
        // raises the alarm.
        acquireJobsDueNow("2264");
        acquireJobsDueNow("2264");
        // Only 10, administrator of the definition's org, receives it.
        assertEquals("[10]", String.valueOf(alarm("2264").get("userIds")));
        // The zh_CN message quotes the bill number JB-2264, the bill name from the setup and Sub
        // flow, the call activity where the bill is held.
        assertEquals("主题为【单据编号：JB-2264】的【Job bill】，在【Sub flow】已挂起，请及时处理。",
                ((Map<String, Object>) alarm("2264").get("messageContent")).get("zh_CN"));
        // a bill of the same definition whose job entering audit fails
        DB.execute(DBRoute.workflow, "ALTER TABLE t_wf_task ADD CONSTRAINT alarm_enter_block CHECK (fbusinesskey <> '2265')");
        SaveServiceHelper.save(new DynamicObject[] {row("wf_testbill", 2265L, "billno", "JB-2265")});
        // Reads the field directly, set by callerAtItsCallActivity above.
        service.startProcessInstanceByKeyAndVersion("2265", "jobcaller", callerVersion, participants());
        acquireJobsDueNow("2265");
        acquireJobsDueNow("2265");
        DB.execute(DBRoute.workflow, "ALTER TABLE t_wf_task DROP CONSTRAINT alarm_enter_block");
        // Here the held node is audit, and the message names it instead of the call activity.
        assertEquals("主题为【单据编号：JB-2265】的【Job bill】，在【audit】已挂起，请及时处理。",
                ((Map<String, Object>) alarm("2265").get("messageContent")).get("zh_CN"));
    }

    /** Audit's task cannot be stored: entering the node fails until its job is a dead letter; the instance's id. */
    private static Long heldOnADeadLetterOfEnteringAudit(String businessKey, String key) {
        // Deploys the key with the mobile processing page on audit; the constraint refuses audit's
        // task for this bill only and is dropped once the two due acquisitions have made the entry
        // job a dead letter.
        String version = deploy(key, model(key, "\"processingmobilepage\":\"wf_approvalpagemobile_bac\","), null);
        DB.execute(DBRoute.workflow, "ALTER TABLE t_wf_task ADD CONSTRAINT job_enter_block CHECK (fbusinesskey <> '" + businessKey + "')");
        service.startProcessInstanceByKeyAndVersion(businessKey, key, version, participants());
        acquireJobsDueNow(businessKey);
        acquireJobsDueNow(businessKey);
        DB.execute(DBRoute.workflow, "ALTER TABLE t_wf_task DROP CONSTRAINT job_enter_block");
        // The bill's first execution row gives the process instance id the callers act on.
        return rows("wf_execution", "processinstanceid", businessKey).get(0).getLong("processinstanceid");
    }

    /** The bill's instance, suspended on its dead letter, is force terminated: nothing of it runs on and its history ends so. */
    private static void forceTerminatedOnItsDeadLetterEnds(String businessKey) {
        // Read before terminating, since the execution rows are gone afterwards.
        DynamicObject instance = rows("wf_execution", "processinstanceid,suspensionstate", businessKey).get(0);
        assertEquals("2", instance.getString("suspensionstate"));

        // Force termination must clear the bill's tasks, executions and dead letter job and end
        // its history row with end type 40.
        engine.getManagementService().abandonProInstance(instance.getLong("processinstanceid"));
        assertTrue(rows("wf_task", "id", businessKey).isEmpty());
        assertTrue(rows("wf_execution", "id", businessKey).isEmpty());
        assertTrue(rows("wf_deadletterjob", "id", businessKey).isEmpty());
        assertEquals("40", rows("wf_hiprocinst", "endtype", businessKey).get(0).getString("endtype"));
    }

    @Test
    void anExpiredTaskIsSkippedAsItsNodeTimeLimitSays() {
        // The limit's control runs the skipExpire operation after a duration of 0 minutes.
        String expire = "\"expiremodel\":{\"expirebtn\":true,\"expiretime\":\"1\",\"expiretype\":\"fixedValue\",\"timeunit\":\"m\","
                + "\"timecontrols\":[{\"controltype\":\"afterDuration\",\"timetype\":\"minute\",\"duration\":0,"
                + "\"operation\":{\"operationnumber\":\"skipExpire\"}}]},";
        String version = deploy("jobexpire", model("jobexpire", expire), null);
        service.startProcessInstanceByKeyAndVersion("2204", "jobexpire", version, participants());
        // Reaching audit schedules an expire-model timer job for the bill.
        assertEquals(ExpireModelJobHandler.TYPE, rows("wf_timerjob", "jobhandlertype", "2204").get(0).getString("jobhandlertype"));

        // Made due now, the job skips audit, and the bill moves to audit2.
        acquireJobsDueNow("2204");
        assertEquals("audit2", rows("wf_task", "taskdefinitionkey", "2204").get(0).getString("taskdefinitionkey"));
    }

    /** On the work calendar a node's time limit counts working minutes only: the lunch break and the night are passed over. */
    @Test
    void aTimeLimitOnTheWorkCalendarEndsInWorkingHours() {
        // Spans 08:30-12:00 and 13:30-18:00 give 210 and 270 working minutes, 480 in all, the last
        // argument. From 17:00, 300 minutes are 60 to 18:00, then 210 the next morning and 30
        // after 13:30, ending at 14:00; from 12:30 in the break, 120 minutes run 13:30 to 15:30;
        // from 19:00, 400 minutes start at 08:30 the next day, 210 to noon and 190 from 13:30,
        // ending at 16:40.
        String hours = "08:30-12:00,13:30-18:00";
        // one hour today and four the next day, past its lunch break
        assertEquals("2026-03-03 14:00:00", WorkCalendarUtil.getWorkExpireTime("2026-03-02 17:00:00", 300, new ArrayList<>(), hours, 480));
        // started in the lunch break, two hours from 1:30 pm
        assertEquals("2026-03-02 15:30:00", WorkCalendarUtil.getWorkExpireTime("2026-03-02 12:30:00", 120, new ArrayList<>(), hours, 480));
        // started after work, past midnight: from 8:30 am the next day
        assertEquals("2026-03-03 16:40:00", WorkCalendarUtil.getWorkExpireTime("2026-03-02 19:00:00", 400, new ArrayList<>(), hours, 480));
    }

    /** A time limit on the work calendar starts and runs on its working days only: the days of rest it marks are passed over. */
    @Test
    void aTimeLimitOnTheWorkCalendarPassesOverItsDaysOfRest() throws Exception {
        // Starts today; the loop moves it on one day per date row, so it ends three days on.
        Calendar day = Calendar.getInstance();
        // A work calendar of the root org, with date rows 40322 to 40324 for today and the next
        // two days, each of datetype 1.
        List<DynamicObject> calendar = new ArrayList<>(List.of(row("bd_workcalendar", 40321L, "org", OrgUnitServiceHelper.getRootOrgId())));
        for (int i = 0; i < 3; i++, day.add(Calendar.DATE, 1)) {
            calendar.add(row("bd_workcalendardate", 40322L + i, "calendar", 40321L, "day", (long) i, "datetype", 1L, "workdate",
                    new SimpleDateFormat("yyyy-MM-dd").parse(new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()))));
        }
        // Moves on past a weekend, so day becomes the first weekday after the three stored dates;
        // the assertion expects the limit to start there, passing over those dates.
        while (day.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            day.add(Calendar.DATE, 1);
        }
        SaveServiceHelper.save(calendar.toArray(new DynamicObject[0]));
        // Two hours from 08:30 give 10:30. In the second call the two listed dates are passed
        // over, so 60 minutes up to 18:00 and 60 from 08:30 on the next working day give 09:30.
        // The finally block removes the calendar's dates and then the calendar even when an
        // assertion fails.
        try {
            // two working hours from the first working day's start
            assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()) + " 10:30",
                    new SimpleDateFormat("yyyy-MM-dd HH:mm").format(WorkCalendarUtil.getCalculationWorkCalendar("hour", "2")));
            // one hour on Friday and one from the next working day's start, past the weekend
            assertEquals("2026-03-09 09:30:00", WorkCalendarUtil.getWorkExpireTime("2026-03-06 17:00:00", 120,
                    new ArrayList<>(List.of("2026-03-07", "2026-03-08")), "08:30-12:00,13:30-18:00", 480));
        } finally {
            DB.execute(DBRoute.workflow, "DELETE FROM t_bd_workcalendardate WHERE fcalendar = ?", new Object[] {40321L});
            DB.execute(DBRoute.workflow, "DELETE FROM t_bd_workcalendar WHERE fid = ?", new Object[] {40321L});
        }
    }

    @Test
    void anExpiredTaskIsApprovedAsItsNodeTimeLimitSaysAndItsActivityIsRecordedSo() {
        // audit offers Consent as its approve decision; the expire control's autoAuditExpire
        // operation takes that decision with its own opinion, its config a JSON string escaped
        // inside the model string.
        String expire = "\"decisionoptions\":[{\"number\":\"Consent\",\"name\":\"Agree\",\"audittype\":\"approve\"}],"
                + "\"autoaudit\":{\"autodecisionwhenmatch\":\"Consent\"},\"expiremodel\":{\"expirebtn\":true,\"expiretime\":\"1\","
                + "\"expiretype\":\"fixedValue\",\"timeunit\":\"m\",\"timecontrols\":[{\"controltype\":\"afterDuration\",\"timetype\":\"minute\","
                + "\"duration\":0,\"operation\":{\"operationnumber\":\"autoAuditExpire\",\"config\":\"{\\\"autoDecisionWhenMatch\\\":\\\"Consent\\\","
                + "\\\"autoOpinionWhenMatch\\\":\\\"late\\\"}\"}}]},";
        String version = deploy("jobexpireauto", model("jobexpireauto", expire), null);
        service.startProcessInstanceByKeyAndVersion("2210", "jobexpireauto", version, participants());
        // The due expire job agrees on audit, so the bill moves to audit2 and audit's activity
        // history records the execution type byExpireAuto.
        acquireJobsDueNow("2210");
        assertEquals("audit2", rows("wf_task", "taskdefinitionkey", "2210").get(0).getString("taskdefinitionkey"));
        assertEquals("byExpireAuto", QueryServiceHelper.queryOne("wf_hiactinst", "executiontype", new QFilter[] {
            new QFilter("businesskey", "=", "2210"), new QFilter("activityid", "=", "audit")}).getString("executiontype"));
    }

    /** audit (7) -> a wait node with the timing model the designer's wait plugin writes -> audit2 (8); the bill started, its task returned. */
    private static TaskEntity startedBeforeAWaitNode(String businessKey, String key, String timingModel) {
        // Deploys the key only once, with wait placed between audit and audit2 by replacing f2's
        // target; later calls with the same key reuse that definition whatever timingModel they
        // pass.
        if (definition(key) == null) {
            deploy(key, model(key, "\"processingmobilepage\":\"wf_approvalpagemobile_bac\",").replace("\"target\":{\"resourceId\":\"audit2\"}},",
                    "\"target\":{\"resourceId\":\"wait\"}},{\"resourceId\":\"wait\",\"stencil\":{\"id\":\"WaitTask\"},\"properties\":{\"timingModel\":"
                    + timingModel + "},\"outgoing\":[{\"resourceId\":\"fw\"}]},{\"resourceId\":\"fw\",\"stencil\":{\"id\":\"SequenceFlow\"},"
                    + "\"properties\":{},\"target\":{\"resourceId\":\"audit2\"}},"), null);
        }
        // Each call saves its own bill and starts it at the definition's version; the returned
        // task is audit's, for 7.
        SaveServiceHelper.save(new DynamicObject[] {row("wf_testbill", Long.valueOf(businessKey), "billno", "JB-" + businessKey)});
        service.startProcessInstanceByKeyAndVersion(businessKey, key, definition(key).getVersion(), participants());
        return task(businessKey);
    }

    @Test
    void aDelayWaitNodeHoldsTheBillUntilItsTimerIsDue() {
        engine.getTaskService().complete(startedBeforeAWaitNode("2271", "jobdelay",
                "{\"type\":\"delay\",\"duration\":\"5\",\"calendarUnit\":13}").getId(), 7L, null);
        // 7 agreeing on audit brings the bill to the delay wait node, which schedules a
        // timing-model timer job; made due, it moves the bill to audit2.
        assertEquals(TimingModelJobHandler.TYPE, rows("wf_timerjob", "jobhandlertype", "2271").get(0).getString("jobhandlertype"));
        acquireJobsDueNow("2271");
        assertEquals("audit2", task("2271").getTaskDefinitionKey());
    }

    /** The event, sent by its number to the bill's execution, moves on a bill waiting at the node, and one sent before is taken there. */
    @Test
    void anEventWaitNodeTakesItsEventSentWhileItWaitsOrBeforeItIsReached() {
        String event = "{\"type\":\"event\",\"event\":\"evt1\"}";
        // Both bills start at audit; the early one is sent evt1 while still there.
        TaskEntity waiting = startedBeforeAWaitNode("2272", "jobevent", event);
        TaskEntity early = startedBeforeAWaitNode("2273", "jobevent", event);
        evt1Sent(early);
        // Completing early's audit brings it to the wait node, where the kept event takes it
        // straight on to audit2.
        engine.getTaskService().complete(early.getId(), 7L, null);
        // waiting reaches the node with no event yet, so it has no task until evt1 is sent.
        engine.getTaskService().complete(waiting.getId(), 7L, null);
        assertEquals("audit2", task("2273").getTaskDefinitionKey());
        assertTrue(rows("wf_task", "id", "2272").isEmpty());
        evt1Sent(waiting);
        assertEquals("audit2", task("2272").getTaskDefinitionKey());
    }

    /** A bill force terminated at a wait node, or jumped out of it, leaves no timer or subscription there: a later event parks. */
    @Test
    void aWaitNodeLeftByAForceTerminateOrAJumpKeepsNoTimerOrSubscription() {
        // Each row: the bill to force terminate, the bill to jump, the definition key and its
        // timing model, so the event wait and the delay wait are checked alike.
        String[][] waits = {{"2274", "2275", "jobevent", "{\"type\":\"event\",\"event\":\"evt1\"}"},
            {"2276", "2277", "jobdelay", "{\"type\":\"delay\",\"duration\":\"5\",\"calendarUnit\":13}"}};
        for (String[] wait : waits) {
            TaskEntity terminated = startedBeforeAWaitNode(wait[0], wait[2], wait[3]);
            TaskEntity jumped = startedBeforeAWaitNode(wait[1], wait[2], wait[3]);
            engine.getTaskService().complete(terminated.getId(), 7L, null);
            engine.getTaskService().complete(jumped.getId(), 7L, null);
            // The first bill is force terminated at the wait node and the second jumped back from
            // wait to audit.
            engine.getManagementService().abandonProInstance(terminated.getProcessInstanceId());
            engine.getManagementService().jumpToNode(jumped.getProcessInstanceId(), "audit", "wait");
            // evt1 goes to the terminated bill's execution, which has no subscription left to take
            // it.
            evt1Sent(terminated);
            for (String bill : new String[] {wait[0], wait[1]}) {
                // Neither bill keeps a timer job or event subscription, even the jumped one, now
                // at audit.
                assertTrue(rows("wf_timerjob", "id", bill).isEmpty() && rows("wf_eventsubscription", "id", bill).isEmpty());
            }
        }
    }

    /** A bill suspended at a wait node is moved by neither its timer falling due nor its event, whose jobs wait suspended until the revoke. */
    @Test
    void aBillSuspendedAtAWaitNodeGoesOnByItsTimerOrItsEventOnlyOnceRevoked() {
        TaskEntity timed = startedBeforeAWaitNode("9780", "jobdelay", "{\"type\":\"delay\",\"duration\":\"5\",\"calendarUnit\":13}");
        TaskEntity evented = startedBeforeAWaitNode("9781", "jobevent", "{\"type\":\"event\",\"event\":\"evt1\"}");
        for (TaskEntity waiting : new TaskEntity[] {timed, evented}) {
            engine.getTaskService().complete(waiting.getId(), 7L, null);
            // Each bill reaches its wait node and is then suspended.
            service.suspendProcessInstanceByProcessInstanceId(waiting.getProcessInstanceId());
        }
        // Neither the due timer nor evt1 moves a suspended bill; both jobs are held as suspended
        // jobs of their handler types.
        acquireJobsDueNow("9780");
        evt1Sent(evented);
        assertTrue(rows("wf_task", "id", "9780").isEmpty() && rows("wf_task", "id", "9781").isEmpty());
        assertEquals(TimingModelJobHandler.TYPE, rows("wf_suspendedjob", "jobhandlertype", "9780").get(0).getString("jobhandlertype"));
        assertEquals(WaitEventJobHandler.TYPE, rows("wf_suspendedjob", "jobhandlertype", "9781").get(0).getString("jobhandlertype"));

        // After the revokes the event bill goes on at once; the timer bill still needs its job
        // made due and acquired.
        service.revokeSuspendProcessInstancesByIds(timed.getProcessInstanceId());
        service.revokeSuspendProcessInstancesByIds(evented.getProcessInstanceId());
        assertEquals("audit2", task("9781").getTaskDefinitionKey());
        acquireJobsDueNow("9780");
        assertEquals("audit2", task("9780").getTaskDefinitionKey());
    }

    /** A bill suspended at an event wait node and jumped (the jump confirmed) keeps its subscription: the event takes it to the jump's node. */
    @Test
    void aSuspendedBillJumpedFromAnEventWaitNodeGoesToTheJumpsNodeByItsEvent() {
        TaskEntity waiting = startedBeforeAWaitNode("9861", "jobevent", "{\"type\":\"event\",\"event\":\"evt1\"}");
        engine.getTaskService().complete(waiting.getId(), 7L, null);
        service.suspendProcessInstanceByProcessInstanceId(waiting.getProcessInstanceId());
        // The jump from wait to audit on a suspended bill keeps its event subscription, and evt1
        // then takes the bill to the jump's node, audit.
        service.jumpToNode(waiting.getProcessInstanceId(), "audit", "wait");
        evt1Sent(waiting);
        assertEquals("audit", task("9861").getTaskDefinitionKey());
    }

    /** An event sent before the wait node, kept and taken there or never waited for, does not hold the bill as running; a retrying job does. */
    @Test
    void aBillWithAnEarlyEventIsSuspendedRevokedJumpedAndForceTerminatedButNotWhileItsJobRetries() {
        String event = "{\"type\":\"event\",\"event\":\"evt1\"}";
        // kept gets evt1 before it reaches the wait node and passes through to audit2 once 7
        // agrees; never is sent evtX, an event no node waits for, while at audit.
        TaskEntity kept = startedBeforeAWaitNode("9851", "jobevent", event);
        evt1Sent(kept);
        engine.getTaskService().complete(kept.getId(), 7L, null);
        TaskEntity never = startedBeforeAWaitNode("9852", "jobevent", event);
        engine.getRuntimeService().waitEventReceivedAsync("evtX", never.getExecutionId(),
                Collections.singletonMap("processInstanceId", never.getProcessInstanceId()));
        // Each row: bill, its current node and the node to jump to; suspend, revoke, jump and
        // force terminate must all succeed, the history ending with end type 40.
        for (String[] bill : new String[][] {{"9851", "audit2", "audit"}, {"9852", "audit", "audit2"}}) {
            Long instance = task(bill[0]).getProcessInstanceId();
            service.suspendProcessInstanceByProcessInstanceId(instance);
            service.revokeSuspendProcessInstancesByIds(instance);
            service.jumpToNode(instance, bill[2], bill[1]);
            assertEquals(bill[2], task(bill[0]).getTaskDefinitionKey());
            service.abortProcessInstance(instance);
            assertEquals("40", rows("wf_hiprocinst", "endtype", bill[0]).get(0).getString("endtype"));
        }

        TaskEntity retrying = startedBeforeAWaitNode("9853", "jobevent", event);
        engine.getTaskService().complete(retrying.getId(), 7L, null);
        // The constraint refuses the bill's tasks, so the job evt1 starts fails when storing
        // audit2's task, and the job waits to retry.
        DB.execute(DBRoute.workflow, "ALTER TABLE t_wf_task ADD CONSTRAINT early_event_block CHECK (fbusinesskey <> '9853')");
        evt1Sent(retrying);
        DB.execute(DBRoute.workflow, "ALTER TABLE t_wf_task DROP CONSTRAINT early_event_block");
        // While that job retries, suspending the bill is refused with a KDException.
        assertTrue(assertThrows(KDException.class, () -> service.suspendProcessInstanceByProcessInstanceId(
                retrying.getProcessInstanceId())).getMessage().contains("流程正在重试或正在运行"));
        // Runs the retry now that the constraint is gone.
        acquireJobsDueNow("9853");
    }

    /**
     * Sends evt1 asynchronously to the task's execution, with the process instance id in the
     * payload.
     */
    private static void evt1Sent(TaskEntity task) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("processInstanceId", task.getProcessInstanceId());
        engine.getRuntimeService().waitEventReceivedAsync("evt1", task.getExecutionId(), payload);
    }

    @Test
    void aTransferredTaskIsFiledByTheFoldersOfItsNewParticipantAndNamedAfterHimAndAWithdrawnOneByTheOwners() {
        // allowtransfer on audit lets 7 hand his task over.
        String version = deploy("jobtransfer", model("jobtransfer",
                "\"allowtransfer\":true,\"processingmobilepage\":\"wf_approvalpagemobile_bac\","), null);
        service.startProcessInstanceByKeyAndVersion("2205", "jobtransfer", version, participants());
        // Folder rules 6202 for 7 and 6205 for 10 (6195 plus the user id), each with an expression
        // that always holds, so the tasks of either user are filed under his rule.
        for (long user : new long[] {10L, 7L}) {
            SaveServiceHelper.save(new DynamicObject[] {row("wf_taskattributerule", 6195L + user, "userid", user, "type", "folder",
                "expression", "${1 == 1}")});
        }
        Long taskId = task("2205").getId();
        // Before the transfer, the bill's status and 7's to-handle list both name u7 as the
        // participant.
        assertEquals("u7", participantName("2205"));
        assertEquals("u7", engine.getTaskService().getTaskCenterData(0, 100, "7", null, null, "toHandle", null, null, null).stream()
                .filter(todo -> taskId.equals(todo.getLong("id"))).findFirst().get().getString("participantname"));

        // The request's user is the one acting: 7 transfers, 10 may not then transfer the task to
        // himself, and 9, the administrator from the setup, queries the relations.
        RequestContext.get().setUserId("7");
        service.taskTransfer(taskId, 10L, "over to you", false);
        assertEquals("u10", participantName("2205"));
        RequestContext.get().setUserId("10");
        assertThrows(KDException.class, () -> service.taskTransfer(taskId, 10L, "again", false));
        RequestContext.get().setUserId("9");
        // The transferred task is filed for 10 under his rule 6205, and the transfer leaves no
        // timer job for the bill.
        assertTrue(QueryServiceHelper.exists("wf_ruletaskrelation", new QFilter[] {new QFilter("taskid", "=", taskId),
            new QFilter("userid", "=", 10L), new QFilter("ruleid", "=", 6205L)}));
        assertTrue(rows("wf_timerjob", "id", "2205").isEmpty());
        RequestContext.get().setUserId("7");
        // Withdrawing the transfer gives the task back to 7; of the two rules only 7's relation,
        // under rule 6202, remains for the task.
        assertTrue(service.withdrawTransferTask(taskId, 7L).containsKey("success"));
        assertEquals("u7", participantName("2205"));
        RequestContext.get().setUserId("9");
        assertEquals("[7 6202]", QueryServiceHelper.query("wf_ruletaskrelation", "userid,ruleid", new QFilter[] {
            new QFilter("taskid", "=", taskId), new QFilter("ruleid", "in", Arrays.asList(6202L, 6205L))}).stream()
            .map(r -> r.getLong("userid") + " " + r.getLong("ruleid")).toList().toString());
    }

    /** The to-handle and to-apply lists asked for another bill type leave out the bill's entries. */
    @Test
    void theToHandleAndToApplyListsKeepToTheBillTypeAsked() {
        // The lists are read for 7, who handles the bill's task, and 9, who applies; each shows
        // the bill when no bill type is asked and leaves it out for wf_otherbill.
        service.startProcessInstanceByKeyAndVersion("40200", "jobtc", deploy("jobtc", model("jobtc", ""), null), participants());
        for (String[] list : new String[][] {{"toHandle", "7"}, {"toApply", "9"}}) {
            for (String billType : new String[] {null, "wf_otherbill"}) {
                assertEquals(billType == null, engine.getTaskService().getTaskCenterData(0, 100, list[1], billType, null, list[0],
                        null, null, null).stream().anyMatch(entry -> "40200".equals(entry.getString("businesskey"))), list[0] + " " + billType);
            }
        }
    }

    /** The participant name of the bill's status, as the bill's node names its task. */
    private static String participantName(String businessKey) {
        // Takes the bill's first status entry; a bill with no status makes it throw.
        return engine.getRuntimeService().getBizProcessStatus(new String[] {businessKey}).get(businessKey).get(0).getParticipantName();
    }

    /** Stores a workflow role of the org unit with the users as its members (each in org 100); the role's id. */
    private static Long role(String number, String name, Long orgUnit, long... users) {
        // Each member gets org 100, the org aRoleAsANodesParticipantGivesEachMemberTheTask gives
        // its bills; updateWorkflowRole must report success, and the id is read back as the role
        // stored under the number.
        WorkflowRole role = new WorkflowRole();
        role.setNumber(number);
        role.setName(name);
        role.setOrgUnit(orgUnit);
        List<WorkflowRoleEntry> members = new ArrayList<>();
        for (long user : users) {
            WorkflowRoleEntry member = new WorkflowRoleEntry();
            member.setUser(user);
            member.setOrg(100L);
            members.add(member);
        }
        role.setRoleEntry(members);
        assertTrue(service.updateWorkflowRole(Collections.singletonList(role)).getResult());
        return QueryServiceHelper.queryOne("wf_role", "id", new QFilter[] {new QFilter("number", "=", number)}).getLong("id");
    }

    @Test
    void roleMembersAreStoredAndTheApproverResetReplacesThem() {
        // No org unit for this role; 7 and 8 are members, 10 is not.
        Long roleId = role("JOBROLE", "Job approvers", null, 7, 8);
        assertTrue(service.isUserBelongToRole(8L, "JOBROLE"));
        assertFalse(service.isUserBelongToRole(10L, "JOBROLE"));

        // Resetting the approver from 7 to 10 in this role puts 10 in 7's place and leaves 8,
        // returning OK.
        assertEquals("OK", engine.getRepositoryService().resetApprover(BusinessDataServiceHelper.loadSingle(7L, "bos_user"),
                BusinessDataServiceHelper.loadSingle(10L, "bos_user"), Arrays.asList(roleId), true));
        assertTrue(service.isUserBelongToRole(10L, "JOBROLE"));
        assertFalse(service.isUserBelongToRole(7L, "JOBROLE"));
        assertTrue(service.isUserBelongToRole(8L, "JOBROLE"));
    }

    @Test
    void aRoleAsANodesParticipantGivesEachMemberTheTask() {
        // A role of org 100 with members 7 and 10 becomes audit's participant, resolved through
        // the bill's org field.
        Long roleId = role("NODEROLE", "Node approvers", 100L, 7, 10);
        deploy("jobrole", model("jobrole", "\"participant\":{\"participant\":[{\"type\":\"role\",\"roleid\":\"" + roleId
                + "\",\"businessorgfield\":\"org\"}]},"), null);
        for (long bill = 2213; bill <= 2214; bill++) {
            // Each bill sets org 100, matching the role's org, and only audit2's participant is
            // passed in.
            SaveServiceHelper.save(new DynamicObject[] {row("wf_testbill", bill, "billno", "JB-" + bill, "org", 100L)});
            service.tryTriggerProcessByProcNumber(String.valueOf(bill), "jobrole", "wf_testbill", EngineRunSupport.participants("audit2", "8"));
            // The participants of audit's task, sorted by userid, are 7 then 10: each member gets
            // the task, for both bills.
            DynamicObjectCollection handlers = QueryServiceHelper.query("wf_participant", "userid",
                    new QFilter[] {new QFilter("taskid", "=", task(String.valueOf(bill)).getId())}, "userid");
            assertEquals(Arrays.asList(7L, 10L), Arrays.asList(handlers.get(0).getLong("userid"), handlers.get(1).getLong("userid")));
        }
    }
}
