/*
 * Time limit settings for a node: the control type, the operation to run on expiry, the time type
 * and a whole-number duration. The duration reads 0 when unset.
 */
package kd.bos.workflow.bpmn.model;

public class TimeControl extends BaseElement {

    protected String controlType;

    public String getControlType() {
        return controlType;
    }

    protected ExpireOperation operation;

    public ExpireOperation getOperation() {
        return operation;
    }

    protected String timeType;

    public String getTimeType() {
        return timeType;
    }

    protected int duration;

    public int getDuration() {
        return duration;
    }

}
