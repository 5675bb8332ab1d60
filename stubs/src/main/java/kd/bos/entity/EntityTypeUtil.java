/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Finds properties of entity types, also inside entries ("entry.field" or a field of any entry). */
public class EntityTypeUtil {
    private EntityTypeUtil() {
    }

    public static IDataEntityProperty getDataEntityProperty(String fieldName, DynamicObjectType type) {
        int dot = fieldName.indexOf('.');
        if (dot > 0) {
            IDataEntityProperty head = type.getProperty(fieldName.substring(0, dot));
            if (head instanceof DynamicCollectionProperty) {
                return getDataEntityProperty(fieldName.substring(dot + 1),
                        ((DynamicCollectionProperty) head).getDynamicCollectionItemPropertyType());
            }
            return null;
        }
        IDataEntityProperty p = type.getProperty(fieldName);
        if (p != null) {
            return p;
        }
        for (IDataEntityProperty q : type.getProperties()) {
            if (q instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) q).getDynamicCollectionItemPropertyType() != null) {
                IDataEntityProperty found = getDataEntityProperty(fieldName, ((DynamicCollectionProperty) q).getDynamicCollectionItemPropertyType());
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
