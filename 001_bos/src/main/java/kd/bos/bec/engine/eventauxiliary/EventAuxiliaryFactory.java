/*
 * Maps the event type string of a dispatch payload to a new helper on each call: entityEvent goes
 * to EntityEventAuxiliary and jsonEvent to JsonEventAuxiliary.
 */
package kd.bos.bec.engine.eventauxiliary;

import kd.bos.workflow.exception.WFIllegalArgumentException;

public class EventAuxiliaryFactory {
    public static final String ENTITYEVENT = "entityEvent";
    public static final String JSONEVENT = "jsonEvent";

    private EventAuxiliaryFactory() {
    }

    /** The helper of an event type as the dispatch job's payload names it. */
    public static IEventAuxiliary getEventAuxiliary(String eventType) {
        if (ENTITYEVENT.equals(eventType)) {
            return new EntityEventAuxiliary();
        }
        if (JSONEVENT.equals(eventType)) {
            return new JsonEventAuxiliary();
        }
        // Matching is exact and case-sensitive; null or any other type throws instead of returning
        // null.
        throw new WFIllegalArgumentException(String.format("unknown event type: %s", eventType));
    }
}
