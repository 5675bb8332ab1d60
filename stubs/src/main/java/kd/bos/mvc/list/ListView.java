/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.AbstractTreeListView;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.query.PageRowCacheUtils;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** A list form: a form view that reads its rows through its data provider, keeps the selection and counts refreshes. */
public class ListView extends FormView implements IListView {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final List<IListColumn> columns = new ArrayList<>();
    private final List<FilterColumn> commonFilterColumns = new ArrayList<>();
    private ListModel listModel;
    private ITreeListView treeListView;
    private int refreshCount;

    public ListView(FormShowParameter parameter, FormView parent) {
        super(parameter, parent);
    }

    /**
     * Opens the list, then builds its columns: the list plugins may add and change them first. The
     * list's toolbar reaches its list plugins without their registering.
     */
    @Override
    public boolean open() {
        Toolbar toolbar = getControl("toolbarap");
        for (AbstractListPlugin plugin : listPlugins()) {
            toolbar.addItemClickListener(plugin);
        }
        if (!super.open()) {
            return false;
        }
        BillList billList = getControl("billlistap");
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(billList, columns);
        FilterContainerInitArgs filterArgs = new FilterContainerInitArgs(this,
                new FilterContainerInitEvent(this, commonFilterColumns));
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.beforeCreateListColumns(args);
        }
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.filterContainerInit(filterArgs);
        }
        listModel = new ListModel(getBillFormId());
        if (createProvider() || getBillFormId() != null && !ORM.columns(ORM.tableOf(getBillFormId())).isEmpty()) {
            refresh();
        }
        return true;
    }

    /** The plugins give the data provider of a load (at each load, as it reads that load's filters); whether one was given. */
    private boolean createProvider() {
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(getControl("billlistap"));
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.beforeCreateListDataProvider(providerArgs);
        }
        if (providerArgs.getListDataProvider() != null) {
            listModel.setProvider(providerArgs.getListDataProvider());
        }
        return providerArgs.getListDataProvider() != null;
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> list = new ArrayList<>();
        for (IFormPlugin plugin : getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                list.add((AbstractListPlugin) plugin);
            }
        }
        return list;
    }

    /**
     * The filters of the list: those it was opened with, the bill list's, the tree's, then what the
     * plugins set in setFilter (their changes and their own filters). The plugins get copies made at
     * each load, so what they change in a filter is not in the next load's.
     */
    private List<QFilter> buildFilters() {
        List<QFilter> filters = new ArrayList<>();
        if (getFormShowParameter() instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) getFormShowParameter()).getListFilterParameter().getAllFilters());
        }
        BillList billList = getControl("billlistap");
        if (billList.getFilter() != null) {
            filters.add(billList.getFilter());
        }
        filters.addAll(billList.getQueryFilterParameter().getQFilters());
        if (treeListView != null && treeListView.getTreeModel().getListFilter() != null) {
            filters.add(treeListView.getTreeModel().getListFilter());
        }
        filters.replaceAll(QFilter::copy);
        SetFilterEvent evt = new SetFilterEvent(this, filters);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.setFilter(evt);
        }
        List<QFilter> all = new ArrayList<>(evt.getQFilters());
        all.addAll(evt.getCustomQFilters());
        return all;
    }

    public List<IListColumn> getColumns() {
        return columns;
    }

    @Override
    public String describe() {
        return super.describe() + "  columns: " + columns + "\n  rows: " + PageRowCacheUtils.getPageRows(getPageId())
                + "\n  selected: " + selectedRows + "\n";
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** Reads the first page of rows again with the filters in force now. */
    @Override
    public void refresh() {
        if (refreshCount++ > 0) {
            createProvider();
        }
        QueryBuilder builder = new QueryBuilder();
        builder.setEntityName(getBillFormId());
        builder.setFilters(buildFilters().toArray(new QFilter[0]));
        builder.setOrderBy(this.<BillList>getControl("billlistap").getOrderBy());
        IListDataProvider provider = listModel.getProvider();
        provider.setQueryBuilder(builder);
        DynamicObjectCollection rows = provider.getData(0, ListUserConfig.getPageRows(getBillFormId(),
                this.<BillList>getControl("billlistap").getEntryState().getPageRows()));
        PageRowCacheUtils.putPageRows(getPageId(), rows);
    }

    /** The keys of the rows shown. */
    public List<Object> getRowKeys() {
        List<Object> keys = new ArrayList<>();
        DynamicObjectCollection shown = PageRowCacheUtils.getPageRows(getPageId());
        if (shown != null) {
            for (DynamicObject row : shown) {
                keys.add(row.getPkValue());
            }
        }
        return keys;
    }

    @Override
    public IListModel getListModel() {
        return listModel;
    }

    @Override
    public ITreeListView getTreeListView() {
        return treeListView;
    }

    /** Sets up the tree beside the list, on the tree control of this key. */
    public void useTreeListView(AbstractTreeListView tree, String treeKey) {
        tree.initialize(this, getControl(treeKey));
        treeListView = tree;
    }

    /** The index of the row the user last selected, -1 for none. */
    public int getFocusRow() {
        return selectedRows.isEmpty() ? -1 : selectedRows.get(selectedRows.size() - 1).getRowKey();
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
}
