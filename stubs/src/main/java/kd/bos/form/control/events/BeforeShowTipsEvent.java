/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.control.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

/** Fired before a control shows its tip form; a plugin may set the form to show. */
public class BeforeShowTipsEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private FormShowParameter formshowParameter;

    public BeforeShowTipsEvent(Object source, FormShowParameter formshowParameter) {
        super(source);
        this.formshowParameter = formshowParameter;
    }

    public FormShowParameter getFormshowParameter() {
        return formshowParameter;
    }

    public void setFormshowParameter(FormShowParameter formshowParameter) {
        this.formshowParameter = formshowParameter;
    }

    public BeforeShowTipsEvent(Object source) {
        this(source, null);
    }
}
