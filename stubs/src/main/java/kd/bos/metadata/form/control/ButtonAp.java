/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.metadata.form.control;

import kd.bos.form.control.Button;
import kd.bos.metadata.form.ControlAp;

/** The design of a button control. */
public class ButtonAp extends ControlAp<Button> {
    @Override
    public Button buildRuntimeControl() {
        return keyed(new Button());
    }
}
