/*
 * Removes a sequence flow that was added at run time from a process instance by marking its
 * history record and evicting the instance's cached BPMN model.
 */
package kd.bos.workflow.engine.impl.util;

import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricDynamicResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricDynamicResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;

/**
 * Changes to the sequence flows a process instance added to its model at run time (dynamic
 * resources).
 */
public class DynamicProcessDefinitionHelper {

    /**
     * Takes a dynamic sequence flow back out of the instance's model: its history copy keeps the
     * reason it was deleted, and the instance's cached model is dropped so that the next read
     * builds it without the flow.
     */
    public void deleteSequenceFlow(Long processDefinitionId, Long processInstanceId,
            DynamicResourceEntity dynamicResource, String deleteReason) {
        HistoricDynamicResourceEntityManager historicManager = Context.getProcessEngineConfiguration()
                .getHistoricDynamicResourceEntityManager();
        // The history record shares the id of the runtime resource; when none is found, the delete
        // reason is simply not stored.
        HistoricDynamicResourceEntity historic = historicManager.findById(dynamicResource.getId());
        if (historic != null) {
            historic.setDeleteReason(deleteReason);
            historicManager.update(historic);
        }
        // This runs even when no history record exists.
        ProcessDefinitionUtil.removeBPMNModel(processInstanceId);
    }
}
