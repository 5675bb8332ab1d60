/*
 * Backs a dialog that sets up an automatic processing operation ("autoAuditExpire"): it picks a
 * decision, a handler and an opinion, and a flag that lets the participants act as the auto
 * auditor. afterCreateNewData first fills the decision combo from the "decisionOptions" parameter.
 * It then restores earlier settings from "openParams", which may be a map or a JSON string.
 * propertyChanged hides the handler field while the flag is set. returnData checks the required
 * values and packs them into a "config" JSON string that uses the same keys afterCreateNewData
 * reads back.
 */
package kd.bos.workflow.design.plugin.operation;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfUtils;

public class WfAutoAuditPlugin extends AbstractWorkflowPlugin implements IWfOperationPlugin {
	public static final String AUTODECISIONWHENMATCH = "autodecisionwhenmatch";
	public static final String PROCESSHANDLER = "processhandler";
	public static final String AUTOOPINIONWHENMATCH = "autoopinionwhenmatch";

	/**
	 * Key of the checkbox whose value decides whether the handler field is shown and whether a
	 * handler is required in returnData.
	 */
	private static String PARTICIPANTASAUTOAUDITOR = "participantasautoauditor";

	@Override
	public void afterCreateNewData(EventObject e) {
		// Each option map is read for "number" (combo value), "name" (caption) and
		// "defaultDecision"; an absent or empty list leaves the combo as designed.
		List<Map<String, Object>> decisionOptions =
				(List<Map<String, Object>>) getView().getFormShowParameter().getCustomParam("decisionOptions");
		if ((decisionOptions != null) && (!decisionOptions.isEmpty())) {
			List<ComboItem> comboItems = new ArrayList(decisionOptions.size());
			String defaultDecision = null;
			for (Map<String, Object> i : decisionOptions) {
				ComboItem ci = new ComboItem();
				String number = (String) i.get("number");
				ci.setValue(number);
				ci.setCaption(new LocaleString((String) i.get("name")));
				comboItems.add(ci);
				// The first option flagged with Boolean TRUE becomes the default; if none is
				// flagged, the default stays null and the decision is cleared.
				if ((defaultDecision == null) && (Boolean.TRUE.equals(i.get("defaultDecision")))) {
					defaultDecision = number;
				}
			}
			ComboEdit c = (ComboEdit) getControl(AUTODECISIONWHENMATCH);
			c.setComboItems(comboItems);
			// Example: options [{number:"a"}, {number:"b", defaultDecision:true}] give both combo
			// items and select "b".
			getModel().setValue(AUTODECISIONWHENMATCH, defaultDecision);
		}
	  // Saved settings are applied after the default decision, so a stored decision overrides it.
	  Object params = getView().getFormShowParameter().getCustomParam("openParams");
		if ((params != null) && (WfUtils.isNotEmptyString(params))) {
			Map<String, Object> m = null;
			if ((params instanceof Map)) {
				m = (Map) params;
			} else {
				m = (Map) SerializationUtils.fromJsonString(params.toString(), Map.class);
			}
			getModel().setValue(AUTODECISIONWHENMATCH, m.get("autoDecisionWhenMatch"));
			getModel().setValue(PROCESSHANDLER, m.get("processHandler"));
			getModel().setValue(AUTOOPINIONWHENMATCH, m.get("autoOpinionWhenMatch"));
			// A missing flag counts as false, so the handler field stays visible and required.
			Boolean participantAsAuditor = (Boolean) m.get("participantAsAutoAuditor");
			if (participantAsAuditor == null) {
				participantAsAuditor = Boolean.FALSE;
			}
			getModel().setValue(PARTICIPANTASAUTOAUDITOR, participantAsAuditor);
			getView().setVisible(Boolean.valueOf(!participantAsAuditor.booleanValue()), new String[] {PROCESSHANDLER});
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		IDataEntityProperty property = e.getProperty();
		String name = property.getName();
		ChangeData[] changeData = e.getChangeSet();
		// Only the first change entry is read, and its new value is cast to Boolean.
		Object newValue = changeData[0].getNewValue();
		if (PARTICIPANTASAUTOAUDITOR.equals(name)) {
			getView().setVisible(Boolean.valueOf(!((Boolean) newValue).booleanValue()), new String[] {PROCESSHANDLER});
		}
	}

	@Override
	public  Map<String, Object> returnData() {
	Map<String, Object> returnData = new HashMap();
		returnData.put("name",
				ResManager.loadKDString("自动处理", "WfAutoAuditPlugin_1", "bos-wf-formplugin", new Object[0]));
		returnData.put("operationNumber", "autoAuditExpire");
		Object decision = getModel().getValue(AUTODECISIONWHENMATCH);
		Object handler = getModel().getValue(PROCESSHANDLER);
		Object opinion = getModel().getValue(AUTOOPINIONWHENMATCH);
		Object participantAsAuditor = getModel().getValue(PARTICIPANTASAUTOAUDITOR);
		// Opinion and decision are always required; the handler only when participants do not act
		// as auditor, since it is hidden then.
		if ((WfUtils.isEmptyString(opinion)) || ((!Boolean.TRUE.equals(participantAsAuditor)) && (WfUtils.isEmptyString(handler))) || (WfUtils.isEmptyString(decision))) {
			// Opinion and decision are always needed; the handler is needed only while the flag is
			// not TRUE. If one is blank, a tip is shown on the parent view and null is returned
			// instead of a map.
			getView().getParentView().showTipNotification(
					ResManager.loadKDString("自动处理参数不全，请补全", "WfAutoAuditPlugin_2", "bos-wf-formplugin", new Object[0]),
					Integer.valueOf(3000));
			return null;
		} else {
			Map<String, Object> m = new HashMap();
			m.put("autoDecisionWhenMatch", decision);
			m.put("processHandler", handler);
			m.put("autoOpinionWhenMatch", opinion);
			// The flag is stored as the model holds it, which may be null.
			m.put("participantAsAutoAuditor", participantAsAuditor);
			returnData.put("config", SerializationUtils.toJsonString(m));
		}
		return returnData;
	}
}
