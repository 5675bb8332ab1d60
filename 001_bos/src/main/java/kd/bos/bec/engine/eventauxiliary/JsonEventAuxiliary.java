/*
 * Builds the key, the event and the scope of a JSON event from the payload's eventNumber and json
 * strings, keeping no state. The json text goes unchanged into both the JsonEvent and the
 * EventModelVariableScope.
 */
package kd.bos.bec.engine.eventauxiliary;

import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

import kd.bos.bec.engine.el.EventModelVariableScope;
import kd.bos.bec.model.JsonEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.workflow.engine.delegate.VariableScope;

/**
 * An event with a JSON payload and no bill; the payload holds eventNumber and json.
 */
public class JsonEventAuxiliary implements IEventAuxiliary {

    /** The event and a digest of its JSON, so the same data raised again is recognised. */
    @Override
    public String getEventBizKey(Map<String, Object> payload) {
        String json = (String) payload.get("json");
        // The hex MD5 of the raw text is what gets compared, so the same data with other spacing
        // or key order gives another key. A null json leaves the part after "#" empty.
        return String.format("%s#%s", payload.get("eventNumber"), json == null ? "" : DigestUtils.md5Hex(json));
    }

    @Override
    public KDBizEvent createBizEvent(Map<String, Object> payload) {
        JsonEvent event = new JsonEvent((String) payload.get("json"));
        event.setEventNumber((String) payload.get("eventNumber"));
        return event;
    }

    @Override
    public VariableScope getVariableScope(Map<String, Object> payload) {
        return new EventModelVariableScope((String) payload.get("json"));
    }
}
