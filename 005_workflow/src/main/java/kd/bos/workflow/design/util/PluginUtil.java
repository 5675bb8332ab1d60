/*
 * Small helpers shared by designer and management pages: regex matching, filling combos, hiding
 * controls, limiting a date query range, naming a node's decision, reading a model's BPMN, making
 * a default notification, and printing. The methods keep no shared state and may be called in any
 * order.
 */
package kd.bos.workflow.design.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.print.PrintJob;
import kd.bos.print.PrintServiceHelper;
import kd.bos.print.api.PrintWork;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.calculator.ParticipantRangeUtil;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.msg.MessageServiceUtil;

/**
 * 设计器及管理页面插件的公共方法
 */
public class PluginUtil {

	/**
	 * The widest range, in calendar months, that check allows between a from date and a to date.
	 */
	private static final int MAX_QUERY_MONTHS = 3;

	private PluginUtil() {
	}

	public static boolean matchPattern(String regex, String value) {
		// Pattern.matches must match the whole value, not just a part of it; a null value gives
		// false rather than an error.
		return value != null && Pattern.matches(regex, value);
	}

	/** Fills a combo with the items, caption to value, in the map's order. */
	public static void setComboForControl(Map<String, Object> items, ComboEdit combo) {
		// The combo's items are replaced by these, with keys as captions and values as text; null
		// values stay null, and a map without a set order gives items in no set order.
		List<ComboItem> comboItems = new ArrayList<>(items.size());
		for (Map.Entry<String, Object> item : items.entrySet()) {
			ComboItem comboItem = new ComboItem();
			comboItem.setCaption(new LocaleString(item.getKey()));
			comboItem.setValue(item.getValue() == null ? null : String.valueOf(item.getValue()));
			comboItems.add(comboItem);
		}
		combo.setComboItems(comboItems);
	}

	/** Hides the control (an exit button of a list opened inside the main page). */
	public static void setControlInvisible(IFormView view, String key) {
		view.setVisible(Boolean.FALSE, key);
	}

	/**
	 * False when the filters bound the field from both sides and the range is longer than three
	 * months; a range open on one side is not judged here.
	 */
	public static boolean check(IFormView view, List<QFilter> filters, String field) {
		Date from = null;
		Date to = null;
		// Collects each filter and the filters nested in it into one flat list, so a date bound
		// inside a nested filter counts too.
		List<QFilter> all = new ArrayList<>();
		for (QFilter filter : filters) {
			all.add(filter);
			for (QFilter.QFilterNest nest : filter.getNests(true)) {
				all.add(nest.getFilter());
			}
		}
		for (QFilter filter : all) {
			// Only conditions on this field with a Date value count; when several conditions set
			// the same side, the last one in the list wins.
			if (!field.equals(filter.getProperty()) || !(filter.getValue() instanceof Date)) {
				continue;
			}
			String cp = filter.getCP();
			if (">=".equals(cp) || ">".equals(cp)) {
				from = (Date) filter.getValue();
			} else if ("<=".equals(cp) || "<".equals(cp)) {
				to = (Date) filter.getValue();
			}
		}
		// With no lower bound or no upper bound, the range is not limited here.
		if (from == null || to == null) {
			return true;
		}
		// Adds three calendar months to the from date, so a from on day 15 allows a to up to day
		// 15 three months later, time of day included, and anything after that returns false;
		// Calendar clamps the day when the target month is shorter, so day 31 becomes the last day
		// of a 30-day month.
		Calendar limit = Calendar.getInstance();
		limit.setTime(from);
		limit.add(Calendar.MONTH, MAX_QUERY_MONTHS);
		return !to.after(limit.getTime());
	}

	/**
	 * The name, in each language of the model, of the node's decision with the number; empty text
	 * when the node has no such decision.
	 */
	public static ILocaleString getAuditText(String auditNumber, Long processInstanceId, Long processDefinitionId,
			String nodeId) {
		// Finds the node in the instance's definition; the number is compared exactly, and the
		// first option that has it gives the name, looked up by the decision's multi-language key
		// with the option's own name passed along.
		UserTask node = ParticipantRangeUtil.getFlowElement(processDefinitionId, processInstanceId, nodeId, null);
		if (node != null && node.getDecisionOptions() != null) {
			for (DecisionOption option : node.getDecisionOptions()) {
				if (option.getNumber() != null && option.getNumber().equals(auditNumber)) {
					return BpmnModelUtil.getMultiLangFieldValue(processInstanceId,
							BpmnModelUtil.getDecisionNameMultiKey(nodeId, option.getId()), option.getName());
				}
			}
		}
		// A missing node, a node without options, or no matching number gives empty text, never
		// null.
		return new LocaleString("");
	}

	/** The BPMN model of a design model, read from the model's resource. */
	public static BpmnModel getBpmnModelByModelId(Long modelId, RepositoryService repositoryService) {
		// Makes two reads: first the model, then the resource whose id the model keeps as its BPMN
		// XML id; the resource data is then parsed into the BPMN model.
		ModelEntity model = (ModelEntity) repositoryService.getModel(modelId);
		ResourceEntity resource = repositoryService.getResourceById(model.getBPMNXMLID());
		return ProcessDefinitionUtil.getBpmnModel(resource.getData());
	}

	/**
	 * One default notification for a node's "inMsg" or "outMsg": sent on entering ("start") or
	 * leaving ("end"), as a plain notice, through the default channels, to the given receivers.
	 */
	public static JSONArray getMessageNotifyInfo(Object receiver, RepositoryService repositoryService, String key) {
		JSONObject msg = new JSONObject();
		// Each call makes a fresh list element id for the key; the "outMsg" key sends on "end",
		// and any other key sends on "start".
		msg.put("id", BpmnDiffUtil.getListElementId(key));
		msg.put("notify", Boolean.TRUE);
		msg.put("notifyType", MessageServiceUtil.getNotifyTypeByNode("message"));
		msg.put("sendEvt", "outMsg".equals(key) ? "end" : "start");
		msg.put("messageType", "notify");
		// Without receivers the field is left out rather than stored as null.
		if (receiver != null) {
			msg.put("receiver", receiver);
		}
		JSONArray messages = new JSONArray();
		messages.add(msg);
		return messages;
	}

	/**
	 * The URL of the printed file: print type "A" prints the old-way jobs, any other type the
	 * new-way print work.
	 */
	public static String openPrintUrl(String printType, PrintWork work, List<PrintJob> jobs, String printLang) {
		// The old way takes the jobs and the language; the new way uses only the work, so jobs and
		// printLang are not read there.
		if ("A".equals(printType)) {
			return PrintServiceHelper.doPrint(jobs, printLang);
		}
		return PrintServiceHelper.doPrint(work);
	}

}
