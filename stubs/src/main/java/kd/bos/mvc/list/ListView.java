/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.IListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.form.FormShowParameter;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

/** A list form: a form view that also keeps the rows the user selected and counts refreshes. */
public class ListView extends FormView implements IListView {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final List<IListColumn> columns = new ArrayList<>();
    private int refreshCount;

    public ListView(FormShowParameter parameter, FormView parent) {
        super(parameter, parent);
    }

    /** Opens the list, then builds its columns: the list plugins may add and change them first. */
    @Override
    public boolean open() {
        if (!super.open()) {
            return false;
        }
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(getControl("billlistap"), columns);
        for (IFormPlugin plugin : getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).beforeCreateListColumns(args);
            }
        }
        return true;
    }

    public List<IListColumn> getColumns() {
        return columns;
    }

    @Override
    public String describe() {
        return super.describe() + "  columns: " + columns + "\n  selected: " + selectedRows + "\n";
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    public void refresh() {
        refreshCount++;
    }

    @Override
    public String getBillFormId() {
        return getFormShowParameter() instanceof ListShowParameter
                ? ((ListShowParameter) getFormShowParameter()).getBillFormId() : getFormShowParameter().getFormId();
    }

    @Override
    public void clearSelection() {
        selectedRows.clear();
    }

    /** The key of the row the user last selected. */
    @Override
    public Object getFocusRowPkId() {
        return selectedRows.isEmpty() ? null : selectedRows.get(selectedRows.size() - 1).getPrimaryKeyValue();
    }

    public int getRefreshCount() {
        return refreshCount;
    }
}
