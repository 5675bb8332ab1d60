/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.list.plugin;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.ListRowClickEvent;

/** Base of list plugins: the list's own events besides the form's; the hooks are empty. */
public abstract class AbstractListPlugin extends AbstractFormPlugin {
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    public void listRowClick(ListRowClickEvent evt) {
    }

    public void listRowDoubleClick(ListRowClickEvent evt) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    /** Before the list loads its rows: the filters added to the event limit them. */
    public void setFilter(SetFilterEvent e) {
    }
}
