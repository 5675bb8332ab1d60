/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.list;

import kd.bos.form.control.AbstractGrid;

/** The grid of a list control that shows its rows. */
public class ListGridView extends AbstractGrid {
}
