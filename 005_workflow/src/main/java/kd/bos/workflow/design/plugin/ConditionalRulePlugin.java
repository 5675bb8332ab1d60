/*
 * Builds the confirm result of the condition rule editor from its data model. A copy of the rule
 * is put together from the page's expression, plugin, condition rule, show text and condition
 * rows. Whether the page was opened from the management center then decides the return type: a
 * rule entity keyed to its stored id, process definition and node, or a map parsed from the rule's
 * JSON. Callers must check the result type, since a String means the rule was rejected.
 */
package kd.bos.workflow.design.plugin;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityImpl;
import kd.bos.workflow.engine.management.util.ConditionalRuleConvertUtil;

/**
 * The page plugin of the condition rule editor ("wf_conditionrule_update"). Its confirm reads the
 * rule from the page: the error text when no rule is set, the rule as a map when the page works in
 * the designer, or the rule entity when it works on a stored rule of the management center.
 */
public class ConditionalRulePlugin extends AbstractWorkflowPlugin {

    private static final String ENTRYENTITY = "entryentity";
    /**
     * Only these columns of each condition row are copied into the rule; any other entry field of
     * the page is dropped.
     */
    private static final String[] ENTRY_FIELDS = { "paramnumber", "operation", "value", "valuetype", "logic" };

    public Object confirm() {
        IDataModel model = this.getModel();
        String expression = (String) model.getValue("expression");
        String plugin = (String) model.getValue("plugin");
        // A default condition needs no rule of its own; any other needs an expression or a plugin.
        if (!Boolean.TRUE.equals(model.getValue("defaultcondition")) && WfUtils.isEmpty(expression)
                && WfUtils.isEmpty(plugin)) {
            return ResManager.loadKDString("未设置具体的条件规则", "ConditionalRulePlugin_1", "bos-wf-formplugin",
                    new Object[0]);
        }
        FormShowParameter parameter = this.getView().getFormShowParameter();
        ConditionalRuleEntityImpl rule = new ConditionalRuleEntityImpl();
        rule.setType(this.getRuleType(parameter));
        rule.setExpression(expression);
        rule.setPlugin(plugin);
        rule.setConditionRule((String) model.getValue("conditionrule"));
        Object showtext = model.getValue("showtext");
        // A localized value is kept as it is; plain non-empty text is wrapped in a LocaleString,
        // and anything else leaves the show text unset.
        if (showtext instanceof ILocaleString) {
            rule.setShowtext((ILocaleString) showtext);
        } else if (WfUtils.isNotEmptyString(showtext)) {
            rule.setShowtext(new LocaleString(showtext.toString()));
        }
        // The rows go into a new collection, so the rule holds copies and not the page's own entry
        // rows.
        DynamicObjectCollection entries = new DynamicObjectCollection();
        for (DynamicObject row : model.getEntryEntity(ENTRYENTITY)) {
            DynamicObject entry = entries.addNew();
            for (String field : ENTRY_FIELDS) {
                entry.set(field, row.get(field));
            }
        }
        rule.setEntryentity(entries);
        if ("managermentCenter".equals(parameter.getCustomParam("openType"))) {
            // The stored rule keeps its id, process definition and node, so later edits find it.
            String condRuleId = (String) parameter.getCustomParam("condruleid");
            if (WfUtils.isNotEmpty(condRuleId)) {
                // The id is parsed with Long.valueOf, so a non-numeric condruleid throws
                // NumberFormatException here.
                rule.setId(Long.valueOf(condRuleId));
            }
            Object procDefId = parameter.getCustomParam("procDefId");
            if (procDefId != null) {
                rule.setProcdefid(Long.valueOf(procDefId.toString()));
            }
            rule.setElementid((String) parameter.getCustomParam("nodeid"));
            return rule;
        }
        // In the designer the rule goes through its JSON form and comes back as a JSONObject,
        // which is a Map, as the designer's callbacks expect.
        return JSON.parseObject(ConditionalRuleConvertUtil.conditionalRuleToJson(rule));
    }

    @SuppressWarnings("unchecked")
    private String getRuleType(FormShowParameter parameter) {
        // A "type" custom param wins; otherwise "type" of the "context" map is used, and with
        // neither the rule type stays null.
        Object type = parameter.getCustomParam("type");
        if (type == null) {
            Map<String, Object> context = (Map<String, Object>) parameter.getCustomParam("context");
            type = context == null ? null : context.get("type");
        }
        return type == null ? null : type.toString();
    }
}
