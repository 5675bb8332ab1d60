/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.control;

import kd.bos.form.container.Container;

/** A container split into panels, each of which can be collapsed. */
public class SplitContainer extends Container {
    /** Collapses (or opens) the panel of this key; a collapsed panel is hidden. */
    public void setCollapse(String panelKey, boolean collapse) {
        view.setVisible(!collapse, panelKey);
    }
}
