/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.list.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.CloseCallBack;

/** A picker is about to open: single or many, the values it starts with and who gets the answer. */
public class DataSelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean multiple = true;
    private List<Object> selectedValues = new ArrayList<>();
    private CloseCallBack closeCallBack;

    public DataSelectEvent(Object source) {
        super(source);
    }

    public boolean isMultiple() {
        return multiple;
    }

    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    public List<Object> getSelectedValues() {
        return selectedValues;
    }

    public void setSelectedValues(List<Object> selectedValues) {
        this.selectedValues = selectedValues;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }
}
