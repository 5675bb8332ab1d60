/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {
    public void setCollapse(boolean collapse) {
        view.setCaption(key + ".collapse", String.valueOf(collapse));
    }
}
