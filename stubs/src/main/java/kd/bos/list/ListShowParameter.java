/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private String billFormId;
    private boolean lookUp;
    private boolean multiSelect = true;
    private boolean showFrequent;
    private Object[] selectedRows = new Object[0];
    private Object selectedRow;
    private boolean showQuickFilter = true;
    private final List<Object> linkQueryPkIds = new ArrayList<>();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isShowFrequent() {
        return showFrequent;
    }

    public void setShowFrequent(boolean showFrequent) {
        this.showFrequent = showFrequent;
    }

    public Object getSelectedRow() {
        return selectedRow;
    }

    public void setSelectedRow(Object selectedRow) {
        this.selectedRow = selectedRow;
    }

    public boolean isShowQuickFilter() {
        return showQuickFilter;
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
        this.showQuickFilter = showQuickFilter;
    }

    /** Limits the list to the rows of these keys. */
    public void addLinkQueryPkId(Object pkId) {
        linkQueryPkIds.add(pkId);
    }

    public List<Object> getLinkQueryPkIds() {
        return linkQueryPkIds;
    }

    public Object[] getSelectedRows() {
        return selectedRows.clone();
    }

    public void setSelectedRows(Object[] selectedRows) {
        this.selectedRows = selectedRows.clone();
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }
}
