/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.ext.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

/** The design of a custom control (a control drawn by its own client-side code). */
public class CustomControlAp extends ControlAp<Control> {
    @Override
    public Control buildRuntimeControl() {
        return keyed(new Control());
    }
}
