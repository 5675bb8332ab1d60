/*
 * Builds the left-hand group tree of a node template library and turns a tree selection into a
 * group filter that other plugins on the same view read from the page cache. constructorData loads
 * the enabled groups. It lays them out as an "all" root, the top-level groups, and the direct
 * children of each top-level group, then caches a JSON list for each top-level group holding its
 * own id and its children's ids. treeNodeClick, addGroup, changeGroup, deleteGroup and
 * confirmCallBack share the page-cache key selectNodeId, which holds the raw id of the last
 * clicked group. Add and edit open the group form modally and rebuild the tree in closedCallBack,
 * while delete asks for confirmation and does its work in confirmCallBack. After a selection, an
 * edit or a delete, a custom "tree" event is fired so listening plugins can reload using the
 * cached treeQFilter.
 */
package kd.bos.workflow.design.plugin.nodetemplatelibrary;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfUtils;

/**
 * 节点模板库：左侧菜单树形结构
*/  
                   
public class NodeTemplateLibraryTreePlugin extends AbstractWorkflowPlugin implements TreeNodeClickListener {

    /**
     * Field names of the group entity, used in loads, filters and tree-state reads.
     */
    private static final String PARENT = "parent";
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String BTN_ADDDIM = "btn_adddim";
    private static final String BTN_DELDIM = "btn_deldim";
    private static final String BTN_EDITDIM = "btn_editdim";
    /**
     * Page-cache key whose value is a raw group id string, "0" for the root, or absent when
     * nothing is selected or after an edit or delete.
     */
    private static final String SELECTNODEID = "selectNodeId";
    /**
     * Entity id of node template groups, used both for queries and as the form opened for add and
     * edit.
     */
    private static final String WF_NODETEMPLATEGROUP = "wf_nodetemplategroup";
    private static final String TREEVIEWAP = "treeviewap";
    public static final String TOOLBARAP = "toolbarap";
    public static final String TOOLBARAP_REFRESH = "refresh";

    @Override
    public void registerListener(EventObject e){
        // 注册按钮的点击监听事件
        this.addClickListeners(new String[] {BTN_ADDDIM, BTN_DELDIM,BTN_EDITDIM});
        // Clicks on tree nodes go to treeNodeClick, and toolbar items go to itemClick.
        TreeView dimtree = (TreeView) this.getControl(TREEVIEWAP);
        dimtree.addTreeNodeClickListener(this);
        this.addItemClickListeners(new String[] {TOOLBARAP});
    }

    /**
     * The first build uses "initialize", so focus goes to the root.
     */
    @Override
    public void afterCreateNewData(EventObject e){
        // 创建树第一步数据
        constructorData("initialize");
    }

    /**
     * 根据树数据构建树节点父子关系
     * @param type 类型用于标识是新增刷新
     */
    private void constructorData(String type) {
        // 获取树根控件，先删除所有数据
        TreeView treeView = (TreeView) getView().getControl(TREEVIEWAP);
        // Each rebuild (refresh, add, edit, delete) clears the tree first, so nodes are never
        // appended twice.
        treeView.deleteAllNodes();

        // 根节点设置为全部
        String rootId = "0";
        // Root key "0" is what treeNodeClick, changeGroup and deleteGroup test for to mean "all
        // groups".
        TreeNode rootNode = new TreeNode(null, rootId, ResManager.loadKDString("全部","NodeTemplateLibraryTreePlugin_1","bos-wf-formplugin"), true);
        rootNode.setIsOpened(true);

        // 按照 sequence 升序
        QFilter filter1 = new QFilter("enable", "=", "1");
        // Only enabled groups are shown, and the load sorts them by sequence, so siblings appear
        // in ascending sequence order.
        QFilter[] filters = {filter1};

        // 加载启用的分组
        DynamicObject[] nodeTemplateGroups = BusinessDataServiceHelper.load(WF_NODETEMPLATEGROUP,
                "id,number,name,parent,isinitialization"
                , filters, "sequence");

        // 一级分组id -> 本分组及其子分组的id集合
        Map<String, String> nodeTemplateGroupParentAndChildren = new HashMap<>();
        // Used to refocus the last selection after an add. Top-level nodes are keyed by raw id and
        // child nodes by composite key.
        Map<String, TreeNode> treeNodesMap = new HashMap<>();

        // With no groups, neither the root node nor the cache entries are added, so the tree stays
        // empty.
        if (nodeTemplateGroups == null || nodeTemplateGroups.length ==0) {
            logger.info("Select the nodeTemplateGroup by t_wf_nodetemplategroup is null.Data is abnormal");
        } else {
            // 从根节点往下构建父子关系
            for (DynamicObject firstNodeTemplateGroup : nodeTemplateGroups) {
                // Only groups without a parent start a branch, and the inner loop attaches just
                // their direct children, so groups nested deeper than two levels are not shown.
                Object groupDynamicObject = firstNodeTemplateGroup.get(PARENT);
                if (groupDynamicObject == null) {
                // 先找到全部-二级节点的关系
                    List<Long> parentAndChildrenIdList = new ArrayList<>();// "id" 集合
                    // 父节点
                    Long primaryNodeGroupId = 0L;
                    Long primaryNodeId = firstNodeTemplateGroup.getLong(ID);
                    parentAndChildrenIdList.add(primaryNodeId);
                    // 父节点的key 组成：父id-本id
                    String primaryNodeKey = primaryNodeGroupId + "-" + primaryNodeId;

                    // 多语言，先根根据name获取多语言LocaleString
                    ILocaleString primaryNodeName = firstNodeTemplateGroup.getLocaleString(NAME);
                    // The plain name string is the fallback. When a locale string exists, its
                    // current-locale value is used, or its default item when that value is empty.
                    String primaryNodeText = firstNodeTemplateGroup.getString(NAME);
                    if (WfUtils.isNotEmpty(primaryNodeName)){
                        primaryNodeText = WfUtils.isEmpty(primaryNodeName.getLocaleValue()) ? (String)primaryNodeName.getDefaultItem() : primaryNodeName.getLocaleValue();
                    }
                    // Keys chain the parent key with "-": top-level group 5 gets "0-5" and its
                    // child 7 gets "0-5-7", and treeNodeClick strips parentid plus "-" to recover
                    // the raw id.
                    TreeNode primaryNode = new TreeNode(rootId, primaryNodeKey, primaryNodeText, false);

                    // Keyed by the raw id, which is the form cached under selectNodeId, so the
                    // ADDNEW lookup below can match it.
                    treeNodesMap.put(String.valueOf(primaryNodeId), primaryNode);

                    //默认不展开
                    primaryNode.setIsOpened(false);

                    //查找所有二级节点
                    for (DynamicObject secNodeTemplateGroup : nodeTemplateGroups) {
                        //当前二级节点的父节点id
                        DynamicObject secParent = secNodeTemplateGroup.get(PARENT) == null ? null :(DynamicObject)secNodeTemplateGroup.get(PARENT);
                        // The full array is rescanned for each top-level group to find rows whose
                        // parent id equals this group's id.
                        if ( secParent != null && secParent.getLong(ID) == primaryNodeId) {
                            // 有二级节点
                            parentAndChildrenIdList.add(secNodeTemplateGroup.getLong(ID));

                            // 组成：父id-本id
                            String secNodeKey = primaryNodeKey + "-" + secNodeTemplateGroup.getLong(ID);

                            // 多语言，先根根据name获取多语言LocaleString
                            ILocaleString secNodeName = secNodeTemplateGroup.getLocaleString(NAME);
                            String secNodeTemplateText = secNodeTemplateGroup.getString(NAME);
                            if (WfUtils.isNotEmpty( secNodeName)){
                                secNodeTemplateText = WfUtils.isEmpty(secNodeTemplateGroup.getLocaleString(NAME)) ?
                                        (String)secNodeName.getDefaultItem() : secNodeTemplateGroup.getLocaleString(NAME).getLocaleValue();
                            }
                            TreeNode secTreeNode = new TreeNode(primaryNodeKey, secNodeKey, secNodeTemplateText, false);
                            // Child nodes are keyed by composite key, so the raw id cached under
                            // selectNodeId never matches them, and a selected child falls back to
                            // the root after an add.
                            treeNodesMap.put(secNodeKey, secTreeNode);
                            primaryNode.addChild(secTreeNode);
                        }
                    }
                    rootNode.addChild(primaryNode);
                    // 缓存分级关系
                    nodeTemplateGroupParentAndChildren.put(String.valueOf(primaryNodeId), SerializationUtils.toJsonString(parentAndChildrenIdList));
                }
            }
            // Added once, after all branches are attached to the root.
            treeView.addNode(rootNode);

            // After an add, the previous selection is refocused only when it is a top-level group,
            // and otherwise the root is focused. Every other caller focuses the root.
            if ("ADDNEW".equals(type)){
                // 获取上次选择的分组
                String selectNodeId = getPageCache().get(SELECTNODEID);
                TreeNode tageTreeNode = null ;
                if (treeNodesMap.containsKey(selectNodeId)){
                    tageTreeNode =  treeNodesMap.get(selectNodeId);
                }
                if (tageTreeNode == null){
                    tageTreeNode = rootNode;
                }
                treeView.focusNode(tageTreeNode);
            } else {
                treeView.focusNode(rootNode);
            }
            // Stores each top-level id mapped to its JSON id list, for example "5" -> [5,7]. Child
            // ids get no entry, so readers fall back to the single clicked id.
            getPageCache().put(nodeTemplateGroupParentAndChildren);
        }
    }

    @Override
    public void click(EventObject evt) {
        // Dispatches on the key of the three registered buttons, and any other key is ignored.
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        switch (key){
            case BTN_ADDDIM:
                addGroup();
                break;
            case BTN_DELDIM:
                deleteGroup();
                break;
            case BTN_EDITDIM:
                changeGroup();
                break;
            default:
                // 不做处理
                break;
        }
    }

    /**
     * 修改节点模板分组
     */
    private void changeGroup() {
    	// 增加权限控制
    	if(!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
				"a479ec06000000ac", WF_NODETEMPLATEGROUP, "4715a0df000000ac")) {
    		// 没有修改权限
    		getView().showTipNotification(
    				ResManager.loadKDString("无“节点模板分组”的“修改”权限，请联系管理员。",
    						"NodeTemplateLibraryTreePlugin_11",
    						"bos-wf-formplugin",
    						new Object[0]));
    		return;
    	}
    	
        //	需要校验选择的节点是否为根节点
        String selectNodeIdStr = getPageCache().get(SELECTNODEID);
        // An empty selection, or the root "0", cannot be edited.
        if(WfUtils.isEmpty(selectNodeIdStr) || "0".equals(selectNodeIdStr)){
            // 根节点不允许修改
            this.getView().showErrorNotification(
                    ResManager.loadKDString("不允许修改根节点。","NodeTemplateLibraryTreePlugin_2","bos-wf-formplugin"));
            return;
        }
        
        // 是否预设分组
        QFilter[] filters = {new QFilter(ID, "=", Long.valueOf(selectNodeIdStr))};
        // A preset group (isinitialization "A") opens read-only in VIEW status. A missing row or
        // any other value opens in EDIT status.
        DynamicObject nodeTemplateGroup = QueryServiceHelper.queryOne(WF_NODETEMPLATEGROUP,"isinitialization", filters);

        Long selectNodeId = Long.valueOf(selectNodeIdStr);
        BaseShowParameter parameter = new BaseShowParameter();
        
        parameter.setPkId(selectNodeId);
        parameter.setFormId(WF_NODETEMPLATEGROUP);
        if (nodeTemplateGroup != null && "A".equals(nodeTemplateGroup.getString("isinitialization"))) {
            // 预置分组无法编辑
            parameter.setStatus(OperationStatus.VIEW);
        }else{
        	parameter.setStatus(OperationStatus.EDIT);
        }
        
        // The raw id string is passed to the opened form, and the "EDIT" action id routes its
        // close back to closedCallBack.
        parameter.setCustomParam("selectedId",selectNodeIdStr);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, "EDIT"));
        this.getView().showForm(parameter);
    }

    /**
     * 删除分组
     */
    private void deleteGroup() {
    	// 增加权限控制
    	if(!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
				"a479ec06000000ac", WF_NODETEMPLATEGROUP, "4715e1f1000000ac")) {
    		// 没有删除权限
    		getView().showTipNotification(
    				ResManager.loadKDString("无“节点模板分组”的“删除”权限，请联系管理员。",
    						"NodeTemplateLibraryTreePlugin_9",
    						"bos-wf-formplugin",
    						new Object[0]));
    		return;
    	}
    	
        //	需要校验选择的节点是否为根节点
        String selectNodeIdStr = getPageCache().get(SELECTNODEID);
        // Same guard as in changeGroup: nothing selected, or the root, cannot be deleted.
        if(WfUtils.isEmpty(selectNodeIdStr) || "0".equals(selectNodeIdStr)){
            // 根节点不允许删除
            this.getView().showErrorNotification(
                    ResManager.loadKDString("不允许删除根节点。","NodeTemplateLibraryTreePlugin_4","bos-wf-formplugin"));
            return;
        }

        QFilter[] filters = {new QFilter(ID, "=", Long.valueOf(selectNodeIdStr))};
        // The name is read only for the messages below.
        DynamicObject nodeTemplate = QueryServiceHelper.queryOne(WF_NODETEMPLATEGROUP,"name", filters);
        String name = nodeTemplate.getString(NAME);

        // 预置分组不允许删除
        if (NodeTemplateLibraryUtil.isSystemInitializationGroup(selectNodeIdStr)){
            // Preset groups are recognised here by the fixed ids in NodeTemplateLibraryUtil, not
            // by the isinitialization flag that changeGroup uses.
            this.getView().showErrorNotification(
                    String.format(ResManager.loadKDString("“%s”为预置分组，不允许删除。","NodeTemplateLibraryTreePlugin_7","bos-wf-formplugin"),name));
            return;
        }

        // The delete itself runs in confirmCallBack under callback id "delete", which reads the
        // selection again from the page cache.
        this.getView().showConfirm(String.format(ResManager.loadKDString("您确定要删除分组%s？","NodeTemplateLibraryTreePlugin_8","bos-wf-formplugin"),name),
                MessageBoxOptions.YesNo,
                new ConfirmCallBackListener("delete"));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent){
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Acts only when the "delete" confirmation was answered Yes.
        if ("delete".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            String selectNodeIdStr = getPageCache().get(SELECTNODEID);
            // The selected id doubles as a cache key. For a top-level group, it yields the JSON
            // list of its own id and its children's ids.
            String parentAndChildrenIdListStr = getPageCache().get(selectNodeIdStr);

            List<Long> parentAndChildrenIdList = WfUtils.isEmpty(parentAndChildrenIdListStr)?new ArrayList<>(): (List<Long>) SerializationUtils.fromJsonString(parentAndChildrenIdListStr, List.class);
            // 缓存为空说明点击的是最底层的节点
            if(parentAndChildrenIdList.isEmpty()){
                // A child group has no cache entry, so only its own id is checked and deleted.
                parentAndChildrenIdList.add(Long.valueOf(selectNodeIdStr));
            }
            // 查询节点模板关联的分组，有节点模板因提示删除分组失败
            QFilter nodeTemplateFilter = new QFilter("groupid", "in", parentAndChildrenIdList);
            QFilter[] nodeTemplateFilters = {nodeTemplateFilter};
            // Any node template referencing one of these ids aborts the whole delete, so a parent
            // and its children are removed together or not at all.
            if (QueryServiceHelper.exists("wf_nodetemplate", nodeTemplateFilters)){
                this.getView().showErrorNotification(
                        ResManager.loadKDString("选中的分组或其子分组存在节点模板，请删除节点模板后再删除分组。","NodeTemplateLibraryTreePlugin_5","bos-wf-formplugin"));
                return;
            }

            QFilter groupFilter = new QFilter(ID, "in", parentAndChildrenIdList);
            QFilter[] groupFilters = {groupFilter};
            // Deletes the selected group and all of its listed children in one call.
            DeleteServiceHelper.delete(WF_NODETEMPLATEGROUP, groupFilters);

            // 移除选择分组的id
            getPageCache().remove(SELECTNODEID);

            // 移除树的过滤条件
            getPageCache().remove("treeQFilter");

            // 删除后刷新树
            constructorData("delete");

            // 通知分组中的节点
            CustomEventArgs customEvent = new CustomEventArgs(this.getView(), "tree", "tree", null);
            // Fired after the rebuild and the cache removals, so listeners read the cache without
            // treeQFilter.
            FormViewPluginProxy proxy = this.getView().getService(FormViewPluginProxy.class);
            proxy.fireCustomEvent(customEvent);
        }
    }

    /**
     * 新增节点模板分组
     */
    private void addGroup() {
    	// 增加权限控制
    	if(!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
				"a479ec06000000ac", WF_NODETEMPLATEGROUP, "47156aff000000ac")) {
    		// 没有新增权限
    		getView().showTipNotification(
    				ResManager.loadKDString("无“节点模板分组”的“新增”权限，请联系管理员。",
    						"NodeTemplateLibraryTreePlugin_10",
    						"bos-wf-formplugin",
    						new Object[0]));
    		return;
    	}
    	
        String selectNodeId = getPageCache().get(SELECTNODEID);
        // Adding under the system node group is refused. A missing selection passes this check,
        // and the form then receives a null selectedId.
        if (NodeTemplateLibraryUtil.isSystemNodeGroup(selectNodeId)){
            // 系统节点分组下不允许新增分组
            this.getView().showErrorNotification(
                    ResManager.loadKDString("不允许在“系统节点”分组下新增分组。","NodeTemplateLibraryTreePlugin_6","bos-wf-formplugin"));
            return;
        }

        BaseShowParameter parameter = new BaseShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId(WF_NODETEMPLATEGROUP);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParam("selectedId",getPageCache().get(SELECTNODEID));
        // "ADDNEW" routes the close to closedCallBack, which rebuilds the tree while keeping
        // selectNodeId so a top-level selection is refocused.
        parameter.setCloseCallBack(new CloseCallBack(this, "ADDNEW"));
        this.getView().showForm(parameter);

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent){
        // 新增、修改后刷新树
        String key = closedCallBackEvent.getActionId();
        // Only the ADDNEW and EDIT action ids rebuild the tree; other ids are ignored.
        if("ADDNEW".equals(key)){
            constructorData("ADDNEW");
        }else if("EDIT".equals(key)){
            // 编辑后移除选择的分组的id
            getPageCache().remove(SELECTNODEID);
            // The selection is cleared before the rebuild, so focus returns to the root, and the
            // event then tells listeners to reload.
            constructorData("EDIT");
            // 通知分组中的节点
            CustomEventArgs customEvent = new CustomEventArgs(this.getView(), "tree", "tree", null);
            FormViewPluginProxy proxy = this.getView().getService(FormViewPluginProxy.class);
            proxy.fireCustomEvent(customEvent);
        }
    }


    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeView tree = (TreeView)evt.getSource();
        TreeView.TreeState state = tree.getTreeState();
        Map<String, Object> focusNode = state.getFocusNode();

        String selectNodeIdStr = "";
        if (focusNode != null && !focusNode.isEmpty()){
            // Example: node id "0-5-7" with parentid "0-5" becomes "7", and a top-level "0-5" with
            // parentid "0" becomes "5".
            String id = focusNode.get("id").toString();
            String parentId = focusNode.get("parentid").toString();
            selectNodeIdStr = id.replace(parentId+"-","");
            // 缓存选中的分组id
            getPageCache().put(SELECTNODEID, selectNodeIdStr);
        }

        // 缓存中存在本分组及子分组的id集合则按集合过滤，否则以本id过滤
        String parentAndChildrenIdListStr = getPageCache().get(selectNodeIdStr);

        // 选择的全部 不过滤
        if (WfUtils.isNotEmpty(selectNodeIdStr) && !"0".equals(selectNodeIdStr)){
            // A top-level group filters on itself plus its children, while a child group filters
            // only on its own id. The filter is cached as JSON under treeQFilter.
            List<Long> parentAndChildrenIdList = WfUtils.isEmpty(parentAndChildrenIdListStr)?new ArrayList<>(): (List<Long>)SerializationUtils.fromJsonString(parentAndChildrenIdListStr, List.class);
            // 缓存为空说明点击的是最底层的节点
            if(parentAndChildrenIdList.isEmpty()){
                parentAndChildrenIdList.add(Long.valueOf(selectNodeIdStr));
            }
            QFilter qFilter = new QFilter("groupid", "in", parentAndChildrenIdList);
            getPageCache().put("treeQFilter",SerializationUtils.toJsonString(qFilter));
        } else if("0".equals(selectNodeIdStr)){
            // Selecting the root stores null, meaning no group filter. With no focused node,
            // neither branch runs and the earlier treeQFilter is kept.
            getPageCache().put("treeQFilter", null);
        }

        // 通知分组中的节点
        CustomEventArgs customEvent = new CustomEventArgs(this.getView(), "tree", "tree", null);
        // The event fires on every click, even when no node was focused.
        FormViewPluginProxy proxy = this.getView().getService(FormViewPluginProxy.class);
        proxy.fireCustomEvent(customEvent);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();

        // Refresh rebuilds with "initialize" and focuses the root, while selectNodeId and
        // treeQFilter stay in the cache.
        if (TOOLBARAP_REFRESH.equals(key)) { // 刷新
            constructorData("initialize");
        }

    }

}
