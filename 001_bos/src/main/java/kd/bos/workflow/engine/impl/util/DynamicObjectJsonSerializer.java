package kd.bos.workflow.engine.impl.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.entity.EntityMetadataCache;

/**
 * A bill as JSON text (with its entries and referenced objects) and back, so that it can travel in
 * message parameters and page parameters.
 */
public class DynamicObjectJsonSerializer {

    private DynamicObjectJsonSerializer() {
    }

    public static String convertDynamicObjectToJson(DynamicObject dynamicObject) {
        DataEntitySerializerOption option = new DataEntitySerializerOption();
        option.setIncludeComplexProperty(true);
        return DataEntitySerializer.serializerToString(dynamicObject, option);
    }

    /** The bill of the entity the JSON text stands for. */
    public static DynamicObject parseDynamicObjectJson(String json, String entityNumber) {
        return (DynamicObject) DataEntitySerializer.deSerializerFromString(json,
                EntityMetadataCache.getDataEntityType(entityNumber));
    }
}
