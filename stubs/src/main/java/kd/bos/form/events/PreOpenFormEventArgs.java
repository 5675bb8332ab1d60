/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

/** Fired before a form opens; the source is its show parameter. A plugin may cancel the opening. */
public class PreOpenFormEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean cancel;
    private String cancelMessage;

    public PreOpenFormEventArgs(FormShowParameter source) {
        super(source);
    }

    public FormShowParameter getFormShowParameter() {
        return (FormShowParameter) getSource();
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
