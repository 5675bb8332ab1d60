/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

/** Bills and their entry rows, found by entity key: the main entity's name or an entry's name. */
public class ExtendedDataEntitySet {
    private final Map<String, List<ExtendedDataEntity>> byKey = new LinkedHashMap<>();

    public void Parse(DynamicObject[] dataEntities, MainEntityType type) {
        for (int i = 0; i < dataEntities.length; i++) {
            byKey.computeIfAbsent(type.getName(), k -> new ArrayList<>()).add(new ExtendedDataEntity(dataEntities[i], i));
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof DynamicCollectionProperty) {
                    int row = 0;
                    for (DynamicObject entry : dataEntities[i].getDynamicObjectCollection(p.getName())) {
                        byKey.computeIfAbsent(p.getName(), k -> new ArrayList<>()).add(new ExtendedDataEntity(entry, row++));
                    }
                }
            }
        }
    }

    /** The objects under the key, or an empty array. */
    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        return byKey.getOrDefault(entityKey, new ArrayList<>()).toArray(new ExtendedDataEntity[0]);
    }
}
