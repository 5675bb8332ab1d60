/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

/** Before the add-new form of a base data field opens: its parameter, which a plugin may change. */
public class BeforeQuickAddNewEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final FormShowParameter showParameter;
    private boolean cancel;

    public BeforeQuickAddNewEvent(Object source, FormShowParameter showParameter) {
        super(source);
        this.showParameter = showParameter;
    }

    public FormShowParameter getShowParameter() {
        return showParameter;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
