/*
 * Keeps the workflow designer page in step with its diagram control and the configure panels
 * beside it. Diagram hooks re-cache the model JSON and set a page-cache dirty flag; a new load or
 * a save clears it. Selecting a cell hides the panel last shown, records the selection and shows
 * the panel of the cell's type or template, reopening its configure form only when the panel last
 * showed another cell. Panels for new types are added to the right panel on demand. Other plugins
 * of the page hear about save, check and publish through custom events whose listener errors are
 * only shown.
 */
package kd.bos.workflow.design.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecContext;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.graph.model.GraphCell;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.component.WorkflowDesigner;
import kd.bos.workflow.design.graph.model.GraphModel;
import kd.bos.workflow.design.plugin.event.AfterSaveDigramEvent;
import kd.bos.workflow.design.plugin.model.Directive;
import kd.bos.workflow.design.plugin.model.StencilConfig;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.validation.ValidationError;

/**
 * 流程设计器页面插件基类。
 *
 * The page holds the designer control "workflowdesigner" and, in the right panel, one configure
 * panel per stencil type ("&lt;type&gt;_configurepanel"). Selecting a cell shows its type's panel
 * and opens the type's configure form in it for that cell; the page cache keeps, per type,
 * "pageId;itemId;nodeId" of the form last opened there.
 */
public abstract class AbstractWorkflowDesignerPlugin extends AbstractWorkflowConfigPlugin implements IWorkflowDesigner {

	protected static final String KEY_DESIGNER = "workflowdesigner";
	protected static final String KEY_RIGHTPANEL = "rightpanel";
	private static final String KEY_ALL_TYPE = "allType";
	private static final String KEY_CURRENT_PANEL = "current_configurepanel";
	private static final String KEY_DATA_CHANGED = "designer_datachanged";

	/** The cell selected in the diagram (kept in the page cache between requests). */
	protected String selectionCellType;
	protected String selectionCellId;

	/** The form id of this designer page, passed to the configure forms as "designer_formId". */
	protected abstract String getDesignerFormId();

	@Override
	public void initialize() {
		super.initialize();
		// The selection comes back from the page cache on every request, so change() and
		// expandedConfigurePanel() see the cell chosen in an earlier request.
		this.selectionCellType = getSelectionCellType();
		this.selectionCellId = getSelectionCellId();
	}

	protected WorkflowDesigner getDesigner() {
		return (WorkflowDesigner) this.getControl(KEY_DESIGNER);
	}

	@Override
	public GraphModel getGraphModel() {
		WorkflowDesigner designer = getDesigner();
		// Null when the page has no designer control, which getModelJson turns into a null result.
		return designer != null ? designer.getGraphModel() : null;
	}

	@Override
	protected void initGraphModel(String modelJson) {
		WorkflowDesigner designer = getDesigner();
		if (designer != null) {
			designer.initGraphModel(modelType, modelJson);
		}
	}

	@Override
	public void cacheModelJson() {
		super.cacheModelJson();
		// Every diagram hook below calls this, so any edit leaves the flag set until
		// clearDataChanged or a new getInitGraphXml.
		this.getPageCache().put(KEY_DATA_CHANGED, "true");
	}

	protected boolean isDataChanged() {
		return "true".equals(this.getPageCache().get(KEY_DATA_CHANGED));
	}

	/** After a save the model counts as unchanged again. */
	protected void clearDataChanged() {
		this.getPageCache().remove(KEY_DATA_CHANGED);
		// Both the page-cache flag and the data model's own changed flag are reset, so neither
		// reports the saved state as unsaved.
		this.getModel().setDataChanged(false);
	}

	/**
	 * Builds the model from its JSON, keeps it for later requests and returns the graph XML the
	 * designer control draws.
	 */
	protected String getInitGraphXml(Long modelId, Long procDefId, Long schemeId, String modelJson,
			GraphCodecContext ctx) {
		try {
			cacheModelJson(modelJson);
			// Caching the loaded JSON goes through cacheModelJson as well, so the flag is dropped
			// at once: a model that was only loaded is not a change.
			this.getPageCache().remove(KEY_DATA_CHANGED);
			if (modelId != null) {
				this.getPageCache().put("modelId", String.valueOf(modelId));
			}
			if (schemeId != null) {
				this.getPageCache().put("schemeId", String.valueOf(schemeId));
			}
			BpmnModel bpmnModel = DesignerModelUtil.getBpmnModel(modelJson);
			// A context from the caller is used as given, and only gets the process definition id
			// set on it; otherwise one is built over the parsed model.
			GraphCodecContext context = ctx != null ? ctx : new GraphCodecContext(bpmnModel);
			if (procDefId != null) {
				context.setProcessDefinitionId(procDefId);
			}
			return GraphCodecUtils.convertBpmnModelToNode(bpmnModel, context).asXML();
		} catch (WFException e) {
			// Workflow exceptions pass through unchanged; any other failure is logged and wrapped
			// in a localized "model parse failed" message that carries the cause's message.
			throw e;
		} catch (Exception e) {
			log.error(WfUtils.getExceptionStacktrace(e));
			throw new WFException(String.format(ResManager.loadKDString("流程模型解析失败：%s",
					"AbstractWorkflowDesignerPlugin_1", "bos-wf-formplugin"), e.getMessage()), e);
		}
	}

	/** Blocks or frees the diagram while a long action (save, check) runs. */
	protected void showBlock(boolean block, IFormView view) {
		Map<String, Object> params = new HashMap<>();
		params.put("block", block);
		// The flag goes to the control as a "showBlock" notice for the given view, which may be a
		// different view than this plugin's own.
		getDesigner().notify("showBlock", params, view);
	}

	/** Reloads the designer control with new init data (for example another scheme). */
	protected void loadDesigner(Map<String, Object> params) {
		getDesigner().loadData(this.getView().getFormShowParameter().getFormId(), params);
	}

	@Override
	public String getModelJson(String itemId) {
		GraphModel graphModel = getGraphModel();
		if (graphModel == null) {
			return null;
		}
		// An empty itemId selects the whole BPMN model; otherwise only that cell's properties are
		// serialized, as a JSON object string.
		if (WfUtils.isEmpty(itemId)) {
			return graphModel.getBpmnModelJson();
		}
		return JSON.toJSONString(graphModel.getCellProperties(itemId));
	}

	/* ---------------- configure panels ---------------- */

	protected String getConfigurePanelId(String type) {
		return String.format("%s_configurepanel", type);
	}

	protected JSONObject getConfigureFlexJSON(String type) {
		// The metadata of one column flex panel filling its parent; its id must match
		// getConfigurePanelId, since change() shows and hides panels by that id.
		JSONObject panel = new JSONObject();
		panel.put("id", getConfigurePanelId(type));
		panel.put("type", "flexpanel");
		panel.put("dr", "column");
		JSONObject width = new JSONObject();
		this.setLocaleProperties(width, "100%");
		panel.put("w", width);
		JSONObject height = new JSONObject();
		this.setLocaleProperties(height, "100%");
		panel.put("h", height);
		return panel;
	}

	/**
	 * Adds hidden configure panels for the types that have none yet (new node templates).
	 */
	@SuppressWarnings("unchecked")
	protected void addNodeConfigurePanelIfNecessary(Set<String> types) {
		String cached = this.getPageCache().get(KEY_ALL_TYPE);
		// Types that already have a panel are kept as a JSON set in the page cache, so each type
		// gets its panel once per page.
		Set<String> allTypes = cached != null ? SerializationUtils.fromJsonString(cached, Set.class) : new HashSet<>();
		List<String> newTypes = new ArrayList<>();
		for (String type : types) {
			if (allTypes.add(type)) {
				newTypes.add(type);
			}
		}
		// Nothing is sent when every type is already known. With {A, B} cached and {B, C} passed,
		// only C is new, yet items for A, B and C are all sent.
		if (newTypes.isEmpty()) {
			return;
		}
		JSONArray items = new JSONArray();
		List<String> panelIds = new ArrayList<>(allTypes.size());
		for (String type : allTypes) {
			items.add(getConfigureFlexJSON(type));
			panelIds.add(getConfigurePanelId(type));
		}
		Map<String, Object> datas = new HashMap<>();
		datas.put("items", items);
		this.getView().updateControlMetadata(KEY_RIGHTPANEL, datas);
		// Every listed panel starts hidden; change() later shows only the one for the selected
		// cell.
		this.getView().setVisible(Boolean.FALSE, panelIds.toArray(new String[0]));
		this.getPageCache().put(KEY_ALL_TYPE, SerializationUtils.toJsonString(allTypes));
	}

	protected void hideCurrentConfigurePanel() {
		String panelId = this.getPageCache().get(KEY_CURRENT_PANEL);
		if (panelId != null) {
			this.getView().setVisible(Boolean.FALSE, panelId);
			this.getPageCache().remove(KEY_CURRENT_PANEL);
		}
	}

	/**
	 * Shows the configure panel of the selected cell. The cell's form is opened again only when
	 * the panel last showed another cell.
	 */
	@Override
	public void change(String type, String itemId, Map<String, Object> param) {
		String template = param != null ? (String) param.get("template") : null;
		String nodeId = param != null ? (String) param.get("nodeId") : null;
		// A template, when given, picks both the stencil config and the panel, while the cell's
		// own type is still what gets recorded as the selection.
		String panelType = WfUtils.isNotEmpty(template) ? template : type;
		// The old panel is hidden first, so a type without a configure form ends with no panel
		// shown rather than the previous cell's.
		hideCurrentConfigurePanel();
		setSelectionCell(itemId, type, template);
		this.selectionCellType = type;
		this.selectionCellId = itemId;
		StencilConfig config = DesignerModelUtil.getStencilConfig(modelType, panelType);
		if (config == null || WfUtils.isEmpty(config.getFormId())) {
			log.info(String.format("change: no configure form for %s", panelType));
			return;
		}
		String panelId = getConfigurePanelId(panelType);
		// The cache entry per panel type is "pageId;itemId;nodeId". Selecting the same cell again
		// with the same nodeId reuses the open form; a null nodeId is stored and compared as
		// "null", so "p1;n1;null" matches n1 with no nodeId.
		if (isNodeChanged(panelType, itemId, nodeId)) {
			String pageId = showNodeConfigure(config.getFormId(), panelId, itemId, type, template);
			this.getPageCache().put(panelType, String.format("%s;%s;%s", pageId, itemId, nodeId));
		}
		this.getView().setVisible(Boolean.TRUE, panelId);
		this.getPageCache().put(KEY_CURRENT_PANEL, panelId);
	}

	/** Closes the configure form last opened for the type, so the next selection opens it anew. */
	protected void clearNodeConfigPageCache(String type) {
		String data = this.getPageCache().get(type);
		if (WfUtils.isEmpty(data)) {
			return;
		}
		// The first part of the entry is the page id of the form opened in the panel; a view that
		// can no longer be found is skipped, and the entry is removed either way.
		IFormView view = this.getView().getView(data.split(";")[0]);
		if (view != null) {
			view.close();
		}
		this.getPageCache().remove(type);
	}

	protected boolean isNodeChanged(String type, String itemId, String nodeId) {
		String data = this.getPageCache().get(type);
		if (WfUtils.isEmpty(data)) {
			return true;
		}
		String[] parts = data.split(";");
		// An entry with fewer than three parts counts as changed, so a malformed entry leads to
		// the form being opened again.
		return parts.length < 3 || !parts[1].equals(itemId) || !parts[2].equals(String.valueOf(nodeId));
	}

	/** Shows the configure panel of the process itself (the root cell, of the designer's type "Diagram"). */
	protected void showProcessConfigure() {
		GraphModel graphModel = getGraphModel();
		if (graphModel == null || graphModel.getRootCell() == null) {
			return;
		}
		GraphCell root = graphModel.getRootCell();
		// The root is selected with no param, so no template or nodeId applies and the panel used
		// is "Diagram_configurepanel".
		change("Diagram", root.getResourceId(), null);
	}

	@Override
	public void expandedConfigurePanel(Map<String, Object> param) {
		// With no param the stored selection is used; with a param both keys must be in it, or
		// nothing is shown.
		String itemId = param != null ? (String) param.get("itemId") : getSelectionCellId();
		String type = param != null ? (String) param.get("type") : getSelectionCellType();
		if (itemId != null && type != null) {
			change(type, itemId, param);
		}
	}

	/* ---------------- node property changes from the panels ---------------- */

	@Override
	protected void afterNodePropertyChanged(IFormView currentView, String itemId, String group, String property,
			Object value) {
		// A value edited in a configure form is handed to the diagram control as a Directive
		// carrying the form's view, the cell, the group and the property.
		getDesigner().updateProperty(new Directive(currentView, itemId, group, property, value));
	}

	/* ---------------- diagram changes ---------------- */

	@Override
	public void afterRemoveCells(List<GraphCell> cells) {
		cacheModelJson();
	}

	@Override
	public void afterInsertCells(GraphCell cell) {
		cacheModelJson();
	}

	@Override
	public void afterInsertCells(GraphCell edge, String sourceId, GraphCell target, String type) {
		cacheModelJson();
	}

	@Override
	public void connect(GraphCell edge, String sourceId, String targetId) {
		cacheModelJson();
	}

	@Override
	public void afterSplitEdge(GraphCell edge, GraphCell newEdge) {
		cacheModelJson();
	}

	/** Copies the pasted cells with their source's properties; cells without a source are named. */
	@Override
	public void afterPasteCells(List<GraphCell> cells) {
		// The returned text lists the pasted cells whose source no longer exists; the model JSON
		// is cached either way, and the user is only warned when that text is not empty.
		String missing = getGraphModel().cloneAndAddCells(cells, this.getView());
		cacheModelJson();
		if (WfUtils.isNotEmpty(missing)) {
			this.getView().showTipNotification(String.format(ResManager.loadKDString(
					"以下节点的原节点已不存在，未复制其属性：%s", "AbstractWorkflowDesignerPlugin_2", "bos-wf-formplugin"),
					missing));
		}
	}

	@Override
	public void afterParentChanged(String parentId, Map<String, String> changed) {
		cacheModelJson();
	}

	/* ---------------- events for other plugins of the page ---------------- */

	protected void fireCutomeEvent(CustomEventArgs evt) {
		FormViewPluginProxy proxy = this.getView().getService(FormViewPluginProxy.class);
		// The event reaches the other plugins of this view through its plugin proxy; listener
		// exceptions come back here, and fireQuietly catches them.
		proxy.fireCustomEvent(evt);
	}

	protected void fireAfterSaveDigram(String processNumber, String version, String key) {
		fireQuietly(new AfterSaveDigramEvent(this.getView(), key, "afterSaveDigram", null, processNumber, version));
	}

	protected void fireAfterCheckDigram(List<ValidationError> result, String key) {
		// Payloads are sent as JSON strings, or as null when there is nothing to send.
		fireQuietly(new CustomEventArgs(this.getView(), key, "afterCheckDigram",
				result != null ? SerializationUtils.toJsonString(result) : null));
	}

	protected void fireAfterPublishDigram(Map<String, Object> param, String key) {
		fireQuietly(new CustomEventArgs(this.getView(), key, "afterPublishDigram",
				param != null ? SerializationUtils.toJsonString(param) : null));
	}

	/** A failing listener is logged and shown; the finished action stands. */
	private void fireQuietly(CustomEventArgs evt) {
		try {
			fireCutomeEvent(evt);
		} catch (Exception e) {
			log.error(WfUtils.getExceptionStacktrace(e));
			this.getView().showErrorNotification(e.getMessage());
		}
	}
}
