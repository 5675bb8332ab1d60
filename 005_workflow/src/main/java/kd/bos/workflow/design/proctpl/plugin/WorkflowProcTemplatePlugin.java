/*
 * Drives the modal edit form for a workflow process template. Once data is bound, the org picker
 * is filtered, the category is preset from the parent tree's focused node, and a new record gets a
 * code-rule number; both presets keep the form unmarked as changed. Saving sets the template
 * level, and a successful save opens the process designer for the first saved id. A category
 * created through quick add sets a page-cache flag, and closing the form uses that flag to refresh
 * the parent tree list's categories.
 */
package kd.bos.workflow.design.proctpl.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewEvent;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;

/**
 * 工作流程模板编辑页面
 */
public class WorkflowProcTemplatePlugin extends AbstractWorkflowPlugin implements BeforeF7SelectListener, BeforeQuickAddNewListener {

    /** 刷新分类标记. */
    private static final String KEY_REFRESHCATEGORY = "refreshCategory";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit orgF7 = (BasedataEdit)this.getView().getControl("org");
        // This plugin itself handles the org picker's F7 event and the category picker's quick-add
        // event.
        orgF7.addBeforeF7SelectListener(this);
        BasedataEdit category = (BasedataEdit)this.getView().getControl("category");
        category.addBeforeQuickAddNewListener(this);
    }
    
    @Override
    public void preOpenForm(final PreOpenFormEventArgs e) {
        // 弹出模式展示
        e.getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
    }

    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);

        // 设置工作组织权限控制
        final OrgEdit org = (OrgEdit) getControl("org");
        // ProcTemplatePluginUtil.addOrgFilter fills the list with filters on the "id" field, which
        // then limit the orgs the picker offers.
        final List<QFilter> filters = new ArrayList<>();
        ProcTemplatePluginUtil.addOrgFilter(filters, "id");
        org.setQFilters(filters);

        // 获取模板分类信息
        TreeView treeView = null;
        final IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            // The tree lives in the parent list page; opening without a parent leaves treeView
            // null and skips the category preset.
            treeView = (TreeView) parentView.getControl("treeviewap");
        }

        if (treeView != null) {
            final String nodeId = treeView.getTreeState().getFocusNodeId();
            // A usable focused node id is parsed as a Long category id; a non-numeric id would
            // throw NumberFormatException here.
            if (ProcTemplatePluginUtil.isNotEmptyNode(nodeId)) {
                this.getModel().setValue("category", Long.valueOf(nodeId));
                // Presets made by the page itself are cleared from the changed state so that
                // closing untouched does not prompt about unsaved data.
                this.getModel().setDataChanged(false);
            }
        }
        
        // 设置流程模板编码
        setTemplateNumber();
    }

    /**
     * 设置流程模板编码
     */
    private void setTemplateNumber() {
        final FormShowParameter parameter = getView().getFormShowParameter();
        if (!(parameter instanceof BaseShowParameter)) {
            return;
        }
        
        final BaseShowParameter baseShowParameter = (BaseShowParameter) parameter;
        // Only a form opened as a new bill gets a number; viewing or editing keeps the stored one.
        if (!BillOperationStatus.ADDNEW.equals(baseShowParameter.getBillStatus())) {
            return;
        }

        // The code rule for wf_proctemplate is applied to the current data entity, with the
        // current request's org id passed as a string. A null result leaves the number field
        // empty.
        final Object number = CodeRuleServiceHelper.getNumber("wf_proctemplate", getModel().getDataEntity(),
                String.valueOf(RequestContext.get().getOrgId()));
        if (number != null) {
            getModel().setValue("number", number);
            getModel().setDataChanged(false);
        }
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        final Object source = args.getSource();
        if (source instanceof AbstractOperate) {
            final String key = ((AbstractOperate) source).getOperateKey();
            // Before the save operation runs, level is written as "1" on every save.
            if ("save".equals(key)) {
                final IDataModel model = getModel();
                final DynamicObject parent = (DynamicObject) model.getValue("parent");
                final String level = "1";
                
                model.setValue("level", level);
            }
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);

        // The changed state is cleared after every operation, whatever its key.
        getModel().setDataChanged(false);

        final String operateKey = evt.getOperateKey();
        if ("save".equals(operateKey)) {
            afterSaveTemplate(evt);
        }
    }

    /**
     * 保存模板后处理
     *
     * @param evt 执行操作后参数。
     */
    private void afterSaveTemplate(final AfterDoOperationEventArgs evt) {
        final List<Object> ids = evt.getOperationResult().getSuccessPkIds();
        // A failed save with no successful ids opens nothing.
        if (ids == null || ids.isEmpty()) {
            return;
        }

        // 获取保存成功的流程模板id，打开流程设计器
        final Object id = ids.get(0);
        // Only the first saved id is used, and only if it is a Long.
        if (id instanceof Long) {
            ProcTemplatePluginUtil.openProcTemplateDesigner("WorkflowModel", (Long) id, this.getView());
        }
    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent evt) {
        final String field = evt.getProperty().getName();
        if ("org".equals(field)) {
            beforeOrgF7Select(evt);
        }
    }

    /**
     * 工作组织f7展示前处理
     *
     * @param evt 事件
     */
    private void beforeOrgF7Select(final BeforeF7SelectEvent evt) {
        // The org F7 popup receives orgFuncId "01" as a custom parameter.
        evt.getFormShowParameter().setCustomParam("orgFuncId", "01");
    }

    /**
     * 模板分类f7的快速新建事件
     *
     * @param evt
     */
    @Override
    public void beforeQuickAddNew(final BeforeQuickAddNewEvent evt) {
        final FormShowParameter parameter = evt.getShowParameter();
        // The close callback key "category" lets closedCallBack pick up the newly created
        // category.
        parameter.setCloseCallBack(new CloseCallBack(this, "category"));
    }

    /**
     * 模板分类回调事件
     *
     * @param evt
     */
    @Override
    public void closedCallBack(final ClosedCallBackEvent evt) {
        super.closedCallBack(evt);

        if ("category".equals(evt.getActionId())) {
            // 刷新分类列表标记
            getPageCache().put(KEY_REFRESHCATEGORY, Boolean.TRUE.toString());
            // The return data of the quick-add form is written directly as the category value.
            getModel().setValue("category", evt.getReturnData());
        }
    }

    /**
     * 刷新分类列表
     *
     * @param e 事件
     */
    @Override
    public void beforeClosed(final BeforeClosedEvent e) {
        // The category list is refreshed only if a category was quick-added during this session.
        if (Boolean.TRUE.toString().equals(getPageCache().get(KEY_REFRESHCATEGORY))) {
           refreshTreeListCategories();
        }

        super.beforeClosed(e);
        // The flag is removed after the parent close handling, so a later close does not refresh
        // again.
        getPageCache().remove(KEY_REFRESHCATEGORY);
    }

    /**
     * 刷新分类列表
     */
    private void refreshTreeListCategories() {
        final IFormView parentView = getView().getParentView();
        if (parentView == null) {
            return;
        }

        // 获取分类页面
        final FormViewPluginProxy pluginProxy = parentView.getService(FormViewPluginProxy.class);
        // The tree list plugin is looked up by its canonical class name among the parent view's
        // plugins; a parent without that plugin is skipped.
        WorkflowProcTemplateTreeListPlugin treeListPlugin = (WorkflowProcTemplateTreeListPlugin) pluginProxy
            .getPlugin(WorkflowProcTemplateTreeListPlugin.class.getCanonicalName());
        if (treeListPlugin == null) {
            return;
        }

        treeListPlugin.refreshCategory();
    }

}
