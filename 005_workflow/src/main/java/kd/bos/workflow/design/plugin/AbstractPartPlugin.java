/*
 * Stateless helpers for participant pages: rebuilding the main process from the model JSON in the
 * page's "context" param, listing the org-typed fields of an entity type as combo items for a
 * picker, and setting a field only when the page's entity type declares it.
 */
package kd.bos.workflow.design.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.OrgProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboItem;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 参与人设置各页面（角色、关系等）的插件基类。
 *
 * The pages are opened with the custom param "context": the model JSON ("model") and the node
 * being edited ("nodeProperties").
 */
public abstract class AbstractPartPlugin extends AbstractWorkflowPlugin {

	/** The main process of the model the participant is set for. */
	@SuppressWarnings("unchecked")
	protected Process extractProcessFromParameter(FormShowParameter parameter) {
		Map<String, Object> context = (Map<String, Object>) parameter.getCustomParam("context");
		// A missing "context" param throws a NullPointerException; a missing "model" entry is
		// passed on as the text "null".
		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(String.valueOf(context.get("model")));
		return bpmnModel.getMainProcess();
	}

	/**
	 * The org fields of a bill (prefix given: value is the field) or of one of its entries (no
	 * prefix: value is "entry.field", caption names the entry).
	 */
	protected List<ComboItem> extractOrgItemsFromEntityCacheForPartRole(DynamicObjectType type, String prefix) {
		List<ComboItem> items = new ArrayList<>();
		for (IDataEntityProperty prop : type.getProperties()) {
			if (!(prop instanceof OrgProp)) {
				continue;
			}
			// With no display name the caption falls back to the property name.
			String fieldName = prop.getDisplayName() != null ? prop.getDisplayName().getLocaleValue() : prop.getName();
			ComboItem item = new ComboItem();
			// A main entity type takes this branch even with no prefix, its caption then being
			// just the field name.
			if (prefix != null || type instanceof MainEntityType) {
				item.setValue(prop.getName());
				item.setCaption(new LocaleString((prefix != null ? prefix : "") + fieldName));
			} else {
				String entryName = type.getDisplayName() != null ? type.getDisplayName().getLocaleValue() : type.getName();
				// Example: entry "entry1" shown as "Lines" with org field "org" shown as "Org"
				// gives value "entry1.org" and caption "Lines-Org".
				item.setValue(String.format("%s.%s", type.getName(), prop.getName()));
				item.setCaption(new LocaleString(String.format("%s-%s", entryName, fieldName)));
			}
			items.add(item);
		}
		return items;
	}

	/** Sets the field only when the page has it. */
	protected void setIfCheck(IDataModel model, String key, Object value) {
		// Exact, case-sensitive match; an unknown key is skipped without error.
		for (IDataEntityProperty prop : model.getDataEntity().getDataEntityType().getProperties()) {
			if (prop.getName().equals(key)) {
				model.setValue(key, value);
				return;
			}
		}
	}
}
