/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.metadata.form.container;

import kd.bos.form.container.AdvContainer;
import kd.bos.metadata.form.ContainerAp;

/** The design of an advanced container (a titled, collapsible panel). */
public class AdvConAp extends ContainerAp<AdvContainer> {
    @Override
    public AdvContainer buildRuntimeControl() {
        return withItems(new AdvContainer());
    }
}
