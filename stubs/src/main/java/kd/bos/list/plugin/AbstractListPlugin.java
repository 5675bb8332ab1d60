/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.events.BillClosedCallBackEvent;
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

    public void setFilter(SetFilterEvent e) {
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    public void packageData(PackageDataEvent e) {
    }

    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
    }

    public void billClosedCallBack(BillClosedCallBackEvent e) {
    }

    /** The rows selected in the list. */
    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }
}
