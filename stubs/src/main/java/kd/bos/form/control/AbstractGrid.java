/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.container.Container;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.control.events.RowClickEventListener;

/** A grid over an entry of the data model: keeps the selected rows and fires row clicks. */
public abstract class AbstractGrid extends Container {
    private final EntryState entryState = new EntryState();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();

    public String getEntryKey() {
        return key;
    }

    public EntryState getEntryState() {
        return entryState;
    }

    public int[] getSelectRows() {
        return entryState.getSelectedRows();
    }

    public void selectRows(int[] rows, int focusRow) {
        entryState.setSelectedRows(rows);
        entryState.setFocusRow(focusRow);
    }

    public void selectRows(int[] rows) {
        selectRows(rows, rows.length > 0 ? rows[0] : -1);
    }

    /** Selects the row; -1 selects none. */
    public void selectRows(int row) {
        selectRows(row < 0 ? new int[0] : new int[] {row}, row);
    }

    public void clearEntryState() {
        selectRows(new int[0], -1);
    }

    public void setColumnProperty(String columnKey, String property, Object value) {
        view.setCaption(key + "." + columnKey + "." + property, String.valueOf(value));
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    /** The user clicks the link in a field of a row. */
    public void hyperLinkClick(String fieldName, int row) {
        HyperLinkClickEvent evt = new HyperLinkClickEvent(this, fieldName, row);
        for (HyperLinkClickListener listener : new ArrayList<>(hyperLinkListeners)) {
            listener.hyperLinkClick(evt);
        }
    }

    /** The user clicks a row: it becomes the selection and focus, then the listeners hear it. */
    public void rowClick(int row) {
        selectRows(row);
        view.getModel().setEntryCurrentRowIndex(key, row);
        RowClickEvent evt = new RowClickEvent(this, row);
        for (RowClickEventListener listener : new ArrayList<>(rowClickListeners)) {
            listener.entryRowClick(evt);
        }
    }
}
