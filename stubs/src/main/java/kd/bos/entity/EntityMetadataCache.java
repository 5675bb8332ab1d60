/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.orm.ORM;

/**
 * Entity types by number. Without designed metadata a type takes its properties from the columns of
 * its table (and "_l" table) and gains more as values are set. A table with a bill number column
 * is a bill, one with number and name is base data.
 */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        return TYPES.computeIfAbsent(entityNumber.toLowerCase(Locale.ROOT), EntityMetadataCache::build);
    }

    /** The stand-in identifies a type by its number. */
    public static MainEntityType getDataEntityTypeById(String entityId) {
        return getDataEntityType(entityId);
    }

    private static MainEntityType build(String entityNumber) {
        String table = ORM.tableOf(entityNumber);
        Map<String, String> columns = ORM.columns(table);
        MainEntityType type;
        if (columns.containsKey("FBILLNO")) {
            BillEntityType bill = new BillEntityType(entityNumber);
            bill.setBillType(columns.containsKey("FBILLTYPE") ? "billtype" : null);
            type = bill;
        } else if (columns.containsKey("FNUMBER") && (columns.containsKey("FNAME") || !ORM.columns(table + "_l").isEmpty())) {
            type = new BasedataEntityType(entityNumber);
        } else {
            type = new MainEntityType(entityNumber);
        }
        type.setAlias(table);
        type.getPrimaryKey();
        for (String suffix : new String[] {"", "_l"}) {
            for (String col : ORM.columns(table + suffix).keySet()) {
                String name = ORM.propertyOf(entityNumber, col);
                if (!"fpkid".equalsIgnoreCase(col) && !"flocaleid".equalsIgnoreCase(col)) {
                    DynamicSimpleProperty p = new DynamicSimpleProperty(name, Object.class, null);
                    p.setAlias(col.toLowerCase(Locale.ROOT));
                    type.registerSimpleProperty(p);
                }
            }
        }
        return type;
    }
}
