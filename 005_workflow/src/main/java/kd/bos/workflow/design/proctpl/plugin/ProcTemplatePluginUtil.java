/*
 * Shared static helpers for process template design. They read and write a template node's control
 * settings as dotted paths under "controlIntensity" through DesignerModelUtil, and turn the node's
 * "optionalActions" into allowed operation numbers. Those numbers then narrow audit items and
 * decision types. The remaining helpers find an edge's source node in model JSON, re-enable locked
 * fields, limit queries to the orgs the current user administers, and open the template designer.
 */
package kd.bos.workflow.design.proctpl.plugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.engine.WfAdminUtil;
import kd.bos.workflow.engine.WfUtils;

/**
 * 流程模板设计的公共方法。
 *
 * A template node keeps its control settings under "controlIntensity" (sequence, mandatory,
 * mandatorySign, bindToPrevNode, bindToNextNode) and what a process built from it may choose under
 * "optionalActions" (optionalOperations, optionalDecisionItems).
 */
public class ProcTemplatePluginUtil {

	public static final String CONTROL_INTENSITY = "controlIntensity";
	public static final String OPTIONAL_ACTIONS = "optionalActions";
	/**
	 * The category tree's synthetic root, which is never a real node.
	 */
	private static final String ROOT_NODE_ID = "0";

	private ProcTemplatePluginUtil() {
	}

	/** A category node other than the synthetic root "0". */
	public static boolean isNotEmptyNode(String nodeId) {
		// Null, empty (as WfUtils judges it) and "0" all give false.
		return WfUtils.isNotEmpty(nodeId) && !ROOT_NODE_ID.equals(nodeId);
	}

	public static Object getControlIntensityProperty(Map<String, Object> properties, String name) {
		// For example, name "mandatory" is read at the path "controlIntensity.mandatory".
		return DesignerModelUtil.getProperty(properties, String.format("%s.%s", CONTROL_INTENSITY, name));
	}

	public static void setSequenceProperty(Map<String, Object> properties, int sequence) {
		setControlIntensityProperty(properties, "sequence", sequence);
	}

	public static void setMandatoryProperty(Map<String, Object> properties, boolean mandatory) {
		setControlIntensityProperty(properties, "mandatory", mandatory);
	}

	public static void setMandatorySignProperty(Map<String, Object> properties, Object sign) {
		setControlIntensityProperty(properties, "mandatorySign", sign);
	}

	public static boolean isMandatory(Map<String, Object> properties) {
		// Only a stored Boolean.TRUE counts; a missing value, false, or the string "true" all give
		// false.
		return Boolean.TRUE.equals(getControlIntensityProperty(properties, "mandatory"));
	}

	private static void setControlIntensityProperty(Map<String, Object> properties, String name, Object value) {
		DesignerModelUtil.setProperty(properties, String.format("%s.%s", CONTROL_INTENSITY, name), value);
	}

	/** The numbers of the operations a node built from the template may use; null for any. */
	@SuppressWarnings("unchecked")
	public static List<String> getOptionalOperationNumbers(Map<String, Object> properties) {
		Object operations = DesignerModelUtil.getProperty(properties,
				String.format("%s.%s", OPTIONAL_ACTIONS, "optionalOperations"));
		// A missing value, a non-list value and an empty list all give null, which callers read as
		// no restriction.
		if (!(operations instanceof List) || ((List<Object>) operations).isEmpty()) {
			return null;
		}
		List<String> numbers = new ArrayList<>();
		for (Object operation : (List<Object>) operations) {
			// Entries that are not maps are skipped. A map without "number" adds null, and a
			// non-String number fails the cast.
			if (operation instanceof Map) {
				numbers.add((String) ((Map<String, Object>) operation).get("number"));
			}
		}
		return numbers;
	}

	/** Keeps the items whose audit type is allowed; no allowed list keeps all. */
	public static void filterOptionalDatas(List<Map<String, Object>> items, Collection<String> optionalNumbers) {
		// A null or empty allowed list leaves the items untouched.
		if (optionalNumbers == null || optionalNumbers.isEmpty()) {
			return;
		}
		Iterator<Map<String, Object>> it = items.iterator();
		// Items are removed in place through the iterator, so the list must support removal; an
		// item with no "auditType" is removed whenever a list is given.
		while (it.hasNext()) {
			if (!optionalNumbers.contains(it.next().get("auditType"))) {
				it.remove();
			}
		}
	}

	/** The decision types (approve, reject, terminate) allowed; no allowed list gives all. */
	public static List<ComboItem> getDecisionTypes(Collection<String> optionalNumbers) {
		// Each row is a value and its localized caption; the output keeps this row order.
		String[][] types = {
				{ "approve", ResManager.loadKDString("同意", "ProcTemplatePluginUtil_1", "bos-wf-formplugin") },
				{ "reject", ResManager.loadKDString("驳回", "ProcTemplatePluginUtil_2", "bos-wf-formplugin") },
				{ "terminate", ResManager.loadKDString("终止", "ProcTemplatePluginUtil_3", "bos-wf-formplugin") } };
		List<ComboItem> items = new ArrayList<>(types.length);
		for (String[] type : types) {
			// For example, an allowed list of ["terminate", "approve"] gives two items in row
			// order, approve then terminate. Null or empty gives all three.
			if (optionalNumbers == null || optionalNumbers.isEmpty() || optionalNumbers.contains(type[0])) {
				ComboItem item = new ComboItem();
				item.setValue(type[0]);
				item.setCaption(new LocaleString(type[1]));
				items.add(item);
			}
		}
		return items;
	}

	/** The source node of an edge in the model JSON, or null. */
	public static String getPrevCellId(String modelJson, String edgeId) {
		// The model is expected to have a "childShapes" array; each shape lists its outgoing edges
		// as objects with a "resourceId".
		JSONObject model = JSON.parseObject(modelJson);
		JSONArray shapes = model.getJSONArray("childShapes");
		if (shapes == null) {
			return null;
		}
		for (int i = 0; i < shapes.size(); i++) {
			JSONObject shape = shapes.getJSONObject(i);
			JSONArray outgoing = shape.getJSONArray("outgoing");
			if (outgoing == null) {
				continue;
			}
			for (int j = 0; j < outgoing.size(); j++) {
				// edgeId must not be null. The first shape whose outgoing list holds the edge
				// wins, and a shape with no outgoing list is skipped.
				if (edgeId.equals(outgoing.getJSONObject(j).getString("resourceId"))) {
					return shape.getString("resourceId");
				}
			}
		}
		return null;
	}

	/** Makes the given fields editable again on a node page the template locked. */
	public static void enableFields(IFormView view, Set<String> fields) {
		// The set is turned into an array, so all the fields are enabled in one call.
		view.setEnable(Boolean.TRUE, fields.toArray(new String[0]));
	}

	/**
	 * Limits field (an org id) to the orgs the current user administers, when the user's data is
	 * limited to them.
	 */
	public static void addOrgFilter(List<QFilter> filters, String field) {
		// When no data filtering applies, the filter list is left unchanged.
		if (!WfAdminUtil.needFilterData()) {
			return;
		}
		QFilter userFilter = new QFilter("userid", "=", Long.valueOf(RequestContext.get().getUserId()));
		List<Long> orgIds = new ArrayList<>();
		// Collects the org ids from every wf_administrator row of the current user.
		for (DynamicObject row : QueryServiceHelper.query("wf_administrator", "orgentry.orgid",
				new QFilter[] { userFilter })) {
			orgIds.add(row.getLong("orgentry.orgid"));
		}
		// When the user has no administrator rows, the "in" filter gets an empty list.
		filters.add(new QFilter(field, "in", orgIds));
	}

	/** Opens the template designer in a new tab and returns its page id. */
	public static String openProcTemplateDesigner(String modelType, Long templateId, IFormView view) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("wf_proctemplatedesigner");
		parameter.setCustomParam("model_type", modelType);
		// The template id goes into both the custom and the client parameters as a string; a null
		// id becomes the string "null".
		parameter.setCustomParam("templateId", String.valueOf(templateId));
		parameter.setClientParam("templateId", String.valueOf(templateId));
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		view.showForm(parameter);
		// The page id is read from the parameter after showForm has used it.
		return parameter.getPageId();
	}
}
