/*
 * Binds a configure panel's controls to one node of the host page's GraphModel. initialize reads
 * the node identity from the custom params; afterCreateNewData fills the controls from the node,
 * with the initializing flag keeping those fills from being written back; later, propertyChanged
 * and afterDeleteRow map each edited field either to a stencil property or to a whole entry grid
 * and write it through setProperty, which notifies the host and recaches its model JSON. The host
 * and its model are looked up anew on every call, so the panel keeps no copy of the node, and
 * every write needs the host to be reachable.
 */
package kd.bos.workflow.design.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.graph.model.GraphCell;
import kd.bos.workflow.design.graph.model.GraphModel;
import kd.bos.workflow.design.plugin.model.StencilConfig;
import kd.bos.workflow.design.plugin.model.StencilProperty;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.engine.WfUtils;

/**
 * 节点属性配置面板插件基类。
 *
 * The panel is opened inside a designer (or a node template editor) with the custom params
 * "model_type", "stencil_type", "itemId", "node_template_number", "designer_formId" and
 * "ide_pageid". The node's properties live in the host's GraphModel: the panel fills its controls
 * from them and writes each edit back through the host plugin.
 */
public abstract class AbstractWorkflowConfigurePlugin extends AbstractWorkflowPlugin {

	protected static final String PARAM_MODEL_TYPE = "model_type";
	protected static final String PARAM_STENCIL_TYPE = "stencil_type";
	protected static final String PARAM_ITEM_ID = "itemId";
	protected static final String PARAM_NODE_TEMPLATE_NUMBER = "node_template_number";
	protected static final String PARAM_IDE_PAGEID = "ide_pageid";
	/**
	 * Show-value columns are named "sv_" plus grid key, "_" and field, e.g. "sv_entry_user"; they
	 * carry display text and are never written back to the node.
	 */
	private static final String SHOW_VALUE_PREFIX = "sv_";

	protected Log log = LogFactory.getLog(getClass());

	/**
	 * Node identity, filled in initialize from the custom params on every request.
	 */
	protected String modelType;
	protected String stencilType;
	protected String itemId;
	protected String nodeTemplateNumber;

	/** Properties filled by the subclass itself (in its initPropertyValue); the generic initPropertyValue skips them but grids. */
	private final Set<String> exclusiveProperties = new HashSet<>();
	/** When not empty, the only properties this panel fills (a tab page of a node panel). */
	private final Set<String> handleProperties = new HashSet<>();
	/** While set, model changes come from the init and are not written back to the node. */
	private boolean initializing;

	@Override
	public void initialize() {
		super.initialize();
		FormShowParameter parameter = this.getView().getFormShowParameter();
		this.modelType = (String) parameter.getCustomParam(PARAM_MODEL_TYPE);
		this.stencilType = (String) parameter.getCustomParam(PARAM_STENCIL_TYPE);
		this.itemId = (String) parameter.getCustomParam(PARAM_ITEM_ID);
		this.nodeTemplateNumber = (String) parameter.getCustomParam(PARAM_NODE_TEMPLATE_NUMBER);
	}

	protected void addExclusiveProperty(String... names) {
		for (String name : names) {
			// Lower-cased so the names match the lower-case control keys they are compared with
			// during init.
			exclusiveProperties.add(name.toLowerCase(Locale.getDefault()));
		}
	}

	protected void addHandleProperties(String... names) {
		for (String name : names) {
			handleProperties.add(name.toLowerCase(Locale.getDefault()));
		}
	}

	protected void beginInit() {
		// Pair with initComplete; until that runs for the concrete class, propertyChanged and
		// afterDeleteRow ignore model changes.
		this.initializing = true;
	}

	/**
	 * Only the concrete class closes the init phase, so a superclass finishing its own part of the
	 * init inside a subclass's init leaves it open.
	 */
	protected void initComplete(Class<?> clazz) {
		// Passing null closes the phase whatever class calls it.
		if (clazz == null || clazz == this.getClass()) {
			this.initializing = false;
		}
	}

	protected boolean isInitializing() {
		return initializing;
	}

	protected void showInitErrorMessage(Exception ex) {
		// A null exception shows the message with an empty reason and logs nothing.
		String message = ex != null ? ex.getMessage() : "";
		if (ex != null) {
			log.error(WfUtils.getExceptionStacktrace(ex));
		}
		this.getView().showErrorNotification(String.format(
				ResManager.loadKDString("节点属性初始化失败：%s", "AbstractWorkflowConfigurePlugin_1", "bos-wf-formplugin"),
				message));
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Without a node type or a reachable host model the controls keep their page defaults.
		if (stencilType == null || getGraphModel() == null) {
			return;
		}
		// If a subclass already opened the init with beginInit, closing it is left to that
		// subclass; otherwise this call closes its own phase even when filling throws.
		boolean ownInit = !initializing;
		initializing = true;
		try {
			initPropertiesValue();
		} finally {
			if (ownInit) {
				initializing = false;
			}
		}
	}

	/**
	 * Fills every control named after a property of the node's stencil (lower case) with the
	 * node's value, or with the default when the node has none; defaults used are written back to
	 * the node in one go.
	 */
	protected void initPropertiesValue() {
		StencilConfig config = DesignerModelUtil.getStencilConfig(modelType,
				WfUtils.isNotEmpty(nodeTemplateNumber) ? nodeTemplateNumber : stencilType);
		if (config == null) {
			log.info(String.format("initPropertiesValue: no stencil config for %s %s", modelType, stencilType));
			return;
		}
		JSONObject properties = getCellProperties();
		// No host, or no properties stored for itemId: nothing is filled.
		if (properties == null) {
			return;
		}
		List<Object> updateProperties = new ArrayList<>();
		Map<String, Object> isvPropsConfig = new HashMap<>();
		for (StencilProperty property : config.getPropertiesMap().values()) {
			String key = property.getPropertyName().toLowerCase(Locale.getDefault());
			// With handleProperties set to, say, {"name"}, only the property "name" is considered
			// and every other one is skipped.
			if (!handleProperties.isEmpty() && !handleProperties.contains(key)) {
				continue;
			}
			Control control = this.getView().getControl(key);
			// Properties with no same-named control on this panel are left alone, and their
			// defaults are not written to the node either.
			if (control == null) {
				continue;
			}
			String propName = DesignerModelUtil.getPropertyPath(property.getGroupId(), property.getPropertyName());
			initPropertyValue(property, control, properties, propName, updateProperties, isvPropsConfig);
		}
		if (!updateProperties.isEmpty()) {
			// Defaults reach the node in one setProperties call, so the host is told once per pair
			// but recaches its JSON only once.
			setProperties(updateProperties.toArray());
		}
	}

	protected void initPropertyValue(StencilProperty property, Control control, JSONObject properties, String propName,
			List<Object> updateProperties, Map<String, Object> isvPropsConfig) {
		// an exclusive grid is still filled here, through the panel's grid hooks (the node-control page's extended buttons)
		if (exclusiveProperties.contains(property.getPropertyName().toLowerCase(Locale.getDefault())) && !(control instanceof EntryGrid)) {
			return;
		}
		// Only a null here brings in the default; any other value read from the node is shown as
		// it is.
		Object value = getInitPropValue(properties, propName);
		if (value == null) {
			value = getDefaultValue(properties, property, isvPropsConfig);
			if (value != null) {
				// Pairs are flat, name then value, e.g. ["name", "Task", "timeout", 30], and hold
				// the stencil's property name rather than the group path in propName.
				updateProperties.add(property.getPropertyName());
				updateProperties.add(value);
			}
		}
		if (value == null) {
			return;
		}
		if (control instanceof EntryGrid) {
			// A grid value stored as text is parsed as a JSON array before filling the rows.
			JSONArray array = value instanceof JSONArray ? (JSONArray) value : JSONArray.parseArray(String.valueOf(value));
			initEntryGridValue((EntryGrid) control, array);
		} else {
			// Maps and lists go into plain fields as JSON text, since such a field holds a single
			// value.
			this.getModel().setValue(control.getKey(), value instanceof Map || value instanceof List
					? JSONObject.toJSONString(value) : value);
		}
	}

	protected Object getInitPropValue(JSONObject properties, String propName) {
		return DesignerModelUtil.getProperty(properties, propName);
	}

	/**
	 * An ISV config may name its own default for the property; otherwise the stencil's default.
	 */
	protected Object getDefaultValue(JSONObject properties, StencilProperty property, Map<String, Object> isvPropsConfig) {
		// A key present with a null value gives null, so the stencil default is then not used.
		if (isvPropsConfig != null && isvPropsConfig.containsKey(property.getPropertyName())) {
			return isvPropsConfig.get(property.getPropertyName());
		}
		return property.getDefaultValue();
	}

	/**
	 * One entry row per array item. A column "grid_field" takes the item's "field" value; a
	 * show-value column "sv_grid_field" takes its text (getEntryFieldShowValue).
	 */
	protected void initEntryGridValue(EntryGrid grid, JSONArray array) {
		// Empty or missing data leaves the grid's current rows in place.
		if (array == null || array.isEmpty()) {
			return;
		}
		String gridKey = grid.getKey();
		IDataModel model = this.getModel();
		List<String> fields = getEntryFieldKeys(gridKey);
		// Old rows are removed and exactly array.size() new ones created, so row i matches array
		// item i.
		model.deleteEntryData(gridKey);
		model.batchCreateNewEntryRow(gridKey, array.size());
		for (int i = 0; i < array.size(); i++) {
			JSONObject obj = array.getJSONObject(i);
			for (String ctrlKey : fields) {
				Object value = getEntryFieldValue(grid, obj, ctrlKey);
				// Nested values are stored as JSON text; a null value leaves the new row's cell as
				// created.
				if (value instanceof Map || value instanceof List) {
					value = JSONObject.toJSONString(value);
				}
				if (value != null) {
					model.setValue(ctrlKey, value, i);
				}
				// The hook runs for every cell, including those whose value was null.
				setEntryFieldEnableOrVisiable(gridKey, ctrlKey, obj, i);
			}
		}
	}

	/** Hook to lock or hide a cell of a loaded row from the row's data. */
	protected void setEntryFieldEnableOrVisiable(String key, String ctrlKey, JSONObject obj, int i) {
	}

	protected String getEntryFieldKey(String gridKey, String field) {
		// Example: grid "entry" and field "UserId" give "entry_userid".
		return String.format("%s_%s", gridKey, field.toLowerCase(Locale.getDefault()));
	}

	/** The JSON key of a column: "grid_field" and "sv_grid_field" both read "field". */
	protected String getEntryFieldJSONKey(String gridKey, String ctrlKey, boolean isShowValue) {
		// Example with grid "entry": "sv_entry_user" loses "sv_" and then "entry_", giving "user";
		// "entry_user" gives "user"; a key without the grid prefix is returned unchanged.
		String key = isShowValue && ctrlKey.startsWith(SHOW_VALUE_PREFIX) ? ctrlKey.substring(SHOW_VALUE_PREFIX.length())
				: ctrlKey;
		String prefix = gridKey + "_";
		return key.startsWith(prefix) ? key.substring(prefix.length()) : key;
	}

	protected Object getEntryFieldValue(EntryGrid grid, JSONObject obj, String ctrlKey) {
		if (obj == null) {
			return null;
		}
		boolean isShowValue = ctrlKey.startsWith(SHOW_VALUE_PREFIX);
		String field = getEntryFieldJSONKey(grid.getKey(), ctrlKey, isShowValue);
		// Exact key first, then a case-insensitive scan, because column keys are lower case while
		// stored keys may not be, e.g. column "entry_notifytype" finds "notifyType".
		Object value = obj.get(field);
		if (value == null) {
			for (String key : obj.keySet()) {
				if (key.equalsIgnoreCase(field)) {
					value = obj.get(key);
					break;
				}
			}
		}
		// Show-value columns pass through getEntryFieldShowValue, which by default returns the raw
		// value.
		return isShowValue ? getEntryFieldShowValue(field, value) : value;
	}

	protected Object getEntryFieldShowValue(String property, Object value) {
		return value;
	}

	/**
	 * The grid's rows as JSON objects keyed by JSON key (getEntryFieldJSONKey); show-value columns
	 * are left out. Keys are lower case unless the node's current value spells them otherwise
	 * (notifyType).
	 */
	protected JSONArray getEntryGridValue(EntryGrid grid) {
		String gridKey = grid.getKey();
		// Lower-case key to stored spelling, e.g. "userid" to "userId", taken from the rows
		// currently on the node.
		Map<String, String> names = getStoredFieldNames(gridKey);
		List<String> fields = getEntryFieldKeys(gridKey);
		JSONArray array = new JSONArray();
		DynamicObjectCollection rows = this.getModel().getEntryEntity(gridKey);
		for (DynamicObject row : rows) {
			JSONObject obj = new JSONObject();
			for (String name : fields) {
				if (name.startsWith(SHOW_VALUE_PREFIX)) {
					continue;
				}
				String field = getEntryFieldJSONKey(gridKey, name, false);
				// A field with no stored spelling keeps its lower-case column name.
				obj.put(names.getOrDefault(field.toLowerCase(Locale.getDefault()), field), getGridCellVal(name, row));
			}
			array.add(obj);
		}
		return array;
	}

	/** The column keys of an entry grid. */
	private List<String> getEntryFieldKeys(String gridKey) {
		List<String> fields = new ArrayList<>();
		// Every property of the entry type counts as a column, whether or not a control shows it.
		for (IDataEntityProperty prop : this.getModel().getEntryEntity(gridKey).getDynamicObjectType().getProperties()) {
			fields.add(prop.getName());
		}
		return fields;
	}

	private Map<String, String> getStoredFieldNames(String gridKey) {
		Map<String, String> names = new HashMap<>();
		String property = getStencilPropertyName(gridKey);
		GraphModel graphModel = getGraphModel();
		// No matching property, no host, or a non-list value gives an empty map, so all keys then
		// stay lower case.
		Object value = property != null && graphModel != null ? graphModel.getProperty(itemId, stencilType, property) : null;
		if (value instanceof List) {
			for (Object item : (List<?>) value) {
				if (item instanceof Map) {
					for (Object key : ((Map<?, ?>) item).keySet()) {
						String name = String.valueOf(key);
						// If stored rows spell a key differently, the last one read wins.
						names.put(name.toLowerCase(Locale.getDefault()), name);
					}
				}
			}
		}
		return names;
	}

	protected Object getGridCellVal(String name, DynamicObject dynObj) {
		// Hook for columns whose cell value must be converted before it is stored on the node.
		return dynObj.get(name);
	}

	protected void setGridPropertyValue(String gridKey) {
		EntryGrid grid = this.getControl(gridKey);
		String property = getStencilPropertyName(gridKey);
		// a grid named after no node setting is its page's own (the page writes it in its override)
		if (property != null) {
			setProperty(property, getEntryGridValue(grid));
		}
	}

	/**
	 * Sets one cell of an entry grid and writes the whole grid back to the node.
	 */
	protected void setGridProperty(String fieldKey, Object value, int rowIndex) {
		// The grid is found from the field key, so only a column key such as "entry_user" also
		// writes the grid back; any other key just sets the field.
		this.getModel().setValue(fieldKey, value, rowIndex);
		String gridKey = getGridKeyOfField(fieldKey);
		if (gridKey != null) {
			setGridPropertyValue(gridKey);
		}
	}

	protected int getEntryEntityFocusRow(String entryKey) {
		EntryGrid grid = this.getControl(entryKey);
		return grid.getEntryState().getFocusRow();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Values set while filling the controls are not written back, so the node's own values and
		// defaults are not written to it a second time.
		if (initializing) {
			return;
		}
		String name = e.getProperty().getName();
		// A change spanning several rows brings one ChangeData per row, and each one rewrites the
		// whole grid.
		for (ChangeData data : e.getChangeSet()) {
			propertyChanged(name, data.getNewValue(), data.getOldValue(), data.getRowIndex());
		}
	}

	/**
	 * A field of an entry grid writes the whole grid; a field named after a stencil property
	 * writes that property. Other fields belong to the panel alone.
	 */
	protected void propertyChanged(String propName, Object newValue, Object oldValue, int rowIndex) {
		String gridKey = getGridKeyOfField(propName);
		// Grid columns are checked first, so a column whose key also names a stencil property is
		// written only as part of its grid.
		if (gridKey != null) {
			setGridPropertyValue(gridKey);
			return;
		}
		String property = getStencilPropertyName(propName);
		if (property != null) {
			setProperty(property, newValue);
			// Only a stencil property spelled exactly "name" updates the node's label.
			updateCellNameForPage(property, newValue);
		}
	}

	/** The node's label follows its name. */
	protected void updateCellNameForPage(String name, Object value) {
		if ("name".equals(name)) {
			AbstractWorkflowConfigPlugin host = getHostPlugin();
			if (host != null) {
				host.updateCellName(this.getView(), itemId, value);
			}
		}
	}

	/** The entry grid of the panel whose column the field is ("grid_field"), whether or not a node setting has the grid's name. */
	private String getGridKeyOfField(String fieldKey) {
		// Tries each underscore as the split point from left to right, so "a_b_c" checks "a" and
		// then "a_b"; the shortest grid prefix wins, and a key starting with '_' never matches.
		for (int i = fieldKey.indexOf('_'); i > 0; i = fieldKey.indexOf('_', i + 1)) {
			String key = fieldKey.substring(0, i);
			if (this.getControl(key) instanceof EntryGrid) {
				return key;
			}
		}
		return null;
	}

	/** Rows deleted from an entry grid leave the node with the grid's rows. */
	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		String gridKey = e.getEntryProp().getName();
		// Skipped while initializing, and only entries shown by an EntryGrid control of the same
		// key are written.
		if (!initializing && this.getControl(gridKey) instanceof EntryGrid) {
			setGridPropertyValue(gridKey);
		}
	}

	private String getStencilPropertyName(String ctrlKey) {
		StencilConfig config = getStencilConfig();
		if (config == null) {
			return null;
		}
		// Case-insensitive, because control keys are lower case; the stencil's own spelling is
		// returned so writes use the node's key, e.g. control "timeout" maps to "timeOut".
		for (String property : config.getPropertiesMap().keySet()) {
			if (property.equalsIgnoreCase(ctrlKey)) {
				return property;
			}
		}
		return null;
	}

	private StencilConfig getStencilConfig() {
		// Same choice as initPropertiesValue: template number first, then stencil type.
		return DesignerModelUtil.getStencilConfig(modelType,
				WfUtils.isNotEmpty(nodeTemplateNumber) ? nodeTemplateNumber : stencilType);
	}

	/* ---------------- the host (designer or node template editor) ---------------- */

	/**
	 * The view holding the designer: named by "ide_pageid", else the parent view.
	 */
	protected IFormView getIdeFormView() {
		String pageId = (String) this.getView().getFormShowParameter().getCustomParam(PARAM_IDE_PAGEID);
		// A page id naming no open view falls back to the parent view.
		if (WfUtils.isNotEmpty(pageId)) {
			IFormView view = this.getView().getView(pageId);
			if (view != null) {
				return view;
			}
		}
		return this.getView().getParentView();
	}

	protected String getIdeViewPageCacheData(String key) {
		IFormView ideView = getIdeFormView();
		return ideView != null ? ideView.getPageCache().get(key) : null;
	}

	protected AbstractWorkflowConfigPlugin getHostPlugin() {
		// With no host, getGraphModel and the read helpers give null, while the writers below call
		// getGraphModel() without a check and so need a host.
		return DesignerModelUtil.getWorkflowNodeTempaltePlugin(getIdeFormView());
	}

	protected GraphModel getGraphModel() {
		AbstractWorkflowConfigPlugin host = getHostPlugin();
		return host != null ? host.getGraphModel() : null;
	}

	protected String getModelType() {
		return modelType;
	}

	protected GraphCell getGraphCell() {
		return getGraphCell(itemId);
	}

	protected GraphCell getGraphCell(String resourceId) {
		GraphModel graphModel = getGraphModel();
		return graphModel != null ? graphModel.getGraphCell(resourceId) : null;
	}

	protected JSONObject getCellProperties() {
		GraphModel graphModel = getGraphModel();
		return graphModel != null ? toJSONObject(graphModel.getCellProperties(itemId)) : null;
	}

	/** The properties of the process (the root cell). */
	protected JSONObject getProcessProperties() {
		GraphModel graphModel = getGraphModel();
		if (graphModel == null || graphModel.getRootCell() == null) {
			return null;
		}
		return toJSONObject(graphModel.getRootCell().getProperties());
	}

	protected String getModelJsonString() {
		GraphModel graphModel = getGraphModel();
		return graphModel != null ? graphModel.getBpmnModelJson() : null;
	}

	protected Object getProperty(String propName) {
		// Reads by node id and stencil type from the host's live model.
		return getGraphModel().getProperty(itemId, stencilType, propName);
	}

	protected void setProperty(String propName, Object value) {
		getGraphModel().setProperty(itemId, stencilType, propName, value);
		// Every write goes through afterPropertiesChanged, so the host shows the change and
		// recaches its JSON.
		afterPropertiesChanged(propName, value);
	}

	/** Sets the property on the node and in the given properties. */
	protected void setProperty(JSONObject properties, String propName, Object value) {
		getGraphModel().setProperty(itemId, stencilType, propName, value, properties);
		afterPropertiesChanged(propName, value);
	}

	/** Name/value pairs. */
	protected void setProperties(Object... pairs) {
		getGraphModel().setProperties(itemId, stencilType, pairs);
		afterPropertiesChanged(pairs);
	}

	/** Name/value pairs, also written into the given properties. */
	protected void setProperties(JSONObject properties, Object[] pairs) {
		getGraphModel().setProperties(itemId, stencilType, properties, pairs);
		afterPropertiesChanged(pairs);
	}

	protected void deleteProperty(String propName) {
		getGraphModel().deleteProperty(itemId, stencilType, propName);
		// A deletion is reported to the host as a change to null.
		afterPropertiesChanged(propName, null);
	}

	protected void deleteProperties(String... propNames) {
		getGraphModel().deleteProperties(itemId, stencilType, propNames);
		// Each name is reported separately, so the host recaches its model JSON once per name.
		for (String propName : propNames) {
			afterPropertiesChanged(propName, null);
		}
	}

	private void afterPropertiesChanged(Object... pairs) {
		AbstractWorkflowConfigPlugin host = getHostPlugin();
		if (host == null) {
			return;
		}
		// An odd trailing name is ignored, e.g. ("a", 1, "b") reports only "a".
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			String propName = String.valueOf(pairs[i]);
			StencilProperty property = DesignerModelUtil.getConfigProperty(modelType, stencilType, propName);
			// A property unknown to that stencil config is reported with a null group.
			String group = property != null ? property.getGroupId() : null;
			host.afterNodePropertyChanged(this.getView(), itemId, group, propName, pairs[i + 1]);
		}
		// Recaching after notifying keeps the model rebuilt on the next request in step with this
		// edit.
		host.cacheModelJson();
	}

	/* ---------------- sub pages ---------------- */

	/**
	 * Opens a tab page of this panel; it gets the same node params, so it edits the same node.
	 */
	protected String showFormInTabContainer(String formId, String targetKey) {
		Map<String, Object> params = new HashMap<>(this.getView().getFormShowParameter().getCustomParams());
		// Pins the resolved host, which may be the parent view, so a tab page whose parent is this
		// panel still reaches the designer.
		if (!params.containsKey(PARAM_IDE_PAGEID)) {
			IFormView ideView = getIdeFormView();
			if (ideView != null) {
				params.put(PARAM_IDE_PAGEID, ideView.getPageId());
			}
		}
		return this.showFormInContainer(formId, targetKey, params);
	}

	/**
	 * Opens the operation picker for the node's bill; the picked operations come back under
	 * actionId.
	 */
	protected void showOperationPage(JSONObject properties, FormShowParameter parameter, Boolean multiSelect,
			String selected, String actionId) {
		Map<String, Object> processProperties = new HashMap<>();
		// Only the node's entityNumber is passed on, under "entraBill"; null properties pass null.
		Object entityNumber = properties != null ? properties.get("entityNumber") : null;
		processProperties.put("entraBill", entityNumber);
		Map<String, Object> context = new HashMap<>();
		context.put("processProperties", processProperties);
		Map<String, Object> params = new HashMap<>();
		params.put("context", context);
		params.put("selchexkbox", multiSelect);
		params.put("selected", selected);
		// Read from the given parameter, not this view's, so callers pass the show parameter that
		// carries designer_formId.
		params.put("designer_formId", parameter.getCustomParam("designer_formId"));
		this.showForm(actionId, "wf_formoperation", params);
	}

	@SuppressWarnings("unchecked")
	private static JSONObject toJSONObject(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof JSONObject) {
			// The same object is returned, so edits through the result reach the node's stored
			// properties.
			return (JSONObject) value;
		}
		// Any other Map is treated as String-keyed; the generic cast is not checked at run time.
		return new JSONObject((Map<String, Object>) value);
	}
}
