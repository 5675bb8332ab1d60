/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

/** An entry shown as cards: its child controls can be shown or hidden row by row. */
public class CardEntry extends EntryGrid {
    public void setChildVisible(boolean visible, int rowIndex, String... keys) {
        for (String childKey : keys) {
            view.setVisible(visible, childKey + "[" + rowIndex + "]");
        }
    }
}
