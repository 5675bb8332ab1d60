/*
 * A task that waits for an event on a bill. It holds the bill's entity number, id and name, a
 * timing model, the parameters it gives the event and its run plugins. The only outside reader of
 * the parameters is getEventParamsJson.
 */
package kd.bos.workflow.bpmn.model;

import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public class WaitTask extends Task {

    protected String entityNumber;

    public String getEntityNumber() {
        return entityNumber;
    }

    /** The bill of the event the node waits for, as its panel picks it: its id and name. */
    protected String entityId;
    protected String entityName;

    protected TimingModel timingModel;

    public TimingModel getTimingModel() {
        return timingModel;
    }

    /** The parameters the node gives the event it waits for: number, name and value of each. */
    protected List<Map<String, Object>> eventParams;

    /** The run plugins its plugin tab sets. */
    protected List<ActivitiListener> taskListeners;

    /**
     * Converts this node's eventParams list to JSON through the shared
     * EventSupportTask.toEventParamsJson.
     */
    public ObjectNode getEventParamsJson(ExecutionEntity execution) {
        return EventSupportTask.toEventParamsJson(eventParams);
    }
}
