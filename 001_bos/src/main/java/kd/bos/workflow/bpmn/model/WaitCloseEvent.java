/*
 * An Event subtype that closes a wait. It holds a condition as a plain string and a list of
 * parameter maps.
 */
package kd.bos.workflow.bpmn.model;

import java.util.List;
import java.util.Map;

public class WaitCloseEvent extends Event {
    protected String condition;

    public String getCondition() {
        return condition;
    }

    /** The parameters of the event that closes the wait: number, name and value of each. */
    protected List<Map<String, Object>> eventParams;

    public List<Map<String, Object>> getEventParams() {
        return eventParams;
    }
}
