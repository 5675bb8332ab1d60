/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Rows were deleted from an entry. */
public class AfterDeleteRowEventArgs {
    private final IDataEntityProperty entryProp;
    private final int[] rowIndexs;

    public AfterDeleteRowEventArgs(IDataEntityProperty entryProp, int[] rowIndexs) {
        this.entryProp = entryProp;
        this.rowIndexs = rowIndexs;
    }

    public IDataEntityProperty getEntryProp() {
        return entryProp;
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }
}
