/*
 * Hosts the GraphModel that node configure panels edit, rebuilding it on every request from JSON
 * kept in the page cache. Panels are opened in a container by showNodeConfigure, write into the
 * model, then call afterNodePropertyChanged and cacheModelJson; an edit not followed by
 * cacheModelJson is lost when the next request rebuilds the model from the old JSON. The selected
 * cell is likewise held only as JSON in the page cache.
 */
package kd.bos.workflow.design.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.design.graph.model.GraphModel;

/**
 * 承载节点属性配置面板的页面插件基类（流程设计器、节点模板编辑）。
 *
 * It owns the GraphModel the configure panels edit. The model's JSON is kept in the page cache
 * under "model_json", so every request rebuilds the same model in initialize; the page cache
 * "selection_cell" holds the selected cell as {"id", "type", "number"}.
 */
public abstract class AbstractWorkflowConfigPlugin extends AbstractWorkflowPlugin {

	protected static final String KEY_MODEL_JSON = "model_json";
	protected static final String KEY_SELECTION_CELL = "selection_cell";

	protected Log log = LogFactory.getLog(getClass());

	/**
	 * Passed on to every node configure form as "model_type".
	 */
	protected String modelType;

	public abstract GraphModel getGraphModel();

	/** "designer", "scheme" or "nodeTemplate": the scene the stencil UI config is read for. */
	protected abstract String getType();

	protected abstract void initGraphModel(String modelJson);

	@Override
	public void initialize() {
		super.initialize();
		// Read once per plugin instance from the custom param "model_type".
		if (this.modelType == null) {
			this.modelType = (String) this.getView().getFormShowParameter().getCustomParam("model_type");
		}
		String modelJson = this.getPageCache().get(KEY_MODEL_JSON);
		// Before any JSON is cached the model stays unbuilt until afterBindData or
		// cacheModelJson(String) builds it.
		if (modelJson != null) {
			initGraphModel(modelJson);
		}
	}

	/** A model whose JSON was cached while the page opened (after initialize) is built before the page is shown. */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		String modelJson = this.getPageCache().get(KEY_MODEL_JSON);
		// The null check keeps a model already built in initialize from being parsed twice.
		if (this.getGraphModel() == null && modelJson != null) {
			initGraphModel(modelJson);
		}
	}

	/** Keeps the current model JSON for the next request. */
	public void cacheModelJson() {
		GraphModel graphModel = this.getGraphModel();
		// Without a model nothing is written and the previously cached JSON stays.
		if (graphModel != null) {
			this.getPageCache().put(KEY_MODEL_JSON, graphModel.getBpmnModelJson());
		}
	}

	/** Keeps the given model JSON and builds the model from it. */
	protected void cacheModelJson(String modelJson) {
		// The JSON is cached before the build, so it is kept even if initGraphModel throws.
		this.getPageCache().put(KEY_MODEL_JSON, modelJson);
		initGraphModel(modelJson);
	}

	/**
	 * Called after a configure panel wrote a property of a node. A page that draws the nodes shows
	 * the new value; this page keeps only the model.
	 */
	protected void afterNodePropertyChanged(IFormView currentView, String itemId, String group, String property,
			Object value) {
	}

	/** Called after a configure panel renamed a node. */
	protected void updateCellName(IFormView currentView, String itemId, Object name) {
		// A rename is passed on as an ungrouped change of the property "name".
		afterNodePropertyChanged(currentView, itemId, null, "name", name);
	}

	protected String getSelectionCellType() {
		String cell = this.getPageCache().get(KEY_SELECTION_CELL);
		// Both getters parse the cached JSON on each call and give null when no cell was selected.
		return cell != null ? JSON.parseObject(cell).getString("type") : null;
	}

	protected String getSelectionCellId() {
		String cell = this.getPageCache().get(KEY_SELECTION_CELL);
		return cell != null ? JSON.parseObject(cell).getString("id") : null;
	}

	protected void setSelectionCell(String itemId, String type, String number) {
		JSONObject cell = new JSONObject();
		cell.put("id", itemId);
		cell.put("type", type);
		cell.put("number", number);
		// Replaces any earlier selection; the number is stored but neither getter here reads it.
		this.getPageCache().put(KEY_SELECTION_CELL, cell.toJSONString());
	}

	/**
	 * Opens the configure form of one node in the target panel and returns its page id. The form
	 * learns the node and this page from its custom params.
	 */
	protected String showNodeConfigure(String formId, String targetKey, String itemId, String type,
			String nodeTplNumber) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(formId);
		parameter.setShowTitle(false);
		parameter.setHasRight(true);
		parameter.getOpenStyle().setShowType(ShowType.InContainer);
		parameter.getOpenStyle().setTargetKey(targetKey);
		Map<String, Object> params = new HashMap<>();
		// These keys are the ones the configure panel base reads to find its node and this host
		// page; renaming one breaks that lookup.
		params.put("designer_formId", this.getView().getFormShowParameter().getFormId());
		params.put("model_type", modelType);
		params.put("stencil_type", type);
		params.put("itemId", itemId);
		params.put("node_template_number", nodeTplNumber);
		params.put("ide_pageid", this.getView().getPageId());
		parameter.setCustomParams(params);
		// The hook runs after all defaults are set, so an override may replace any of them.
		initNodeConfigureShowParameter(parameter, formId);
		this.getView().showForm(parameter);
		return parameter.getPageId();
	}

	/** Hook to add plugins or params to a node configure form before it opens. */
	protected void initNodeConfigureShowParameter(FormShowParameter parameter, String formId) {
	}

	/** Sets value under the current language in a multi-language JSON property. */
	protected void setLocaleProperties(Map<String, Object> obj, String value) {
		// Only the entry for the current language is replaced; entries for other languages in obj
		// stay.
		obj.put(Lang.get().toString(), value);
	}
}
