/*
 * Keeps a business flow's start items in step with its bill nodes while the flow is designed, and
 * opens the dialogs that the start item rows use. Every edit goes through the designer plugin
 * found for the page by DesignerPluginUtil.getSupportModelChangePlugin; when none is found, the
 * editing methods return without changing anything. addOrUpdateStartItemEntity adds a node id to
 * its entity's item. updateStartItemWhenEntityNumberChanged first takes the node out of the old
 * entity's item and then calls addOrUpdateStartItemEntity. updateStartItemOperation writes the
 * operation list after getNotOverlengthOperations cuts it to fit OPERATION_MAX_LENGTH.
 * showBatchNumberPage and setStartItemBatchNumber work as a pair: the first opens the picker and
 * the second writes its answer into the focused row.
 */
package kd.bos.workflow.design.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.design.graph.model.GraphModel;
import kd.bos.workflow.design.plugin.ISupportDesignerModelChange;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

/**
 * 业务流程设计的公共方法。
 *
 * A business flow's process node ("node_1") keeps its start items under "startItems": one item
 * per bill entity that may start the flow, with the ids of the bill nodes of that entity
 * ("nodeid", space separated), the operations that start it ("operation", a JSON list), whether
 * it may start ("allowstart"), its condition and its batch number.
 */
public class BizFlowPluginUtil {

	public static final String BIZFLOW_MODEL = "BizFlowModel";
	public static final String PROCESS_NODE = "node_1";
	public static final String START_ITEMS = "startItems";
	private static final String ENTITYNUMBER = "entitynumber";
	private static final String NODEID = "nodeid";
	private static final String OPERATION = "operation";
	/**
	 * Limit, in characters, on the JSON text that a start item's operation may hold; operations
	 * that would go past it are dropped whole, not shortened.
	 */
	private static final int OPERATION_MAX_LENGTH = 300;

	private BizFlowPluginUtil() {
	}

	public static boolean isBizFlow(String modelType) {
		return BIZFLOW_MODEL.equals(modelType);
	}

	/** Bill nodes (manual, audit, bill tasks) and sub-processes carry a start item. */
	public static boolean isStartItemCorrelationStencil(String stencilType) {
		return BpmnModelUtil.instanceofUserTask(stencilType) || "CallActivity".equals(stencilType);
	}

	/** The process's own bill entity. */
	public static String getProcessEntityNumber(Map<String, Object> processProperties) {
		// A null map gives null, the same as a map without the entraBill key.
		return processProperties == null ? null : (String) processProperties.get("entraBill");
	}

	/**
	 * Gives null when there is no graph, no cell with that id, or a value that is not a List; the
	 * elements are not checked, so the cast to maps holds only when the stored list really holds
	 * maps.
	 */
	@SuppressWarnings("unchecked")
	public static List<Map<String, Object>> getListPropertyValue(GraphModel graphModel, String nodeId, String property) {
		Map<String, Object> properties = graphModel == null ? null : graphModel.getCellProperties(nodeId);
		if (properties == null) {
			return null;
		}
		Object value = BpmnModelUtil.getProperty(properties, property);
		return value instanceof List ? (List<Map<String, Object>>) value : null;
	}

	public static Map<String, Object> getStartItemByEntityNumber(List<Map<String, Object>> startItems, String entityNumber) {
		if (startItems == null || entityNumber == null) {
			return null;
		}
		// Returns the first item with that entity number as the live map inside the list, so
		// changing it changes the list; returns null when nothing matches.
		for (Map<String, Object> item : startItems) {
			if (entityNumber.equals(item.get(ENTITYNUMBER))) {
				return item;
			}
		}
		return null;
	}

	/** Removes every item whose key has the value. */
	public static void deleteListItem(List<Map<String, Object>> list, String key, Object value) {
		// Walks with an Iterator so items can be removed during the walk; the list must be
		// non-null and modifiable. A null value removes nothing, not even items that lack the key.
		Iterator<Map<String, Object>> it = list.iterator();
		while (it.hasNext()) {
			Map<String, Object> item = it.next();
			if (value != null && value.equals(item.get(key))) {
				it.remove();
			}
		}
	}

	/**
	 * Links a bill node to the start item of its entity, adding the item when the entity has
	 * none yet. Only for business flows.
	 */
	public static void addOrUpdateStartItemEntity(String modelType, IFormView ideView, Map<String, Object> properties) {
		// The node properties must carry both entityNumber and itemId; if either is missing, or no
		// designer plugin is found, the start items stay as they are.
		if (!isBizFlow(modelType) || properties == null) {
			return;
		}
		ISupportDesignerModelChange designer = DesignerPluginUtil.getSupportModelChangePlugin(ideView);
		String entityNumber = (String) properties.get("entityNumber");
		String itemId = (String) properties.get("itemId");
		if (designer == null || WfUtils.isEmpty(entityNumber) || WfUtils.isEmpty(itemId)) {
			return;
		}
		// Reads the current start items from the process node on every call, so a removal just
		// made by updateStartItemWhenEntityNumberChanged is already seen.
		List<Map<String, Object>> startItems = designer.getListPropertyValue(PROCESS_NODE, START_ITEMS);
		Map<String, Object> item = getStartItemByEntityNumber(startItems, entityNumber);
		if (item == null) {
			// When there is no list yet, a new one is made, and the whole list is written back to
			// the process node.
			List<Map<String, Object>> items = startItems != null ? startItems : new ArrayList<>();
			// A new item gets a fresh list element id and is allowed to start; its nodeid holds
			// only this node, and it has no operation, condition or batch number yet.
			JSONObject newItem = new JSONObject();
			newItem.put("id", BpmnDiffUtil.getListElementId(START_ITEMS));
			newItem.put(ENTITYNUMBER, entityNumber);
			newItem.put("entityname", properties.get("entityName"));
			newItem.put(NODEID, itemId);
			newItem.put("allowstart", Boolean.TRUE);
			items.add(newItem);
			designer.setObjectProperty(PROCESS_NODE, START_ITEMS, items);
			return;
		}
		String nodeIds = (String) item.get(NODEID);
		// The node id is matched as a whole word in the space-separated list, so it is never added
		// twice: with nodeid "UserTask1 UserTask2", itemId "UserTask2" changes nothing, while with
		// nodeid "UserTask12", itemId "UserTask1" does not match and is appended.
		if (nodeIds == null || !nodeIds.matches(String.format(".*\\b%s\\b.*", itemId))) {
			// A null or empty list becomes just the id; otherwise the trimmed list gets a space
			// and the id, so "UserTask1 " plus "UserTask3" gives "UserTask1 UserTask3", and the
			// designer sets that as the nodeid of the item found by its entitynumber.
			String newIds = WfUtils.isEmpty(nodeIds) ? itemId : String.format("%s %s", nodeIds.trim(), itemId);
			designer.updateListProperty(PROCESS_NODE, START_ITEMS, ENTITYNUMBER, entityNumber, NODEID, newIds);
		}
	}

	/**
	 * A bill node moved from oriEntityNumber to another entity: it leaves the old entity's start
	 * item (an item left without nodes goes, except the process entity's own) and joins the new
	 * one.
	 */
	public static void updateStartItemWhenEntityNumberChanged(IFormView ideView, Map<String, Object> properties,
			String oriEntityNumber, String procEntityNumber) {
		// Takes no model type, so it always acts as it would for a business flow; the properties
		// already hold the node's new entityNumber.
		ISupportDesignerModelChange designer = DesignerPluginUtil.getSupportModelChangePlugin(ideView);
		String itemId = (String) properties.get("itemId");
		if (designer == null || WfUtils.isEmpty(itemId)) {
			return;
		}
		// Only a real change of entity touches the old item; when oriEntityNumber is empty or
		// equals the current entityNumber, only the add step at the end runs.
		if (WfUtils.isNotEmpty(oriEntityNumber) && !oriEntityNumber.equals(properties.get("entityNumber"))) {
			List<Map<String, Object>> startItems = designer.getListPropertyValue(PROCESS_NODE, START_ITEMS);
			Map<String, Object> item = getStartItemByEntityNumber(startItems, oriEntityNumber);
			if (item != null) {
				// Cuts the node id out as a whole word and trims the ends: with nodeid "UserTask1
				// UserTask2 UserTask3" and itemId "UserTask2" this leaves "UserTask1  UserTask3",
				// and the update below folds the double space into one.
				String nodeIds = String.valueOf(item.get(NODEID)).replaceAll(String.format("\\b%s\\b", itemId), "").trim();
				// An item left without nodes is removed, except the process entity's own item,
				// which stays in the list with an empty nodeid.
				if (nodeIds.isEmpty() && !oriEntityNumber.equals(procEntityNumber)) {
					designer.removeListProperty(PROCESS_NODE, START_ITEMS, ENTITYNUMBER, oriEntityNumber);
				} else {
					designer.updateListProperty(PROCESS_NODE, START_ITEMS, ENTITYNUMBER, oriEntityNumber, NODEID,
							nodeIds.replaceAll("\\s+", " "));
				}
			}
		}
		// Passes BIZFLOW_MODEL so that the type check in addOrUpdateStartItemEntity always passes;
		// that method then adds the node to the new entity's item, creating the item when it is
		// missing.
		addOrUpdateStartItemEntity(BIZFLOW_MODEL, ideView, properties);
	}

	/**
	 * The operations chosen on a bill node become the operations of its entity's start item.
	 * data is one operation (a map) or a list of them.
	 */
	@SuppressWarnings("unchecked")
	public static void updateStartItemOperation(String modelType, String entityNumber, IFormView ideView, Object data) {
		// Nothing is written unless the model is a business flow and an entity number is given.
		if (!isBizFlow(modelType) || WfUtils.isEmpty(entityNumber)) {
			return;
		}
		ISupportDesignerModelChange designer = DesignerPluginUtil.getSupportModelChangePlugin(ideView);
		if (designer == null) {
			return;
		}
		List<Map<String, Object>> operations;
		// A list is taken as it is, with its elements treated as maps; a single map is wrapped in
		// a one-element list; anything else, null included, changes nothing.
		if (data instanceof List) {
			operations = (List<Map<String, Object>>) data;
		} else if (data instanceof Map) {
			operations = Collections.singletonList((Map<String, Object>) data);
		} else {
			return;
		}
		// The operations are stored as JSON text once the tail that would pass the limit has been
		// dropped; if even the first operation is too long, an empty list is serialized and
		// stored.
		String value = SerializationUtils.toJsonString(getNotOverlengthOperations(operations, OPERATION_MAX_LENGTH));
		designer.updateListProperty(PROCESS_NODE, START_ITEMS, ENTITYNUMBER, entityNumber, OPERATION, value);
	}

	/** The longest head of the list whose JSON text fits in maxLength characters. */
	public static List<Map<String, Object>> getNotOverlengthOperations(List<Map<String, Object>> datas, int maxLength) {
		List<Map<String, Object>> operations = new ArrayList<>(datas.size());
		// Adds one operation at a time and serializes the whole head again at each step. Example
		// with maxLength 300 and operations that are 120 characters each as JSON: one gives 122
		// characters with its brackets, two give 243, three give 364, so the third is removed and
		// the loop stops. The loop stops at the first overflow, so a shorter operation later in
		// the list is never tried; an empty input gives an empty list.
		for (Map<String, Object> data : datas) {
			operations.add(data);
			if (SerializationUtils.toJsonString(operations).length() > maxLength) {
				operations.remove(operations.size() - 1);
				break;
			}
		}
		return operations;
	}

	/** Enables or disables the fields on one entry row. */
	public static void setEntryFieldEnable(boolean enable, int rowIndex, FieldEdit... fields) {
		for (FieldEdit field : fields) {
			field.setEnable(null, enable, rowIndex);
		}
	}

	/**
	 * Opens the batch number picker for the focused start item row; it gets the row's entity and
	 * current batch number and answers under actionId.
	 */
	public static void showBatchNumberPage(IFormView view, IFormPlugin plugin, String entryKey, String actionId,
			String entityNumberField, String batchNumberField) {
		EntryGrid grid = view.getControl(entryKey);
		// The row is whatever row has focus when the picker opens; its entity and its current
		// batch number are read from the model at that moment and passed to the picker as custom
		// parameters.
		int row = grid.getEntryState().getFocusRow();
		IDataModel model = view.getModel();
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("wf_batchnumber");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCustomParam("entityNumber", model.getValue(entityNumberField, row));
		parameter.setCustomParam("batchNumber", model.getValue(batchNumberField, row));
		// The answer comes back to the plugin's close callback under actionId;
		// setStartItemBatchNumber writes such an answer into the row that has focus at that later
		// time.
		parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
		view.showForm(parameter);
	}

	/** Writes the picked batch number ({"number", "name"}) into the focused start item row. */
	@SuppressWarnings("unchecked")
	public static void setStartItemBatchNumber(IFormView view, Object returnData, String entryKey,
			String batchNumberField, String batchNameField) {
		// An answer that is not a map, null included, changes nothing.
		if (!(returnData instanceof Map)) {
			return;
		}
		Map<String, Object> data = (Map<String, Object>) returnData;
		EntryGrid grid = view.getControl(entryKey);
		int row = grid.getEntryState().getFocusRow();
		// Number and name go to the row focused now, which must still be the row the picker was
		// opened for.
		view.getModel().setValue(batchNumberField, data.get("number"), row);
		view.getModel().setValue(batchNameField, data.get("name"), row);
	}

	/** Opens the business event list for picking one event; the pick answers under actionId. */
	public static void openBizEventListPage(IFormView view, IFormPlugin plugin, String actionId) {
		ListShowParameter parameter = new ListShowParameter();
		parameter.setBillFormId("evt_event");
		// Opens in lookup mode with single select, so at most one event is picked.
		parameter.setLookUp(true);
		parameter.setMultiSelect(false);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
		view.showForm(parameter);
	}

	/** Opens the bill relation graph of a business flow instance. */
	public static void openBillRelationGraph(Long procInstId, IFormView view) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("wf_billrelationgraph");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		Map<String, Object> params = new HashMap<>();
		// The instance id is passed as text in both the custom parameters and the client
		// parameters of the graph page.
		params.put("procInstId", String.valueOf(procInstId));
		parameter.setCustomParams(params);
		parameter.setClientParam("procInstId", String.valueOf(procInstId));
		view.showForm(parameter);
	}
}
