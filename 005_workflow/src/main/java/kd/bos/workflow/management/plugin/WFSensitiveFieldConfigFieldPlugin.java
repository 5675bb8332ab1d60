/*
 * Lets a user pick header and entry fields of a form entity for the workflow sensitive-field
 * setting and returns the choice to the calling view. afterCreateNewData reads the entity's
 * runtime metadata and keeps the fields that pass filterField. It builds a tree of root, header
 * fields and entries with their fields, and caches that tree as JSON in the page cache, which the
 * later handlers read instead of the tree control. Checking or unchecking nodes adds or removes
 * rows in the ftargetprops grid, and the remove button deletes selected rows and unchecks their
 * nodes. The OK button enforces the configured limit, enriches each row from the cached node data
 * and hands the result to the parent.
 */
package kd.bos.workflow.management.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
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
import kd.bos.metadata.entity.businessfield.AmountField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.BillNoField;
import kd.bos.metadata.entity.businessfield.BillStatusField;
import kd.bos.metadata.entity.businessfield.CityField;
import kd.bos.metadata.entity.businessfield.CreaterField;
import kd.bos.metadata.entity.businessfield.CurrencyField;
import kd.bos.metadata.entity.businessfield.MaterielField;
import kd.bos.metadata.entity.businessfield.ModifierField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.metadata.entity.businessfield.PriceField;
import kd.bos.metadata.entity.businessfield.QtyField;
import kd.bos.metadata.entity.businessfield.UnitField;
import kd.bos.metadata.entity.businessfield.UserField;
import kd.bos.metadata.entity.commonfield.AdminDivisionField;
import kd.bos.metadata.entity.commonfield.AttachmentField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.EmailField;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.entity.commonfield.TelephoneField;
import kd.bos.metadata.entity.commonfield.TextAreaField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.entity.commonfield.TimeField;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;

public class WFSensitiveFieldConfigFieldPlugin extends AbstractFormPlugin implements RowClickEventListener, TreeNodeCheckListener
{
	/**
	 * Key of the entry grid holding the chosen fields; each row stores the tree node id in ftid
	 * and the display text in ftname.
	 */
	private static final String FTARGETPROPS = "ftargetprops";
	private static final String BTNOK = "btnok";
	private static final String BTNREMOVE = "btnremove";
	/**
	 * Page-cache key under which the serialized tree root is kept between requests.
	 */
	private static final String TREEROOTNODE = "treerootnode";

	/**
	 * Keys of the per-field maps, both in tree node data and in the list returned to the parent.
	 */
	private static final String FIELDID = "fieldid";
	private static final String FTNAME = "ftname";
	private static final String FIELDNAME = "fieldname";
	private static final String FIELDFULLNAME = "fieldfullname";
	private static final String FIELDKEY = "fieldkey";
	private static final String FIELDTYPE = "fieldtype";
	private static final String ENTRYLOCATION = "entrylocation";
	private static final String ENTRYLOCATIONNAME = "entrylocationname";


	@Override
	public void initialize()
	{
		// Both buttons are dispatched by key in click.
		this.addClickListeners(new String[] { BTNOK, BTNREMOVE });
		EntryGrid grid = getControl(FTARGETPROPS);
		grid.addRowClickListener(this);
		TreeView fieldtree = (TreeView) getView().getControl("fieldtree");
		fieldtree.addTreeNodeCheckListener(this);
	}

	@Override
	public void beforeBindData(EventObject e)
	{
		super.beforeBindData(e);
		// The tip is written only when the configured limit differs from 5; with a limit of 5 the
		// tips field is left untouched.
		int sensitiveFieldCount = WfConfigurationUtil.getSensitiveFieldsCount();
		if (sensitiveFieldCount!= 5) {
			this.getModel().setValue("tips", String.format(ResManager.loadKDString("*关键字段最多选择%s个。", "WFSensitiveFieldConfigFieldPlugin_2", "bos-wf-formplugin", new Object[0]), sensitiveFieldCount));
		}
	}

	@Override
	public void afterCreateNewData(EventObject e)
	{
		// The entity number is resolved to its metadata id so that runtime metadata can be read.
		String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entityNumber");
		MetadataReader reader = new MetadataReader();
		String fid = reader.loadIdByNumber(entityNumber, MetaCategory.Entity);
		EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(fid, MetaCategory.Entity);
		List<EntityItem<?>> entities = entityMetadata.getRootEntity().getItems();
		List<Object> listHead = new ArrayList<>(entities.size());
		List<Object> listEntry = new ArrayList<>(entities.size());
		// Root items are split so header fields become direct children of the root and entries
		// become branch nodes, each holding its own fields.
		for (Iterator<EntityItem<?>> iterator = entities.iterator(); iterator.hasNext();) {
			EntityItem<?> field = iterator.next();
			if (!filterField(field)) {
				continue;
			}
			if (field instanceof EntryEntity) {
				listEntry.add(field);
			} else {
				listHead.add(field);
			}
		}
		
		TreeView tree = getView().getControl("fieldtree");
		TreeNode root = new TreeNode();
		root.setId(entityMetadata.getId());
		root.setLongNumber(entityMetadata.getKey());
		root.setText(entityMetadata.getName().toString());
		root.setIsOpened(true);

		setHeadTreeNode(root, listHead);
		setEntryTreeNode(root, listEntry);

		tree.addNode(root);
		// Later handlers rebuild the tree from this JSON, so it must be stored before any check,
		// remove or confirm event.
		this.getPageCache().put(TREEROOTNODE, SerializationUtils.toJsonString(root));
		Object configfields = this.getView().getFormShowParameter().getCustomParams().get("configfields");
		if(configfields == null){
			return;
		}
		// Restores an earlier selection: sensitiveFieldData has the same shape confirm returns, a
		// JSON list of maps with fieldid and a per-language fieldname.
		if (configfields instanceof Map) {
			String fieldsStr = (String)((Map)configfields).get("sensitiveFieldData");
			List<Map<String, Object>> fields = (List<Map<String, Object>>)SerializationUtils.fromJsonString(fieldsStr, (Class)List.class);
			List<TreeNode> checkNodes = new ArrayList<>(fields.size());
			// Clears the grid so it holds exactly the saved fields, in their saved order.
			this.getModel().deleteEntryData(FTARGETPROPS);
			for (Map<String, Object> field : fields) {
				String fieldId = (String) field.get(FIELDID);
				TreeNode node = root.getTreeNode(fieldId, 16);
				checkNodes.add(node);

				int rowindex = this.getModel().createNewEntryRow(FTARGETPROPS);
				Map<String, Object> json = (Map)field.get(FIELDNAME);
				// The display name is the saved fieldname map's entry for the current request
				// language, keyed by the language's string form.
				this.getModel().setValue(FTNAME, json.get(RequestContext.get().getLang().toString()), rowindex);
				this.getModel().setValue("ftid", fieldId, rowindex);
			}
			// Nodes are checked in a single call after every row has been created.
			tree.checkNodes(checkNodes);

		}
	}


	/**
	 * Because && binds tighter than ||, the attachment exclusion applies only to the
	 * MulBasedataField clause, and an entry is accepted only when it has at least one item.
	 */
	private boolean filterField(EntityItem<?> field) {
		return field instanceof ModifierField || field instanceof CreaterField || field instanceof BillNoField || 
				field instanceof BillStatusField || field instanceof UserField || field instanceof DateTimeField
				|| field instanceof OrgField || field instanceof CityField ||field instanceof MaterielField
				|| field instanceof CurrencyField || field instanceof UnitField || field instanceof PriceField
				|| field instanceof QtyField || field instanceof EmailField || field instanceof AmountField|| 
				field instanceof TelephoneField || field instanceof AdminDivisionField || field instanceof IntegerField
				|| field instanceof DecimalField || field instanceof TextAreaField || field instanceof MuliLangTextField || 
				field instanceof DateRangeField || field instanceof TimeField || field instanceof TimeRangeField
				|| field instanceof CheckBoxField || field instanceof RadioField || field instanceof ComboField 
				|| field instanceof BasedataField
				|| field instanceof TextField || (field instanceof MulBasedataField)&& !(field instanceof AttachmentField)
				|| field instanceof EntryEntity && !((EntryEntity)field).getItems().isEmpty();
	}

	/**
	 * Builds one branch node per entry; only its direct non-entry items that pass filterField
	 * become leaves, so entries nested in entries are not shown.
	 */
	private void setEntryTreeNode(TreeNode root, List<Object> listEntry)
	{
		for (int i = 0; i < listEntry.size(); i++) {
			EntryEntity field = (EntryEntity) listEntry.get(i);
			TreeNode node = new TreeNode();
			node.setParentid(root.getId());

			node.setId(field.getId());
			node.setLongNumber(field.getName().getLocaleValue());
			node.setText(field.getName().getLocaleValue());

			List<EntityItem<?>> entryItems = field.getItems();
			for (Iterator<EntityItem<?>> iterator = entryItems.iterator(); iterator.hasNext();) {
				EntityItem<?> entryField = iterator.next();
				if (!(entryField instanceof EntryEntity)&& filterField(entryField)) {
					TreeNode entryNode = new TreeNode();
					entryNode.setParentid(node.getId());

					entryNode.setId(entryField.getId());
					entryNode.setLongNumber(entryField.getName().getLocaleValue());
					entryNode.setText(entryField.getName().getLocaleValue());
					// Leaf data also records the owning entry's key and per-language name, which
					// confirm copies into entrylocation and entrylocationname.
					Map<String, Object> data = new HashMap<>();
					data.put(FIELDKEY, entryField.getKey());
					data.put(FIELDTYPE, entryField.getClass().getSimpleName());
					data.put("fieldfullname", changeLocaleStringToString(entryField.getName()));
					data.put(ENTRYLOCATION, field.getKey());
					data.put(ENTRYLOCATIONNAME, changeLocaleStringToString(field.getName()));
					entryNode.setData(data);
					node.addChild(entryNode);
				}
			}
			root.addChild(node);
		}
	}

	/**
	 * Header fields become leaves directly under the root; their data has no entry location, so
	 * confirm returns null for entrylocation.
	 */
	private void setHeadTreeNode(TreeNode root, List<Object> listHead)
	{
		for (int i = 0; i < listHead.size(); i++) {
			EntityItem<?> field = (EntityItem<?>) listHead.get(i);
			TreeNode node = new TreeNode();
			node.setParentid(root.getId());
			
			node.setId(field.getId());
			node.setText(field.getName().getLocaleValue());
			Map<String, Object> data = new HashMap<>();
			data.put(FIELDKEY, field.getKey());
			data.put(FIELDTYPE, field.getClass().getSimpleName());
			data.put("fieldfullname", changeLocaleStringToString(field.getName()));
			node.setData(data);
			root.addChild(node);
		}
	}

	/**
	 * Serializes a LocaleString to JSON mapping each supported language name to its text, for
	 * example {"zh_CN":"...","en_US":"..."}, because node data travels through the JSON page
	 * cache.
	 */
	private String changeLocaleStringToString(LocaleString localeString)
	{
		Map<String, String> map = new HashMap<>(WfUtils.getSupportLangs().length);
		for (Lang lang : WfUtils.getSupportLangs()) 
			map.put(lang.name(), localeString.get(lang.name()));

		return SerializationUtils.toJsonString(map);
	}

	/**
	 * Reverses changeLocaleStringToString; only supported languages are copied back, and when
	 * mapString does not pass WfUtils.isNotEmpty an empty LocaleString is returned.
	 */
	private LocaleString changeMapToLocaleString(String mapString)
	{
		LocaleString localeString = new LocaleString();
		if (WfUtils.isNotEmpty(mapString)) {
			Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(mapString, Map.class);
			for (Lang lang : WfUtils.getSupportLangs()) {
				localeString.put(lang.name(), map.get(lang.name()));
			}
		}
		return localeString;
	}

	@Override
	public void click(EventObject evt)
	{
		String key = ((Control) evt.getSource()).getKey();
		if (BTNREMOVE.equals(key))
			delete();
		else if (BTNOK.equals(key))
			confirm();
	}

	/**
	 * Validates the row count against the limit, then turns each grid row into a full field
	 * description taken from its cached tree node.
	 */
	private void confirm()
	{
		List<Map<String,Object>> listFields=new ArrayList<Map<String,Object>>();
		DynamicObjectCollection fields = getModel().getEntryEntity(FTARGETPROPS);
		int sensitiveFieldCount = WfConfigurationUtil.getSensitiveFieldsCount();
		// With a limit of 3 and 4 rows, an error is shown and the dialog stays open with nothing
		// returned.
		if (sensitiveFieldCount<fields.size()) {
			this.getView().showErrorNotification(String.format(ResManager.loadKDString("关键字段最多选择%s个。", "WFSensitiveFieldConfigFieldPlugin_0", "bos-wf-formplugin", new Object[0]), sensitiveFieldCount));
			return;
		}
		TreeNode root = (TreeNode) SerializationUtils.fromJsonString(getPageCache().get(TREEROOTNODE), TreeNode.class);
		ILocaleString showText = new LocaleString();
		for (DynamicObject field : fields) {
			String fieldId = field.getString("ftid");
			TreeNode node = root.getTreeNode(fieldId, 16);
			// Rows whose id is not found in the cached tree are left out of the result.
			if (node != null) {
				Map<String,Object> map = new HashMap<>(30);
				Map<String,Object> nodeData=(Map<String,Object>)node.getData();
				LocaleString fieldName = changeMapToLocaleString((String)nodeData.get("fieldfullname"));
				// Builds the summary text by joining every field name per language with a
				// full-width comma, e.g. "Amount， Date".
				showText=WfMultiLangUtils.jointILocaleString(showText, fieldName, "， ");
				map.put(FIELDID, fieldId);
				map.put(FIELDNAME, fieldName);
				map.put(FIELDKEY, nodeData.get(FIELDKEY));
				map.put(FIELDTYPE, nodeData.get(FIELDTYPE));
				map.put(ENTRYLOCATION, nodeData.get(ENTRYLOCATION));
				map.put(ENTRYLOCATIONNAME, changeMapToLocaleString((String)nodeData.get(ENTRYLOCATIONNAME)));
				listFields.add(map);
			}
		}
		HashMap<Object,Object> returnData = new HashMap<Object,Object>();
		returnData.put("showtext", showText);
		// The field list is returned as a JSON string, the format afterCreateNewData parses back
		// from configfields.
		returnData.put("sensitiveFieldData", SerializationUtils.toJsonString(listFields));
		this.getView().returnDataToParent(returnData);
		// Closes after handing data back; the parent receives showtext and sensitiveFieldData.
		this.getView().close();
	}
	
	/**
	 * Removes the selected grid rows and unchecks the matching tree nodes, so the tree and grid
	 * stay in step.
	 */
	private void delete() {
		AbstractGrid grid = (AbstractGrid)this.getView().getControl(FTARGETPROPS);
		int[] rows = grid.getEntryState().getSelectedRows();
		if (rows != null && rows.length != 0) {
			List<String> nodeIds = new ArrayList<>();
			for (int row : rows) {
				// Negative row indexes are skipped when collecting ids, but the whole rows array
				// is still passed to deleteEntryRows.
				if (row >= 0) {
					nodeIds.add((String)this.getModel().getValue("ftid", row));
				}
			}
			// Ids are read before deletion because the rows no longer exist afterwards.
			this.getModel().deleteEntryRows(FTARGETPROPS, rows);
			TreeView tree = getView().getControl("fieldtree");
			tree.uncheckNodes(nodeIds);
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请选择移除的行", "WFSensitiveFieldConfigFieldPlugin_1", "bos-wf-formplugin", new Object[0]));
		}
	}

	@Override
	public void treeNodeCheck(TreeNodeCheckEvent evt) {
		String fieldId = evt.getNodeId().toString();
		if (evt.getChecked()) {
			TreeNode root = (TreeNode) SerializationUtils.fromJsonString(getPageCache().get(TREEROOTNODE), TreeNode.class);
			TreeNode node = root.getTreeNode(fieldId, 16);
			// A node whose children are null is treated as a single field.
			if (node.getChildren()==null) {
				int index = this.getModel().createNewEntryRow(FTARGETPROPS);
				this.getModel().setValue("ftid", node.getId(), index);
				this.getModel().setValue(FTNAME, node.getText(), index);
			}else {
				List<String> childrenNodeIds = new ArrayList<>();
				List<TreeNode> childrenNodes = new ArrayList<>();
				// Collects every leaf under the checked node, recursing through entries, so
				// checking the root selects all fields.
				getChildrenNodeIds(childrenNodeIds,childrenNodes,node);
				//去除重复选中字段
				List<Integer> deleteFieldIndexs= new ArrayList<Integer>();
				DynamicObjectCollection fields = getModel().getEntryEntity(FTARGETPROPS);
				for (int i = 0; i < fields.size(); i++) {
					DynamicObject field = fields.get(i);
					// Rows already present for these leaves are removed first so re-adding them
					// does not create duplicates; e.g. with row x present, checking an entry with
					// fields x and y deletes x and then appends x and y.
					if (field != null && childrenNodeIds.contains(field.get("ftid"))) {
						deleteFieldIndexs.add(i);
					}
				}
				// Indexes are gathered in ascending order and deleted in one call, so earlier
				// deletions cannot shift later indexes.
				int [] delFieldIndexs=new int[deleteFieldIndexs.size()];
				for(int i=0;i<deleteFieldIndexs.size();i++) {
					delFieldIndexs[i]=deleteFieldIndexs.get(i);
				}
				//移除重复选中字段
				this.getModel().deleteEntryRows(FTARGETPROPS, delFieldIndexs);
				
				for(TreeNode childNode:childrenNodes) {
					int index = this.getModel().createNewEntryRow(FTARGETPROPS);
					this.getModel().setValue("ftid", childNode.getId(), index);
					this.getModel().setValue(FTNAME, childNode.getText(), index);
				}
			}
		} else {
			TreeNode root = (TreeNode) SerializationUtils.fromJsonString(getPageCache().get(TREEROOTNODE), TreeNode.class);
			TreeNode node = root.getTreeNode(fieldId, 16);
			List<String> childrenNodeIds = new ArrayList<>();
			// Unchecking a leaf removes only its own row.
			if (node.getChildren()==null) {
				childrenNodeIds.add(fieldId);
			}else {
				// Walks two levels, which covers the depth this tree has (root, entry, field);
				// e.g. unchecking a root with header field A and entry E holding x and y gives ids
				// A, x, y.
				List<TreeNode> childrenNodes = node.getChildren();
				for(TreeNode childNode:childrenNodes) {
					if(childNode.getChildren()!=null&&!childNode.getChildren().isEmpty()) {
						List<TreeNode> childrenNodez = childNode.getChildren();
						for(TreeNode childrenNode:childrenNodez) {
							childrenNodeIds.add(childrenNode.getId());
						}
					}else {
						childrenNodeIds.add(childNode.getId());
					}	
				}	
			}
			List<Integer> deleteFieldIndexs= new ArrayList<Integer>();
			DynamicObjectCollection fields = getModel().getEntryEntity(FTARGETPROPS);
			for (int i = 0; i < fields.size(); i++) {
				DynamicObject field = fields.get(i);
				if (field != null && childrenNodeIds.contains(field.get("ftid"))) {
					deleteFieldIndexs.add(i);
				}
			}
			int [] delFieldIndexs=new int[deleteFieldIndexs.size()];
			for(int i=0;i<deleteFieldIndexs.size();i++) {
				delFieldIndexs[i]=deleteFieldIndexs.get(i);
			}
			
			this.getModel().deleteEntryRows(FTARGETPROPS, delFieldIndexs);
		}
	}

	/**
	 * Depth-first collection of leaf ids and nodes below node; nodes with no children or an empty
	 * list add nothing, and order follows the tree's child order.
	 */
	private void getChildrenNodeIds(List<String> childrenNodeIds, List<TreeNode> nodes, TreeNode node) {
		List<TreeNode> childrenNodes = node.getChildren();
		if (childrenNodes == null || childrenNodes.isEmpty())
			return;

		for (TreeNode childNode : childrenNodes) {
			if (childNode.getChildren() != null && !childNode.getChildren().isEmpty()) {
				getChildrenNodeIds(childrenNodeIds, nodes, childNode);
			} else {
				childrenNodeIds.add(childNode.getId());
				nodes.add(childNode);
			}
		}
	}

}
