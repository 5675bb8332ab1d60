/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.events;

import java.util.EventObject;

/** A link in a field of a grid row was clicked. */
public class HyperLinkClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String fieldName;
    private final int rowIndex;

    public HyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
        super(source);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
