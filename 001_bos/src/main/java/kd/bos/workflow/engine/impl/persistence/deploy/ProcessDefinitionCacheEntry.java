/*
 * Bundles a deployed process definition with the BPMN model that runs it into one serializable
 * value; the constructor stores both references as given and the class itself offers no setters,
 * so an entry keeps the pair it was built with.
 */
package kd.bos.workflow.engine.impl.persistence.deploy;

import java.io.Serializable;

import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.repository.ProcessDefinition;

/**
 * A deployed definition with the model that runs it (the definition's own model, or the one of a
 * scheme or a running instance).
 */
public class ProcessDefinitionCacheEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    protected ProcessDefinition processDefinition;

    protected BpmnModel bpmnModel;

    public ProcessDefinitionCacheEntry(ProcessDefinition processDefinition, BpmnModel bpmnModel) {
        this.processDefinition = processDefinition;
        this.bpmnModel = bpmnModel;
    }

    public ProcessDefinition getProcessDefinition() {
        return processDefinition;
    }

    public BpmnModel getBpmnModel() {
        return bpmnModel;
    }
}
