/*
 * Carries the settings convertBpmnModelToNode writes as attributes of the graph element, beside
 * the model itself. The model is fixed at construction. The rest is set afterwards and defaults to
 * no process definition with both flags false.
 */
package kd.bos.workflow.bpmn.graph.codec;

import kd.bos.workflow.bpmn.model.BpmnModel;

/**
 * What the conversion of a model into the designer's graph XML needs to know besides the model:
 * the process definition it shows, and whether the graph is a configuration scheme or a bill
 * relation graph.
 */
public class GraphCodecContext {

    private final BpmnModel bpmnModel;
    /**
     * Null means no definition, and the graph then gets no procDefId attribute.
     */
    private Long processDefinitionId;
    private boolean configScheme;
    private boolean billRelation;

    public GraphCodecContext(BpmnModel bpmnModel) {
        this.bpmnModel = bpmnModel;
    }

    public BpmnModel getBpmnModel() {
        return bpmnModel;
    }

    public Long getProcessDefinitionId() {
        return processDefinitionId;
    }

    public void setProcessDefinitionId(Long processDefinitionId) {
        this.processDefinitionId = processDefinitionId;
    }

    public boolean isConfigScheme() {
        return configScheme;
    }

    public void setConfigScheme(boolean configScheme) {
        this.configScheme = configScheme;
    }

    public boolean isBillRelation() {
        return billRelation;
    }

    public void setBillRelation(boolean billRelation) {
        this.billRelation = billRelation;
    }
}
