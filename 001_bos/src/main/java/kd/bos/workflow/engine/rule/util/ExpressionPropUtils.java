/*
 * Builds the tree a rule-expression picker shows, together with the value hints of each node. The
 * top level comes from getDefaultProps ("model" and "proc"). getNextProps expands a node by its
 * expression, reading the page's entity number, bpmnModel, ruleType and
 * hideLastAssigneeAndCommentFlag through the form plugin, and getPropByExpression finds a process
 * node again from its expression. Every node is built through fill, which sets number, path,
 * expression, name, full name and prefix together; field kinds and macro data types then decide
 * control type, value type and quoting. The class keeps no state, so each call reads the page and
 * metadata afresh.
 */
package kd.bos.workflow.engine.rule.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LongProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.Macro;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;
import kd.bos.workflow.engine.impl.calculator.CalculatorConstants;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.rule.expression.property.ExpressionProperty;
import kd.bos.workflow.engine.rule.expression.property.ProcessMarcoExpressionProp;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.EntityNumberConstant;

public class ExpressionPropUtils {

    /**
     * Value type given to date-time fields; isExpressionDateType compares against it ignoring
     * case.
     */
    private static final String EXPRESSION_TYPE_DATE = "date";
    private static final String PREFIX_MODEL = "model";
    private static final String PREFIX_PROC = "proc";
    /**
     * Key of the bill's entity number, read from the params map in getDefaultProps and from the
     * page's custom parameters in resolveType.
     */
    private static final String ENTITYNUMBER = "entityNumber";

    /**
     * Whether an expression of the given value type yields a date (no time of day), as opposed
     * to a duration counted in a time unit.
     */
    /**
     * Whether the value is an expression written as "${...}".
     */
    public static boolean isExpressionValue(String value) {
        // Both ends must match: "${a}" gives true, while "${a" and "a}" give false. Null gives
        // false rather than an error, and "${}" also passes.
        return value != null && value.startsWith("${") && value.endsWith("}");
    }

    public static boolean isExpressionDateType(String expressionType) {
        // Case-insensitive and null-tolerant because the constant is the receiver: "DATE" gives
        // true, null gives false.
        return EXPRESSION_TYPE_DATE.equalsIgnoreCase(expressionType);
    }

    /**
     * The process macros a rule of the given type can use, as "PROC_" + macro name -> data type;
     * with a data type given, only the macros of that type. The current participant is offered to
     * rules that are judged on a node, not to those judged before the process runs.
     */
    public static Map<String, String> getProcMacroProp(kd.bos.workflow.bpmn.model.Process process, String ruleType,
            String dataType) {
        // A LinkedHashMap keeps the process's macro order, with the current participant added
        // last. A repeated macro name keeps its first position but takes the later data type.
        Map<String, String> props = new LinkedHashMap<>();
        if (process == null) {
            return props;
        }
        if (process.getMacros() != null) {
            for (Macro macro : process.getMacros()) {
                // With dataType "user", a "text" macro is skipped and a "user" macro is kept; the
                // current participant is still added below unless the rule is judged before start.
                if (dataType == null || dataType.equals(macro.getDataType())) {
                    props.put("PROC_" + macro.getName(), macro.getDataType());
                }
            }
        }
        // Rules of these four types are judged before any node runs, so no current participant
        // exists for them.
        boolean beforeRun = ConditionalRuleType.processStartUp.name().equals(ruleType)
                || ConditionalRuleType.bpmProcStartUp.name().equals(ruleType)
                || ConditionalRuleType.eventStartUp.name().equals(ruleType)
                || ConditionalRuleType.configScheme.name().equals(ruleType);
        // Because this put comes after the macros, it overwrites the type of any macro that is
        // itself named currentParticipant.
        if (!beforeRun && (dataType == null || "user".equals(dataType))) {
            props.put("PROC_currentParticipant", "user");
        }
        return props;
    }

    /**
     * The first level of the expression picker: the bill ("model") when the page names its entity,
     * and the process ("proc").
     */
    public static List<ExpressionProperty> getDefaultProps(Map<String, Object> params, AbstractFormPlugin plugin) {
        List<ExpressionProperty> props = new ArrayList<>(2);
        // Null params behave like a page without an entity and give a one-element list holding
        // only "proc"; getPropByExpression relies on that.
        String entityNumber = params == null ? null : (String) params.get(ENTITYNUMBER);
        if (WfUtils.isNotEmpty(entityNumber)) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
            // When the entity has no display name in the current locale, the label falls back to a
            // localized default.
            String name = type.getDisplayName() == null ? null : type.getDisplayName().getLocaleValue();
            // On top nodes, number, path and expression are all the prefix itself, so the prefix
            // that fill derives equals it.
            ExpressionProperty model = newProp(PREFIX_MODEL, PREFIX_MODEL, PREFIX_MODEL,
                    WfUtils.isEmpty(name) ? ResManager.loadKDString("单据", "ExpressionPropUtils_1", "bos-wf-engine") : name, null);
            model.setEntityNumber(entityNumber);
            model.setType(PREFIX_MODEL);
            props.add(model);
        }
        // The process node is always present and always last; as with macros, its structure number
        // equals its expression.
        ProcessMarcoExpressionProp proc = new ProcessMarcoExpressionProp();
        fill(proc, PREFIX_PROC, PREFIX_PROC, PREFIX_PROC, ResManager.loadKDString("流程", "ExpressionPropUtils_2", "bos-wf-engine"), null);
        proc.setType(PREFIX_PROC);
        proc.setStructurenumber(PREFIX_PROC);
        props.add(proc);
        return props;
    }

    /**
     * The next level below the property: the fields of the bill, of an entry or of a referenced
     * base data type; the process macros below the process. Empty for a leaf.
     */
    public static List<ExpressionProperty> getNextProps(ExpressionProperty prop, AbstractFormPlugin plugin, String nodeId) {
        List<ExpressionProperty> props = new ArrayList<>();
        // A node without an expression has no children rather than causing a failure.
        if (prop == null || WfUtils.isEmpty(prop.getExpression())) {
            return props;
        }
        // The process node is recognized by its whole expression and a bill node by its prefix.
        // Macros below "proc" have prefix "proc" but a longer expression, so they match neither
        // branch and come back empty, as leaves.
        if (PREFIX_PROC.equals(prop.getExpression())) {
            props.addAll(getProcessProps(plugin));
        } else if (PREFIX_MODEL.equals(prop.getPrefix())) {
            // resolveType gives null below a plain field, so a node such as "model.amount" gets no
            // children.
            DynamicObjectType type = resolveType(prop, plugin);
            if (type != null) {
                for (IDataEntityProperty field : type.getProperties()) {
                    // fieldProp returns null for properties the picker skips, and they are dropped
                    // here.
                    ExpressionProperty child = fieldProp(prop, field);
                    if (child != null) {
                        props.add(child);
                    }
                }
            }
        }
        return props;
    }

    /** The process property of the expression ("proc" or "proc.macro"), or null if there is none. */
    public static ProcessMarcoExpressionProp getPropByExpression(String expression, AbstractFormPlugin plugin) {
        // Relies on getDefaultProps with null params returning the process node first, since no
        // bill node is made.
        if (PREFIX_PROC.equals(expression)) {
            return (ProcessMarcoExpressionProp) getDefaultProps(null, plugin).get(0);
        }
        // Rebuilds the macro list, parsing the page's bpmnModel, on every call and returns the
        // first node whose expression matches. Any other string, including bill paths, gives null.
        for (ProcessMarcoExpressionProp prop : getProcessProps(plugin)) {
            if (prop.getExpression().equals(expression)) {
                return prop;
            }
        }
        return null;
    }

    /**
     * The functions an expression can wrap a field in. The entity number of each tells where it
     * applies as "scope_dataType": the enum display value of any enum field, the first row value,
     * the count of entry rows, and sum, min, max and average of number fields of an entry.
     */
    public static List<ExpressionProperty> getFunctionProps() {
        // Capacity matches the seven functions, and the order of adding is the order the picker
        // lists them in.
        List<ExpressionProperty> funcs = new ArrayList<>(7);
        // Only the enum display value is quoted and typed as text. The aggregates are decimal, the
        // count is a number, and the first-row function leaves control and value type unset.
        funcs.add(funcProp(WfFunctionConfigUtils.FUNCNUMBER_ABSENUM, ResManager.loadKDString("枚举显示值", "ExpressionPropUtils_3", "bos-wf-engine"),
                WfFunctionConfigUtils.EFFECTSCOPE_ALL, WfFunctionConfigUtils.DATATYPE_ENUMTYPE, "text", "string", true));
        funcs.add(funcProp(WfFunctionConfigUtils.FUNCNUMBER_FIRST, ResManager.loadKDString("首行值", "ExpressionPropUtils_4", "bos-wf-engine"),
                WfFunctionConfigUtils.EFFECTSCOPE_ALLENTRY, WfFunctionConfigUtils.DATATYPE_ALLTYPE, null, null, false));
        funcs.add(funcProp(WfFunctionConfigUtils.FUNCNUMBER_COUNT, ResManager.loadKDString("个数", "ExpressionPropUtils_5", "bos-wf-engine"),
                WfFunctionConfigUtils.EFFECTSCOPE_ALLENTRY, WfFunctionConfigUtils.DATATYPE_ALLTYPE, "number", "number", false));
        funcs.add(funcProp(WfFunctionConfigUtils.FUNCNUMBER_SUM, ResManager.loadKDString("合计值", "ExpressionPropUtils_6", "bos-wf-engine"),
                WfFunctionConfigUtils.EFFECTSCOPE_ALLENTRY, WfFunctionConfigUtils.DATATYPE_NUMBERTYPE, "decimal", "number", false));
        funcs.add(funcProp(WfFunctionConfigUtils.FUNCNUMBER_MIN, ResManager.loadKDString("最小值", "ExpressionPropUtils_7", "bos-wf-engine"),
                WfFunctionConfigUtils.EFFECTSCOPE_ALLENTRY, WfFunctionConfigUtils.DATATYPE_NUMBERTYPE, "decimal", "number", false));
        funcs.add(funcProp(WfFunctionConfigUtils.FUNCNUMBER_MAX, ResManager.loadKDString("最大值", "ExpressionPropUtils_8", "bos-wf-engine"),
                WfFunctionConfigUtils.EFFECTSCOPE_ALLENTRY, WfFunctionConfigUtils.DATATYPE_NUMBERTYPE, "decimal", "number", false));
        funcs.add(funcProp(WfFunctionConfigUtils.FUNCNUMBER_AVG, ResManager.loadKDString("平均值", "ExpressionPropUtils_9", "bos-wf-engine"),
                WfFunctionConfigUtils.EFFECTSCOPE_ALLENTRY, WfFunctionConfigUtils.DATATYPE_NUMBERTYPE, "decimal", "number", false));
        return funcs;
    }

    private static ExpressionProperty funcProp(String number, String name, String scope, String dataType, String controlType,
            String valueType, boolean hasQuotes) {
        // The function number serves as number, path and expression. The prefix fill derives from
        // it is then replaced by the function marker.
        ExpressionProperty func = newProp(number, number, number, name, null);
        func.setType(WfFunctionConfigUtils.FUNCTION);
        func.setPrefix(WfFunctionConfigUtils.FUNCTION);
        // The scope and data type are joined with an underscore, e.g. scope S and type T give
        // "S_T".
        func.setEntityNumber(scope + "_" + dataType);
        func.setControlType(controlType);
        func.setValuetype(valueType);
        func.setHasquotes(hasQuotes);
        return func;
    }

    /**
     * The macros of the process being designed (the page's bpmnModel and ruleType): its initiator
     * and last approver, its own macros, and the approver and comment of each user task. The page
     * can hide the last approver and the comments (hideLastAssigneeAndCommentFlag).
     */
    private static List<ProcessMarcoExpressionProp> getProcessProps(AbstractFormPlugin plugin) {
        List<ProcessMarcoExpressionProp> props = new ArrayList<>();
        // Only the exact string "true" in the page cache hides them; a missing entry or any other
        // value shows them.
        boolean hide = "true".equals(plugin.getPageCache().get("hideLastAssigneeAndCommentFlag"));
        // The initiator and, unless hidden, the last approver come first, even when the page
        // carries no process model.
        props.add(macroProp(CalculatorConstants.MACRO_INITIATOR, ResManager.loadKDString("发起人", "ExpressionPropUtils_10", "bos-wf-engine"), "user"));
        if (!hide) {
            props.add(macroProp(CalculatorConstants.MACRO_LASTASSIGNEE, ResManager.loadKDString("上一审批人", "ExpressionPropUtils_11", "bos-wf-engine"), "user"));
        }
        Object modelJson = plugin.getView().getFormShowParameter().getCustomParam("bpmnModel");
        // The model is parsed from the page's JSON on each call; if the parameter is empty, only
        // the fixed initiator and last-approver macros are returned.
        BpmnModel model = WfUtils.isEmptyString(modelJson) ? null : ProcessDefinitionUtil.getBpmnModel(String.valueOf(modelJson));
        kd.bos.workflow.bpmn.model.Process process = model == null ? null : model.getMainProcess();
        if (process == null) {
            return props;
        }
        Object ruleType = plugin.getView().getFormShowParameter().getCustomParam("ruleType");
        // The rule type is passed on as text so getProcMacroProp can withhold the current
        // participant from rules judged before start; no data type filter is applied here.
        for (Map.Entry<String, String> macro : getProcMacroProp(process, ruleType == null ? null : String.valueOf(ruleType), null).entrySet()) {
            // The key, with its field prefix removed by ExpressionCalculatorUtil, serves as both
            // number and display name, so process macros show by their own name rather than a
            // localized label.
            String name = ExpressionCalculatorUtil.removeFieldPrefix(macro.getKey());
            props.add(macroProp(name, name, macro.getValue()));
        }
        for (UserTask task : process.findFlowElementsOfType(UserTask.class)) {
            // A task without a name is labelled by its id, followed by the localized approver or
            // comment suffix.
            String taskName = WfUtils.isEmpty(task.getName()) ? task.getId() : task.getName();
            // The number is the task id followed by the assignee macro suffix, which keeps each
            // task's approver macro distinct.
            props.add(macroProp(task.getId() + CalculatorConstants.MACRO_ASSIGNEE,
                    taskName + ResManager.loadKDString("审批人", "ExpressionPropUtils_12", "bos-wf-engine"), "user"));
            if (!hide) {
                props.add(macroProp(task.getId() + CalculatorConstants.MACRO_COMMENT,
                        taskName + ResManager.loadKDString("审批意见", "ExpressionPropUtils_13", "bos-wf-engine"), "text"));
            }
        }
        return props;
    }

    private static ProcessMarcoExpressionProp macroProp(String number, String name, String dataType) {
        ProcessMarcoExpressionProp prop = new ProcessMarcoExpressionProp();
        // Number and path stay the bare macro name, while expression and structure number get the
        // "proc." prefix, so fill sets the prefix to "proc".
        fill(prop, number, number, PREFIX_PROC + "." + number, name, null);
        prop.setStructurenumber(PREFIX_PROC + "." + number);
        prop.setControlType(dataType);
        // A user macro is compared as a string; other types keep their data type as value type.
        // For example, "decimal" stays "decimal" and is unquoted, while "text" and "user" are
        // quoted.
        prop.setValuetype("user".equals(dataType) ? "string" : dataType);
        prop.setHasquotes(!"number".equals(dataType) && !"decimal".equals(dataType) && !"boolean".equals(dataType));
        return prop;
    }

    /**
     * The type whose fields lie below a bill property: walks the expression from the bill's type
     * through entries (their rows) and base data fields (their types); null below a plain field.
     */
    private static DynamicObjectType resolveType(ExpressionProperty prop, AbstractFormPlugin plugin) {
        // Segment 0 is the "model" prefix and is skipped; each later segment names a field on the
        // current type.
        String[] segments = prop.getExpression().split("\\.");
        // The bill type comes from the page's custom parameter, not from the node's own entity
        // number.
        String entityNumber = (String) plugin.getView().getFormShowParameter().getCustomParam(ENTITYNUMBER);
        if (WfUtils.isEmpty(entityNumber)) {
            return null;
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityNumber);
        // Example: "model.items" moves from the bill type to the row type of entry items, and
        // "model.items.material" then moves to the base data type of material. "model.items.qty"
        // ends at null because qty is neither an entry nor base data; once the type is null, the
        // loop stops.
        for (int i = 1; i < segments.length && type != null; i++) {
            DynamicProperty field = type.getProperty(segments[i]);
            if (field instanceof EntryProp) {
                type = ((EntryProp) field).getItemType();
            } else if (field instanceof BasedataProp && WfUtils.isNotEmpty(((BasedataProp) field).getBaseEntityId())) {
                type = EntityMetadataCache.getDataEntityType(((BasedataProp) field).getBaseEntityId());
            } else {
                type = null;
            }
        }
        return type;
    }

    /**
     * The picker's property of a field below the parent: entries and base data fields can be
     * opened further; a field of an entry keeps the entry's path and depth. Multi-valued and
     * internal properties are left out.
     */
    private static ExpressionProperty fieldProp(ExpressionProperty parent, IDataEntityProperty field) {
        // Only these three kinds become nodes; any other property returns null and getNextProps
        // skips it.
        if (!(field instanceof FieldProp || field instanceof BasedataProp || field instanceof EntryProp)) {
            return null;
        }
        String key = field.getName();
        LocaleString display = ((DynamicProperty) field).getDisplayName();
        // The display name falls back to the field key when it is missing or empty in the current
        // locale.
        String name = display == null || WfUtils.isEmpty(display.getLocaleValue()) ? key : display.getLocaleValue();
        // Top nodes have no full name, so under a node named N a field F gets full name "N.F", and
        // its children get "N.F.G".
        String parentName = WfUtils.isEmpty(parent.getFullName()) ? parent.getName() : parent.getFullName();
        ExpressionProperty prop = newProp(key, key, parent.getExpression() + "." + key, name, parentName + "." + name);
        // An ordinary field inherits its parent's entry path and depth, so a field inside entry
        // items keeps entryPath "items" and entryCount 1.
        prop.setEntryPath(parent.getEntryPath());
        prop.setEntryCount(parent.getEntryCount());
        // An entry deepens the path: under "items" (count 1), entry "sub" gets entryPath
        // "items.sub" and entryCount 2. It gets no value hints, since it is opened rather than
        // compared.
        if (field instanceof EntryProp) {
            prop.setType("entry");
            prop.setEntryPath(WfUtils.isEmpty(parent.getEntryPath()) ? key : parent.getEntryPath() + "." + key);
            prop.setEntryCount(parent.getEntryCount() + 1);
            return prop;
        }
        prop.setType("field");
        // The checks form one else-if chain and the first match wins, so a base data field is
        // typed basedata before any later test. hasquotes keeps its default false for decimal,
        // number and boolean.
        if (field instanceof BasedataProp) {
            prop.setEntityNumber(((BasedataProp) field).getBaseEntityId());
            prop.setControlType("basedata");
            prop.setValuetype("string");
            prop.setHasquotes(true);
        } else if (field instanceof ComboProp) {
            prop.setControlType("enum");
            prop.setValuetype("string");
            prop.setHasquotes(true);
        } else if (field instanceof DecimalProp) {
            prop.setControlType("decimal");
            prop.setValuetype("number");
        } else if (field instanceof LongProp || field instanceof BigIntProp) {
            prop.setControlType("number");
            prop.setValuetype("number");
        } else if (field instanceof DateTimeProp) {
            prop.setControlType("date");
            prop.setValuetype(EXPRESSION_TYPE_DATE);
            prop.setHasquotes(true);
        } else if (((DynamicProperty) field).getPropertyType() == Boolean.class || ((DynamicProperty) field).getPropertyType() == boolean.class) {
            prop.setControlType("enum");
            prop.setValuetype(WfFunctionConfigUtils.VALUETYPE_BOOLEAN);
        } else {
            prop.setControlType("text");
            prop.setValuetype("string");
            prop.setHasquotes(true);
        }
        return prop;
    }

    private static ExpressionProperty newProp(String number, String path, String expression, String name, String fullName) {
        ExpressionProperty prop = new ExpressionProperty();
        fill(prop, number, path, expression, name, fullName);
        return prop;
    }

    /**
     * The prefix is the first dot segment of the expression, e.g. "proc" for "proc.initiator"; the
     * expression must not be null, because split is called on it.
     */
    private static void fill(ExpressionProperty prop, String number, String path, String expression, String name, String fullName) {
        prop.setNumber(number);
        prop.setPath(path);
        prop.setExpression(expression);
        prop.setName(name);
        prop.setFullName(fullName);
        prop.setPrefix(expression.split("\\.")[0]);
    }
}
