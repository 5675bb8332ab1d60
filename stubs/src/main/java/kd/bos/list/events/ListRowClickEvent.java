/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.list.events;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.RowClickEvent;

/** A row of a list was clicked: the row and the list's selection. */
public class ListRowClickEvent extends RowClickEvent {
    private boolean cancel;
    private static final long serialVersionUID = 1L;
    private final ListSelectedRowCollection listSelectedRowCollection;

    public ListRowClickEvent(Object source, int row, ListSelectedRowCollection listSelectedRowCollection) {
        super(source, row);
        this.listSelectedRowCollection = listSelectedRowCollection;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }

    public ListSelectedRow getCurrentListSelectedRow() {
        for (ListSelectedRow row : listSelectedRowCollection) {
            if (row.getRowKey() == getRow()) {
                return row;
            }
        }
        return null;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
