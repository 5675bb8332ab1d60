/*
 * Serves one of two shared, stateless replicators, chosen by whether source and target designer
 * are the same. Each replaces the pasted cell's properties with a JSON deep copy of the source's,
 * then points self-references at the new cells: itemId at the pasted cell and, for children,
 * attachedToRef at the new parent.
 */
package kd.bos.workflow.design.paste;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.workflow.bpmn.graph.model.GraphCell;
import kd.bos.workflow.design.graph.model.GraphModel;

/**
 * 节点属性复制器工厂。
 *
 * Pasting copies the source node's properties (a deep copy) and makes the copy name its own node.
 * Pasted into another designer, the copy also drops what points at nodes of the source diagram:
 * the nodes a reject may return to.
 */
public class PropertiesPasteFactory {

	private static final PropertiesPasteFactory INSTANCE = new PropertiesPasteFactory();

	/**
	 * The flag means drop, so the same-designer replicator passes false and keeps reject targets.
	 */
	private final IPropertiesReplicator sameDesigner = new Replicator(false);
	private final IPropertiesReplicator otherDesigner = new Replicator(true);

	private PropertiesPasteFactory() {
	}

	public static PropertiesPasteFactory getInstance() {
		return INSTANCE;
	}

	public IPropertiesReplicator getPropertiesReplicator(boolean isSameDesigner) {
		return isSameDesigner ? sameDesigner : otherDesigner;
	}

	private static class Replicator implements IPropertiesReplicator {

		private final boolean dropNodeReferences;

		Replicator(boolean dropNodeReferences) {
			this.dropNodeReferences = dropNodeReferences;
		}

		@Override
		public void copyProperties(GraphModel model, GraphCell cell, GraphCell oriCell) {
			Map<String, Object> properties = cell.getProperties();
			// A JSON round trip leaves no nested map or list shared with the source node.
			JSONObject copy = JSON.parseObject(JSON.toJSONString(oriCell.getProperties()));
			if (dropNodeReferences) {
				dropRejectNodes(copy);
			}
			// Keys the target had before the paste are all gone, while the map object itself is
			// kept.
			properties.clear();
			properties.putAll(copy);
			// Rewritten only when the source had the key, e.g. itemId "A" pasted as cell "B" ends
			// as "B".
			if (properties.containsKey("itemId")) {
				properties.put("itemId", cell.getResourceId());
			}
		}

		@Override
		public void copyProperties(GraphModel model, GraphCell child, GraphCell parent, GraphCell oriChild) {
			// Runs first because the general copy would otherwise reset attachedToRef to the
			// source parent's id.
			copyProperties(model, child, oriChild);
			Map<String, Object> properties = child.getProperties();
			if (properties.containsKey("attachedToRef")) {
				properties.put("attachedToRef", parent.getResourceId());
			}
		}

		private static void dropRejectNodes(JSONObject properties) {
			Object options = properties.get("decisionOptions");
			if (options instanceof List) {
				for (Object option : (List<?>) options) {
					if (option instanceof Map) {
						((Map<?, ?>) option).remove("rejectOptions");
					}
				}
			}
		}
	}
}
