/*
 * Task that passes parameters to an event. Its parameter rows are turned into a JSON object keyed
 * by parameter number.
 */
package kd.bos.workflow.bpmn.model;

import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public class EventSupportTask extends Task {

    /** The parameters the node gives its event: number, name and value of each. */
    protected List<Map<String, Object>> eventParams;

    public ObjectNode getEventParamsJson(ExecutionEntity execution) {
        return toEventParamsJson(eventParams);
    }

    /**
     * The values the designer set for the event parameters, by parameter number; a run may give
     * other values under the same numbers.
     */
    static ObjectNode toEventParamsJson(List<Map<String, Object>> eventParams) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode json = mapper.createObjectNode();
        // A null list gives an empty object. Rows without a number are skipped, numbers are turned
        // into strings, and a repeated number keeps the last row's value. Example: rows {number:
        // "qty", value: 3} and {number: "qty", value: 4} give {"qty": 4}.
        if (eventParams != null) {
            for (Map<String, Object> param : eventParams) {
                Object number = param.get("number");
                if (number != null) {
                    json.set(String.valueOf(number), mapper.valueToTree(param.get("value")));
                }
            }
        }
        return json;
    }
}
