/*
 * Adds nothing to KDBizEvent; the JSON payload travels as the source text.
 */
package kd.bos.bec.model;

/**
 * An event whose data is a JSON payload with no bill behind it.
 */
public class JsonEvent extends KDBizEvent {
    private static final long serialVersionUID = 1L;

    public JsonEvent(String source) {
        super(source);
    }
}
