/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.operate.Operations;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;

/**
 * Entity types by number. Without designed metadata a type takes its properties from the columns of
 * its table (and "_l" table) and gains more as values are set; a column named as a reference to base
 * data in the name mappings ("entity.property.basedata=base entity") is a base data property. An
 * entry the mappings give a table is an entry property, its rows typed by that table's columns. A
 * table with a bill number column is a bill, one with number and name is base data.
 */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        if (entityNumber == null) {
            // no metadata for no entity: reported as the platform reports metadata it cannot find
            throw new KDBizException("entity metadata not found: null");
        }
        return TYPES.computeIfAbsent(entityNumber.toLowerCase(Locale.ROOT), EntityMetadataCache::build);
    }

    /** The stand-in identifies a type by its number. */
    public static MainEntityType getDataEntityTypeById(String entityId) {
        return getDataEntityType(entityId);
    }

    private static FieldProp fieldOf(String sqlType) {
        if (sqlType.contains("INT")) {
            return new LongProp();
        }
        if (sqlType.contains("TIMESTAMP") || sqlType.contains("DATE")) {
            return new DateTimeProp();
        }
        if (sqlType.contains("DECIMAL") || sqlType.contains("NUMERIC")) {
            return new DecimalProp();
        }
        return new TextProp();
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
        for (String suffix : new String[] {"", "_l"}) {
            for (Map.Entry<String, String> col : ORM.columns(table + suffix).entrySet()) {
                String column = col.getKey().toLowerCase(Locale.ROOT);
                if ("fpkid".equals(column) || "flocaleid".equals(column) || (!suffix.isEmpty() && "fid".equals(column))) {
                    continue;
                }
                String name = suffix.isEmpty() ? ORM.propertyOf(entityNumber, column) : ORM.langPropertyOf(entityNumber, column);
                String baseEntity = suffix.isEmpty() ? ORM.referenceOf(entityNumber, name) : null;
                if (baseEntity != null) {
                    BasedataProp ref = new BasedataProp();
                    ref.setName(name);
                    ref.setAlias(column);
                    ref.setBaseEntityId(baseEntity);
                    type.registerProperty(ref);
                    continue;
                }
                FieldProp p = suffix.isEmpty() ? fieldOf(col.getValue()) : new MuliLangTextProp();
                p.setName(name);
                p.setAlias(column);
                p.setPrimaryKey("fid".equals(column));
                type.registerSimpleProperty(p);
            }
        }
        for (String entry : ORM.entriesOf(entityNumber)) {
            // an entry the mapping gives a table: its rows take their properties from that table's columns
            EntryType rows = new EntryType(entry);
            String entryKey = entityNumber + "." + entry;
            for (Map.Entry<String, String> col : ORM.columns(ORM.tableOf(entryKey)).entrySet()) {
                String column = col.getKey().toLowerCase(Locale.ROOT);
                String field = column.endsWith("id") ? column.substring(1, column.length() - 2) : null;
                if (!"fid".equals(column) && !"fseq".equals(column) && (field == null || ORM.entryReferenceOf(entryKey, field) == null)) {
                    FieldProp p = "fentryid".equals(column) ? new LongProp() : fieldOf(col.getValue());
                    p.setName("fentryid".equals(column) ? "id" : ORM.propertyOf(entryKey, column));
                    p.setAlias(column);
                    p.setPrimaryKey("fentryid".equals(column));
                    rows.registerSimpleProperty(p);
                }
            }
            type.registerProperty(new EntryProp(entry, rows));
        }
        if (type.getProperty("id") == null) {
            LongProp pk = new LongProp("id");
            pk.setAlias("fid");
            pk.setPrimaryKey(true);
            type.registerSimpleProperty(pk);
        }
        return type;
    }

    /** The standard operations: key, Chinese and English name; bills have the first six, base data all. */
    private static final String[][] OPERATIONS = {{"save", "保存", "Save"}, {"submit", "提交", "Submit"},
        {"unsubmit", "撤销", "Unsubmit"}, {"audit", "审核", "Audit"}, {"unaudit", "反审核", "Unaudit"},
        {"delete", "删除", "Delete"}, {"enable", "启用", "Enable"}, {"disable", "禁用", "Disable"}};

    /**
     * The entity's operation with the key: "key", "type" (the same) and "name" (language to text),
     * or null if the entity has no such operation. Other entities than bills (or entities with a
     * bill status) and base data only save and delete.
     */
    public static Map<String, Object> getDataEntityOperate(String entityNumber, String operationKey) {
        MainEntityType type = getDataEntityType(entityNumber);
        boolean bill = type instanceof BillEntityType || type.getProperty("billstatus") != null;
        int count = type instanceof BasedataEntityType ? 8 : (bill ? 6 : 0);
        for (int i = 0; i < OPERATIONS.length; i++) {
            String[] op = OPERATIONS[i];
            boolean has = i < count || "save".equals(op[0]) || "delete".equals(op[0]);
            if (has && op[0].equalsIgnoreCase(operationKey)) {
                Map<String, Object> operate = new LinkedHashMap<>();
                operate.put("key", op[0]);
                operate.put("type", op[0]);
                Map<String, String> name = new LinkedHashMap<>();
                name.put("zh_CN", op[1]);
                name.put("en_US", op[2]);
                operate.put("name", name);
                return operate;
            }
        }
        return null;
    }

    /** All operations of the entity, each in the form getDataEntityOperate gives. */
    public static List<Map<String, Object>> getDataEntityOperates(String entityNumber) {
        List<Map<String, Object>> operates = new ArrayList<>();
        for (String[] op : OPERATIONS) {
            Map<String, Object> operate = getDataEntityOperate(entityNumber, op[0]);
            if (operate != null) {
                operates.add(operate);
            }
        }
        return operates;
    }

    public static Operations getDataEntityOperations(String entityNumber) {
        return new Operations(key(entityNumber, "save"), key(entityNumber, "submit"), key(entityNumber, "audit"));
    }

    private static String key(String entityNumber, String type) {
        Map<String, Object> operate = getDataEntityOperate(entityNumber, type);
        return operate == null ? null : (String) operate.get("key");
    }

    /**
     * The link set of the entity: the bill itself and each entry whose rows have a field
     * "<key>_sbillid" (the source bill of the row).
     */
    public static LinkSetElement getLinkSet(String entityNumber) {
        MainEntityType type = getDataEntityType(entityNumber);
        LinkSetElement linkSet = new LinkSetElement();
        if (type.findProperty(type.getName() + "_sbillid") != null) {
            linkSet.getItems().add(new LinkSetItemElement(type.getName()));
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType() != null
                    && ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType().getProperty(p.getName() + "_sbillid") != null) {
                linkSet.getItems().add(new LinkSetItemElement(p.getName()));
            }
        }
        return linkSet;
    }
}
