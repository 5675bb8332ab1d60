/*
 * Turns a bill DynamicObject into JSON text and back through the platform's DataEntitySerializer;
 * the way back needs the entity number to find the type metadata. The private helpers instead walk
 * an object property by property. toJson and toJsonValue map entry collections to arrays, nested
 * objects to objects and dates to epoch milliseconds. fill, toValue and toObject write such JSON
 * back into an object using each property's declared type. The two directions mirror each other,
 * so a change to one mapping needs the matching change in the other.
 */
package kd.bos.workflow.engine.impl.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.entity.EntityMetadataCache;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import java.util.LinkedHashMap;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * A bill as JSON text (with its entries and referenced objects) and back, so that it can travel in
 * message parameters and page parameters.
 */
public class DynamicObjectJsonSerializer {

    private DynamicObjectJsonSerializer() {
    }

    public static String convertDynamicObjectToJson(DynamicObject dynamicObject) {
        DataEntitySerializerOption option = new DataEntitySerializerOption();
        // Complex properties are included so referenced objects travel inside the text, not only
        // their keys.
        option.setIncludeComplexProperty(true);
        return DataEntitySerializer.serializerToString(dynamicObject, option);
    }

    /** The bill of the entity the JSON text stands for. */
    public static DynamicObject parseDynamicObjectJson(String json, String entityNumber) {
        // The text must have been written for this entity: its type comes from the metadata cache
        // by entityNumber and drives how each field is read back.
        return (DynamicObject) DataEntitySerializer.deSerializerFromString(json,
                EntityMetadataCache.getDataEntityType(entityNumber));
    }

    private static JSONObject toJson(DynamicObject dynamicObject) {
        // The ordered fastjson object keeps the keys in the order of the type's properties.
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
            // Dates become epoch milliseconds; toValue turns a number back into a Date only when
            // the target property is a Date type.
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
                // Existing rows are cleared first, so the array replaces the entry instead of
                // being appended; every element must be a JSON object or the cast fails.
                rows.clear();
                for (Object row : (JSONArray) value) {
                    fill(rows.addNew(), (JSONObject) row);
                }
                continue;
            }
            IDataEntityProperty property = dynamicObject.getDynamicObjectType().getProperty(name);
            // A name the type lacks gets a null type, so toValue stores the value as parsed, or as
            // a fresh object when it is a JSON object.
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
        // The value is built from its text form so the digits are kept as written; for example
        // 12.50 stays 12.50 with scale 2.
        if (BigDecimal.class == type) {
            return new BigDecimal(value.toString());
        }
        // fastjson may yield an Integer for small numbers, so the value is widened to Long for
        // long properties.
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
