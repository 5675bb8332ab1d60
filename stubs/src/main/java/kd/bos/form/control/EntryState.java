/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.control;

/** The selection and focus of a grid. */
public class EntryState {
    private int pageRows = 20;
    private String focusField;
    private int[] selectedRows = new int[0];
    private int focusRow = -1;

    public int[] getSelectedRows() {
        return selectedRows.clone();
    }

    public void setSelectedRows(int[] selectedRows) {
        this.selectedRows = selectedRows.clone();
    }

    public int getFocusRow() {
        return focusRow;
    }

    public void setFocusRow(int focusRow) {
        this.focusRow = focusRow;
    }

    /** The rows with the focus: the selected rows, else the focus row. */
    public int[] getFocusRows() {
        if (selectedRows.length > 0) {
            return selectedRows.clone();
        }
        return focusRow < 0 ? new int[0] : new int[] {focusRow};
    }

    public int getPageRows() {
        return pageRows;
    }

    public void setPageRows(int pageRows) {
        this.pageRows = pageRows;
    }

    public String getFocusField() {
        return focusField;
    }

    public void setFocusField(String focusField) {
        this.focusField = focusField;
    }
}
