/*
 * Every hook but the initial data has an empty default, so a plugin overrides only the diagram
 * actions it handles. The before hooks come ahead of a change and the after hooks once it is made;
 * AbstractWorkflowDesignerPlugin implements only the after hooks, each re-caching the model JSON.
 */
package kd.bos.workflow.design.plugin;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.graph.model.GraphCell;

/**
 * 流程设计器控件（WorkflowDesigner）回调的插件接口。
 *
 * The control hands each client action of the diagram to the first plugin of its view that
 * implements this interface. Only the initial data is required; a read-only chart leaves the
 * editing hooks as they are.
 */
public interface IWorkflowDesigner {

	/**
	 * The one abstract method: every implementation must build the data the control starts from,
	 * from the params it is given.
	 */
	Map<String, Object> getDesignerInitData(Map<String, Object> params);

	/** The selection moved to another cell. */
	default void change(String type, String itemId, Map<String, Object> param) {
	}

	/** The JSON of one cell, or of the whole model when itemId is empty. */
	default String getModelJson(String itemId) {
		// Null means the plugin offers no model JSON; AbstractWorkflowDesignerPlugin also returns
		// null when its page has no designer control.
		return null;
	}

	default void beforeRemoveCells(List<GraphCell> cells) {
	}

	default void afterRemoveCells(List<GraphCell> cells) {
	}

	default void afterInsertCells(GraphCell cell) {
	}

	default void afterInsertCells(GraphCell edge, String sourceId, GraphCell target, String type) {
	}

	default void connect(GraphCell edge, String sourceId, String targetId) {
	}

	default void afterSplitEdge(GraphCell edge, GraphCell newEdge) {
	}

	default void beforePasteCells(List<GraphCell> cells) {
	}

	default void afterPasteCells(List<GraphCell> cells) {
	}

	default void afterParentChanged(String parentId, Map<String, String> changed) {
	}

	default void expandedConfigurePanel(Map<String, Object> param) {
	}

	default void handleCustomEvent(String type, Map<String, Object> param) {
	}

	default void updateProcInstId(String procInstId, Map<String, Object> data) {
	}
}
