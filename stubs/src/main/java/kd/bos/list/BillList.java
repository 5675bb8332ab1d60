/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryState;
import kd.bos.list.events.ClearSelectionEvent;
import kd.bos.list.events.ClearSelectionListener;
import kd.bos.list.events.ListRowSelectAllEvent;
import kd.bos.list.events.ListRowSelectAllListener;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

/** The list control of a list page: the selection is the list view's, plus its order; a refresh reloads the list's rows. */
public class BillList extends Container {
    private final List<ListRowSelectAllListener> selectAllListeners = new ArrayList<>();
    private final List<ClearSelectionListener> clearSelectionListeners = new ArrayList<>();
    private QFilter filter;
    private FilterParameter queryFilterParameter = new FilterParameter();
    private final ListSelectedRowCollection ownSelection = new ListSelectedRowCollection();
    private final EntryState entryState = new EntryState();
    private String orderBy;

    public ListSelectedRowCollection getSelectedRows() {
        return view instanceof IListView ? ((IListView) view).getSelectedRows() : ownSelection;
    }

    public void clearSelection() {
        getSelectedRows().clear();
        ClearSelectionEvent evt = new ClearSelectionEvent(this);
        for (ClearSelectionListener listener : new ArrayList<>(clearSelectionListeners)) {
            listener.clearSelection(evt);
        }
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

    /** The list reads its rows again, as its view's refresh does (once the list has opened). */
    public void refresh() {
        if (view instanceof ListView && ((ListView) view).getListModel() != null) {
            ((ListView) view).refresh();
        }
    }

    public void refreshData() {
        refresh();
    }

    /** A filter of the list on top of the others, used from the next refresh on. */
    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public QFilter getFilter() {
        return filter;
    }

    public void setQueryFilterParameter(FilterParameter queryFilterParameter) {
        this.queryFilterParameter = queryFilterParameter;
    }

    public FilterParameter getQueryFilterParameter() {
        return queryFilterParameter;
    }

    public IListModel getListModel() {
        return ((ListView) view).getListModel();
    }

    public void addListRowSelectAllListeners(ListRowSelectAllListener listener) {
        selectAllListeners.add(listener);
    }

    public void addClearSelectionListener(ClearSelectionListener listener) {
        clearSelectionListeners.add(listener);
    }

    /** The user selects all rows shown. */
    public void selectAll() {
        ListSelectedRowCollection rows = getSelectedRows();
        rows.clear();
        if (view instanceof ListView) {
            int row = 0;
            for (Object pk : ((ListView) view).getRowKeys()) {
                ListSelectedRow selected = new ListSelectedRow(pk);
                selected.setRowKey(row++);
                rows.add(selected);
            }
        }
        ListRowSelectAllEvent evt = new ListRowSelectAllEvent(this);
        for (ListRowSelectAllListener listener : new ArrayList<>(selectAllListeners)) {
            listener.listRowSelectAll(evt);
        }
    }
}
