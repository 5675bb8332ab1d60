/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.control.BarItemAp;

/** The design of a button on an advanced container's bar. */
public class AdvConBarItemAp extends BarItemAp {
}
