/*
 * Reads the bill event payload map for dispatch. getBusinesskeys turns businesskeys into a list of
 * strings and every other method uses it, so a missing or non-list value acts as no keys.
 * getEventBizKey sorts a copy so the same bills in another order give the same key. createBizEvent
 * builds an EntityEvent whose text is JSON of the entity, keys and operation, and also sets those
 * as fields. getVariableScope reads the first bill.
 */
package kd.bos.bec.engine.eventauxiliary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;

/**
 * An event raised by an operation on bills; the payload holds eventNumber, entityNumber,
 * businesskeys and operation.
 */
public class EntityEventAuxiliary implements IEventAuxiliary {

    /** The event, the entity, the operation and the sorted bill keys, e.g. "evt#bill#audit#1,2". */
    @Override
    public String getEventBizKey(Map<String, Object> payload) {
        List<String> keys = new ArrayList<>(getBusinesskeys(payload));
        // Sorting is lexical on strings, so keys 10 and 9 sort as "10","9".
        Collections.sort(keys);
        // Missing fields print as "null", and no keys leave the last part empty, e.g.
        // "evt#bill#audit#".
        return String.format("%s#%s#%s#%s", payload.get("eventNumber"), payload.get("entityNumber"),
                payload.get("operation"), String.join(",", keys));
    }

    @Override
    public KDBizEvent createBizEvent(Map<String, Object> payload) {
        Map<String, Object> source = new HashMap<>(4);
        source.put("entityNumber", payload.get("entityNumber"));
        source.put("businesskeys", getBusinesskeys(payload));
        source.put("operation", payload.get("operation"));
        EntityEvent event = new EntityEvent(SerializationUtils.toJsonString(source));
        event.setEventNumber((String) payload.get("eventNumber"));
        event.setEntityNumber((String) payload.get("entityNumber"));
        event.setBusinesskeys(getBusinesskeys(payload));
        event.setOperation((String) payload.get("operation"));
        return event;
    }

    /** Conditions are evaluated on the first bill of the operation. */
    @Override
    public VariableScope getVariableScope(Map<String, Object> payload) {
        List<String> keys = getBusinesskeys(payload);
        if (keys.isEmpty()) {
            // No bills means no scope, so callers get null rather than an exception.
            return null;
        }
        return new BusinessModelVariableScope(keys.get(0), (String) payload.get("entityNumber"));
    }

    private List<String> getBusinesskeys(Map<String, Object> payload) {
        Object keys = payload.get("businesskeys");
        List<String> ret = new ArrayList<>();
        if (keys instanceof List) {
            for (Object key : (List<?>) keys) {
                // String.valueOf turns a number into its decimal text and a null element into
                // "null".
                ret.add(String.valueOf(key));
            }
        }
        return ret;
    }
}
