/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Writes data objects as JSON: each property by name, references and entries nested. */
public class DcJsonSerializer {
    private final DynamicObjectSerializationBinder binder;
    private boolean referencesByPk;

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.binder = binder;
    }

    /** Writes a referenced object as its key only. */
    void setReferencesByPk(boolean referencesByPk) {
        this.referencesByPk = referencesByPk;
    }

    public String serializeToString(Object dataEntity, Object baseEntity) {
        return JSON.toJSONString(toMap((DynamicObject) dataEntity));
    }

    private Map<String, Object> toMap(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (binder.isOnlyDbProperty() && p.isDbIgnore()) {
                continue;
            }
            Object value = obj.get(p.getName());
            if (value instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(toMap(row));
                }
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = referencesByPk ? ((DynamicObject) value).getPkValue() : toMap((DynamicObject) value);
            }
            if (value != null || binder.isSerializeDefaultValue()) {
                map.put(p.getName(), value);
            }
        }
        return map;
    }
}
