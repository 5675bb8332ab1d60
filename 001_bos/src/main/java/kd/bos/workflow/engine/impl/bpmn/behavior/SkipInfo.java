/*
 * Holds whether a node is skipped and the reason given for it.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

/**
 * Whether a node is passed over instead of being handled, and why; a skipped node's activity is
 * recorded with execution type "skip" and the reason.
 */
public class SkipInfo {

    private boolean skip;
    private String skipReason;

    public boolean isSkip() {
        return skip;
    }

    public void setSkip(boolean skip) {
        this.skip = skip;
    }

    public String getSkipReason() {
        return skipReason;
    }

    public void setSkipReason(String skipReason) {
        this.skipReason = skipReason;
    }

    /**
     * A constant: every instance reports the same execution type, whatever skip holds.
     */
    public String getExecutionType() {
        return "skip";
    }
}
