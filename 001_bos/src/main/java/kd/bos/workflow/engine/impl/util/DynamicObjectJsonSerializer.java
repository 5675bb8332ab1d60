package kd.bos.workflow.engine.impl.util;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A bill's data object as JSON text and back (to hand a bill to a page or a message): values by
 * property name, entry rows as arrays, referenced objects as nested objects, multi-language text
 * as a map by language and dates as milliseconds.
 */
public class DynamicObjectJsonSerializer {

    private DynamicObjectJsonSerializer() {
    }

    public static String convertDynamicObjectToJson(DynamicObject dynamicObject) {
        return dynamicObject == null ? null : toJson(dynamicObject).toJSONString();
    }

    /** A new data object of the entity, filled with the values of the JSON text. */
    public static DynamicObject parseDynamicObjectJson(String json, String entityNumber) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityNumber);
        fill(dynamicObject, JSON.parseObject(json));
        return dynamicObject;
    }

    private static JSONObject toJson(DynamicObject dynamicObject) {
        JSONObject json = new JSONObject(true);
        for (IDataEntityProperty property : dynamicObject.getDynamicObjectType().getProperties()) {
            json.put(property.getName(), toJsonValue(dynamicObject.get(property.getName())));
        }
        return json;
    }

    private static Object toJsonValue(Object value) {
        if (value instanceof DynamicObjectCollection) {
            JSONArray rows = new JSONArray();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(toJson(row));
            }
            return rows;
        }
        if (value instanceof DynamicObject) {
            return toJson((DynamicObject) value);
        }
        if (value instanceof Map) {
            return new JSONObject((Map<String, Object>) value);
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        return value;
    }

    private static void fill(DynamicObject dynamicObject, JSONObject json) {
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            String name = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof JSONArray) {
                DynamicObjectCollection rows = dynamicObject.getDynamicObjectCollection(name);
                rows.clear();
                for (Object row : (JSONArray) value) {
                    fill(rows.addNew(), (JSONObject) row);
                }
                continue;
            }
            IDataEntityProperty property = dynamicObject.getDynamicObjectType().getProperty(name);
            Class<?> type = property == null ? null : property.getPropertyType();
            dynamicObject.set(name, toValue(value, type));
        }
    }

    private static Object toValue(Object value, Class<?> type) {
        if (value == null || type == null) {
            return value instanceof JSONObject ? toObject((JSONObject) value) : value;
        }
        if (value instanceof JSONObject) {
            if (ILocaleString.class.isAssignableFrom(type)) {
                LocaleString text = new LocaleString();
                for (Map.Entry<String, Object> item : ((JSONObject) value).entrySet()) {
                    text.put(item.getKey(), item.getValue() == null ? null : item.getValue().toString());
                }
                return text;
            }
            return toObject((JSONObject) value);
        }
        if (Date.class.isAssignableFrom(type) && value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (BigDecimal.class == type) {
            return new BigDecimal(value.toString());
        }
        if ((Long.class == type || long.class == type) && value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value;
    }

    private static DynamicObject toObject(JSONObject json) {
        DynamicObject dynamicObject = new DynamicObject();
        fill(dynamicObject, json);
        return dynamicObject;
    }
}
