/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryState;

/** The list control of a list page: the selection is the list view's, plus its order and refreshes. */
public class BillList extends Container {
    private final ListSelectedRowCollection ownSelection = new ListSelectedRowCollection();
    private final EntryState entryState = new EntryState();
    private String orderBy;
    private int refreshCount;

    public ListSelectedRowCollection getSelectedRows() {
        return view instanceof IListView ? ((IListView) view).getSelectedRows() : ownSelection;
    }

    public void clearSelection() {
        getSelectedRows().clear();
    }

    public Object getFocusRowPkId() {
        ListSelectedRowCollection rows = getSelectedRows();
        return rows.isEmpty() ? null : rows.get(rows.size() - 1).getPrimaryKeyValue();
    }

    public EntryState getEntryState() {
        return entryState;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public void refresh() {
        refreshCount++;
    }

    public void refreshData() {
        refresh();
    }

    public int getRefreshCount() {
        return refreshCount;
    }
}
