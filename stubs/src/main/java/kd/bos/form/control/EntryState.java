/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.control;

/** The selection and focus of a grid. */
public class EntryState {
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
}
