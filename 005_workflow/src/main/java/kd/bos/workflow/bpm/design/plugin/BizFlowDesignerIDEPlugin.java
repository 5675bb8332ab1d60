/*
 * Adapts the workflow designer to business flows in three ways. It lays out the stencil palette as
 * category panels of tiles. It keeps the start items on the process cell "node_1" in step with
 * removed correlation cells. It edits list and object properties of graph cells through the
 * ISupportDesignerModelChange methods. A "reload" flag in the page cache records that the process
 * configuration changed: those edits and correlation removals set it, isNodeChanged reads it for
 * the Diagram type, and it is cleared when the Diagram configuration opens or the designer closes.
 */
package kd.bos.workflow.bpm.design.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.workflow.bpmn.graph.model.GraphCell;
import kd.bos.workflow.design.graph.model.GraphModel;
import kd.bos.workflow.design.plugin.ISupportDesignerModelChange;
import kd.bos.workflow.design.plugin.WorkflowDesignerIDEPlugin;
import kd.bos.workflow.design.plugin.model.StencilConfig;
import kd.bos.workflow.design.util.BizFlowPluginUtil;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

public class BizFlowDesignerIDEPlugin extends WorkflowDesignerIDEPlugin implements ISupportDesignerModelChange {

	/**
	 * Holds the string "true" while a process configuration change is pending; absence means none.
	 */
	private static final String PROCESS_CONFIG_RELOAD = "reload";

	/**
	 * Groups configs by category in first-seen order, then builds one panel per group from what
	 * initStencil adds. A category whose stencils add no items is left out. For example, configs
	 * of categories A, B, A give panel A with two configs, then panel B.
	 */
	@Override
	protected void initStencils(JSONArray stencils, JSONArray confPanels, List<StencilConfig> configs, Set<String> types) {
		String category = null;
		List<StencilConfig> cfgs = null;
		Map<String, List<StencilConfig>> classfiedConfigs = new LinkedHashMap<>(8);
		for (StencilConfig config : configs) {
			category = config.getCategory();
			cfgs = classfiedConfigs.get(category);
			if (cfgs == null) {
				cfgs = new ArrayList<>(8);
				classfiedConfigs.put(category, cfgs);
			}
			cfgs.add(config);
		}
		for (Map.Entry<String, List<StencilConfig>> entry : classfiedConfigs.entrySet()) {
			category = entry.getKey();
			JSONObject categoryPanel = getCategoryJSON(category);
			cfgs = entry.getValue();
			JSONArray items = new JSONArray();
			for (StencilConfig cfg : cfgs) {
				initStencil(items, confPanels, types, cfg); 
			}
			if (items.isEmpty()) {
				continue;
			}
			categoryPanel.put("items", items);
			stencils.add(categoryPanel);
		}
	}
	
	private JSONObject getCategoryJSON(String category) {
		JSONObject categoryPanel = new JSONObject();
		categoryPanel.put("type", "flexpanel");
		// For example, category "task" gets the id "task_category".
		categoryPanel.put("id", String.format("%s_category", category));
		// 分类名称需要支持国际化
		JSONObject text = new JSONObject();
		setLocaleProperties(text, category);
		categoryPanel.put("text", text);
		JSONObject style = new JSONObject();
		JSONObject border = new JSONObject();
		border.put("t", "1px_solid_#e5e5e5");
		style.put("b", border);
		categoryPanel.put("s", style);
		categoryPanel.put("wr", Boolean.TRUE);
		categoryPanel.put("gr", "1"); 
		categoryPanel.put("dr", "row"); 
		return categoryPanel;
	}
	
	/**
	 * Each stencil tile is a panel with id "<type>_panel" that holds the image panel and caption
	 * label built by getStencilItems.
	 */
	@Override
	protected JSONObject getStencilJSON(String type, String name, String imgPath) {
		JSONObject stencil = new JSONObject();
		stencil.put("type", "flexpanel");
		JSONObject width = new JSONObject();
		setLocaleProperties(width, "50%");
		stencil.put("w", width);
		// 设置外边距
		JSONObject style = new JSONObject();
		JSONObject padding = new JSONObject();
		padding.put("b", "12px");
		padding.put("t", "12px");
		style.put("m", padding);
		stencil.put("s", style);
		stencil.put("ai", "center");
		stencil.put("jc", "center");
		stencil.put("dr", "column"); 
		stencil.put("id", String.format("%s_panel", type));
		JSONObject text = new JSONObject();
		setLocaleProperties(text, name);
		stencil.put("text", text);
		stencil.put("wr", Boolean.FALSE);
		stencil.put("sk", "0");
		JSONArray items = getStencilItems(type, name, imgPath);
		stencil.put("items", items);
		return stencil;
	}	
	
	@Override
	protected JSONArray getStencilItems(String type, String name, String imgPath) {
		// Always returns two items in this order: the image panel, then a clickable caption label
		// whose id comes from DesignerModelUtil.getStencilLabelKey(type).
		JSONArray items = new JSONArray();
		JSONObject imagePanel = getStencilImagePanel(type, name, imgPath);
		items.add(imagePanel);
		JSONObject label = new JSONObject();
		label.put("showStyle", Integer.valueOf(0));
		label.put("clickable", Boolean.TRUE);
		JSONObject caption = new JSONObject();
		setLocaleProperties(caption, name);
		label.put("caption", caption);
		label.put("id", DesignerModelUtil.getStencilLabelKey(type));
		label.put("text", caption);
		label.put("type", "label");
		label.put("atw", Boolean.TRUE);
		label.put("text-align", "center");
		items.add(label);
		return items;
	}
	
	/**
	 * Wraps the stencil image, keyed by getStencilImageKey(type) and shown from imgPath, in a
	 * panel with id "<type>_imgpanel".
	 */
	private JSONObject getStencilImagePanel(String type, String name, String imgPath) {
		JSONObject imagePanel = new JSONObject();
		imagePanel.put("bc", "#e3ebff");
		JSONObject width = new JSONObject();
		setLocaleProperties(width, "32px");
		imagePanel.put("w", width);
		JSONObject height = new JSONObject();
		setLocaleProperties(height, "32px");
		imagePanel.put("h", height);
		JSONObject style = new JSONObject();
		JSONObject padding = new JSONObject();
		padding.put("b", "12px");
		style.put("m", padding);
		imagePanel.put("s", style);
		imagePanel.put("rd", "16px");
		imagePanel.put("ai", "center");
		imagePanel.put("jc", "center");
		imagePanel.put("id", String.format("%s_imgpanel", type));
		JSONObject text = new JSONObject();
		setLocaleProperties(text, name);
		imagePanel.put("text", text);
		imagePanel.put("wr", Boolean.FALSE);
		imagePanel.put("sk", Boolean.FALSE);
		imagePanel.put("type", "flexpanel");
		imagePanel.put("dr", "column");
		JSONObject image = new JSONObject();
		image.put("showStyle", Integer.valueOf(0)); 
		width = new JSONObject();
		setLocaleProperties(width, "24px");
		image.put("w", width); 
		image.put("imageKey", imgPath);
		image.put("clickable", Boolean.TRUE);
		height = new JSONObject();
		setLocaleProperties(height, "24px");
		image.put("h", height);
		
		image.put("id", DesignerModelUtil.getStencilImageKey(type));
		text = new JSONObject();
		setLocaleProperties(text, name);
		image.put("text", text);
		image.put("type", "image"); 
		JSONArray items = new JSONArray();
		items.add(image);
		imagePanel.put("items", items);
		return imagePanel;
	}	
	
	@Override
	protected String showNodeConfigure(String formId, String targetKey, String itemId, String type, String nodeTplNumber) {
		String pageId = super.showNodeConfigure(formId, targetKey, itemId, type, nodeTplNumber);
		// Opening the Diagram configuration clears the pending flag, so isNodeChanged reports the
		// Diagram as changed again only after a later edit.
		if ("Diagram".equals(type)) {
			// 画面打开后清空流程配置是否改变的标记
			this.getPageCache().remove(PROCESS_CONFIG_RELOAD);
		}
		return pageId;
	}
	
	@Override
	protected boolean isNodeChanged(String type, String itemId, String nodeId) {
		// For the Diagram type, a set flag counts as a change even when the base check finds none;
		// other types rely only on the base check.
		boolean reload = "true".equals(getPageCache().get(PROCESS_CONFIG_RELOAD));
		return ("Diagram".equals(type) && reload) || super.isNodeChanged(type, itemId, nodeId);
	}
	
	@Override	
	public void beforeRemoveCells(List<GraphCell> cells) {
		GraphModel graphModel = this.getGraphModel();
		for (GraphCell cell : cells) {
			// The entity number is copied from the graph model onto the cell in the list, because
			// afterRemoveCells reads it from the cell's own properties to find the matching start
			// item.
			if (BizFlowPluginUtil.isStartItemCorrelationStencil(cell.getStencil().getId())) {
				// 删除流程图上流程发起的关联结构，同步删除流程图的“发起条件”配置上的单据类型
				Map<String, Object> properties = graphModel.getGraphCell(cell.getResourceId()).getProperties();
				cell.getProperties().put("entityNumber", properties.get("entityNumber"));
			}
		}
	}
	
	@Override
	public void afterRemoveCells(List<GraphCell> cells) {
		// Start items are kept on the process cell node_1; without that list, only the base
		// handling runs.
		GraphCell process = getGraphModel().getGraphCell("node_1");
		Map<String, Object> properties = process.getProperties();
		List<Map<String, Object>> startItems = (List<Map<String, Object>>)properties.get("startItems");
		if (startItems == null) {
			log.error("startItems is null!");
			super.afterRemoveCells(cells);
			return;
		}
		boolean hasCorrelationStencil = false;
		for (GraphCell cell : cells) {
			if (BizFlowPluginUtil.isStartItemCorrelationStencil(cell.getStencil().getId())) {
				// 删除流程图上流程发起的关联结构，同步删除流程图的“发起条件”配置上的单据类型
				hasCorrelationStencil = true;
				String entityNumber = (String)cell.getProperties().get("entityNumber");
				Map<String, Object> startItem = BizFlowPluginUtil.getStartItemByEntityNumber(startItems, entityNumber);
				if (startItem == null) {
					log.error(String.format("startItem is null! cellId: %s", cell.getResourceId()));
					continue;
				}
				// nodeid holds the ids of the cells linked to this start item. The removed cell's
				// id is cut out on word boundaries, so removing n5 turns "n2,n5" into "n2," and
				// leaves "n50" untouched.
				String nodeIds = (String)startItem.get("nodeid");
				nodeIds = nodeIds.replaceAll(String.format("\\b%s\\b", cell.getResourceId()), "");
				// When nothing but whitespace is left, the whole start item is deleted by its
				// entitynumber; otherwise the shortened id string is stored back.
				if ("".equals(nodeIds.trim())) {  		
					BizFlowPluginUtil.deleteListItem(startItems, "entitynumber", entityNumber);
					continue;
				}
				startItem.put("nodeid", nodeIds);  		
			}
		}
		// Only the removal of a correlation cell changes the process configuration here, so only
		// then is the flag set.
		if (hasCorrelationStencil) {
			this.setProcessConfigNeedReload();
		}
		super.afterRemoveCells(cells);
	}
	
	@Override
	public void afterInsertCells(GraphCell cell) {
		super.afterInsertCells(cell);
	}

	@Override
	public void afterInsertCells(GraphCell edge, String sourceId, GraphCell target, String type) {
		super.afterInsertCells(edge, sourceId, target, type);
	}		
	
	/**
	 * Marks the process configuration as changed for isNodeChanged.
	 */
	private void setProcessConfigNeedReload() {
		getPageCache().put(PROCESS_CONFIG_RELOAD, "true");
	}

	@Override
	protected String getDesignerFormId() {
		return "ide_bizflowdesigner";
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Clears the flag so it does not stay in the page cache after the designer closes.
		this.getPageCache().remove(PROCESS_CONFIG_RELOAD);
	}

	@Override
	public void removeListProperty(String nodeId, String property, String idKey, String idValue) {
		// Deletes the item whose idKey equals idValue from the node's list property, sets the flag
		// when the node is node_1, and re-caches the model JSON. A missing list changes nothing,
		// and any exception is logged rather than thrown.
		try {
			List<Map<String, Object>> list = getListPropertyValue(nodeId, property);
			if (list != null) {
				BizFlowPluginUtil.deleteListItem(list, idKey, idValue);
				if (isProcessNode(nodeId)) {
					setProcessConfigNeedReload();
				}
				cacheModelJson();
			}
		} catch (Exception e) {
			log.error(String.format("removeListProperty failed! %s %s %s %s %s", nodeId, property, idKey, idValue,
					WfUtils.getExceptionStacktrace(e)));
		}
	}

	@Override	
	public void updateListProperty(String nodeId, String property, String idKey, String idValue,
			String... datas) {
		try {
			List<Map<String, Object>> list = getListPropertyValue(nodeId, property);
			if (list == null) {
				log.info(String.format("%s's %s is null!", nodeId, property));
				return;
			}
			// Only the first item with a matching id is updated, and the model JSON is cached
			// again even when no item matched.
			for (Map<String, Object> item : list) {
				if (idValue.equals(item.get(idKey))) {
					setItemPropertiesValues(item, datas);
					if (isProcessNode(nodeId)) {
						setProcessConfigNeedReload();
					}
					break;
				}
			}
			cacheModelJson();
		} catch (Exception e) {
			log.error(String.format("updateListProperty failed! %s %s %s %s %s", nodeId, property, idKey, idValue,
					WfUtils.getExceptionStacktrace(e)));
		}
	}
	
	/**
	 * datas holds key/value pairs in turn, read two per pass by stepping i twice;
	 * ("name","A","code","B") sets name=A and code=B. An odd length makes the last read run past
	 * the end and throw, which the caller logs.
	 */
	private void setItemPropertiesValues(Map<String, Object> item, String... datas) {
		int length = datas.length;
		for (int i = 0;i < length;i++) {
			String itemKey = datas[i];
			i ++;
			String itemValue = datas[i];
			item.put(itemKey, itemValue);
		}
	}	

	/**
	 * node_1 is the process cell, and only its changes set the reload flag.
	 */
	private boolean isProcessNode(String nodeId) {
		return "node_1".equals(nodeId);
	}

	@Override
	public List<Map<String, Object>> getListPropertyValue(String nodeId, String property) {
		GraphModel graphModel = getGraphModel();
		return BizFlowPluginUtil.getListPropertyValue(graphModel, nodeId, property);
	}	
		
	@Override	
	public void setObjectProperty(String nodeId, String property, Object value) {
		// An unknown node id changes nothing, neither the flag nor the cached JSON.
		GraphModel graphModel = getGraphModel();
		GraphCell cell = graphModel.getGraphCell(nodeId);
		if (cell != null) {
			BpmnModelUtil.setProperty(cell.getProperties(), property, value);
			if (isProcessNode(nodeId)) {
				setProcessConfigNeedReload();
			}
			cacheModelJson();
		}
	}	
	
	@Override		
	protected String getDefaultNodeStyle(String stencilType) {
		// Lanes and pools keep the base style. Every other node gets
		// "whiteSpace=wrap;spacingLeft=50;spacingRight=10;overflow=hidden;resizable=0;", so it
		// cannot be resized.
		if ("Lane".equals(stencilType) || "Pool".equals(stencilType)) {
			// 泳道样式
			return super.getDefaultNodeStyle(stencilType);
		}
		String style = "whiteSpace=wrap;spacingLeft=50;spacingRight=10;overflow=hidden;";
		return String.format("%s%s=%s;",style, "resizable", "0");
	}
	
	@Override
	public void connect(GraphCell edge, String sourceId, String targetId) {
		// A connection from a BoundaryCompensateEvent marks its target with forCompensation=true
		// before the base connect runs; with no source id, only the base connect runs.
		if (sourceId != null) {
			GraphModel graphModel = this.getGraphModel();
			GraphCell source = graphModel.getGraphCell(sourceId);
			if ("BoundaryCompensateEvent".equals(source.getStencil().getId())) {
				//  补偿监听器，标记目标节点为补偿活动
				GraphCell target = graphModel.getGraphCell(targetId);
				graphModel.setProperty(targetId, target.getStencil().getId(), "forCompensation", Boolean.valueOf(true));
			}
		}
		super.connect(edge, sourceId, targetId);
	}
}
