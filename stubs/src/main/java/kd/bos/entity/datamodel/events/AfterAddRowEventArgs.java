/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.RowDataEntity;

/** Rows were added to an entry. */
public class AfterAddRowEventArgs {
    private final IDataEntityProperty entryProp;
    private final RowDataEntity[] rowDataEntities;

    public AfterAddRowEventArgs(IDataEntityProperty entryProp, RowDataEntity[] rowDataEntities) {
        this.entryProp = entryProp;
        this.rowDataEntities = rowDataEntities;
    }

    public IDataEntityProperty getEntryProp() {
        return entryProp;
    }

    public RowDataEntity[] getRowDataEntities() {
        return rowDataEntities;
    }
}
