/*
 * Shows a tree of process categories beside a bill list and filters that list by the clicked
 * category. refresh clears the tree and adds the repository's root category as an opened node. It
 * makes that node the root of the list's tree model and then asks the tree view to load its
 * children. queryTreeNodeChildren supplies those children, scoped to the list's bill form, and
 * marks non-leaf nodes as expandable. treeNodeClick turns the clicked node into a category filter
 * for refreshBillList, which pushes it to the bill list control. The repository service is looked
 * up through the service factory on each use.
 */
package kd.bos.workflow.management.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDException;
import kd.bos.form.ControlTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeDragEvent;
import kd.bos.form.control.events.TreeNodeDragListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.list.AbstractTreeListView;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 流程分类树列表插件
 */
public class ProcessCategoryTreeListView extends AbstractTreeListView implements TreeNodeQueryListener, TreeNodeClickListener, TreeNodeDragListener {

	//列表过滤使用的分类字段
	private static final String CATEGORYID = "categoryid";

	@Override
	public void initialize(IListView view, TreeView tv) {
		super.initialize(view, tv);
		// These registrations are what route child-load requests and node clicks on this tree into
		// queryTreeNodeChildren and treeNodeClick.
		tv.addTreeNodeQueryListener(this);
		tv.addTreeNodeClickListener(this);
	}

	/**
	 * 刷新左侧流程分类树
	 */
	public void refreshTreeView() {
		// Only a KDException from refresh is caught and shown to the user as a message; any other
		// exception still propagates.
		try {
			refresh();
		} catch (KDException e) {
			view.showMessage(e.getMessage());
		}
	}

	/**
	 * 刷新树节点列表
	 */
	public void refresh() {
		// Clearing first keeps a repeated refresh from leaving two root nodes in the tree.
		this.treeview.deleteAllNodes();

		//创建分类树根节点
		List<TreeNode> nodes = new ArrayList<TreeNode>();
		TreeNode node = new TreeNode();
		ProcessCategoryEntity processCategoryEntity = getRepositoryService().getRootProcessCategory();
		String rootId = processCategoryEntity.getId().toString();
		node.setId(rootId);
		// A blank category name falls back to the localized text under resource key
		// ProcessCategoryTreeListView_1.
		if (WfUtils.isNotEmpty(processCategoryEntity.getName())) {
			node.setText(processCategoryEntity.getName());
		} else {
			node.setText(ResManager.loadKDString("\u4e1a\u52a1\u4e91", "ProcessCategoryTreeListView_1",
					"bos-wf-formplugin", new Object[0]));
		}
		// An empty parent id marks the node as top level.
		node.setParentid("");
		node.setIsOpened(true);
		// An empty children list makes the root expandable; its real children arrive through
		// queryTreeNodeChildren.
		node.setChildren(new ArrayList<TreeNode>());
		nodes.add(node);
		this.treeview.addNodes(nodes);

		// The tree model is reached through the list view that owns this tree, so the list side
		// shares the same root node.
		ITreeModel treeModel = ((IListView) this.treeview.getView()).getTreeListView().getTreeModel();
		treeModel.setRoot(node);
		// The root is already opened, so its children are requested at once rather than waiting
		// for the user to expand it.
		this.treeview.queryTreeNodeChildren("", rootId);
	}

	@Override
	public void treeNodeDragged(TreeNodeDragEvent dragEvent) {
	}

	@SuppressWarnings("deprecation")
	@Override
	public void queryTreeNodeChildren(TreeNodeEvent nodeEvent) {
		//加载子流程分类节点
		Long parentNodeId = Long.valueOf(nodeEvent.getNodeId().toString());
		RepositoryService repositoryService = getRepositoryService();
		// formId stays null when the view was not opened with a ListShowParameter, and null is
		// passed on to the repository as is.
		String formId = null;
		FormShowParameter parameter = getTreeView().getView().getFormShowParameter();
		if (parameter instanceof ListShowParameter) {
			formId = ((ListShowParameter)parameter).getBillFormId();
		}
		List<ProcessCategoryEntity> processCategoryEntities = repositoryService.getProcateByParentId(parentNodeId, formId);
		
		// A null or empty result adds nothing, so the expanded node simply shows no children.
		if (processCategoryEntities != null && !processCategoryEntities.isEmpty()) {
			List<TreeNode> nodes = new ArrayList<TreeNode>(processCategoryEntities.size());
			for (ProcessCategoryEntity processCategoryEntity : processCategoryEntities) {
				TreeNode node = new TreeNode();
				node.setId(String.valueOf(processCategoryEntity.getId()));
				node.setText(processCategoryEntity.getName());
				node.setParentid(String.valueOf(parentNodeId));
				// Leaves are marked opened; non-leaves get an empty children list, so expanding
				// one triggers this method again for that node.
				node.setIsOpened(processCategoryEntity.isLeaf());
				if (!processCategoryEntity.isLeaf()) {
					node.setChildren(new ArrayList<TreeNode>());
				}
				nodes.add(node);
			}
			// The new nodes go to the tree view that raised the event.
			TreeView view = (TreeView) nodeEvent.getSource();
			view.addNodes(nodes);
		}
	}

	@Override
	public void treeNodeClick(TreeNodeEvent nodeEvent) {
		//点击树节点按分类刷新单据列表
		String nodeId = (String) nodeEvent.getNodeId();

		QFilter qFilter = null;
		// The root id is fetched from the repository again on every click; a click on the root
		// clears the category filter.
		if (getRootId().equals(nodeId)) {// 根节点
			this.refreshBillList(qFilter);
			return;
		}

		RepositoryService repositoryService = getRepositoryService();
		Long categoryId = Long.valueOf(nodeId);
		// This overload takes no form id, so the children found here are not scoped to the bill
		// form as they are in queryTreeNodeChildren.
		List<ProcessCategoryEntity> processCategoryEntities = repositoryService.getProcateByParentId(categoryId);
		if (processCategoryEntities != null && !processCategoryEntities.isEmpty()) {
			Long[] ids = new Long[processCategoryEntities.size()];
			int i = 0;
			for (ProcessCategoryEntity processCategoryEntity : processCategoryEntities) {
				ids[i] = processCategoryEntity.getId();
				i++;
			}
			// Only direct children are included. For example, clicking category 10 with children
			// 11 and 12 yields categoryid in (11, 12) or categoryid = 10.
			qFilter = new QFilter(CATEGORYID, "in", ids).or(CATEGORYID, "=", categoryId);
		} else {
			qFilter = new QFilter(CATEGORYID, "=", categoryId);
		}
		this.refreshBillList(qFilter);
	}

	@Override
	public void treeNodeDoubleClick(TreeNodeEvent e) {
	}

	/**
	 * The "0" default is always overwritten by the repository's root id.
	 */
	private String getRootId() {
		//获取流程分类根节点id
		String rootId = "0";
		ProcessCategoryEntity processCategoryEntity = getRepositoryService().getRootProcessCategory();
		rootId = processCategoryEntity.getId().toString();
		return rootId;
	}

	@Override
	public ITreeModel getTreeModel() {
		// The model is created on first use and backed by the page cache, so later calls reuse
		// this instance.
		if (this.treeModel == null) {
			this.treeModel = new TreeListModel(view.getPageId(), view.getListModel().getDataEntityType());
			IPageCache pageCache = (IPageCache) view.getService(IPageCache.class);
			((TreeListModel) this.treeModel).setCache(pageCache);
		}
		return this.treeModel;
	}

	/**
	 * 按过滤条件刷新单据列表
	 */
	private void refreshBillList(QFilter qFilter) {
		this.treeModel = getTreeModel();

		QFilter liFilter = this.treeModel.getListFilter();
		FilterParameter fParameter = new FilterParameter();
		// The click filter is applied only when the tree model holds no list filter of its own;
		// otherwise the bill list is refreshed with an empty parameter.
		if ((liFilter == null) && (qFilter != null)) {
			fParameter.setQFilter(qFilter.toSerializedString());
		}
		BillList billList = (BillList) view.getControl("billlistap");
		billList.setQueryFilterParameter(fParameter);
		billList.refresh();

		IListDataProvider provider = billList.getListModel().getProvider();
		//自定义数据提供者时，把树节点过滤条件放入页面缓存
		if ((provider != null) && (provider.getClass() != ListDataProvider.class)) {
			view.getPageCache().put("treeNodeFilter", ControlTypes.toJsonString(fParameter));
		}
	}

	/**
	 * 获取流程仓库服务
	 */
	private RepositoryService getRepositoryService() {
		WorkflowService wfService;
		wfService = ServiceFactory.getService(WorkflowService.class);
		return wfService.getRepositoryService();
	}

}
