/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.datamodel.events;

/** One changed value: its row (-1 on the head), the old and the new value. */
public class ChangeData {
    private final int rowIndex;
    private final Object oldValue;
    private final Object newValue;

    public ChangeData(int rowIndex, Object oldValue, Object newValue) {
        this.rowIndex = rowIndex;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
