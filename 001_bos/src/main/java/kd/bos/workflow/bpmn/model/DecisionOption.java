/*
 * A decision a node offers: its number, name and audit type, whether it is the default, and the
 * nodes it may reject to.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

public class DecisionOption extends BaseElement {

    /**
     * Primitive, so an option that is not marked reads as false.
     */
    protected boolean defaultDecision;

    public boolean isDefaultDecision() {
        return defaultDecision;
    }

    public void setDefaultDecision(boolean defaultDecision) {
        this.defaultDecision = defaultDecision;
    }

    protected String number;

    public String getNumber() {
        return number;
    }

    protected String auditType;

    public String getAuditType() {
        return auditType;
    }

    protected String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Starts empty rather than null, but the setter stores whatever list it is given, null
     * included.
     */
    protected List<SelectNodesModel> rejectOptions = new ArrayList<>();

    public List<SelectNodesModel> getRejectOptions() {
        return rejectOptions;
    }

    public void setRejectOptions(List<SelectNodesModel> rejectOptions) {
        this.rejectOptions = rejectOptions;
    }

    public void setAuditType(String auditType) {
        this.auditType = auditType;
    }

    public void setNumber(String number) {
        this.number = number;
    }

}
