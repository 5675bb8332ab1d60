/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.metadata.form.control;

import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.form.ContainerAp;

/** The design of an entry grid: its columns are its items. */
public class EntryAp extends ContainerAp<EntryGrid> {
    @Override
    public EntryGrid buildRuntimeControl() {
        return withItems(new EntryGrid());
    }
}
