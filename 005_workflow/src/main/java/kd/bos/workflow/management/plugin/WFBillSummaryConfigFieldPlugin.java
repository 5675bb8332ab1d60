/*
 * Builds a field-picker dialog for a bill summary. When new data is created, it reads the runtime
 * entity metadata for the bill number passed in the "billtype" parameter and builds a tree of
 * header fields and entry fields, filtered by the "scene" parameter. It stores the tree as JSON in
 * the page cache and pre-fills the ftargetprops grid from the "configfields" parameter. Tree
 * checks, unchecks and the remove button keep the grid and the tree in step. Confirm looks up each
 * grid row in the cached tree, merges earlier settings, checks field counts for the flowchart
 * scene and returns the list to the parent. The cached tree must exist before any check or confirm
 * event, because those events read it back.
 */
package kd.bos.workflow.management.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.commonfield.AttachmentField;
import kd.bos.workflow.design.util.BillSummaryUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.BillSummaryType;

/**
 * The plugin listens to grid row clicks and tree node checks itself, and registers both listeners
 * in initialize.
 */
public class WFBillSummaryConfigFieldPlugin extends AbstractFormPlugin implements RowClickEventListener, TreeNodeCheckListener {

	//目标属性
	private static final String FTARGETPROPS = "ftargetprops";
	
	// 确定按钮
	private static final String BTNOK = "btnok";
	// 删除按钮
	private static final String BTNREMOVE = "btnremove";
	// 树根节点
	private static final String TREEROOTNODE = "treerootnode";
	
	//字段ID
    private static final String FIELDID = "fieldid";
    //字段名称
    private static final String FTNAME = "ftname";
    // 字段名称
    private static final String FIELDNAME = "fieldname";
    //字段全称
    private static final String FIELDFULLNAME = "fieldfullname";
	//字段key
	private static final String FIELDKEY = "fieldkey";
	//字段类型
	private static final String FIELDTYPE = "fieldtype";
	//是单据头字段
	private static final String ISHEADFIELD = "isheadfield";
	//是否默认显示
	private static final String ISDEFAULTSHOW = "isdefaultshow";
	//所属分录key
	private static final String ENTRYLOCATION = "entrylocation";
	//所属分录ID
	private static final String ENTRYLOCATIONID = "entrylocationid";
	//所属分录名称
	private static final String ENTRYLOCATIONNAME = "entrylocationname";
	
	/**
	 * Both buttons are routed to click(); the tree listener attaches to the control named
	 * "fieldtree", which afterCreateNewData also fills.
	 */
	@Override
	public void initialize() {
		addClickListeners(new String[] { BTNOK, BTNREMOVE });
		EntryGrid  grid = this.getControl("ftargetprops");
		grid.addRowClickListener(this);
		
		TreeView fieldtree = this.getView().getControl("fieldtree");
		fieldtree.addTreeNodeCheckListener(this);
	}
	@Override
	public void afterCreateNewData(EventObject e) {
		// The billtype parameter is cast to a JSONObject and its "number" is read. A blank number
		// only shows a message, and the metadata lookup below still runs.
		JSONObject  billInfo = (JSONObject) this.getView().getFormShowParameter().getCustomParam("billtype");
		String number = billInfo.getString("number");
		if(StringUtils.isBlank(number)){
			this.getView().showMessage(ResManager.loadKDString("\u5355\u636e\u7f16\u7801\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5\u6240\u9009\u5355\u636e\u662f\u5426\u6709\u95ee\u9898\u3002", "WFBillSummaryConfigFieldPlugin_1", "bos-wf-formplugin", new Object[0]));
		}
		MetadataReader reader = new MetadataReader();
        // The bill number is resolved to a metadata id before the runtime metadata is read. Only
        // the root entity's direct items are walked below, so fields nested deeper are reached
        // only through setEntryTreeNode.
        String fid = reader.loadIdByNumber(number, MetaCategory.Entity);
        EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readRuntimeMeta(fid, MetaCategory.Entity);
        List<EntityItem<?>> entities = entityMetadata.getRootEntity().getItems();
        List<Object> listHead = new ArrayList<Object>();
        List<Object> listEntry = new ArrayList<Object>();
        String scene = (String) this.getView().getFormShowParameter().getCustomParam("scene");
		boolean isStackedCard = BillSummaryUtil.isBillRelationStackedCardSummary(scene);
        for(EntityItem<?> field : entities){
        	if(field instanceof EntryEntity){
				// An entry is kept only when it has items and the scene is neither
				// floatlayerSummary nor a stacked-card relation summary. For example, in the
				// floatlayerSummary scene no entry appears in the tree. Entries never fall through
				// to the header list, whether kept or not.
				if (!((EntryEntity) field).getItems().isEmpty() && !BillSummaryType.floatlayerSummary.name().equals(scene) && !isStackedCard) {
                    listEntry.add(field);
                }
        		continue;
        	}
        	// Attachment fields are left out of the header list in every scene except
        	// mobileSummary.
        	if(field instanceof  AttachmentField && !BillSummaryType.mobileSummary.name().equals(scene)) {
        		continue;
        	}
        	listHead.add(field);
        }
        
		TreeView tree = this.getView().getControl("fieldtree");
		
		//创建一个树根节点
		TreeNode root = new TreeNode();
		// The root node takes the entity metadata id, so tree lookups from the root cover the
		// whole bill.
		root.setId(entityMetadata.getId());
		root.setLongNumber(entityMetadata.getKey());
		root.setText(entityMetadata.getName().toString());
		root.setIsOpened(true);
		//设置单据头字段
		setHeadTreeNode(root,listHead);
		//设置分录字段
		setEntryTreeNode(root,listEntry);
		// Header nodes are added before entry nodes, so header fields come first under the root.
		// The JSON copy in the page cache lets later events rebuild the tree without reading
		// metadata again.
		tree.addNode(root);
		this.getPageCache().put(TREEROOTNODE, SerializationUtils.toJsonString(root));

        //初始化已配置的目标属性的字段
		Object configFields = this.getView().getFormShowParameter().getCustomParams().get("configfields");
        // With no saved configuration, the grid is left as created and no node is checked.
        if(configFields == null || StringUtils.isBlank(configFields)){
        	return;
        }
        List<Map<String,Object>> fields = (List<Map<String,Object>>) configFields;
        List<TreeNode> checkNodes = new ArrayList<TreeNode>(fields.size());
        // Existing rows are cleared first, so each configured field ends up in exactly one row, in
        // the saved order.
        this.getModel().deleteEntryData(FTARGETPROPS);
        for(Map<String,Object> field : fields){
        	String fieldId  = (String)field.get(FIELDID);
        	// Each saved field id is looked up in the freshly built tree. The row shows the saved
        	// field name rather than the tree text.
        	TreeNode node = root.getTreeNode(fieldId, 16);
        	checkNodes.add(node);
        	int rowindex =  this.getModel().createNewEntryRow(FTARGETPROPS);
        	this.getModel().setValue(FTNAME, field.get(FIELDNAME), rowindex);
        	this.getModel().setValue("ftid", fieldId, rowindex);
        }
        //设置选中树节点
		tree.checkNodes(checkNodes);
	}
	
	/**
	 * 设置其它分录字段
	 * @param root 根节点
	 * @param listEntry 分录字段集合
	 */
	private void setEntryTreeNode(TreeNode root,List<Object> listEntry){
		// Each entry becomes a second-level node, and its children are the entry's fields. Entry
		// items that are themselves entries are skipped, so the tree is never deeper than root,
		// entry and field. Only the leaves carry a data map.
		for(int i=0;i<listEntry.size();i++){
			EntryEntity field = (EntryEntity)listEntry.get(i);
			TreeNode node = new TreeNode();
			node.setParentid(root.getId());
			node.setId(field.getId());
			node.setLongNumber(field.getName().getLocaleValue());
			node.setText(field.getName().getLocaleValue());
			//获取分录内的字段
			List<EntityItem<?>> entryItems = field.getItems();
			for(EntityItem<?> entryField : entryItems){
				if(entryField instanceof EntryEntity){
					continue;
				}
				TreeNode entryNode = new TreeNode();
				entryNode.setParentid(node.getId());
				entryNode.setId(entryField.getId());
				entryNode.setLongNumber(entryField.getName().getLocaleValue());
				entryNode.setText(entryField.getName().getLocaleValue());
				
				Map<String,Object> data = new HashMap<String,Object>();
				// Entry-field leaves are marked as non-header and shown by default. They also
				// record the owning entry's key, id and multilingual name, which confirm copies
				// into the result.
				data.put(FIELDKEY, entryField.getKey());
				data.put(FIELDTYPE, entryField.getClass().getSimpleName());
				data.put(FIELDFULLNAME, changeLocaleStringToString(entryField.getName()));
				data.put(ISHEADFIELD, Boolean.FALSE);
				data.put(ISDEFAULTSHOW, Boolean.TRUE);
				data.put(ENTRYLOCATION, field.getKey());
				data.put(ENTRYLOCATIONID, field.getId());
				data.put(ENTRYLOCATIONNAME, changeLocaleStringToString(field.getName()));
				entryNode.setData(data);
				node.addChild(entryNode);
			}
			root.addChild(node);
		}
	}
	/**
	 * 设置单据头字段
	 * @param root 根节点
	 * @param listHead 单据头字段集合
	 */
	private void setHeadTreeNode(TreeNode root,List<Object> listHead){
		// Header fields hang directly under the root. They are marked as header fields and not
		// shown by default, and they carry no entry keys, so confirm stores null for those
		// entries.
		for(int i=0;i<listHead.size();i++){
			EntityItem<?> field = (EntityItem<?>)listHead.get(i);
			TreeNode node = new TreeNode();
			node.setParentid(root.getId());
			node.setId(field.getId());
			node.setText(field.getName().getLocaleValue());
			
			Map<String,Object> data = new HashMap<String,Object>();
			data.put(FIELDKEY, field.getKey());
			data.put(FIELDTYPE, field.getClass().getSimpleName());
			data.put(ISHEADFIELD, Boolean.TRUE);
			data.put(ISDEFAULTSHOW, Boolean.FALSE);
			data.put(FIELDFULLNAME, changeLocaleStringToString(field.getName()));
			node.setData(data);
			root.addChild(node);
		}
	}
	
	private String changeLocaleStringToString(LocaleString localeString){
		// The name is turned into a JSON object keyed by each supported language name, so the tree
		// data holds plain strings when cached. changeMapToLocaleString reverses this.
		Map<String,String> map = new HashMap<String,String>(WfUtils.getSupportLangs().length );
		for (Lang  lang : WfUtils.getSupportLangs()) {
			map.put(lang.name(), localeString.get(lang.name()));
		 }
		return SerializationUtils.toJsonString(map);
	}
	
	
	
	private LocaleString changeMapToLocaleString(String mapString){
		LocaleString localeString = new LocaleString();
		// An empty string gives an empty LocaleString. Only supported languages are copied back,
		// so any other key in the JSON is ignored.
		if(WfUtils.isNotEmpty(mapString)){
			Map<String,String> map = SerializationUtils.fromJsonString(mapString, Map.class);
			for (Lang  lang : WfUtils.getSupportLangs()) {
				localeString.put(lang.name(), map.get(lang.name()));
			}
		}
		return localeString;
		
	}
	
	@Override
    public void click(final EventObject evt) {
        final Control src = (Control)evt.getSource();
        final String key = src.getKey();
        // Dispatch uses the control key. Keys other than the two buttons do nothing.
        if ("btnremove".equals(key)) {
            this.delete();
        }else if ("btnok".equals(key)) {
			this.confirm();
            
        }
    }
	
	private void confirm(){
		List<Map<String,Object>> listFields = new ArrayList<Map<String,Object>>();
		DynamicObjectCollection fields =this.getModel().getEntryEntity(FTARGETPROPS);
		// The tree is rebuilt from the page-cache JSON written in afterCreateNewData. Node data is
		// then read from that rebuilt copy.
		TreeNode root = (TreeNode)SerializationUtils.fromJsonString(this.getPageCache().get(TREEROOTNODE), TreeNode.class);
		//获取旧的已配置的字段
		Map<String,Map<String,Object>> oldConfigFields = getOldConfigFields();
		int headField = 0;
		Map<String,Integer> entryColumn = new HashMap<>();
		for(DynamicObject field : fields){
			String fieldId = field.getString("ftid");
			// A grid row whose id is not found in the tree is left out of the result.
			TreeNode node = root.getTreeNode(fieldId, 16);
			if(node != null){
				Map<String,Object> map = new HashMap<String,Object>(30);
				Map<String,Object> nodeData = (Map<String,Object>)node.getData();
				// The multilingual names cached as JSON are turned back into LocaleString before
				// being returned.
				map.put(FIELDNAME, changeMapToLocaleString((String)nodeData.get(FIELDFULLNAME)));
				map.put(FIELDID, fieldId);
				map.put(FIELDKEY, nodeData.get(FIELDKEY));
				map.put(FIELDTYPE, nodeData.get(FIELDTYPE));
				map.put(ISHEADFIELD, nodeData.get(ISHEADFIELD));
				map.put(ENTRYLOCATION, nodeData.get(ENTRYLOCATION));
				map.put(ENTRYLOCATIONID, nodeData.get(ENTRYLOCATIONID));
				map.put(ENTRYLOCATIONNAME, changeMapToLocaleString((String)nodeData.get(ENTRYLOCATIONNAME)));
				map.put(ISDEFAULTSHOW, nodeData.get(ISDEFAULTSHOW));
				// For a field that was configured before, its earlier name and display settings
				// override the tree defaults. The name is replaced only when it is non-null. A
				// newly chosen field gets none of these keys.
				Map<String,Object> oldConfigField = oldConfigFields.get(fieldId);
				if(oldConfigField != null){
					if(oldConfigField.get(FIELDNAME) != null){
						map.put(FIELDNAME, oldConfigField.get(FIELDNAME));
					}
				    map.put(ISDEFAULTSHOW, oldConfigField.get(ISDEFAULTSHOW));
					map.put("fieldpercent", oldConfigField.get("fieldpercent"));
					map.put("fontcolor", oldConfigField.get("fontcolor"));
					map.put("fontsize", oldConfigField.get("fontsize"));
					map.put("editable", oldConfigField.get("editable"));
					map.put("showcontent", oldConfigField.get("showcontent"));
					map.put("aggregatefunction", oldConfigField.get("aggregatefunction"));
				}
				// Every tree leaf has isheadfield set, so this unboxing has a value for all kept
				// rows. Header fields are counted in total, and entry fields are counted per entry
				// key. For example, three header fields and two fields from entry A give headField
				// = 3 and entryColumn = {A=2}.
				if((Boolean)map.get(ISHEADFIELD)){
					headField++;
				}else {
					String entryKey = (String)map.get(ENTRYLOCATION);
					Integer integer = entryColumn.get(entryKey);
					if (integer != null) {
						entryColumn.put(entryKey, ++integer);
					}else {
						entryColumn.put(entryKey, 1);
					}
				}
				listFields.add(map);
			}
		}
		String scene = (String) this.getView().getFormShowParameter().getCustomParam("scene");
		// Limits apply only in the flowchartSummary scene. Forty or more header fields, or more
		// than thirty fields in any one entry, shows a tip and returns, so the dialog stays open
		// and nothing is sent back.
		if (BillSummaryType.flowchartSummary.name().equals(scene)) {
			if (headField >= 40) {
				this.getView().showTipNotification(ResManager.loadKDString("\u5355\u636e\u5934\u5b57\u6bb5\u4e0d\u80fd\u8d85\u8fc740\u4e2a", "WfBillSummaryMobCfg_13", "bos-wf-formplugin", new Object[0]));
				return;
			}
				for (Map.Entry<String, Integer> entry : entryColumn.entrySet()) {
					if (entry.getValue() > 30) {
						this.getView().showTipNotification(String.format(ResManager.loadKDString("\u5206\u5f55(%s)\u5b57\u6bb5\u4e0d\u80fd\u8d85\u8fc730\u4e2a", "WfBillSummaryMobCfg_14", "bos-wf-formplugin", new Object[0]), entry.getKey()));
						return;
					}
				}
		}
		
		// The list is sent back in grid order, and then the dialog closes.
		this.getView().returnDataToParent(listFields);
		this.getView().close();
	}
	
	/**
	 * 获取旧的关联了目标属性的属性
	 */
	private Map<String, Map<String, Object>> getOldConfigFields() {
		// When the configured list is absent an empty map is returned.
		Object configFields = this.getView().getFormShowParameter().getCustomParams().get("configfields");
		if(configFields == null){
			return new HashMap<>();
		}
		// Earlier configurations are indexed by field id. If two entries share an id, the later
		// one wins.
		List<Map<String,Object>> fields = (List<Map<String,Object>>) configFields;
		Map<String, Map<String, Object>> oldconfigFields = new HashMap<>(fields.size());
		for (Map<String, Object> map : fields) {
			oldconfigFields.put((String)map.get(FIELDID), map);
		}
		return oldconfigFields;
	}
	
	private void delete() {
        final AbstractGrid epGrid = (AbstractGrid)this.getView().getControl("ftargetprops");
        // The selected row indexes come from the grid's entry state. An empty or null selection
        // only shows a tip.
        final int[] rows = epGrid.getEntryState().getSelectedRows();
        if (rows == null || rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u79fb\u9664\u7684\u884c", "WFBillSummaryConfigFieldPlugin_2", "bos-wf-formplugin", new Object[0]));
            return;
        }
        List<String> nodeIds = new ArrayList<String>();
        for(final int row: rows){
        	// Field ids are read before deleting, because the row indexes no longer point at the
        	// same rows afterwards. Negative indexes add no id.
        	if(row >= 0){
        		nodeIds.add((String)this.getModel().getValue("ftid", row));
        	}
            
        }
        this.getModel().deleteEntryRows(FTARGETPROPS, rows);
		//从树上移除
		TreeView tree = this.getView().getControl("FieldTree");
		// The removed ids are unchecked in the tree, so the tree and the grid stay in step.
		tree.uncheckNodes(nodeIds);
        
    }
	
	@Override
	public void treeNodeCheck(TreeNodeCheckEvent evt) {
		String fieldId = evt.getNodeId().toString();
		//被选中
		if(evt.getChecked()){

			// The tree is rebuilt from the page cache to find the node by id, along with its
			// children.
			TreeNode root = (TreeNode)SerializationUtils.fromJsonString(this.getPageCache().get(TREEROOTNODE), TreeNode.class);
			//先获取选中的树节点
			TreeNode node = root.getTreeNode(fieldId, 16);
			//判断是否有子级
			if(node.getChildren() == null){
				int index = this.getModel().createNewEntryRow(this.FTARGETPROPS);
				this.getModel().setValue("ftid", node.getId(), index);
				this.getModel().setValue(FTNAME, node.getText(), index);
			}else{
				//找出当前选中的节点下的所有字段
				List<String> childrenNodeIds = new ArrayList<String>();
				List<TreeNode> childrenNodes = new ArrayList<TreeNode>();
				// For a parent node, every descendant leaf is collected in tree order.
				this.getChildrenNodeIds(childrenNodeIds,childrenNodes, node);
				//先从已选的字段里删除父级节点下所有的子字段
				List<Integer> deleteFieldIndexs = new ArrayList<Integer>();
				DynamicObjectCollection fields =this.getModel().getEntryEntity(FTARGETPROPS);
				for(int i=0;i<fields.size();i++){
					DynamicObject field = fields.get(i);
					if(field != null && childrenNodeIds.contains(field.get("ftid"))){
						deleteFieldIndexs.add(i);
					}
				}
				int[] delFieldIndexs = new int[deleteFieldIndexs.size()];
				for(int i=0;i<deleteFieldIndexs.size();i++){
					delFieldIndexs[i] = deleteFieldIndexs.get(i);
				}
				// Rows for those leaves are deleted before all leaves are appended again. For
				// example, if entry fields a and b sit under a checked entry and a is already in
				// the grid, a's row is removed and then a and b are appended, so a appears once.
				this.getModel().deleteEntryRows(FTARGETPROPS, delFieldIndexs);
				//把父级下所有的字段都添加到已选字段里
				for(TreeNode childNode : childrenNodes){
					int index = this.getModel().createNewEntryRow(this.FTARGETPROPS);
					this.getModel().setValue("ftid", childNode.getId(), index);
					this.getModel().setValue(FTNAME, childNode.getText(), index);
				}
				
			}
		
		}else{
			TreeNode root = (TreeNode)SerializationUtils.fromJsonString(this.getPageCache().get(TREEROOTNODE), TreeNode.class);
			TreeNode node = root.getTreeNode(fieldId, 16);
			//当前取消选中的可能是父级节点
			List<String> childrenNodeIds = new ArrayList<String>();
			// On uncheck, a leaf removes only its own row. A parent collects its children's ids,
			// going one level further for children that have children. Unchecking the root
			// therefore covers header fields and all entry fields.
			if(node.getChildren() == null){
				childrenNodeIds.add(fieldId);
			}else{
				//子级
				List<TreeNode> childrenNodes = node.getChildren();
				for(TreeNode childNode : childrenNodes){
					//把二级的添加进去
					if(childNode.getChildren() != null && !childNode.getChildren().isEmpty()){
						List<TreeNode> childrenNodez = childNode.getChildren();
						for(TreeNode childrenNode : childrenNodez){
							childrenNodeIds.add(childrenNode.getId());
						}
					}else {
						childrenNodeIds.add(childNode.getId());
					}
				}
			}
			//先从已选的字段里删除父级节点下所有的子字段
			List<Integer> deleteFieldIndexs = new ArrayList<Integer>();
			DynamicObjectCollection fields =this.getModel().getEntryEntity(FTARGETPROPS);
			for(int i=0;i<fields.size();i++){
				DynamicObject field = fields.get(i);
				if(field != null && childrenNodeIds.contains(field.get("ftid"))){
					deleteFieldIndexs.add(i);
				}
			}
			int[] delFieldIndexs = new int[deleteFieldIndexs.size()];
			for(int i=0;i<deleteFieldIndexs.size();i++){
				delFieldIndexs[i] = deleteFieldIndexs.get(i);
			}
			// Only rows whose ftid is among the collected ids are deleted. Rows for other fields
			// stay.
			this.getModel().deleteEntryRows(FTARGETPROPS, delFieldIndexs);
		}
		
	}
	
	/**
	 * A depth-first walk that appends only leaves (nodes with null or empty children) to both
	 * lists, in tree order. Intermediate nodes are never added, and a node without children adds
	 * nothing.
	 */
	private void getChildrenNodeIds(List<String> childrenNodeIds,List<TreeNode> nodes, TreeNode node){
		List<TreeNode> childrenNodes = node.getChildren();
		if(childrenNodes == null || childrenNodes.isEmpty()){
			return ;
		}
		for(TreeNode childNode : childrenNodes){
			if(childNode.getChildren() != null && !childNode.getChildren().isEmpty()){
				getChildrenNodeIds(childrenNodeIds,nodes, childNode);
			}else{
				childrenNodeIds.add(childNode.getId());
				nodes.add(childNode);
			}
		}
		
	}
}
