/*
 * Common base of the event types. The source text is fixed by the constructor and has no setter.
 * The event id and number are filled in later by setters and stay null until then.
 */
package kd.bos.bec.model;

import java.io.Serializable;

/**
 * A business event raised to the event center: which event (id and number) and its source data,
 * as JSON text.
 */
public abstract class KDBizEvent implements Serializable {
    private static final long serialVersionUID = 1L;
    private String source;
    private Long eventId;
    private String eventNumber;

    protected KDBizEvent(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public String getEventNumber() {
        return eventNumber;
    }

    public void setEventNumber(String eventNumber) {
        this.eventNumber = eventNumber;
    }
}
