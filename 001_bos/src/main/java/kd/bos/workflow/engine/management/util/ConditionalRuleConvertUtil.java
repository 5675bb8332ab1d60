/*
 * Converts between a conditional rule entity and a flat fastjson object, field by field. Both
 * methods use the same key constants, so each reads what the other writes. Scalar fields are
 * copied under their keys, the localised show text goes through toLocaleString, and each entry row
 * carries the five ENTRY_FIELDS. Output objects keep insertion order, so keys appear in the order
 * they are put.
 */
package kd.bos.workflow.engine.management.util;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityImpl;

/**
 * Turns the JSON a rule page answers with into a conditional rule and back. The JSON keys are the
 * rule's property names (id, type, expression, plugin, conditionrule, showtext, procdefid,
 * elementid) and its entry rows under entryentity; showtext is an object keyed by language.
 */
public class ConditionalRuleConvertUtil {

    private static final String ID = "id";
    private static final String TYPE = "type";
    private static final String EXPRESSION = "expression";
    private static final String PLUGIN = "plugin";
    private static final String CONDITIONRULE = "conditionrule";
    private static final String SHOWTEXT = "showtext";
    private static final String PROCDEFID = "procdefid";
    private static final String ELEMENTID = "elementid";
    private static final String ENTRYENTITY = "entryentity";
    /**
     * conditionalRuleToJson writes these keys by index, so reordering this array needs the same
     * change there.
     */
    private static final String[] ENTRY_FIELDS = { "paramnumber", "operation", "value", "valuetype", "logic" };

    private ConditionalRuleConvertUtil() {
    }

    /** A rule from its JSON; a JSON that is not an object throws, as its callers expect. */
    public static ConditionalRuleEntity jsonToConditionalRuleModel(String json) {
        JSONObject data = JSON.parseObject(json);
        // A null parse result, as for null input, becomes an IllegalArgumentException that quotes
        // the text.
        if (data == null) {
            throw new IllegalArgumentException("no conditional rule in: " + json);
        }
        ConditionalRuleEntityImpl rule = new ConditionalRuleEntityImpl();
        Long id = data.getLong(ID);
        // A missing id and an id of 0 are treated alike: both {"id":0} and {} leave the id as the
        // new entity has it.
        if (id != null && id.longValue() != 0L) {
            rule.setId(id);
        }
        rule.setType(data.getString(TYPE));
        rule.setExpression(data.getString(EXPRESSION));
        rule.setPlugin(data.getString(PLUGIN));
        rule.setConditionRule(data.getString(CONDITIONRULE));
        // Accepts either a language-keyed object or a plain string; toLocaleString decides which.
        rule.setShowtext(toLocaleString(data.get(SHOWTEXT)));
        // getLong also converts numeric strings, so "123" gives 123.
        rule.setProcdefid(data.getLong(PROCDEFID));
        rule.setElementid(data.getString(ELEMENTID));
        JSONArray rows = data.getJSONArray(ENTRYENTITY);
        // Without an entryentity array the entity's entries are left unset rather than set to an
        // empty collection.
        if (rows != null) {
            DynamicObjectCollection entries = new DynamicObjectCollection();
            for (int i = 0; i < rows.size(); i++) {
                JSONObject row = rows.getJSONObject(i);
                // Each JSON row becomes one new entry, and a key missing from the row sets that
                // field to null.
                DynamicObject entry = entries.addNew();
                for (String field : ENTRY_FIELDS) {
                    // Values are stored as strings whatever their JSON type, so a number 5 becomes
                    // "5".
                    entry.set(field, row.getString(field));
                }
            }
            rule.setEntryentity(entries);
        }
        return rule;
    }

    /** The JSON of a rule, with its id, in the form jsonToConditionalRuleModel reads. */
    public static String conditionalRuleToJson(ConditionalRuleEntity rule) {
        // The true argument asks fastjson for an ordered object.
        JSONObject data = new JSONObject(true);
        // fastjson leaves null values out of the output by default, and a missing key reads back
        // as null.
        data.put(ID, rule.getId());
        data.put(TYPE, rule.getType());
        data.put(EXPRESSION, rule.getExpression());
        data.put(PLUGIN, rule.getPlugin());
        data.put(CONDITIONRULE, rule.getConditionRule());
        ILocaleString showtext = rule.getShowtext();
        // Without show text the key is left out entirely; with it, each language becomes a key, as
        // in {"en_US":"Amount > 100"}.
        if (showtext != null) {
            JSONObject text = new JSONObject(true);
            // The copy works because ILocaleString is a map of language to text.
            text.putAll(showtext);
            data.put(SHOWTEXT, text);
        }
        data.put(PROCDEFID, rule.getProcdefid());
        data.put(ELEMENTID, rule.getElementid());
        List<ConditionalEntity> entries = rule.getEntryentity();
        // Null entries leave out the key, which the reader takes as leaving the entries unset.
        if (entries != null) {
            JSONArray rows = new JSONArray();
            for (ConditionalEntity entry : entries) {
                JSONObject row = new JSONObject(true);
                row.put(ENTRY_FIELDS[0], entry.getParamnumber());
                row.put(ENTRY_FIELDS[1], entry.getOperation());
                row.put(ENTRY_FIELDS[2], entry.getValue());
                row.put(ENTRY_FIELDS[3], entry.getValuetype());
                row.put(ENTRY_FIELDS[4], entry.getLogic());
                rows.add(row);
            }
            data.put(ENTRYENTITY, rows);
        }
        return data.toJSONString();
    }

    private static ILocaleString toLocaleString(Object value) {
        if (value == null) {
            return null;
        }
        // The object form written by conditionalRuleToJson arrives here as a map; its keys and
        // values become strings, and null values stay null.
        if (value instanceof Map) {
            LocaleString text = new LocaleString();
            for (Map.Entry<?, ?> item : ((Map<?, ?>) value).entrySet()) {
                text.put(String.valueOf(item.getKey()), item.getValue() == null ? null : String.valueOf(item.getValue()));
            }
            return text;
        }
        // Anything else, such as a plain string, becomes a LocaleString built from its string
        // form.
        return new LocaleString(String.valueOf(value));
    }
}
