/*
 * Produces the column descriptors the rule condition editor uses, each one a map that keeps
 * insertion order. getGeneralConditions builds the fixed task columns. Its three-argument form
 * then adds, for a single bill, a column for each field of every entity of that bill, through
 * billColumn. Every column goes through column(), which fills the shared keys and derives the
 * operators from the compare group. Number and date share the ordering operators, boolean has only
 * equals, basedata uses in and null tests, and text gets equals, like and null tests. Nothing is
 * cached, so each call builds fresh maps.
 */
package kd.bos.workflow.taskcenter.plugin.rule;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.workflow.engine.WfUtils;

/**
 * The filter columns of a task-center rule's condition. The general ones are the task's own fields
 * ("task.xxx"); with one chosen bill the fields of its head and entries ("model.xxx",
 * "model.entry.xxx", as the rule's expression reads the task's bill) follow. A column holds
 * fieldName, fieldCaption, fieldType (java.sql.Types), compareGroupID, compareTypes (id: the filter
 * operator, name), the leftBracket, rightBracket and logic choices (number, name), entityId for
 * base data and commVal (value, name) for the choices of a combo field.
 */
public class ConditionRegister {

    /**
     * Compare group ids: compareTypes picks the operator list by them, and each column stores its
     * id as compareGroupID.
     */
    private static final String TEXT = "0";
    private static final String NUMBER = "1";
    private static final String DATE = "2";
    private static final String BOOLEAN = "3";
    private static final String BASEDATA = "4";

    /**
     * The two entities the bill column can pick from; isItemBill chooses between them.
     */
    private static final String BOS_FORMMETA = "bos_formmeta";
    private static final String WF_PROCESSDEFINITIONINFO = "wf_processdefinitioninfo";
    /**
     * The entity the starter column picks users from.
     */
    private static final String BOS_USER = "bos_user";

    private ConditionRegister() {
    }

    /**
     * The task's own fields. The bill of the task is picked from the process list when isItemBill,
     * else from the bill forms.
     */
    public static List<Map<String, Object>> getGeneralConditions(boolean isItemBill) {
        List<Map<String, Object>> columns = new ArrayList<>();
        // The bill column is basedata, so its values are picked from the entity set just below.
        Map<String, Object> bill = column("task.entityNumber",
                ResManager.loadKDString("单据", "ConditionRegister_1", "bos-wf-formplugin"), Types.VARCHAR, BASEDATA);
        // isItemBill true picks from process definitions, false from form metadata.
        bill.put("entityId", isItemBill ? WF_PROCESSDEFINITIONINFO : BOS_FORMMETA);
        columns.add(bill);
        columns.add(column("task.subject", ResManager.loadKDString("主题", "ConditionRegister_2", "bos-wf-formplugin"),
                Types.VARCHAR, TEXT));
        columns.add(column("task.billNo", ResManager.loadKDString("单据编号", "ConditionRegister_3", "bos-wf-formplugin"),
                Types.VARCHAR, TEXT));
        Map<String, Object> starter = column("task.starterId",
                ResManager.loadKDString("发起人", "ConditionRegister_4", "bos-wf-formplugin"), Types.VARCHAR, BASEDATA);
        starter.put("entityId", BOS_USER);
        columns.add(starter);
        // Priority is an integer, so it gets the full set of number operators.
        columns.add(column("task.priority", ResManager.loadKDString("优先级", "ConditionRegister_5", "bos-wf-formplugin"),
                Types.INTEGER, NUMBER));
        columns.add(column("task.createDate", ResManager.loadKDString("创建时间", "ConditionRegister_6", "bos-wf-formplugin"),
                Types.TIMESTAMP, DATE));
        return columns;
    }

    /**
     * The general columns and, when size (the number of chosen bills) is one, the fields of the
     * bill: with several bills no bill's fields hold for all their tasks.
     */
    public static List<Map<String, Object>> getGeneralConditions(String entityNumber, boolean isItemBill, Integer size) {
        List<Map<String, Object>> columns = getGeneralConditions(isItemBill);
        // An empty entity number, or more than one bill, stops here; a null size counts as a
        // single bill, so the fields are added.
        if (WfUtils.isEmpty(entityNumber) || (size != null && size > 1)) {
            return columns;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        for (Map.Entry<String, EntityType> entity : entityType.getAllEntities().entrySet()) {
            // The head is the main entity itself and gets "model."; each entry gets its key, so an
            // entry keyed items with a field qty gives "model.items.qty".
            String prefix = entity.getValue() == entityType ? "model." : "model." + entity.getKey() + ".";
            for (IDataEntityProperty property : entity.getValue().getProperties()) {
                Map<String, Object> column = billColumn(prefix, property);
                // billColumn returns null for skipped properties, and these add no column.
                if (column != null) {
                    columns.add(column);
                }
            }
        }
        return columns;
    }

    /** The column of a bill field; none for the primary key and entries. */
    private static Map<String, Object> billColumn(String prefix, IDataEntityProperty property) {
        String fieldName = prefix + property.getName();
        LocaleString displayName = property.getDisplayName();
        // Falls back to the property name when there is no caption in the current locale.
        String caption = displayName == null || WfUtils.isEmpty(displayName.getLocaleValue()) ? property.getName()
                : displayName.getLocaleValue();
        // Basedata is checked first, so a basedata field is never typed by its Java class;
        // entityId tells the editor which entity to pick values from.
        if (property instanceof BasedataProp || property instanceof MulBasedataProp) {
            Map<String, Object> column = column(fieldName, caption, Types.VARCHAR, BASEDATA);
            column.put("entityId", property instanceof BasedataProp ? ((BasedataProp) property).getBaseEntityId()
                    : ((MulBasedataProp) property).getBaseEntityId());
            return column;
        }
        // Entry collections get no column of their own, because their fields come through their
        // entity in the outer loop; the primary key is left out as well.
        if (property instanceof DynamicCollectionProperty
                || (property instanceof ISimpleProperty && ((ISimpleProperty) property).isPrimaryKey())) {
            return null;
        }
        // The Java type chooses the SQL type and compare group; any other type, including a null
        // type, falls through to text.
        Class<?> type = property.getPropertyType();
        Map<String, Object> column;
        if (type == Boolean.class || type == boolean.class) {
            column = column(fieldName, caption, Types.BOOLEAN, BOOLEAN);
        } else if (type == Integer.class || type == int.class) {
            column = column(fieldName, caption, Types.INTEGER, NUMBER);
        } else if (type == Long.class || type == long.class) {
            column = column(fieldName, caption, Types.BIGINT, NUMBER);
        } else if (type == BigDecimal.class) {
            column = column(fieldName, caption, Types.DECIMAL, NUMBER);
        } else if (type != null && Date.class.isAssignableFrom(type)) {
            column = column(fieldName, caption, Types.TIMESTAMP, DATE);
        } else {
            column = column(fieldName, caption, Types.VARCHAR, TEXT);
        }
        // A combo keeps its type-based column and adds its choices; an item without a name shows
        // its value as its name.
        if (property instanceof ComboProp) {
            List<Map<String, Object>> items = new ArrayList<>();
            for (ValueMapItem item : ((ComboProp) property).getComboItems()) {
                items.add(option(item.getValue(), item.getName() == null ? item.getValue() : item.getName().getLocaleValue()));
            }
            column.put("commVal", items);
        }
        return column;
    }

    /**
     * All columns share the same bracket and logic choices; only the compare group changes the
     * operators.
     */
    private static Map<String, Object> column(String fieldName, String caption, int fieldType, String compareGroupId) {
        Map<String, Object> column = new LinkedHashMap<>();
        column.put("fieldName", fieldName);
        column.put("fieldCaption", caption);
        column.put("fieldType", fieldType);
        column.put("compareGroupID", compareGroupId);
        column.put("compareTypes", compareTypes(compareGroupId));
        column.put("leftBracket", brackets("("));
        column.put("rightBracket", brackets(")"));
        List<Map<String, Object>> logic = new ArrayList<>();
        // The logic numbers 0 and 1 are what a stored condition holds, and the names are localized
        // captions.
        logic.add(option("0", ResManager.loadKDString("并且", "ConditionRegister_7", "bos-wf-formplugin")));
        logic.add(option("1", ResManager.loadKDString("或者", "ConditionRegister_8", "bos-wf-formplugin")));
        column.put("logic", logic);
        return column;
    }

    private static List<Map<String, Object>> compareTypes(String compareGroupId) {
        List<Map<String, Object>> types = new ArrayList<>();
        // A group id outside the four constants takes the text operators through default.
        switch (compareGroupId) {
            case NUMBER:
            // Dates share the number operators because both are ordered.
            case DATE:
                types.add(compareType("=", ResManager.loadKDString("等于", "ConditionRegister_9", "bos-wf-formplugin")));
                types.add(compareType("!=", ResManager.loadKDString("不等于", "ConditionRegister_10", "bos-wf-formplugin")));
                types.add(compareType(">", ResManager.loadKDString("大于", "ConditionRegister_11", "bos-wf-formplugin")));
                types.add(compareType(">=", ResManager.loadKDString("大于或等于", "ConditionRegister_12", "bos-wf-formplugin")));
                types.add(compareType("<", ResManager.loadKDString("小于", "ConditionRegister_13", "bos-wf-formplugin")));
                types.add(compareType("<=", ResManager.loadKDString("小于或等于", "ConditionRegister_14", "bos-wf-formplugin")));
                break;
            case BOOLEAN:
                types.add(compareType("=", ResManager.loadKDString("等于", "ConditionRegister_9", "bos-wf-formplugin")));
                break;
            case BASEDATA:
                // Basedata equality uses in and not in, so one condition can match several chosen
                // values.
                types.add(compareType("in", ResManager.loadKDString("等于", "ConditionRegister_9", "bos-wf-formplugin")));
                types.add(compareType("not in", ResManager.loadKDString("不等于", "ConditionRegister_10", "bos-wf-formplugin")));
                types.add(compareType("is null", ResManager.loadKDString("为空", "ConditionRegister_15", "bos-wf-formplugin")));
                types.add(compareType("is not null", ResManager.loadKDString("不为空", "ConditionRegister_16", "bos-wf-formplugin")));
                break;
            default:
                types.add(compareType("=", ResManager.loadKDString("等于", "ConditionRegister_9", "bos-wf-formplugin")));
                types.add(compareType("!=", ResManager.loadKDString("不等于", "ConditionRegister_10", "bos-wf-formplugin")));
                types.add(compareType("like", ResManager.loadKDString("包含", "ConditionRegister_17", "bos-wf-formplugin")));
                types.add(compareType("not like", ResManager.loadKDString("不包含", "ConditionRegister_18", "bos-wf-formplugin")));
                types.add(compareType("is null", ResManager.loadKDString("为空", "ConditionRegister_15", "bos-wf-formplugin")));
                types.add(compareType("is not null", ResManager.loadKDString("不为空", "ConditionRegister_16", "bos-wf-formplugin")));
                break;
        }
        return types;
    }

    private static Map<String, Object> compareType(String id, String name) {
        Map<String, Object> type = new LinkedHashMap<>();
        type.put("id", id);
        type.put("name", name);
        return type;
    }

    /** No bracket first, then one to three. */
    private static List<Map<String, Object>> brackets(String bracket) {
        List<Map<String, Object>> options = new ArrayList<>();
        String text = "";
        // Each option is added before the bracket is appended, so the first is empty; for "(" the
        // loop gives "", "(", "((" and "(((".
        for (int i = 0; i < 4; i++) {
            options.add(option(text, text));
            text += bracket;
        }
        return options;
    }

    /**
     * number is the stored value and name the shown text; brackets, logic and combo items all use
     * this shape.
     */
    private static Map<String, Object> option(String number, String name) {
        Map<String, Object> option = new LinkedHashMap<>();
        option.put("number", number);
        option.put("name", name);
        return option;
    }
}
