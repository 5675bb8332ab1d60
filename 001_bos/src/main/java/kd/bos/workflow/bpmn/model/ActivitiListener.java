/*
 * Holds one listener setting: the event it reacts to, its implementation and implementation type,
 * an operation, a user-defined flag and a bill number. The fields are protected, so subclasses and
 * BaseElement.setValues can reach them. billNumber has no setter in this class.
 */
package kd.bos.workflow.bpmn.model;

public class ActivitiListener extends BaseElement {

    protected String implementation;

    public String getImplementation() {
        return implementation;
    }

    protected String event;

    public String getEvent() {
        return event;
    }

    protected String operation;

    public String getOperation() {
        return operation;
    }

    /**
     * A boxed Boolean, so it is null when unset; callers must check it before unboxing.
     */
    protected Boolean userDefinied;

    public Boolean getUserDefinied() {
        return userDefinied;
    }

    protected String implementationType;

    public String getImplementationType() {
        return implementationType;
    }

    protected String billNumber;

    public String getBillNumber() {
        return billNumber;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public void setImplementation(String implementation) {
        this.implementation = implementation;
    }

    public void setImplementationType(String implementationType) {
        this.implementationType = implementationType;
    }

    public void setUserDefinied(Boolean userDefinied) {
        this.userDefinied = userDefinied;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }
}
