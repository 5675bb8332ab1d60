/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.control.events;

/** Told when an input gets the focus. */
public interface InputFocusListener {
    void inputFocus(FireFocusEvent fireFocusEvent);
}
