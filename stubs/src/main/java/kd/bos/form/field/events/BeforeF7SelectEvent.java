/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

/** Fired before a base data field opens its pick list; a plugin may change the list's parameter or cancel. */
public class BeforeF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final FormShowParameter formShowParameter;
    private final int row;
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, FormShowParameter formShowParameter, int row) {
        super(source);
        this.formShowParameter = formShowParameter;
        this.row = row;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public int getRow() {
        return row;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
