/*
 * Resolves a process definition into a cache entry holding the definition entity and its parsed
 * BPMN model. On a miss it loads the definition and reads the model JSON from either the config
 * scheme or the definition's resource. It parses that JSON, merges the instance's dynamic changes
 * when an instance id is given, attaches behaviors and stores the entry.
 * findDeployedProcessDefinitionById is the definition-only case of resolveProcessDefinition.
 */
package kd.bos.workflow.engine.impl.persistence.deploy;

import java.util.List;

import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.engine.impl.bpmn.parser.BpmnBehaviorParser;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.management.scheme.GetConfigSchemeBpmnJsonStringCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.dynprocess.DynProcessProcessorHelper;
import kd.bos.workflow.engine.impl.persistence.IDynamicResourceItem;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.repository.ProcessDefinition;
import kd.bos.workflow.exception.WFEngineException;

/**
 * Gives the deployed definitions with their models and keeps them in the definition cache. A
 * model is cached under the most specific id asked for: the process instance (the definition's
 * model with the instance's dynamic changes merged in), else the scheme (the scheme's model), else
 * the definition.
 */
public class DeploymentManager {

    protected ProcessEngineConfigurationImpl processEngineConfiguration;

    protected DeploymentCache<ProcessDefinitionCacheEntry> processDefinitionCache;

    public DeploymentManager(ProcessEngineConfigurationImpl processEngineConfiguration,
            DeploymentCache<ProcessDefinitionCacheEntry> processDefinitionCache) {
        this.processEngineConfiguration = processEngineConfiguration;
        this.processDefinitionCache = processDefinitionCache;
    }

    public DeploymentCache<ProcessDefinitionCacheEntry> getProcessDefinitionCache() {
        return processDefinitionCache;
    }

    public ProcessDefinition findDeployedProcessDefinitionById(Long processDefinitionId) {
        return resolveProcessDefinition(processDefinitionId, null, null).getProcessDefinition();
    }

    public ProcessDefinitionCacheEntry resolveProcessDefinition(Long processDefinitionId, Long schemeId,
            Long processInstanceId) {
        // The most specific non-null id wins. Definition 10, scheme 20 and instance 30 give key
        // 30; definition 10 and scheme 20 give 20; 10 alone gives 10. All three kinds share one
        // cache.
        Long key = processInstanceId != null ? processInstanceId : (schemeId != null ? schemeId : processDefinitionId);
        ProcessDefinitionCacheEntry cacheEntry = processDefinitionCache.get(key);
        // A hit returns at once without reloading, so an entry cached under an instance keeps the
        // changes merged when it was built. A later change is seen only after the entry is
        // removed.
        if (cacheEntry != null) {
            return cacheEntry;
        }
        ProcessDefinitionEntity processDefinition = processEngineConfiguration.getProcessDefinitionEntityManager()
                .findById(processDefinitionId);
        // Each missing piece throws WFEngineException: no definition, no resource, or a model that
        // cannot be read.
        if (processDefinition == null) {
            throw new WFEngineException("No process definition found with id " + processDefinitionId);
        }
        String modelJson;
        // The scheme's model is used only when no instance id is given; with an instance id the
        // scheme is ignored and the definition's resource is read. The scheme command runs on the
        // current command context from Context.
        if (processInstanceId == null && schemeId != null) {
            modelJson = new GetConfigSchemeBpmnJsonStringCmd(schemeId, null).execute(Context.getCommandContext());
        } else {
            ResourceEntity resource = processEngineConfiguration.getResourceEntityManager()
                    .findById(processDefinition.getResourceId());
            if (resource == null) {
                throw new WFEngineException("No model found for process definition " + processDefinitionId);
            }
            modelJson = resource.getData();
        }
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(modelJson);
        if (bpmnModel == null) {
            throw new WFEngineException("The model of process definition " + processDefinitionId + " cannot be read");
        }
        if (processInstanceId != null) {
            mergeDynamicResources(bpmnModel, processInstanceId);
        }
        // Behaviors are parsed after the merge, so elements added by dynamic changes are covered
        // as well.
        new BpmnBehaviorParser(processEngineConfiguration.getActivityBehaviorFactory()).parse(bpmnModel);
        cacheEntry = new ProcessDefinitionCacheEntry(processDefinition, bpmnModel);
        // Stored under the same key looked up above, so the next call with the same ids is a hit.
        processDefinitionCache.add(key, cacheEntry);
        return cacheEntry;
    }

    /**
     * Merges the dynamic changes of the instance (added signs, free flow, ...); a finished instance
     * keeps them in the history.
     */
    private void mergeDynamicResources(BpmnModel bpmnModel, Long processInstanceId) {
        HistoricProcessInstanceEntity historicProcessInstance = processEngineConfiguration
                .getHistoricProcessInstanceEntityManager().findById(processInstanceId);
        // An instance counts as terminated only when its history row exists and has an end time; a
        // running one passes false.
        boolean terminated = historicProcessInstance != null && historicProcessInstance.getEndTime() != null;
        List<IDynamicResourceItem> items = ProcessDefinitionUtil.findDynamicResourceContentByProcessInstance(bpmnModel,
                processInstanceId, terminated);
        for (IDynamicResourceItem item : items) {
            // Items are merged in the order returned, each into the same model, so later items see
            // the earlier ones' changes.
            DynProcessProcessorHelper.mergeDynBpmnModel(bpmnModel, item.getContent().getLocaleValue(), item.getType());
            if ("terminateEvent".equals(item.getType())) {
                // the end event a terminate added ends the whole process instance, whatever other branches still run
                for (EndEvent end : ProcessDefinitionUtil.getBpmnModel(item.getContent().getLocaleValue())
                        .getMainProcess().findFlowElementsOfType(EndEvent.class)) {
                    // The element is looked up in the merged model by the id from the item's own
                    // parsed model. That parsed copy is separate, so changing it would leave the
                    // cached model untouched.
                    EndEvent merged = (EndEvent) bpmnModel.getMainProcess().getFlowElement(end.getId());
                    merged.setBehavior(processEngineConfiguration.getActivityBehaviorFactory()
                            .createTerminateEndEventActivityBehavior(merged));
                }
            }
        }
    }
}
