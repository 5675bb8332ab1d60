package kd.bos.workflow.engine.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.ProcessEngine;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/** A deployed process runs: started for a bill by the workflow service, its user task reaches the participant's to-do list, completing it ends the instance. */
class ProcessInstanceRunTest {

    private static final String MODEL = "{\"resourceId\":\"proc1\",\"stencil\":{\"id\":\"BPMNDiagram\"},"
            + "\"properties\":{\"process_id\":\"runleave\",\"name\":\"Leave\"},\"childShapes\":["
            + "{\"resourceId\":\"start\",\"stencil\":{\"id\":\"StartSignalEvent\"},\"properties\":{},\"outgoing\":[{\"resourceId\":\"f1\"}]},"
            + "{\"resourceId\":\"f1\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"audit\"}},"
            + "{\"resourceId\":\"audit\",\"stencil\":{\"id\":\"UserTask\"},\"properties\":{\"name\":\"Approve\",\"billsetting\":{},\"processingpage\":\"wf_approvalpage_bac\",\"processingmobilepage\":\"wf_approvalpagemobile_bac\"},\"outgoing\":[{\"resourceId\":\"f2\"}]},"
            + "{\"resourceId\":\"f2\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"end\"}},"
            + "{\"resourceId\":\"end\",\"stencil\":{\"id\":\"EndNoneEvent\"},\"properties\":{}}]}";

    @Test
    void aStartedInstanceWaitsAtItsUserTaskAndEndsWhenTheTaskIsCompleted() {
        RequestContext.create().setUserId("1");
        ProcessEngines.init();
        ProcessEngine engine = ProcessEngines.getDefaultProcessEngine();
        CommandExecutor executor = ((ProcessEngineConfigurationImpl) engine.getProcessEngineConfiguration()).getCommandExecutor();
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", 7L);
        user.set("enable", "1");
        SaveServiceHelper.save(new DynamicObject[] {user});
        FormConfig bill = new FormConfig();
        bill.setCaption(new LocaleString("Leave bill"));
        FormMetadataCache.putFormConfig("wf_testbill", bill);
        Long modelId = executor.execute(commandContext -> {
            ResourceEntity resource = commandContext.getResourceEntityManager().create();
            resource.setData(MODEL);
            commandContext.getResourceEntityManager().insert(resource);
            ModelEntity model = commandContext.getModelEntityManager().create();
            model.setKey("runleave");
            model.setName("Leave");
            model.setType("AuditFlow");
            model.setEntraBill("wf_testbill");
            model.setBPMNXMLID(resource.getId());
            commandContext.getModelEntityManager().insert(model);
            return model.getId();
        });
        executor.execute(commandContext -> {
            ModelEntity model = commandContext.getModelEntityManager().findById(modelId);
            ResourceEntity resource = commandContext.getResourceEntityManager().findById(model.getBPMNXMLID());
            return engine.getRepositoryService().createDeployment().addString("runleave.bpmn20.json", modelId, resource)
                    .activateProcessDefinitions().name("run").deploy();
        });

        String version = executor.execute(commandContext -> commandContext.getProcessDefinitionEntityManager()
                .findLatestProcessDefinitionByKey("runleave").getVersion());

        System.setProperty(WfConfigurationUtil.ENGINESTART, "true");
        Map<String, Object> variables = new HashMap<>();
        variables.put("dynParticipant", "[{\"nodeId\":\"audit\",\"userIds\":\"7\"}]");
        ServiceFactory.getService(WorkflowService.class).startProcessInstanceByKeyAndVersion("1001", "runleave", version,
                variables);
        List<Map<String, Object>> todo = engine.getTaskService().getToHandleTasksMessage(7L, 10);
        assertEquals(1, todo.size());
        assertEquals("Leave bill", todo.get(0).get("entityname"));
        Long processInstanceId = (Long) todo.get(0).get("processinstanceid");
        List<TaskEntity> tasks = engine.getTaskService().getTasksByProcessInstanceId(processInstanceId);
        assertEquals(1, tasks.size());
        assertEquals("audit", tasks.get(0).getTaskDefinitionKey());
        assertEquals("1001", tasks.get(0).getBusinessKey());

        engine.getTaskService().complete(tasks.get(0).getId(), 7L, null);
        assertTrue(engine.getTaskService().getToHandleTasksMessage(7L, 10).isEmpty());
        assertTrue(engine.getTaskService().getTasksByProcessInstanceId(processInstanceId).isEmpty());
        HistoricProcessInstanceEntity history = executor.execute(commandContext -> commandContext
                .getHistoricProcessInstanceEntityManager().findById(processInstanceId));
        assertNotNull(history.getEndTime());
    }

    @Test
    void publishingIsRefusedWithoutTheLicence() {
        RequestContext.create().setUserId("1");
        ProcessEngines.init();
        WFEngineException refused = assertThrows(WFEngineException.class,
                () -> ProcessEngines.getDefaultProcessEngine().getRepositoryService().publish(new Long[] {1L}));
        assertEquals("bos.wf.licenseVerifyException", refused.getErrorCode().getCode());
    }
}
