/*
 * Shows workflow process template categories as a tree beside a bill list, and lets the user add,
 * edit, delete and refresh categories. The tree is loaded from the repository service once the
 * page data is created. Toolbar clicks go through click to a modal category form, and
 * closedCallBack uses the saved category id it returns to add a node or rebuild the tree. Delete
 * checks permission, asks the repository whether the category may be removed, and only deletes
 * after confirmCallBack gets Yes. Clicking a node, or finishing an edit, stores the focused
 * category id under "focusedId" in the page cache and refreshes the list; beforeClosed removes
 * that key.
 */
package kd.bos.workflow.design.proctpl.plugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.design.plugin.AbstractWorkflowListPlugin;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateCategoryEntity;

/**
 * 流程模板分类树列表插件
 */
public class WorkflowProcTemplateTreeListPlugin extends AbstractWorkflowListPlugin implements TreeNodeClickListener {

    // 顶部Toolbar的id
    private static final String BTN_ADD = "btn_add";
    private static final String BTN_EDIT = "btn_edit";
    private static final String BTN_DELETE = "btn_delete";
    private static final String BTN_REFRESH = "btn_refresh";
    // 流程模板分类树
    private static final String TREE_CATEGORY = "treeviewap";
    /**
     * Action ids given to CloseCallBack and ConfirmCallBackListener; closedCallBack and
     * confirmCallBack compare against them to decide which result they are handling.
     */
    private static final String KEY_ADD = "addCategory";
    private static final String KEY_EDIT = "editCategory";
    private static final String KEY_DELETE = "deleteCategory";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // All four toolbar buttons are handled in click, which dispatches on the control key.
        addClickListeners(BTN_ADD, BTN_EDIT, BTN_DELETE, BTN_REFRESH);
        TreeView tree = this.getControl(TREE_CATEGORY);
        // Node clicks are routed to treeNodeClick below, which refreshes the list.
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);

        // The tree is filled here only once; later reloads go through refreshCategory, which
        // clears it first.
        initProcTemplateCategoryTree();

    }

    /**
     * 初始化流程模板分类树
     *
     * @return TreeNode
     */
    private TreeNode initProcTemplateCategoryTree() {
        // The repository returns the whole category tree under one root node, so a single addNode
        // call shows every category; the root is returned so callers can focus it.
        TreeNode rootNode = getRepositoryService().getProcTemplateCategoryTree();
        getTreeView().addNode(rootNode);
        return rootNode;
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        // A key that matches none of the four buttons falls through and does nothing.
        switch (key) {
            case BTN_ADD: {
                addCategory();
                break;
            }
            case BTN_EDIT: {
                editCategory();
                break;
            }
            case BTN_DELETE: {
                deleteCategory();
                break;
            }
            case BTN_REFRESH: {
                refreshCategory();
                break;
            }
        }
    }

    private void addCategory() {
        String nodeId = getFocusTreeNodeId();

        // With no focused node, the form opens to create a top-level category. With a focused
        // node, its parent is loaded, so new categories can only be added at top level or under a
        // top-level category.
        if (ProcTemplatePluginUtil.isNotEmptyNode(nodeId)) {
            ProcTemplateCategoryEntity category = (ProcTemplateCategoryEntity)getRepositoryService()
                .findEntityById(Long.valueOf(nodeId), "wf_proctemplatecategory", "parent");
            // 若当前选中的分类不是最上层分类，则给予提示
            if (WfUtils.isNotEmpty(category.getParentId())) {
                getView().showTipNotification(ResManager
                    .loadKDString("请在上级分类中新增。", "WorkflowProcTemplateTreeListPlugin_1", "bos-wf-formplugin"));
                return;
            }
        }

        BaseShowParameter parameter = new BaseShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("wf_proctemplatecategory");
        // ADDNEW opens the form blank, and the focused id travels as the custom parameter
        // "focusedId".
        parameter.setStatus(OperationStatus.ADDNEW);

        // 记录添加的上级id,即选中的节点id
        parameter.setCustomParam("focusedId", nodeId);

        // When the form closes, closedCallBack receives KEY_ADD together with whatever id the form
        // returned.
        parameter.setCloseCallBack(new CloseCallBack(this, KEY_ADD));
        getView().showForm(parameter);
    }

    private void editCategory() {
        String nodeId = getFocusTreeNodeId();
        // Edit needs a focused node, and its id becomes the primary key of the record the form
        // opens.
        if (ProcTemplatePluginUtil.isNotEmptyNode(nodeId)) {
            BaseShowParameter parameter = new BaseShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("wf_proctemplatecategory");
            parameter.setPkId(Long.valueOf(nodeId));
            parameter.setStatus(OperationStatus.EDIT);
            parameter.setCloseCallBack(new CloseCallBack(this, KEY_EDIT));
            getView().showForm(parameter);
        } else {
            getView().showTipNotification(ResManager
                .loadKDString("请选择需要修改的流程模板分类。", "WorkflowProcTemplateTreeListPlugin_2", "bos-wf-formplugin"));
        }
    }

    private void deleteCategory() {
        // 无“流程模板分类”的“删除”权限，则提示错误信息
        if (!PermissionServiceHelper.hasSpecificPerm(RequestContext.get().getCurrUserId(), "a479ec06000000ac", "wf_proctemplatecategory",
            "4715e1f1000000ac")) {
            getView().showErrorNotification(ResManager
                .loadKDString("无“流程模板分类”的“删除”权限，请联系管理员。", "WorkflowProcTemplateTreeListPlugin_3", "bos-wf-formplugin"));
            return;
        }

        String nodeId = getFocusTreeNodeId();
        if (ProcTemplatePluginUtil.isNotEmptyNode(nodeId)) {
            // This first call passes false, and the confirmed call later passes true. A non-null
            // result is shown as a tip and stops the delete, while null leads to the confirm
            // dialog.
            String result = getRepositoryService().deleteProcTemplateCategory(Long.valueOf(nodeId),false);
            if (result != null) {
                getView().showTipNotification(result);
            }else {
                getView().showConfirm(ResManager
                        .loadKDString("确定要删除选中的分类？", "WorkflowProcTemplateTreeListPlugin_5", "bos-wf-formplugin"),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(KEY_DELETE, this));
            }

        } else {
            getView().showTipNotification(ResManager
                .loadKDString("请选择需要删除的流程模板分类。", "WorkflowProcTemplateTreeListPlugin_6", "bos-wf-formplugin"));
        }
    }

    /**
     * 刷新流程模板分类树
     *
     * @return TreeNode
     */
    protected TreeNode refreshCategory() {
        // Clearing the tree first keeps the reload from adding a second copy of it.
        getTreeView().deleteAllNodes();
        return initProcTemplateCategoryTree();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        // Any return value that is not a Long, including null from a cancelled form, leaves the
        // tree untouched.
        if (!(returnData instanceof Long)) {
            // 取消保存，未生成分类ID
            return;
        }

        String actionId = e.getActionId();
        Long id = (Long)returnData;
        if (KEY_ADD.equals(actionId)) {
            addCategoryCallBack(id);
        } else if (KEY_EDIT.equals(actionId)) {
            editCategoryCallBack(id);
        }
    }

    /**
     * 回调：新增
     *
     * @param id
     */
    private void addCategoryCallBack(Long id) {
        ProcTemplateCategoryEntity category = findProcTemplateCategory(id);
        // A category with a null parent is given parent id "0". For example, saved id 1001 with
        // parent 1000 gives the node ("1000", "1001", name), and a top-level id 1002 gives ("0",
        // "1002", name).
        String parentId = "0";
        if (category.getParentId() != null) {
            parentId = String.valueOf(category.getParentId());
        }
        
        // Only the new node is added; the rest of the tree is not reloaded.
        TreeNode treeNode = new TreeNode(parentId, String.valueOf(id), category.getCategoryName());
        getTreeView().addNode(treeNode);
    }

    private TreeView getTreeView() {
        return this.getView().getControl(TREE_CATEGORY);
    }

    /**
     * 回调：编辑
     *
     * @param id
     */
    private void editCategoryCallBack(Long id) { // 刷新分类树
        // The category is read before the rebuild so that its edited name and parent can be used
        // to refocus it. After the tree is reloaded, the focused id is used to refresh the list.
        ProcTemplateCategoryEntity category = findProcTemplateCategory(id);

        // 刷新模型分类树
        refreshCategory();

        // 选中需要定位的树节点
        TreeNode treeNode = new TreeNode(String.valueOf(category.getParentId()), String.valueOf(id), category.getCategoryName(),
            isCategoryHasChildren(id));
        // 定位节点
        getTreeView().focusNode(treeNode);

        // 刷新列表数据
        refreshList(getFocusTreeNodeId());
    }

    /**
     * 重新获取分类实体
     *
     * @param id
     * @return ProcTemplateCategoryEntity
     */
    private ProcTemplateCategoryEntity findProcTemplateCategory(Long id) {
        // Only name and parent are loaded, which are the only fields the callbacks read.
        String fields = String.format("%s,%s", "name", "parent");
        return (ProcTemplateCategoryEntity)getRepositoryService().findEntityById(id, "wf_proctemplatecategory", fields);
    }

    /**
     * 判断某个分类是否有子节点
     *
     * @param id
     * @return boolean
     */
    private boolean isCategoryHasChildren(Long id) {
        // Counts the categories whose parent is the given id.
        QFilter[] filters = {new QFilter("parent", "=", id)};
        Long count = getRepositoryService().getEntityCountByFilter("wf_proctemplatecategory", filters);
        return count > 1;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Any result other than Yes leaves the category and the tree unchanged.
        if (!MessageBoxResult.Yes.equals(event.getResult())) {
            return;
        }

        String callBackId = event.getCallBackId();
        if (KEY_DELETE.equals(callBackId)) {
            confirmDeleteCategory();
        }
    }

    /**
     * 删除分类
     */
    private void confirmDeleteCategory() {

        // 获得被删除样板的父节点
        TreeView treeView = getTreeView();

        // The delete acts on the first selected node, read from the tree state's "id" and
        // "parentid" entries, not on the focused id used when the delete was requested.
        List<Map<String, Object>> selectedNodes = treeView.getTreeState().getSelectedNodes();
        if (selectedNodes.isEmpty()) {
            // 未选中树节点
            log.info("no selected nodes.");
            return;
        }
        Map<String, Object> selectedNode = selectedNodes.get(0);
        String nodeId = (String)selectedNode.get("id");
        String parentId = (String)selectedNode.get("parentid");
        Long parentCategoryId = Long.valueOf(parentId);

        // 仓库服务
        RepositoryService service = getRepositoryService();

        // 删除分类
        service.deleteProcTemplateCategory(Long.valueOf(nodeId),true);
        // 刷新模型分类树
        TreeNode rootNode = refreshCategory();

        // 刷新后获得父节点
        TreeNode parentNode = rootNode;
        // Focus stays on the refreshed root when the parent id is empty or no parent record is
        // found; otherwise a node for the parent is built under "0".
        if (ProcTemplatePluginUtil.isNotEmptyNode(parentId)) {
            ProcTemplateCategoryEntity parentCategory = (ProcTemplateCategoryEntity)service.findEntityById(parentCategoryId,
                "wf_proctemplatecategory", "name");
            if (parentCategory != null) {
                parentNode = new TreeNode("0", parentId, String.valueOf(parentCategory.getName()));
            }
        }

        // 定位到父节点
        treeView.focusNode(parentNode);

        // 重新添加树节点点击事件
        TreeView tree = this.getControl(TREE_CATEGORY);
        tree.addTreeNodeClickListener(this);

        treeView.treeNodeClick(parentNode.getParentid(), parentNode.getId());
    }

    private String getFocusTreeNodeId() {
        // Empty when no node is focused, so callers check the result with isNotEmptyNode before
        // parsing it as a Long.
        return getTreeView().getTreeState().getFocusNodeId();
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeView tree = (TreeView)evt.getSource();
        TreeView.TreeState state = tree.getTreeState();

        // 获取树选中的节点id
        String nodeId = state.getFocusNodeId();
        refreshList(nodeId);

    }

    /**
     * 刷新列表，将选中的分类id放入页面缓存供查询使用
     *
     * @param categoryId
     */
    private void refreshList(String categoryId) {
        // 获取列表，将选中的分类id放入页面缓存
        BillList list = (BillList)this.getView().getControl("billlistap");
        // The same "focusedId" key is also passed as the custom parameter when a category is
        // added.
        this.getPageCache().put("focusedId", categoryId);
        // 刷新列表数据
        list.refreshData();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Removing the key keeps the selected category id from staying in the page cache after the
        // page closes.
        this.getPageCache().remove("focusedId");
    }

    
}
