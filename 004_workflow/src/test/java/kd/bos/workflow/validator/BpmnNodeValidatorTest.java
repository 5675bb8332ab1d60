/*
 * Deploys a JSON model with a start, two audit nodes and an end, then builds one testing plan per
 * case with a path item for each audit node. Each plan runs through the repository service, and
 * the test reads back the plan's state. The cases cover consent to the end, a terminate decision,
 * an audit2 that rejects back to audit until the run is abandoned, and a joint audit variant made
 * from the same model by string replacement.
 */
package kd.bos.workflow.validator;

import static kd.bos.workflow.engine.impl.EngineRunSupport.bill;
import static kd.bos.workflow.engine.impl.EngineRunSupport.definition;
import static kd.bos.workflow.engine.impl.EngineRunSupport.deploy;
import static kd.bos.workflow.engine.impl.EngineRunSupport.executor;
import static kd.bos.workflow.engine.impl.EngineRunSupport.row;
import static kd.bos.workflow.engine.impl.EngineRunSupport.startEngine;
import static kd.bos.workflow.engine.impl.EngineRunSupport.users;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/** Testing plans run through the repository service: the validator follows each plan's instance after its jobs. */
class BpmnNodeValidatorTest {
    private static Long schemeId;
    private static String model;

    @BeforeAll
    static void deployPlanProcess() {
        startEngine("9");
        users(7, 8);
        bill("Claim");
        // Template for an audit node's body: %s is the participant user id, and the string is left
        // open so the caller appends the outgoing flow id and the closing brackets.
        String audit = "\"stencil\":{\"id\":\"AuditTask\"},\"properties\":{\"billsetting\":{},\"participant\":{\"participant\":[{\"type\":\"person\","
            + "\"value\":\"%s\"}]},\"decisionoptions\":[{\"number\":\"Consent\",\"audittype\":\"approve\"},{\"number\":\"Reject\",\"audittype\":\"reject\"},"
            + "{\"number\":\"Terminate\",\"audittype\":\"terminate\"}]},\"outgoing\":[{\"resourceId\":";
        model = "{\"resourceId\":\"p\",\"stencil\":{\"id\":\"BPMNDiagram\"},\"properties\":{\"process_id\":\"loop\"},\"childShapes\":["
            + "{\"resourceId\":\"start\",\"stencil\":{\"id\":\"StartSignalEvent\"},\"properties\":{},\"outgoing\":[{\"resourceId\":\"f1\"}]},"
            + "{\"resourceId\":\"f1\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"audit\"}},"
            + "{\"resourceId\":\"audit\"," + String.format(audit, "7") + "\"f2\"}]},"
            + "{\"resourceId\":\"f2\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"audit2\"}},"
            + "{\"resourceId\":\"audit2\"," + String.format(audit, "8") + "\"f3\"}]},"
            + "{\"resourceId\":\"f3\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"end\"}},"
            + "{\"resourceId\":\"end\",\"stencil\":{\"id\":\"EndNoneEvent\"},\"properties\":{}}]}";
        schemeId = scheme("loop", model);
    }

    private static Long scheme(String key, String json) {
        deploy(key, json);
        Long procDefId = definition(key).getId();
        // Finds the dynamic config scheme made for the deployed definition and takes the first
        // match.
        return executor().execute(commandContext -> commandContext.getDynamicConfigSchemeEntityManager()
            .findByQueryFilters(new QFilter[] {new QFilter("processdefinitionid", "=", procDefId)}).get(0).getId());
    }

    /** Runs the plan for the bill, its path giving audit and audit2 their decisions; returns the plan's state. */
    private static String run(long plan, String bill, String audit, String audit2) {
        return run(plan, schemeId, "AuditTask", bill, audit, audit2);
    }

    private static String run(long plan, Long scheme, String audit2Type, String bill, String audit, String audit2) {
        // Row ids come from the plan id, plan+1 for audit and plan+2 for audit2, so plans in
        // different tests are spaced well apart, as 8201, 8211, 8301 and 8401 are.
        SaveServiceHelper.save(new DynamicObject[] {row("wf_testingplan", plan, "autotest", true, "newschemeid", scheme, "businesskey", bill),
            row("wf_testingpath", plan + 1, "planid", plan, "nodeid", "audit", "activitytype", "AuditTask", "variables", audit),
            row("wf_testingpath", plan + 2, "planid", plan, "nodeid", "audit2", "activitytype", audit2Type, "variables", audit2)});
        // The plan is read back straight after, so the run must have finished it by the time
        // runTestingPlan returns.
        ServiceFactory.getService(WorkflowService.class).getRepositoryService().runTestingPlan(plan, false);
        DynamicObject done = BusinessDataServiceHelper.loadSingle(plan, "wf_testingplan");
        // Every outcome, success or terminated, must set the end time.
        assertNotNull(done.get("endtime"));
        return done.getString("state");
    }

    @Test
    void aPlanRunToItsEndIsMarkedSuccessAndATerminatedOneTerminated() {
        String consent = "{\"auditNumber\":\"Consent\"}";
        assertEquals("success", run(8201L, "8204", consent, consent));
        assertEquals("terminated", run(8211L, "8214", "{\"auditNumber\":\"Terminate\",\"auditType\":\"terminate\",\"dynType\":\"auditAbort\"}", consent));
    }

    @Test
    void aPlanThatLoopsANodeMoreThanTenTimesAbandonsItsProcessAndIsMarkedTerminated() {
        // audit2 rejects back to audit on every pass
        assertEquals("terminated", run(8301L, "8304", "{\"auditNumber\":\"Consent\"}",
            "{\"auditNumber\":\"Reject\",\"dynType\":\"dynReject\",\"nextNodeId\":\"audit\"}"));
        // audit entered 11 times before the instance was abandoned
        assertEquals(11, QueryServiceHelper.query("wf_hitaskinst", "id", new QFilter[] {new QFilter("businesskey", "=", "8304"),
            new QFilter("taskdefinitionkey", "=", "audit")}).size());
        // No execution row may remain for the bill once the plan is terminated.
        assertEquals(null, QueryServiceHelper.queryOne("wf_execution", "id", new QFilter[] {new QFilter("businesskey", "=", "8304")}));
    }

    @Test
    void aPlanPassingAJointAuditCompletesAllItsTasksAndIsMarkedSuccess() {
        // audit2 a joint audit of 7 and 8: the validator completes both tasks under the node's task with the first one
        Long joint = scheme("jointloop", model.replace("\"loop\"", "\"jointloop\"").replace("\"value\":\"8\"}]}", "\"value\":\"7,8\"}]},\"businessModel\":\"allVote\"")
            .replace("\"audit2\",\"stencil\":{\"id\":\"AuditTask\"}", "\"audit2\",\"stencil\":{\"id\":\"YunzhijiaTask\"}"));
        String consent = "{\"auditNumber\":\"Consent\"}";
        assertEquals("success", run(8401L, joint, "YunzhijiaTask", "8404", consent, consent));
        // Three audit2 tasks: the node's own task plus one each for users 7 and 8.
        assertEquals(3, QueryServiceHelper.query("wf_hitaskinst", "id", new QFilter[] {new QFilter("businesskey", "=", "8404"),
            new QFilter("taskdefinitionkey", "=", "audit2")}).size());
    }
}
