/*
 * Base of events. Their definitions are kept in a list that starts empty, and callers change it
 * through the returned list.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

public abstract class Event extends FlowNode {

    protected List<EventDefinition> eventDefinitions = new ArrayList<>();

    public List<EventDefinition> getEventDefinitions() {
        return eventDefinitions;
    }
}
