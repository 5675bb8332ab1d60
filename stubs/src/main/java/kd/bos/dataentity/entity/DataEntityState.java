/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.dataentity.entity;

/** Whether an object came from the database and whether it was changed since. */
public class DataEntityState {
    private boolean fromDatabase;
    private boolean dirty;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
}
