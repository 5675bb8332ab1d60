/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.dataentity.serialization;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Writes data entities as JSON and reads them back into an object of the given type. */
public class DataEntitySerializer {
    private DataEntitySerializer() {
    }

    public static String serializerToString(Object dataEntity, DataEntitySerializerOption option) {
        if (dataEntity instanceof DynamicObject) {
            DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(((DynamicObject) dataEntity).getDynamicObjectType());
            DcJsonSerializer serializer = new DcJsonSerializer(binder);
            serializer.setReferencesByPk(option == null || !option.isIncludeComplexProperty());
            return serializer.serializeToString(dataEntity, null);
        }
        return JSON.toJSONString(dataEntity);
    }

    public static Object deSerializerFromString(String content, IDataEntityType type) {
        if (type instanceof DataEntityType) {
            return JSON.parseObject(content, ((DataEntityType) type).getJavaType());
        }
        DynamicObject obj = new DynamicObject((DynamicObjectType) type);
        for (Map.Entry<String, Object> e : JSON.parseObject(content).entrySet()) {
            // Nested maps and lists in the text are skipped in this stub, so only plain values
            // come back, unlike the platform serializer, which rebuilds them.
            if (obj.getDataEntityType().getProperty(e.getKey()) != null && !(e.getValue() instanceof Map)
                    && !(e.getValue() instanceof java.util.List)) {
                obj.set(e.getKey(), e.getValue());
            }
        }
        return obj;
    }
}
