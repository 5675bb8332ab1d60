/*
 * Backs the list of expression extension objects in the workflow settings: toolbar clicks for
 * create, update and delete each need a specific permission before the edit form opens or a delete
 * confirmation is shown. Deletion takes two steps. itemClick loads the selected record to reject
 * preset data and shows a confirm box tagged with the delete callback id. confirmCallBack then
 * deletes the record, writes a log entry, clears the cached extension expression properties and
 * refreshes the list. A nested list data provider keeps rows whose entity number is process or
 * whose type is function out of both the page data and the total count.
 */
package kd.bos.workflow.setting.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.IListView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.design.plugin.AbstractWorkflowListPlugin;
import kd.bos.workflow.design.util.PluginUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.persistence.entity.design.ExpressionExtEntity;
import kd.bos.workflow.exception.WFErrorCode;

public class WfExpressionExtPlugin extends AbstractWorkflowListPlugin
    implements ClickListener, IConfirmCallBack {
    private static final String CREATENEW = "createnew";
    private static final String UPDATE = "update";
    private static final String DELETE = "delete";
    protected static final String PK = "pk";
    /**
     * Callback id that links the delete confirm box shown in itemClick to the delete branch in
     * confirmCallBack; both sides must use this same value.
     */
    private static final String DeleteCallBack = "deleteCallback";
    /**
     * Form number opened for both create and update; update also passes the selected primary key
     * under PK.
     */
    private static final String EditPage = "wf_expressionext_edit";

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Swaps in the nested provider so every page load and row count goes through its extra
        // exclusion filters.
        args.setListDataProvider(new ExtListDataProviderImpl());
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // A KDException from any branch is caught below; only the engine-not-configured error is
        // shown as a message, and all others are rethrown.
        try {
            ListSelectedRow selectedRow = null;
            switch (key) {
                case CREATENEW:
                    if (hasPermission("47156aff000000ac",
                        ResManager.loadKDString("您没有对象扩展属性新增的权限。", "WfExpressionExtPlugin_1",
                            "bos-wf-formplugin"))) {
                        this.showForm(getShowParameter(CREATENEW, EditPage));
                    }
                    break;
                case UPDATE:
                    if (hasPermission("4715a0df000000ac",
                        ResManager.loadKDString("您没有对象扩展属性修改的权限。", "WfExpressionExtPlugin_2",
                            "bos-wf-formplugin"))) {
                        // Custom parameter map handed to the edit form; it carries only the
                        // selected row's key, so the form must read PK to know which record to
                        // edit.
                        Map<String, Object> m = new HashMap<>();
                        selectedRow = getSelectedRow();
                        if (selectedRow != null) {
                            m.put(PK, selectedRow.getPrimaryKeyValue());
                            this.showForm(getShowParameter(UPDATE, EditPage, m));
                        }
                    }
                    break;
                case DELETE:
                    if (hasPermission("4715e1f1000000ac",
                        ResManager.loadKDString("您没有对象扩展属性删除的权限。", "WfExpressionExtPlugin_3",
                            "bos-wf-formplugin"))) {
                        selectedRow = getSelectedRow();
                        if (selectedRow != null) {
                            // The cast expects the list primary key to be a Long; any other key
                            // type throws ClassCastException here.
                            Long id = (Long)selectedRow.getPrimaryKeyValue();
                            // Only the ispreinsdata property is loaded, which is enough to decide
                            // whether deletion is allowed.
                            ExpressionExtEntity entity = (ExpressionExtEntity)getRepositoryService().findEntityById(id,
                                "wf_expressionext", "ispreinsdata");
                            if (entity != null) {
                                if (entity.getIsPreinsData()) {
                                    this.getView().showErrorNotification(ResManager.loadKDString("预置数据不允许删除",
                                        "WfExpressionExtPlugin_4", "bos-wf-formplugin"));
                                } else {
                                    this.getView().showConfirm(
                                        ResManager.loadKDString(
                                            "删除当前记录后，将无法恢复，可能会对流程造成影响，确认要删除当前记录吗？",
                                            "WfExpressionExtPlugin_5", "bos-wf-formplugin"),
                                        MessageBoxOptions.YesNo, new ConfirmCallBackListener(DeleteCallBack));
                                }
                            } else {
                                // The record no longer exists, so the list is refreshed to drop
                                // the stale row instead of asking for confirmation.
                                ListView listView = (ListView)this.getView();
                                listView.refresh();
                            }
                        }
                    }
                    break;
            }
        } catch (KDException e) {
            if (WFErrorCode.workflowEngineNotConfiguration().equals(e.getErrorCode())) {
                getView().showMessage(e.getMessage());
            } else {
                throw e;
            }
        }

    }

    /**
     * Checks the current user's specific permission item on the wf_expressionext entity and shows
     * the passed message as a tip when it is denied, so callers only need to branch on the result.
     * The user id string from the request context must parse as a long.
     */
    private boolean hasPermission(String permItemId, String message) {
        boolean hasSpecificPerm =
            PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
                "a479ec06000000ac", "wf_expressionext", permItemId);
        if (!hasSpecificPerm) {
            getView().showTipNotification(message);
        }
        return hasSpecificPerm;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (DeleteCallBack.equals(messageBoxClosedEvent.getCallBackId())
            && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // The selection is read again here rather than kept from itemClick, so this relies on
            // the same single row still being selected when the dialog closes.
            Long id = (Long)getSelectedRow().getPrimaryKeyValue();
            QFilter f = new QFilter("id", "=", id);
            // Name and number are loaded before deletion because the log text needs them
            // afterwards; a result that is not exactly one record is treated as data that is gone.
            DynamicObject[] dyo = BusinessDataServiceHelper.load("wf_expressionext", "name,number", new QFilter[] {f});
            if (dyo.length == 1) {
                getRepositoryService().deleteEntity(id, "wf_expressionext");
                WfUtils.addLog(id + "", ResManager.loadKDString("删除扩展对象", "WfExpressionExtPlugin_6", "bos-wf-formplugin"),
                    String.format(
                        ResManager.loadKDString("删除 扩展对象：%1$s [%2$s]", "WfExpressionExtPlugin_7",
                            "bos-wf-formplugin"),
                        dyo[0].get("name"), dyo[0].get("number")));
                // Clears the cached extension expression properties so that later reads do not
                // return the deleted object.
                WfCacheHelper.removeAllExtExpressionProps();

                ListView listView = (ListView)this.getView();
                listView.refresh();
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("对不起找不到当前数据了",
                    "WfExpressionExtPlugin_8", "bos-wf-formplugin"), 3000);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Runs after a child form closes, including the edit form opened for create or update, so
        // the list shows saved changes and no stale selection remains.
        ListView view = (ListView)this.getView();
        view.clearSelection();
        view.refresh();
    }

    public ListSelectedRow getSelectedRow() {
        // Returns a row only when exactly one is selected; no selection or several rows show a tip
        // and yield null, which each caller in itemClick checks.
        ListSelectedRowCollection rows = ((IListView)this.getView()).getSelectedRows();
        if (rows == null || rows.size() == 0 || rows.size() > 1) {
            getView().showTipNotification(
                ResManager.loadKDString("请选择一行。", "WfExpressionExtPlugin_9", "bos-wf-formplugin"));
            return null;
        }
        return rows.get(0);
    }

    /**
     * List data provider that excludes rows whose entitynumber is process or whose type is
     * function, and records the total count in a QueryResult exposed by getQueryResult.
     */
    private static class ExtListDataProviderImpl extends ListDataProvider {
        private QueryResult queryResult = null;

        public QueryResult getQueryResult() {
            return queryResult;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // The filters are added before delegating so that the page rows match the count
            // computed below.
            this.addQFilters(new QFilter("entitynumber", "!=", "process").and(new QFilter("type",
                "!=", "function")));
            queryResult = new QueryResult();
            // getRealCount runs before super.getData, so the query builder already holds the
            // prepended filters when the page query runs.
            queryResult.setDataCount(getRealCount());
            return super.getData(start, limit);
        }

        @Override
        public int getRealCount() {
            QFilter[] f = this.getQueryBuilder().getFilters();
            // Example: with three existing filters, length becomes 5; slots 0 and 1 take the
            // exclusions and f[0..2] move to slots 2..4.
            int length = 2;
            if (f != null && f.length > 0) {
                length += f.length;
            }
            // the two fixed exclusion filters come first, followed by the existing ones
            QFilter[] fnew = new QFilter[length];
            fnew[0] = new QFilter("entitynumber", "!=", "process");
            fnew[1] = new QFilter("type", "!=", "function");
            if (f != null && f.length > 0) {
                for (int i = 2; i < length; i++) {
                    fnew[i] = f[i - 2];
                }
            }
            this.getQueryBuilder().setFilters(fnew);
            return super.getRealCount();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Hides the exit control once the list form has created its data.
        PluginUtil.setControlInvisible(this.getView(), "exit");
    }
}
