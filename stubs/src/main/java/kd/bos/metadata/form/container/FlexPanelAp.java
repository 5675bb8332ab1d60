/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.metadata.form.container;

import kd.bos.form.container.Container;
import kd.bos.metadata.form.ContainerAp;

/** The design of a flex panel. */
public class FlexPanelAp extends ContainerAp<Container> {
    @Override
    public Container buildRuntimeControl() {
        return withItems(new Container());
    }
}
