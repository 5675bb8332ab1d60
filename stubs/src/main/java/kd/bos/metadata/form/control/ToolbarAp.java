/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.metadata.form.control;

import kd.bos.form.control.Toolbar;
import kd.bos.metadata.form.ContainerAp;

/** The design of a toolbar: its buttons are its items. */
public class ToolbarAp extends ContainerAp<Toolbar> {
    @Override
    public Toolbar buildRuntimeControl() {
        return withItems(new Toolbar());
    }
}
