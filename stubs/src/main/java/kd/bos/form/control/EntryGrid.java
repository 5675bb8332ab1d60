/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryGrid extends AbstractGrid {
    /** The rows of the grid's entry. */
    public EntryData getEntryData() {
        return new EntryData(getModel().getEntryEntity(key).toArray(new DynamicObject[0]));
    }
}
