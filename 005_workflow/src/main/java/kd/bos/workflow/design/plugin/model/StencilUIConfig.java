/*
 * Holds the UI configuration of a stencil configuration page: free-form options, plus control
 * states for the designer and scheme scenes. Each scene has a common state and may have states per
 * model type. The get...State methods create and store a per-model-type state for filling; the
 * get...StencilCtrlState methods only read, falling back to the common state.
 */
package kd.bos.workflow.design.plugin.model;

import java.util.HashMap;
import java.util.Map;

/**
 * 节点配置界面的界面配置：选项，设计器及方案场景下的控件状态（可按模型类型区分）
 */
public class StencilUIConfig {

	private final Map<String, Object> options = new HashMap<>();
	private StencilCtrlState designer;
	private StencilCtrlState scheme;
	private final Map<String, StencilCtrlState> designerStates = new HashMap<>();
	private final Map<String, StencilCtrlState> schemeStates = new HashMap<>();

	public Map<String, Object> getOptions() {
		return options;
	}

	public Object getOption(String key) {
		return options.get(key);
	}

	public StencilCtrlState getDesigner() {
		return designer;
	}

	public void setDesigner(StencilCtrlState designer) {
		this.designer = designer;
	}

	public StencilCtrlState getScheme() {
		return scheme;
	}

	public void setScheme(StencilCtrlState scheme) {
		this.scheme = scheme;
	}

	/**
	 * The state kept for one model type in the designer, created on first use.
	 */
	public StencilCtrlState getDesignerState(String modelType) {
		// Once this has been called for a model type, getDesignerStencilCtrlState returns that
		// entry, even if it stays empty, instead of the common state.
		return designerStates.computeIfAbsent(modelType, k -> new StencilCtrlState());
	}

	public StencilCtrlState getSchemeState(String modelType) {
		return schemeStates.computeIfAbsent(modelType, k -> new StencilCtrlState());
	}

	/**
	 * The model type's own state, or the common designer state when the model type has none.
	 */
	public StencilCtrlState getDesignerStencilCtrlState(String modelType) {
		// Never creates an entry. With no per-type state and no common designer state set, the
		// result is null.
		StencilCtrlState state = designerStates.get(modelType);
		return state != null ? state : designer;
	}

	public StencilCtrlState getSchemeStencilCtrlState(String modelType) {
		// Same lookup for the scheme scene: an empty stored entry still wins, and with neither
		// state set the result is null.
		StencilCtrlState state = schemeStates.get(modelType);
		return state != null ? state : scheme;
	}
}
