/*
 * Mutable holder passed from a calculator's createBillContext to its convert. It carries the rule
 * type that claimed it, the source and target nodes and entity numbers, source primary keys, extra
 * variables and an after-operation name. Every field starts null and changes only through its
 * setter; the calculators shown set the type, the nodes and the entity numbers.
 */
package kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo;

import java.util.Collection;
import java.util.Map;

import kd.bos.workflow.bpmn.model.FlowElement;
import java.util.LinkedHashSet;
import java.util.Set;

public class BillCalculatorCtx {

    /**
     * Null until a calculator claims the context; the manual-mount and self rules leave it null
     * when they do not apply.
     */
    private String type;

    public String getType() {
        return type;
    }

    /**
     * Stored as the argument reference itself; both setter overloads write this same field.
     */
    private Collection<String> srcPkIds;

    public void setSrcPkIds(Collection<String> srcPkIds) {
        this.srcPkIds = srcPkIds;
    }

    public Collection<String> getSrcPkIds() {
        return srcPkIds;
    }

    private Map<String,Object> extraVariable;

    public Map<String,Object> getExtraVariable() {
        return extraVariable;
    }

    public void setExtraVariable(Map<String,Object> extraVariable) {
        this.extraVariable = extraVariable;
    }

    private String tagEntityNumber;

    public String getTagEntityNumber() {
        return tagEntityNumber;
    }

    private String srcEntityNumber;

    public String getSrcEntityNumber() {
        return srcEntityNumber;
    }

    private String afterOperation;

    public String getAfterOperation() {
        return afterOperation;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setSrcEntityNumber(String srcEntityNumber) {
        this.srcEntityNumber = srcEntityNumber;
    }

    private FlowElement targetFlowElement;

    public FlowElement getTargetFlowElement() {
        return targetFlowElement;
    }

    private FlowElement srcFlowElement;

    public FlowElement getSrcFlowElement() {
        return srcFlowElement;
    }

    public void setTagEntityNumber(String tagEntityNumber) {
        this.tagEntityNumber = tagEntityNumber;
    }

    public void setAfterOperation(String afterOperation) {
        this.afterOperation = afterOperation;
    }

    public void setTargetFlowElement(FlowElement targetFlowElement) {
        this.targetFlowElement = targetFlowElement;
    }

    public void setSrcFlowElement(FlowElement srcFlowElement) {
        this.srcFlowElement = srcFlowElement;
    }

    /**
     * Chosen over the Collection overload when the argument's static type is a Set; the effect is
     * identical.
     */
    public void setSrcPkIds(Set<String> srcPkIds) {
        this.srcPkIds = srcPkIds;
    }

}
