/*
 * A contract implemented once per event type. The implementations shown read only the payload map
 * and keep no state between calls, so the three methods can be called in any order.
 */
package kd.bos.bec.engine.eventauxiliary;

import java.util.Map;

import kd.bos.bec.model.KDBizEvent;
import kd.bos.workflow.engine.delegate.VariableScope;

/**
 * What the dispatch of one kind of event needs from its payload (the dispatch job's
 * configuration): the key that tells the same event on the same data apart in an event chain, the
 * event itself, and the scope subscription conditions are evaluated in.
 */
public interface IEventAuxiliary {
    String getEventBizKey(Map<String, Object> payload);

    KDBizEvent createBizEvent(Map<String, Object> payload);

    VariableScope getVariableScope(Map<String, Object> payload);
}
