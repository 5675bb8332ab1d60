/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.metadata.form;

import kd.bos.form.container.Container;

/** The root of a bill's form design; a bill also has a design for mobile. */
public class BillFormAp extends ContainerAp<Container> {
    private FormMetadata mobMeta;

    public FormMetadata getMobMeta() {
        return mobMeta;
    }

    public void setMobMeta(FormMetadata mobMeta) {
        this.mobMeta = mobMeta;
    }

    @Override
    public Container buildRuntimeControl() {
        return withItems(new Container());
    }
}
