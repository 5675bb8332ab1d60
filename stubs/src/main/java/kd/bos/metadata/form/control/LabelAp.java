/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.metadata.form.control;

import kd.bos.form.control.Label;
import kd.bos.metadata.form.ControlAp;

/** The design of a label control. */
public class LabelAp extends ControlAp<Label> {
    private boolean clickable;

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    @Override
    public Label buildRuntimeControl() {
        return keyed(new Label());
    }
}
