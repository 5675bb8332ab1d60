/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.list.IListColumn;

/** Fired before a list builds its columns; the source is the list's column container. */
public class BeforeCreateListColumnsArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<IListColumn> listColumns;

    public BeforeCreateListColumnsArgs(Object source, List<IListColumn> listColumns) {
        super(source);
        this.listColumns = listColumns;
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    public IListColumn getListColumn(String key) {
        for (IListColumn column : listColumns) {
            if (key.equals(column.getKey())) {
                return column;
            }
        }
        return null;
    }
}
