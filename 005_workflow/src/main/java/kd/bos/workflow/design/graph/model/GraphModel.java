/*
 * Holds a workflow designer diagram, parsed from JSON into a tree of GraphCell objects, together
 * with lookup maps from cell id to cell, to parent id and to child ids. The constructor parses the
 * JSON and walks the tree once to fill the maps. Later edits such as adding, removing, connecting,
 * splitting edges and reparenting change both the tree and the id-to-cell and id-to-parent maps.
 * Property access turns a property name into a group path through the designer configuration for
 * the model type and stencil. Edges are linked through each source cell's outgoing list and the
 * edge's target, and the tree can be written back out as JSON or a BpmnModel.
 */
package kd.bos.workflow.design.graph.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.workflow.bpmn.graph.model.GraphCell;
import kd.bos.workflow.bpmn.graph.model.GraphItem;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.design.paste.IPropertiesReplicator;
import kd.bos.workflow.design.paste.PropertiesPasteFactory;
import kd.bos.workflow.design.plugin.AbstractWorkflowDesignerPlugin;
import kd.bos.workflow.design.plugin.model.StencilProperty;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

@KSObject
public class GraphModel implements Serializable {

	private static final long serialVersionUID = 3502923469244918493L;

	private final Log log = LogFactory.getLog(getClass());

	/**
	 * Combined with a stencil type to look up the configured properties for reads, writes and
	 * deletes.
	 */
	private String modelType;

	/**
	 * Top of the parsed tree; every other cell is reached through childShapes from here.
	 */
	private GraphCell root;

	/**
	 * Every known cell by resource id, including the root; addCell and removeCells keep it
	 * current.
	 */
	private Map<String, GraphCell> cellMap;

	/**
	 * Parent id to child ids, written only while the tree is first walked; a boundary event is
	 * also listed under the cell it is attached to.
	 */
	private Map<String, List<String>> cellChildrenMap;

	/**
	 * Child id to parent id; the root never has an entry.
	 */
	private Map<String, String> cellParentMap;

	public GraphModel(String modelType, String modelJson) {
		// The maps must exist before initModel, because initCellMap writes into them.
		this.cellMap = new HashMap<>();
		this.cellChildrenMap = new HashMap<>();
		this.cellParentMap = new HashMap<>();
		initModel(modelType, modelJson);
	}

	private void initModel(String modelType, String modelJson) {
		this.modelType = modelType;
		this.root = SerializationUtils.fromJsonString(modelJson, GraphCell.class);
		initCellMap();
	}

	public String getModeType() {
		return this.modelType;
	}

	private void initCellMap() {
		// The root goes into cellMap without a parent entry; each top-level child is recorded with
		// the root as its parent.
		String rootId = this.root.getResourceId();
		this.cellMap.put(rootId, this.root);
		List<GraphCell> children = this.root.getChildShapes();
		for (GraphCell cell : children) {
			putChildrenCell(rootId, cell);
		}
	}

	/**
	 * Depth-first walk that records a cell, its parent and its children, then recurses into each
	 * child with this cell as parent.
	 */
	private void putChildrenCell(String parentId, GraphCell cell) {
		List<GraphCell> children = cell.getChildShapes();
		String cellId = cell.getResourceId();
		this.cellMap.put(cellId, cell);
		this.cellParentMap.put(cellId, parentId);
		// 如果是边缘事件，额外处理下依附的节点
		if (DesignerModelUtil.isBoundaryEvent(cell.getStencil().getId())) {
			// Example: boundary event B attached to task T gets listed as cellChildrenMap[T] =
			// [B], while its parent stays the cell it is nested in.
			String refId =
					(String) DesignerModelUtil.getProperty(cell.getProperties(), "attachedToRefId");
			if (WfUtils.isNotEmpty(refId)) {
				List<String> childrenIds = this.cellChildrenMap.get(refId);
				if (childrenIds == null) {
					childrenIds = new ArrayList<>();
					this.cellChildrenMap.put(refId, childrenIds);
				}
				childrenIds.add(cellId);
			}
		}
		// Leaves return here, so no empty child list is stored for them.
		if (children.isEmpty()) {
			return;
		}
		// The list can already exist when a boundary event attached to this cell was visited
		// earlier; it is reused and the real children follow after it.
		List<String> childrenIds = this.cellChildrenMap.get(cellId);
		if (childrenIds == null) {
			childrenIds = new ArrayList<>(children.size());
			this.cellChildrenMap.put(cellId, childrenIds);
		}
		for (GraphCell child : children) {
			childrenIds.add(child.getResourceId());
			// 获取子节点的子节点
			putChildrenCell(cellId, child);
		}
	}

	public GraphCell getGraphCell(String itemId) {
		return this.cellMap.get(itemId);
	}

	/**
	 * Returns null for an unknown id after logging it.
	 */
	public Map<String, Object> getCellProperties(String itemId) {
		GraphCell cell = getGraphCell(itemId);
		if (cell != null) {
			return cell.getProperties();
		}
		log.info(String.format("GraphModel中不存在%s节点！", itemId));
		return null;
	}

	public void setProperty(String itemId, String stencilType, String propName, Object value) {
		setProperty(itemId, stencilType, propName, value, null);
	}

	/**
	 * Unconfigured properties are logged and leave the cell untouched; otherwise the value is
	 * written at the group path, and into the optional JSON object at the same path.
	 */
	public void setProperty(String itemId, String stencilType, String propName, Object value, JSONObject properties) {
		StencilProperty property = DesignerModelUtil.getConfigProperty(this.modelType, stencilType, propName);
		if (property == null) {
			// 给出日志，流程设计器配置配错了或者代码错了
			log.info(String.format("%s没有%s属性，setProperty失败！", stencilType, propName));
			return;
		}
		Map<String, Object> cellProperties = getCellProperties(itemId);
		String path = DesignerModelUtil.getPropertyPath(property.getGroupId(), property.getPropertyName());
		DesignerModelUtil.setProperty(cellProperties, path, value);
		if (properties != null) {
			// 前端使用的参数
			DesignerModelUtil.setProperty(properties, path, value);
		}
	}

	public void setProperties(String itemId, String stencilType, Object... pairs) {
		setProperties(itemId, stencilType, null, pairs);
	}

	public void setProperties(String itemId, String stencilType, JSONObject properties, Object... pairs) {
		// Pairs alternate name and value, e.g. ("name", "A", "number", "B") sets two properties;
		// the index moves two places per pass, once at the value read and once in the loop header.
		int length = pairs.length;
		if (length < 1) {
			return;
		}
		String propName = null;
		Object value = null;
		String path;
		StencilProperty property = null;
		Map<String, Object> cellProperties = getCellProperties(itemId);
		for (int i = 0; i < length; i++) {
			propName = (String) pairs[i];
			value = pairs[++i];
			// Null or unconfigured names are skipped silently, unlike setProperty, which logs.
			if (null == propName) {
				continue;
			}
			property = DesignerModelUtil.getConfigProperty(this.modelType, stencilType, propName);
			if (property == null) {
				continue;
			}
			path = DesignerModelUtil.getPropertyPath(property.getGroupId(), property.getPropertyName());
			DesignerModelUtil.setProperty(cellProperties, path, value);
			if (properties != null) {
				// 前端使用的参数
				DesignerModelUtil.setProperty(properties, path, value);
			}
		}
	}

	public void deleteProperty(String itemId, String stencilType, String propName) {
		// A configured property is deleted at its group path; otherwise the raw name is tried
		// first as a top-level key, then as a BpmnModelUtil property path, and a log entry is
		// written only when neither finds a value.
		StencilProperty property = DesignerModelUtil.getConfigProperty(this.modelType, stencilType, propName);
		Map<String, Object> properties = getCellProperties(itemId);
		if (property == null) {
			// 给出日志，流程设计器配置配错了或者代码错了
			if (properties.get(propName) != null) {
				properties.remove(propName);
			} else {
				Object value = BpmnModelUtil.getProperty(properties, propName);
				if (value != null) {
					BpmnModelUtil.deleteProperty(properties, propName);
				} else {
					log.info(String.format("%s没有%s属性，deleteProperty失败！", stencilType, propName));
				}
			}
			return;
		}
		BpmnModelUtil.deleteProperty(properties,
				DesignerModelUtil.getPropertyPath(property.getGroupId(), property.getPropertyName()));
	}

	public void deleteProperties(String itemId, String stencilType, String... properties) {
		for (String property : properties) {
			deleteProperty(itemId, stencilType, property);
		}
	}

	/**
	 * Returns null both when the property is not configured for the stencil and when the cell
	 * holds no value at its path.
	 */
	public Object getProperty(String itemId, String stencilType, String propName) {
		StencilProperty property = DesignerModelUtil.getConfigProperty(this.modelType, stencilType, propName);
		if (property == null) {
			// 给出日志，流程设计器配置配错了或者代码错了
			log.info(String.format("%s没有%s属性，getProperty失败！", stencilType, propName));
			return null;
		}
		Map<String, Object> properties = getCellProperties(itemId);
		return DesignerModelUtil.getProperty(properties,
				DesignerModelUtil.getPropertyPath(property.getGroupId(), property.getPropertyName()));
	}

	/**
	 * For each cell this unlinks its edges, drops it from cellMap, its parent's child list and
	 * cellParentMap, then removes boundary error events attached to it.
	 */
	public void removeCells(List<GraphCell> cells) {
		List<GraphCell> children = new ArrayList<>();
		for (GraphCell cell : cells) {
			String id = cell.getResourceId();
			GraphCell parent = getGraphCell(cellParentMap.get(id));
			if (parent != null) {
				children = parent.getChildShapes();
			}
			if (cell.isEdge()) {
				// An edge is removed from the outgoing list of whichever root-level cell lists it.
				GraphCell source = getEdgeSource(cell);
				removeOutgoing(source, id);
			} else {
				// For a vertex, each incoming edge loses its target and any outgoing entry with
				// the vertex id.
				List<GraphCell> edges = getVertexSource(cell);
				for (GraphCell edge : edges) {
					edge.setTarget(null);
					removeOutgoing(edge, id);
				}
			}
			this.cellMap.remove(id);
			children.remove(cell);
			cellParentMap.remove(id);
			// 删除日志中添加变化内容。
			log.info(String.format("删除节点: %s", id));
			// 删除节点时，如果存在依附的边界节点，也要对应删除。
			removeAttachedBoundaryEvent(cell, children);
		}
	}
	
	/**
	 * 删除节点包含的关联边界事件
	 * @param cell
	 * @param rootChildren
	 */
	private void removeAttachedBoundaryEvent(GraphCell cell, List<GraphCell> rootChildren) {
		// Nothing attaches to boundary error events or sequence flows, so there is nothing to
		// remove for them.
		if ("BoundaryErrorEvent".equals(cell.getStencil().getId())
				|| "SequenceFlow".equals(cell.getStencil().getId())) {
			return;
		}
		final String ATTACHED_TO_REFID = "attachedToRefId";
		List<GraphCell> attachedCells = new ArrayList<GraphCell>(); // 待删除的边界事件
		List<String> attachedCellIds = new ArrayList<String>();
		// Only cells in the same child list are checked, and attachedToRefId is read as a
		// top-level key of their properties.
		for (GraphCell child : rootChildren) {
			if ("BoundaryErrorEvent".equals(child.getStencil().getId())) {
				String refId = (String) child.getProperties().get(ATTACHED_TO_REFID);
				if (refId != null && refId.equals(cell.getResourceId())) {
					attachedCells.add(child);
					attachedCellIds.add(child.getResourceId());
				}
			}
		}
		if (!attachedCells.isEmpty()) {
			// 添加操作日志
			log.info(String.format("删除节点 %s 关联的边界节点 %s !", cell.getResourceId(), attachedCellIds));
			// The attached events go through removeCells again, so their own edges are unlinked
			// the same way.
			removeCells(attachedCells);
		}
	}

	/**
	 * Adds pasted cells, copying properties from each cell's origin, and returns a localized
	 * message naming the cells whose origin could not be found, or null when every origin was
	 * found or the list is empty.
	 */
	public String cloneAndAddCells(List<GraphCell> cells, IFormView currentView) {
		if (cells.isEmpty()) {
			return null;
		}
		final char DELIMITER = '、';
		StringBuilder result = new StringBuilder();
		Map<String, GraphModel> modelMap = new HashMap<>();
		PropertiesPasteFactory factory = PropertiesPasteFactory.getInstance();
		// 判断是否在同一流程设计器中
		boolean isSameDesigner = currentView.getPageId().equals(cells.get(0).getOriginPageId());
		IPropertiesReplicator replicator = factory.getPropertiesReplicator(isSameDesigner);
		for (GraphCell cell : cells) {
			GraphCell oriCell = getOriginCell(cell, modelMap, currentView);
			if (oriCell == null) {
				// A cell whose origin is missing is still added; only its properties are not
				// copied.
				log.error(String.format("The source %s dosen't exists! ID: %s", cell.getOriginId(),
						cell.getResourceId()));
				result.append(String.format(WFMultiLangConstants.getCellSourceTip(), cell.getFullName(),
						cell.getOriginId())).append(DELIMITER);
			} else {
				replicator.copyProperties(this, cell, oriCell);
			}
			addCell(cell);
			// 节点的 children
			for (GraphCell child : cell.getChildShapes()) {
				GraphCell oriChild = getOriginCell(child, modelMap, currentView);
				if (oriChild == null) {
					log.error(String.format("The child source %s dosen't exists! ID: %s  ParentId: %s",
							child.getOriginId(), child.getResourceId(), cell.getResourceId()));
					result.append(String.format(WFMultiLangConstants.getCellSourceTip(), child.getFullName(),
							child.getOriginId())).append(DELIMITER);
				} else {
					replicator.copyProperties(this, child, cell, oriChild);
				}
				// Children are added directly under the root and the pasted cell's child list is
				// then cleared, so the pasted cells end up flat under the root.
				addCell(child);
			}
			cell.getChildShapes().clear();
		}
		int length = result.length();
		if (length == 0) {
			return null;
		}
		int index = -1;
		// Every entry is followed by the delimiter, so a non-empty result ends with one and it is
		// trimmed here.
		if ((index = result.lastIndexOf(String.valueOf(DELIMITER))) == length - 1) {
			// 最后一个为符号则去除
			result.deleteCharAt(index);
		}
		return String.format(ResManager.loadKDString("%s 在模型中不存在，节点属性复制失败。",
				"GraphModel_1", "bos-wf-formplugin", new Object[0]), result);
	}

	/**
	 * Looks up the origin in this model when it came from the current page; otherwise in the model
	 * of the designer open on the origin page, cached in modelMap so each page is fetched once per
	 * paste.
	 */
	private GraphCell getOriginCell(GraphCell cell, Map<String, GraphModel> modelMap, IFormView currentView) {
		String pageId = currentView.getPageId();
		String originPageId = cell.getOriginPageId();
		if (pageId.equals(originPageId)) {
			return getGraphCell(cell.getOriginId());
		}
		GraphModel model = modelMap.get(originPageId);
		if (model == null) {
			AbstractWorkflowDesignerPlugin plugin =
					DesignerModelUtil.getWorkflowDesignerPlugin(currentView.getView(originPageId));
			// Returns null when the origin page has no workflow designer plugin.
			if (plugin == null) {
				return null;
			}
			model = plugin.getGraphModel();
			modelMap.put(originPageId, model);
		}
		return model.getGraphCell(cell.getOriginId());
	}

	/**
	 * Removes every outgoing entry with the given id; a null cell is logged and ignored.
	 */
	private void removeOutgoing(GraphCell cell, String outgoingId) {
		if (cell == null) {
			log.info(String.format("找不到 %s 线的前一节点，可能已被删除！", outgoingId));
			return;
		}
		List<GraphItem> outgoings = cell.getOutgoing();
		Iterator<GraphItem> iterator = outgoings.iterator();
		while (iterator.hasNext()) {
			if (outgoingId.equals(iterator.next().getResourceId())) {
				iterator.remove();
			}
		}
	}

	/**
	 * Checks only the root's direct children that are not edges and returns the first whose
	 * outgoing lists the edge, or null.
	 */
	private GraphCell getEdgeSource(GraphCell edge) {
		List<GraphCell> children = this.root.getChildShapes();
		String id = edge.getResourceId();
		for (GraphCell cell : children) {
			if (cell.isEdge()) {
				continue;
			}
			for (GraphItem item : cell.getOutgoing()) {
				if (id.equals(item.getResourceId())) {
					return cell;
				}
			}
		}
		return null;
	}

	/**
	 * Collects edges among the root's direct children whose target is the given vertex.
	 */
	private List<GraphCell> getVertexSource(GraphCell vertex) {
		List<GraphCell> edges = new ArrayList<>();
		List<GraphCell> children = this.root.getChildShapes();
		String id = vertex.getResourceId();
		for (GraphCell cell : children) {
			if (!cell.isEdge()) {
				continue;
			}
			if (cell.getTarget() != null && id.equals(cell.getTarget().getResourceId())) {
				edges.add(cell);
			}
		}
		return edges;
	}

	/**
	 * A cell added here always goes directly under the root, which is recorded as its parent.
	 */
	public void addCell(GraphCell cell) {
		this.cellMap.put(cell.getResourceId(), cell);
		this.cellParentMap.put(cell.getResourceId(), this.root.getResourceId());
		this.root.getChildShapes().add(cell);
		// 添加日志中添加变化内容。
		log.info(String.format("添加节点: %s", cell.getResourceId()));
	}

	/**
	 * The return value tells the caller whether the target was new ("connect_add") or already
	 * present ("connect").
	 */
	public String connectAddCell(GraphCell edge, String sourceId, GraphCell target) {
		connect(edge, sourceId, target.getResourceId());
		if (this.cellMap.get(target.getResourceId()) == null) {
			addCell(target);
			return "connect_add";
		}
		return "connect";
	}

	public void connect(GraphCell edge, String sourceId, String targetId) {
		// A new edge is added under the root and listed in the source's outgoing; an existing edge
		// is reconnected.
		GraphCell flow = this.cellMap.get(edge.getResourceId());
		if (flow == null) {
			addCell(edge);
			GraphCell source = this.cellMap.get(sourceId);
			source.getOutgoing().add(new GraphItem(edge.getResourceId()));
		} else {// reconnect
			GraphCell oriSource = getEdgeSource(flow);
			// When one side is missing: no recorded source and no new source updates the target
			// only; a new source alone is added to the outgoing list without changing the target;
			// a recorded source alone just loses the edge.
			if (oriSource == null || sourceId == null) {
				if (oriSource == null && sourceId == null) {
					targetConnect(flow, edge);
				} else {
					if (oriSource == null) {
						sourceConnect(edge, sourceId);
					} else {
						removeOutgoing(oriSource, flow.getResourceId());
					}
				}
				return;
			}
			// Example: moving an edge from A to B adds it to B's outgoing and removes it from A's;
			// when the source is unchanged, only the target side is updated.
			if (!sourceId.equals(oriSource.getResourceId())) {
				sourceConnect(edge, sourceId);
				removeOutgoing(oriSource, flow.getResourceId());
			} else {
				targetConnect(flow, edge);
			}
		}
	}

	private void sourceConnect(GraphCell edge, String sourceId) {
		GraphCell source = this.cellMap.get(sourceId);
		GraphItem item = new GraphItem(edge.getResourceId());
		// Skips adding the edge again when an equal GraphItem is already listed.
		if (!source.getOutgoing().contains(item)) {
			source.getOutgoing().add(item);
		}
	}

	private void targetConnect(GraphCell flow, GraphCell edge) {
		// Copies onto the stored flow so the instance held in the tree and cellMap stays the same
		// object.
		flow.setOutgoing(edge.getOutgoing());
		flow.setTarget(edge.getTarget());
	}
	
	/**
	 * Example: for S -edge-> T with a node X inserted, S now lists newEdge, newEdge runs to X, and
	 * X lists edge, giving S -newEdge-> X -edge-> T.
	 */
	public void splitEdge(GraphCell edge, GraphCell newEdge) {
		// 分割出来的边，修改前源头的 outgoing
		GraphItem oldEdgeItem = new GraphItem(edge.getResourceId());
		// 设置原边的源节点的出边为newEdge
		GraphCell source = getEdgeSource(edge);
		if (source != null) {
			source.getOutgoing().remove(oldEdgeItem);
			source.getOutgoing().add(new GraphItem(newEdge.getResourceId()));
		}
		// 添加
		addCell(newEdge);
		// 新边的目标节点的出边加入原边
		GraphCell target = this.cellMap.get(newEdge.getTarget().getResourceId());
		target.getOutgoing().add(oldEdgeItem);
	}

	@KSMethod
	public String getBpmnModelJson() {
		// Serializes the whole tree from the root with fastjson.
		return JSON.toJSONString(this.root);
	}

	public BpmnModel getBpmnModel() {
		return ProcessDefinitionUtil.getBpmnModel(getBpmnModelJson());
	}

	/**
	 * Copies geometry from a freshly sent tree onto the stored cells, matching the root directly
	 * and every other cell by id.
	 */
	public void updateGraphGeometry(GraphCell graphRoot) {
		updateCellGraphGeometry(this.root, graphRoot);
	}

	public GraphCell getRootCell() {
		return this.root;
	}

	public Object getRootCellProperty(String property) {
		return BpmnModelUtil.getProperty(this.root.getProperties(), property);
	}

	private void updateCellGraphGeometry(GraphCell originCell, GraphCell newCell) {
		originCell.updateGeometry(newCell);
		List<GraphCell> children = newCell.getChildShapes();
		if (children.isEmpty()) {
			return;
		}
		GraphCell origin = null;
		for (GraphCell child : children) {
			// Each child in the new tree must already be stored under the same id.
			origin = this.cellMap.get(child.getResourceId());
			updateCellGraphGeometry(origin, child);
		}
	}
	
	/**
	 * 流程图单元格移动后重新调整模型数据
	 * 
	 * @param parentId 父节点Id
	 * @param changed key ： 当前节点Id value ： 原父节点id
	 */
	public void parentChanged(String parentId, Map<String, String> changed) {
		// Each entry in changed moves the cell from its recorded old parent to parentId.
		// cellParentMap is updated to the new parent as well.
		if (WfUtils.isEmpty(parentId)) {
			log.error("cells moved parentId is null!");
			return;
		}
		if (changed == null || changed.isEmpty()) {
			log.error("no changed!");
			return;
		}
		// The old parent is taken from each map value given by the caller, not from cellParentMap.
		GraphCell parent = getGraphCell(parentId);
		for (Map.Entry<String, String> entry : changed.entrySet()) {
			GraphCell cell = getGraphCell(entry.getKey());
			GraphCell oriParent = getGraphCell(entry.getValue());
			// The cell is removed from the old parent's list before being added to the new one, so
			// it appears in only one of them.
			oriParent.getChildShapes().remove(cell);
			parent.getChildShapes().add(cell);
			cellParentMap.put(entry.getKey(), parentId);
			// 针对泳道做特殊处理
			specialHandling(cell, oriParent, parent);
		}
		System.out.println(JSON.toJSONString(this.root));
	}

	/**
	 * A lane placed under a pool records the pool's id as pool_id; under any other parent the
	 * pool_id key is kept with a null value.
	 */
	private void specialHandling(GraphCell cell, GraphCell oriParent, GraphCell newParent) {
		// 分泳道（泳池）的数据需要特殊处理
		if ("Lane".equals(cell.getStencil().getId())) {
			if ("Pool".equals(newParent.getStencil().getId())) {
				cell.getProperties().put("pool_id", newParent.getResourceId());
			} else {// 泳道如果不存在父节点的时候， 泳道的poolid置空
				cell.getProperties().put("pool_id", null);
			}
		}
	}
}
