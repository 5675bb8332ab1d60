/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.metadata.form.control;

import kd.bos.form.control.Image;
import kd.bos.metadata.form.ControlAp;

/** The design of a image control. */
public class ImageAp extends ControlAp<Image> {
    private boolean clickable;

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    @Override
    public Image buildRuntimeControl() {
        return keyed(new Image());
    }
}
