/*
 * Computes a node's participants as a one-element list: the start user id of the historic process
 * instance that the given execution belongs to, read through the workflow history service. Each
 * call builds a new list that the caller may change.
 */
package kd.bos.workflow.design.demo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * The plugin participant of the free-flow page's joint audit (FreeFlowPlugin): the user who started
 * the process instance.
 */
public class FreeFlowDynParticipantPlugin implements IWorkflowPlugin {

    @Override
    public List<Long> calcUserIds(AgentExecution execution) {
        List<Long> userIds = new ArrayList<>();
        userIds.add(ServiceFactory.getService(WorkflowService.class).getHistoryService()
                .getHistoricProcessInstance(execution.getProcessInstanceId()).getStartUserId());
        return userIds;
    }
}
