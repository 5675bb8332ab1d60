package kd.bos.workflow.bpmn.model;

/**
 * One decision an audit node offers (approve, reject ...). Smallest form for the task-center
 * pages; the model's full class replaces it.
 */
public class DecisionOption {
    private String number;
    private boolean defaultDecision;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isDefaultDecision() {
        return defaultDecision;
    }

    public void setDefaultDecision(boolean defaultDecision) {
        this.defaultDecision = defaultDecision;
    }
}
