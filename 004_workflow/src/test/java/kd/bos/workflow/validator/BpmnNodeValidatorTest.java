package kd.bos.workflow.validator;

import static kd.bos.workflow.engine.impl.EngineRunSupport.bill;
import static kd.bos.workflow.engine.impl.EngineRunSupport.deploy;
import static kd.bos.workflow.engine.impl.EngineRunSupport.executor;
import static kd.bos.workflow.engine.impl.EngineRunSupport.participants;
import static kd.bos.workflow.engine.impl.EngineRunSupport.row;
import static kd.bos.workflow.engine.impl.EngineRunSupport.startEngine;
import static kd.bos.workflow.engine.impl.EngineRunSupport.startProcess;
import static kd.bos.workflow.engine.impl.EngineRunSupport.task;
import static kd.bos.workflow.engine.impl.EngineRunSupport.users;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

class BpmnNodeValidatorTest {

    @Test
    void aRunEndedByTerminationMarksItsPlanTerminated() {
        RequestContext.create().setUserId("1");
        System.setProperty(WfConfigurationUtil.ENGINESTART, "true");
        SaveServiceHelper.save(new DynamicObject[] {row("wf_testingplan", 8201L, "autotest", true, "state", "running"),
            row("wf_hiprocinst", 8202L, "endtype", "40", "testingplanid", 8201L)});
        new BpmnNodeValidator().validate(8202L, 0L, 8201L, 0L);
        DynamicObject done = BusinessDataServiceHelper.loadSingle(8201L, "wf_testingplan");
        assertEquals("terminated", done.getString("state"));
        assertNotNull(done.get("endtime"));
    }

    @Test
    void aPlanThatLoopsANodeMoreThanTenTimesAbandonsItsProcessAndIsMarkedTerminated() {
        startEngine("9");
        users(7, 8);
        bill("Claim");
        String audit = "\"stencil\":{\"id\":\"AuditTask\"},\"properties\":{\"billsetting\":{},\"decisionoptions\":[{\"number\":\"Consent\","
            + "\"audittype\":\"approve\"},{\"number\":\"Reject\",\"audittype\":\"reject\"}]},\"outgoing\":[{\"resourceId\":";
        String version = deploy("loop", "{\"resourceId\":\"p\",\"stencil\":{\"id\":\"BPMNDiagram\"},\"properties\":{\"process_id\":\"loop\"},\"childShapes\":["
            + "{\"resourceId\":\"start\",\"stencil\":{\"id\":\"StartSignalEvent\"},\"properties\":{},\"outgoing\":[{\"resourceId\":\"f1\"}]},"
            + "{\"resourceId\":\"f1\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"audit\"}},"
            + "{\"resourceId\":\"audit\"," + audit + "\"f2\"}]},"
            + "{\"resourceId\":\"f2\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"audit2\"}},"
            + "{\"resourceId\":\"audit2\"," + audit + "\"f3\"}]},"
            + "{\"resourceId\":\"f3\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"end\"}},"
            + "{\"resourceId\":\"end\",\"stencil\":{\"id\":\"EndNoneEvent\"},\"properties\":{}}]}");
        // audit2 rejects back to audit on every pass
        SaveServiceHelper.save(new DynamicObject[] {row("wf_testingplan", 8301L, "autotest", true, "state", "running"),
            row("wf_testingpath", 8302L, "planid", 8301L, "nodeid", "audit", "activitytype", "AuditTask", "variables", "{\"auditNumber\":\"Consent\"}"),
            row("wf_testingpath", 8303L, "planid", 8301L, "nodeid", "audit2", "activitytype", "AuditTask",
                "variables", "{\"auditNumber\":\"Reject\",\"dynType\":\"dynReject\",\"nextNodeId\":\"audit\"}")});
        Long procInstId = startProcess("8304", "loop", version, participants("audit", "7", "audit2", "8")).getProcessInstanceId();
        int validated = 0;
        // the host validates the plan's process after each of its jobs, inside the engine
        for (TaskEntity task = task("8304"); task != null && validated < 30; task = task("8304"), validated++) {
            TaskEntity current = task;
            executor().execute(commandContext -> {
                new BpmnNodeValidator().validate(procInstId, current.getExecutionId(), 8301L, current.getId());
                return null;
            });
        }
        // audit entered 11 times, audit2 10 times
        assertEquals(21, validated);
        assertEquals("terminated", BusinessDataServiceHelper.loadSingle(8301L, "wf_testingplan").getString("state"));
    }
}
