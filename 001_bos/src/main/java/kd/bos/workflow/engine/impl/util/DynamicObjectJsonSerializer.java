package kd.bos.workflow.engine.impl.util;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Carries a bill (a data entity with its references and entry rows) as JSON between pages and
 * jobs: each property by name, a reference as a nested object, an entry as an array of rows, a
 * multi-language text as an object by language, a date as its milliseconds.
 */
public class DynamicObjectJsonSerializer {

    private DynamicObjectJsonSerializer() {
    }

    public static String convertDynamicObjectToJson(DynamicObject dataEntity) {
        return dataEntity == null ? null : toJson(dataEntity).toJSONString();
    }

    /**
     * A new data entity of the entity with the values of the JSON.
     */
    public static DynamicObject parseDynamicObjectJson(String json, String entityNumber) {
        DynamicObject dataEntity = BusinessDataServiceHelper.newDynamicObject(entityNumber);
        if (json != null && !json.trim().isEmpty()) {
            fill(dataEntity, JSON.parseObject(json));
        }
        return dataEntity;
    }

    private static JSONObject toJson(DynamicObject dataEntity) {
        JSONObject json = new JSONObject(true);
        for (IDataEntityProperty property : dataEntity.getDynamicObjectType().getProperties()) {
            json.put(property.getName(), toJsonValue(dataEntity.get(property.getName())));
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
        if (value instanceof ILocaleString) {
            return new JSONObject(new LinkedHashMap<String, Object>((Map<String, String>) value));
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        return value;
    }

    private static void fill(DynamicObject dataEntity, JSONObject json) {
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            String name = entry.getKey();
            Object value = entry.getValue();
            IDataEntityProperty property = dataEntity.getDynamicObjectType().getProperty(name);
            Class<?> type = property == null ? null : property.getPropertyType();
            if (value instanceof JSONArray) {
                DynamicObjectCollection rows = dataEntity.get(name) instanceof DynamicObjectCollection
                    ? (DynamicObjectCollection) dataEntity.get(name)
                    : new DynamicObjectCollection(new DynamicObjectType(name), dataEntity);
                rows.clear();
                for (Object row : (JSONArray) value) {
                    if (row instanceof JSONObject) {
                        fill(rows.addNew(), (JSONObject) row);
                    }
                }
                dataEntity.set(name, rows);
            } else if (value instanceof JSONObject) {
                if (type != null && ILocaleString.class.isAssignableFrom(type)) {
                    LocaleString text = new LocaleString();
                    ((JSONObject) value).forEach((lang, v) -> text.put(lang, v == null ? null : String.valueOf(v)));
                    dataEntity.set(name, text);
                } else {
                    DynamicObject reference = new DynamicObject(new DynamicObjectType(name));
                    fill(reference, (JSONObject) value);
                    dataEntity.set(name, reference);
                }
            } else if (value instanceof Number && type != null && Date.class.isAssignableFrom(type)) {
                dataEntity.set(name, new Date(((Number) value).longValue()));
            } else if (value instanceof Number && (type == Long.class || type == long.class)) {
                dataEntity.set(name, ((Number) value).longValue());
            } else {
                dataEntity.set(name, value);
            }
        }
    }
}
