/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean lookUp;
    private boolean multiSelect = true;
    private boolean showFrequent;
    private Object[] selectedRows = new Object[0];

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

    public Object[] getSelectedRows() {
        return selectedRows.clone();
    }

    public void setSelectedRows(Object[] selectedRows) {
        this.selectedRows = selectedRows.clone();
    }
}
