/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.orm;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * Reads and writes entities on the tables of the embedded database. Entity "wf_x" is table
 * "t_wf_x", property "name" is column "fname"; other names are given in orm-mapping.properties on
 * the classpath (every copy of it) ("entity=table", "entity.property=column"). Multi-language texts also go to the
 * table's "_l" table (fpkid, fid, flocaleid, columns); "entity_l.property=column" names a text kept
 * only there, under a column name the main table also uses. A table or column a saved object needs
 * and the schema lacks is added. An entry collection is stored when the mapping names its table
 * ("entity.entry=t_..."): one row per entry (fentryid, fid of the owner, fseq, columns); an entry
 * field mapped to an entity ("entity.entry.field=bos_user") refers to it, kept as its id in column
 * "f" + field + "id" and read back as the referred object. A base data property of the entity's type
 * ("entity.property.basedata=base entity") is kept as its id too and loaded as the referred object;
 * a field or filter "property.x" reads x of the referred row. An entry kept as the rows of another
 * entity that name their owner in a field ("entity.entry=row entity.field") is read with its owner.
 */
public class ORM {
    private static final String MAPPING = "orm-mapping.properties";
    private static final DBRoute ROUTE = DBRoute.workflow;
    private static Properties mapping;
    private static final Map<String, Map<String, String>> COLUMNS = new ConcurrentHashMap<>();

    private final ORMHint hint = new ORMHint();

    public static ORM create() {
        return new ORM();
    }

    public ORMHint hint() {
        return hint;
    }

    private static synchronized Properties mapping() {
        if (mapping == null) {
            Properties p = new Properties();
            try {
                // every copy on the classpath: the main code's, and a test's for the bills it makes
                for (URL url : Collections.list(ORM.class.getClassLoader().getResources(MAPPING))) {
                    try (InputStream in = url.openStream()) {
                        p.load(in);
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            mapping = p;
        }
        return mapping;
    }

    public static String tableOf(String entity) {
        String e = entity.toLowerCase(Locale.ROOT);
        return mapping().getProperty(e, "t_" + e);
    }

    public static String columnOf(String entity, String property) {
        String p = property.trim().toLowerCase(Locale.ROOT);
        String mapped = mapping().getProperty(entity.toLowerCase(Locale.ROOT) + "_l." + p,
                mapping().getProperty(entity.toLowerCase(Locale.ROOT) + "." + p));
        if (mapped != null) {
            return mapped;
        }
        int dot = p.indexOf('.');
        if (dot > 0 && p.endsWith(".id")) {
            return columnOf(entity, p.substring(0, dot));
        }
        return "f" + (dot > 0 ? p.substring(p.lastIndexOf('.') + 1) : p);
    }

    /** The base data entity the property refers to ("entity.property.basedata=base entity"), or null. */
    public static String referenceOf(String entity, String property) {
        return mapping().getProperty(entity.toLowerCase(Locale.ROOT) + "." + property.trim().toLowerCase(Locale.ROOT) + ".basedata");
    }

    /** Whether the property is a text kept only in the "_l" table. */
    private static boolean langOnly(String entity, String property) {
        return mapping().containsKey(entity.toLowerCase(Locale.ROOT) + "_l." + property.trim().toLowerCase(Locale.ROOT));
    }

    /** The property of a column of the entity's "_l" table. */
    public static String langPropertyOf(String entity, String column) {
        String prefix = entity.toLowerCase(Locale.ROOT) + "_l.";
        for (String key : mapping().stringPropertyNames()) {
            if (key.startsWith(prefix) && mapping().getProperty(key).equalsIgnoreCase(column)) {
                return key.substring(prefix.length());
            }
        }
        return propertyOf(entity, column);
    }

    public static String propertyOf(String entity, String column) {
        String c = column.toLowerCase(Locale.ROOT);
        String prefix = entity.toLowerCase(Locale.ROOT) + ".";
        for (String key : mapping().stringPropertyNames()) {
            if (key.startsWith(prefix) && mapping().getProperty(key).equalsIgnoreCase(c)) {
                return key.substring(prefix.length());
            }
        }
        return c.startsWith("f") ? c.substring(1) : c;
    }

    /** The columns of a table (upper case name to SQL type), empty if there is no such table. */
    public static Map<String, String> columns(String table) {
        return COLUMNS.computeIfAbsent(table.toUpperCase(Locale.ROOT), t -> DB.query(ROUTE,
                "SELECT COLUMN_NAME, DATA_TYPE FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = ? ORDER BY ORDINAL_POSITION",
                new Object[] {t}, rs -> {
                    Map<String, String> cols = new LinkedHashMap<>();
                    while (rs.next()) {
                        cols.put(rs.getString(1), rs.getString(2));
                    }
                    return cols;
                }));
    }

    public DynamicObjectType getDataEntityType(String entity) {
        return EntityMetadataCache.getDataEntityType(entity);
    }

    public DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public long genLongId(String entity) {
        return DBServiceHelper.genGlobalLongId();
    }

    public String[] genStringIds(String entity, int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Long.toString(DBServiceHelper.genGlobalLongId());
        }
        return ids;
    }

    public boolean exists(String entity, Object pk) {
        return exists(entity, new QFilter[] {new QFilter("id", "=", pk)});
    }

    public boolean exists(String entity, QFilter[] filters) {
        try (DataSet ds = queryDataSet(entity, "id", filters, null, 1)) {
            return ds.hasNext();
        }
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds) {
        return toPlainDynamicObjectCollection(ds, 0, Integer.MAX_VALUE);
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds, int start, int limit) {
        DynamicObjectType type = new DynamicObjectType();
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        String[] names = ds.getRowMeta().getFieldNames();
        int index = 0;
        while (ds.hasNext()) {
            Row row = ds.next();
            if (index++ < start) {
                continue;
            }
            if (rows.size() >= limit) {
                break;
            }
            DynamicObject obj = new DynamicObject(type);
            for (int i = 0; i < names.length; i++) {
                obj.set(names[i], row.get(i));
            }
            rows.add(obj);
        }
        return rows;
    }

    /** A select on the entity's table (joined to its "_l" table for the current language where needed). */
    private final class Select {
        final String entity;
        final String table;
        final Map<String, String> main;
        final Map<String, String> lang;
        boolean joinLang;
        final String alias;
        final String langAlias;
        /** The base data read through its reference property (by that property), joined under its own aliases. */
        final Map<String, Select> refs = new LinkedHashMap<>();

        Select(String entity) {
            this(entity, "a", "l");
        }

        Select(String entity, String alias, String langAlias) {
            this.entity = entity;
            this.table = tableOf(entity);
            this.main = columns(table);
            this.lang = columns(table + "_l");
            this.alias = alias;
            this.langAlias = langAlias;
        }

        String column(String property) {
            String p = property.trim().toLowerCase(Locale.ROOT);
            int dot = p.indexOf('.');
            String base = dot > 0 && !p.endsWith(".id") ? referenceOf(entity, p.substring(0, dot)) : null;
            if (base != null) {
                // a property of the referred base data is read from its row, as the platform follows the reference
                String a = alias + "_" + (refs.size() + 1);
                return refs.computeIfAbsent(p.substring(0, dot), k -> new Select(base, a, a + "l")).column(p.substring(dot + 1));
            }
            String col = columnOf(entity, property);
            String up = col.toUpperCase(Locale.ROOT);
            if ((!main.containsKey(up) || langOnly(entity, property)) && lang.containsKey(up)) {
                joinLang = true;
                return langAlias + "." + col;
            }
            // a property never stored has no column yet: it reads as null
            return main.containsKey(up) ? alias + "." + col : "NULL";
        }

        /** The joins of the "_l" table and of the referred base data read, their parameters added in order. */
        void joins(StringBuilder sql, List<Object> params) {
            if (joinLang) {
                sql.append(" LEFT JOIN ").append(table).append("_l ").append(langAlias).append(" ON ").append(langAlias).append(".fid = ")
                        .append(alias).append(".fid AND ").append(langAlias).append(".flocaleid = ?");
                params.add(hint.getLang().name());
            }
            for (Map.Entry<String, Select> ref : refs.entrySet()) {
                if (!ref.getValue().main.isEmpty()) {
                    sql.append(" LEFT JOIN ").append(ref.getValue().table).append(' ').append(ref.getValue().alias)
                            .append(" ON ").append(ref.getValue().alias).append(".fid = ").append(column(ref.getKey()));
                    ref.getValue().joins(sql, params);
                }
            }
        }

        String sql(String selectList, QFilter[] filters, String orderBy, int top, List<Object> params) {
            List<Object> where = new ArrayList<>();
            StringBuilder w = new StringBuilder();
            if (filters != null) {
                for (QFilter f : filters) {
                    if (f != null) {
                        w.append(w.length() == 0 ? " WHERE " : " AND ").append(f.toSql(this::column, where));
                    }
                }
            }
            StringBuilder o = new StringBuilder();
            if (orderBy != null && !orderBy.trim().isEmpty()) {
                for (String part : orderBy.split(",")) {
                    String[] words = part.trim().split("\\s+");
                    o.append(o.length() == 0 ? " ORDER BY " : ", ").append(column(words[0]));
                    if (words.length > 1) {
                        o.append(' ').append(words[1]);
                    }
                }
            }
            StringBuilder sql = new StringBuilder("SELECT ").append(selectList).append(" FROM ").append(table).append(" a");
            joins(sql, params);
            params.addAll(where);
            sql.append(w).append(o);
            if (top > 0 && top < Integer.MAX_VALUE) {
                sql.append(" LIMIT ").append(top);
            }
            return sql.toString();
        }
    }

    /** Rows of the entity with the given fields ("a,b", "a as x"; all columns for "*" or none). */
    public DataSet queryDataSet(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        Select s = new Select(entity);
        if (s.main.isEmpty()) {
            // nothing of the entity was ever stored
            List<String> names = new ArrayList<>();
            for (String field : fields == null ? new String[0] : fields.split(",")) {
                String[] parts = field.trim().split("(?i)\\s+as\\s+");
                if (!parts[0].isEmpty() && !"*".equals(parts[0])) {
                    names.add(parts.length > 1 ? parts[1].trim() : parts[0]);
                }
            }
            Field[] meta = new Field[names.size()];
            for (int i = 0; i < meta.length; i++) {
                meta[i] = new Field(names.get(i), names.get(i));
            }
            return new DataSet(new RowMeta(meta), new ArrayList<>());
        }
        StringBuilder list = new StringBuilder();
        if (fields == null || fields.trim().isEmpty() || "*".equals(fields.trim())) {
            for (String col : s.main.keySet()) {
                list.append(list.length() == 0 ? "" : ", ").append("a.").append(col).append(" AS \"")
                        .append(propertyOf(entity, col)).append('"');
            }
        } else {
            for (String field : fields.split(",")) {
                String f = field.trim();
                if (f.isEmpty()) {
                    continue;
                }
                String[] parts = f.split("(?i)\\s+as\\s+");
                String name = parts.length > 1 ? parts[1].trim() : parts[0];
                list.append(list.length() == 0 ? "" : ", ").append(s.column(parts[0])).append(" AS \"").append(name).append('"');
            }
        }
        List<Object> params = new ArrayList<>();
        String sql = s.sql(list.toString(), filters, orderBy, top, params);
        return DB.queryDataSet(entity, ROUTE, sql, params.toArray());
    }

    /** The entity's rows that pass the filters, with the fields; the algorithm key only names the query. */
    public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters) {
        return queryDataSet(entity, fields, filters, null, -1);
    }

    public DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null, -1);
    }

    public DynamicObjectCollection query(String entity, QFilter[] filters) {
        return query(entity, "*", filters);
    }

    public DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The rows as the entity's type reads them: a multi-language text (kept in the "_l" table) as a locale string. */
    public DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        try (DataSet ds = queryDataSet(entity, fields, filters, orderBy, top)) {
            DynamicObjectCollection rows = toPlainDynamicObjectCollection(ds);
            Map<String, String> lang = columns(tableOf(entity) + "_l");
            for (DynamicObject row : rows) {
                for (String name : ds.getRowMeta().getFieldNames()) {
                    if (row.get(name) instanceof String && name.indexOf('.') < 0 && lang.containsKey(columnOf(entity, name).toUpperCase(Locale.ROOT))) {
                        row.set(name, new OrmLocaleValue(row.getString(name)));
                    }
                }
            }
            return rows;
        }
    }

    /** Whole objects of the entity, multi-language texts with all their languages. */
    public DynamicObject[] load(String entity, QFilter[] filters, String orderBy, int top) {
        Select s = new Select(entity);
        if (s.main.isEmpty()) {
            return new DynamicObject[0];
        }
        List<Object> params = new ArrayList<>();
        String sql = s.sql("a.*", filters, orderBy, top, params);
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        try (DataSet ds = DB.queryDataSet(entity, ROUTE, sql, params.toArray())) {
            String[] cols = ds.getRowMeta().getFieldNames();
            for (Row row : ds) {
                DynamicObject obj = new DynamicObject(type);
                for (int i = 0; i < cols.length; i++) {
                    // a property is read from the column it is stored in, not from another that shares its name
                    String property = propertyOf(entity, cols[i]);
                    if (columnOf(entity, property).equalsIgnoreCase(cols[i])) {
                        // a base data reference is read as the referred object, as the platform loads it
                        IDataEntityProperty p = type.getProperty(property);
                        Object v = row.get(i);
                        obj.set(property, p instanceof BasedataProp && ((BasedataProp) p).getBaseEntityId() != null && v != null
                                ? referred(((BasedataProp) p).getBaseEntityId(), v) : v);
                    }
                }
                obj.getDataEntityState().setFromDatabase(true);
                obj.getDataEntityState().setDirty(false);
                byId.put(obj.getPkValue(), obj);
            }
        }
        if (!s.lang.isEmpty() && !byId.isEmpty()) {
            readTexts(entity, s, byId);
        }
        for (String entry : entriesOf(entity)) {
            readEntries(entity + "." + entry, entry, byId);
        }
        readRowEntries(entity, byId);
        return byId.values().toArray(new DynamicObject[0]);
    }

    /**
     * The entries kept as the rows of another entity that name their owner in a field
     * ("entity.entry=row entity.field"): each object gets them, an empty entry where none is stored.
     */
    private void readRowEntries(String entity, Map<Object, DynamicObject> byId) {
        String prefix = entity.toLowerCase(Locale.ROOT) + ".";
        for (String key : mapping().stringPropertyNames()) {
            String[] rows = mapping().getProperty(key).split("\\.");
            if (!key.startsWith(prefix) || key.indexOf('.', prefix.length()) >= 0 || rows.length != 2 || byId.isEmpty()) {
                continue;
            }
            String entry = key.substring(prefix.length());
            byId.values().forEach(obj -> obj.getDynamicObjectCollection(entry));
            for (DynamicObject row : load(rows[0], new QFilter[] {new QFilter(rows[1], "in", new ArrayList<>(byId.keySet()))}, null, -1)) {
                DynamicObject owner = byId.get(row.get(rows[1]));
                if (owner != null) {
                    owner.getDynamicObjectCollection(entry).add(row);
                }
            }
        }
    }

    /** The entry collections of the entity that the mapping gives a table. */
    public static List<String> entriesOf(String entity) {
        List<String> entries = new ArrayList<>();
        String prefix = entity.toLowerCase(Locale.ROOT) + ".";
        for (String key : mapping().stringPropertyNames()) {
            String rest = key.substring(Math.min(prefix.length(), key.length()));
            if (key.startsWith(prefix) && rest.indexOf('.') < 0 && mapping().getProperty(key).startsWith("t_")) {
                entries.add(rest);
            }
        }
        return entries;
    }

    /** The entity an entry field refers to, or null for a plain field. */
    public static String entryReferenceOf(String entryKey, String field) {
        String value = mapping().getProperty(entryKey.toLowerCase(Locale.ROOT) + "." + field.toLowerCase(Locale.ROOT));
        return value == null || value.startsWith("f") || value.startsWith("t_") ? null : value;
    }

    private static String entryColumnOf(String entryKey, String field) {
        String f = field.toLowerCase(Locale.ROOT);
        String ref = f.endsWith("_id") ? f.substring(0, f.length() - 3) : f;
        return entryReferenceOf(entryKey, ref) != null ? "f" + ref + "id" : columnOf(entryKey, f);
    }

    private void readEntries(String entryKey, String entry, Map<Object, DynamicObject> byId) {
        String table = mapping().getProperty(entryKey.toLowerCase(Locale.ROOT));
        if (byId.isEmpty() || columns(table).isEmpty()) {
            return;
        }
        StringBuilder in = new StringBuilder();
        for (int i = 0; i < byId.size(); i++) {
            in.append(i == 0 ? "?" : ",?");
        }
        String sql = "SELECT * FROM " + table + " WHERE fid IN (" + in + ") ORDER BY fseq";
        try (DataSet ds = DB.queryDataSet(entryKey, ROUTE, sql, byId.keySet().toArray())) {
            String[] cols = ds.getRowMeta().getFieldNames();
            for (Row row : ds) {
                DynamicObjectCollection rows = byId.get(row.get("fid")).getDynamicObjectCollection(entry);
                DynamicObject obj = new DynamicObject(rows.getDynamicObjectType());
                for (int i = 0; i < cols.length; i++) {
                    String col = cols[i].toLowerCase(Locale.ROOT);
                    Object v = row.get(i);
                    String field = col.endsWith("id") ? col.substring(1, col.length() - 2) : null;
                    if ("fentryid".equals(col)) {
                        obj.set("id", v);
                    } else if (field != null && entryReferenceOf(entryKey, field) != null) {
                        obj.set(field, v == null ? null : referred(entryReferenceOf(entryKey, field), v));
                    } else if (!"fid".equals(col)) {
                        obj.set("fseq".equals(col) ? "seq" : propertyOf(entryKey, col), v);
                    }
                }
                obj.getDataEntityState().setFromDatabase(true);
                obj.getDataEntityState().setDirty(false);
                rows.add(obj);
            }
        }
    }

    /** The stored object the id refers to; an object holding only the id when there is none. */
    private DynamicObject referred(String entity, Object id) {
        DynamicObject[] found = columns(tableOf(entity)).isEmpty() ? new DynamicObject[0]
                : load(entity, new QFilter[] {new QFilter("id", "=", id)}, null, 1);
        if (found.length > 0) {
            return found[0];
        }
        DynamicObject ref = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        ref.set("id", id);
        return ref;
    }

    private void readTexts(String entity, Select s, Map<Object, DynamicObject> byId) {
        StringBuilder in = new StringBuilder();
        for (int i = 0; i < byId.size(); i++) {
            in.append(i == 0 ? "?" : ",?");
        }
        String sql = "SELECT * FROM " + s.table + "_l WHERE fid IN (" + in + ")";
        try (DataSet ds = DB.queryDataSet(entity, ROUTE, sql, byId.keySet().toArray())) {
            String[] cols = ds.getRowMeta().getFieldNames();
            for (Row row : ds) {
                DynamicObject obj = byId.get(row.get("fid"));
                String locale = row.getString("flocaleid");
                for (int i = 0; i < cols.length; i++) {
                    if (obj == null || Arrays.asList("fpkid", "fid", "flocaleid").contains(cols[i])) {
                        continue;
                    }
                    // an empty text leaves the value of the main table's column of the same name
                    if (row.get(i) == null && s.main.containsKey(cols[i].toUpperCase(Locale.ROOT))) {
                        continue;
                    }
                    String prop = langPropertyOf(entity, cols[i]);
                    Object current = obj.get(prop);
                    OrmLocaleValue text = current instanceof OrmLocaleValue ? (OrmLocaleValue) current : new OrmLocaleValue();
                    text.put(locale, row.getString(i));
                    obj.set(prop, text);
                }
            }
        }
    }

    /** Inserts new objects (giving them ids) and updates stored ones; returns their ids. */
    public Object[] save(DynamicObject[] objs) {
        Object[] ids = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            ids[i] = save(objs[i]);
        }
        return ids;
    }

    private Object save(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        String table = tableOf(entity);
        Map<String, Object> values = new LinkedHashMap<>();
        Map<String, ILocaleString> texts = new LinkedHashMap<>();
        for (IDataEntityProperty p : new ArrayList<>(obj.getDataEntityType().getProperties())) {
            if (p instanceof DynamicCollectionProperty || "id".equalsIgnoreCase(p.getName())) {
                continue;
            }
            Object v = obj.get(p.getName());
            if (v instanceof DynamicObjectCollection) {
                continue;
            }
            String col = columnOf(entity, p.getName());
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
            String up = col.toUpperCase(Locale.ROOT);
            boolean textOnly = (!columns(table).containsKey(up) || langOnly(entity, p.getName())) && columns(table + "_l").containsKey(up);
            if (v instanceof ILocaleString || textOnly) {
                // a row of the current language is written even for an empty text, as the platform writes it
                texts.put(col, v instanceof ILocaleString ? (ILocaleString) v : new LocaleString(v == null ? null : v.toString()));
                if (textOnly || !columns(table).containsKey(up)) {
                    continue;
                }
            }
            values.put(col, v);
        }
        ensureTable(table, "BIGINT");
        for (Map.Entry<String, Object> e : values.entrySet()) {
            ensureColumn(table, e.getKey(), e.getValue());
        }
        Object pk = obj.getPkValue();
        boolean stringKey = columns(table).getOrDefault("FID", "BIGINT").contains("CHAR");
        if (pk == null || "".equals(pk) || (pk instanceof Number && ((Number) pk).longValue() == 0L)) {
            long id = DBServiceHelper.genGlobalLongId();
            pk = stringKey ? Long.toString(id) : (Object) id;
            obj.set("id", pk);
        } else if (stringKey && pk instanceof Number) {
            // a text key holds a number given as its id as that number's text
            pk = pk.toString();
            obj.set("id", pk);
        }
        boolean stored = Boolean.TRUE.equals(DB.query(ROUTE, "SELECT 1 FROM " + table + " WHERE fid = ?",
                new Object[] {pk}, ResultSet::next));
        List<Object> params = new ArrayList<>(values.values());
        StringBuilder sql = new StringBuilder();
        if (stored) {
            if (!values.isEmpty()) {
                sql.append("UPDATE ").append(table).append(" SET ");
                int i = 0;
                for (String col : values.keySet()) {
                    // a property left unset keeps its column's default, as it does in a new row
                    sql.append(i++ == 0 ? "" : ", ").append(col).append(values.get(col) == null ? " = DEFAULT" : " = ?");
                }
                params.removeIf(Objects::isNull);
                sql.append(" WHERE fid = ?");
                params.add(pk);
                DB.execute(ROUTE, sql.toString(), params.toArray());
            }
        } else {
            sql.append("INSERT INTO ").append(table).append(" (fid");
            StringBuilder marks = new StringBuilder("?");
            // a property left unset takes its column's default, as a new row does on the platform
            values.values().removeIf(Objects::isNull);
            params = new ArrayList<>(values.values());
            for (String col : values.keySet()) {
                sql.append(", ").append(col);
                marks.append(", ?");
            }
            sql.append(") VALUES (").append(marks).append(')');
            params.add(0, pk);
            DB.execute(ROUTE, sql.toString(), params.toArray());
        }
        if (!texts.isEmpty()) {
            saveTexts(table + "_l", pk, texts);
        }
        for (String entry : entriesOf(entity)) {
            if (obj.containsProperty(entry)) {
                saveEntries(entity + "." + entry, pk, obj.getDynamicObjectCollection(entry));
            }
        }
        obj.getDataEntityState().setFromDatabase(true);
        obj.getDataEntityState().setDirty(false);
        return pk;
    }

    /** The owner's entry rows are written anew, in their order. */
    private void saveEntries(String entryKey, Object pk, DynamicObjectCollection rows) {
        String table = mapping().getProperty(entryKey.toLowerCase(Locale.ROOT));
        if (columns(table).isEmpty()) {
            DB.execute(ROUTE, "CREATE TABLE IF NOT EXISTS " + table + " (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT)");
            COLUMNS.remove(table.toUpperCase(Locale.ROOT));
        }
        DB.execute(ROUTE, "DELETE FROM " + table + " WHERE fid = ?", new Object[] {pk});
        int seq = 0;
        for (DynamicObject row : rows) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (IDataEntityProperty p : new ArrayList<>(row.getDataEntityType().getProperties())) {
                String name = p.getName().toLowerCase(Locale.ROOT);
                Object v = row.get(p.getName());
                if ("id".equals(name) || "seq".equals(name) || v instanceof DynamicObjectCollection) {
                    continue;
                }
                v = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue()
                        : v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v;
                String col = entryColumnOf(entryKey, name);
                if (v != null || !values.containsKey(col)) {
                    values.put(col, v);
                }
            }
            Object entryId = row.get("id");
            if (entryId == null || (entryId instanceof Number && ((Number) entryId).longValue() == 0L)) {
                entryId = DBServiceHelper.genGlobalLongId();
                row.set("id", entryId);
            }
            values.values().removeIf(Objects::isNull);
            StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (fentryid, fid, fseq");
            List<Object> params = new ArrayList<>(Arrays.asList(entryId, pk, ++seq));
            for (Map.Entry<String, Object> e : values.entrySet()) {
                ensureColumn(table, e.getKey(), e.getValue());
                sql.append(", ").append(e.getKey());
                params.add(e.getValue());
            }
            sql.append(") VALUES (?, ?, ?").append(", ?".repeat(values.size())).append(')');
            DB.execute(ROUTE, sql.toString(), params.toArray());
            row.getDataEntityState().setFromDatabase(true);
            row.getDataEntityState().setDirty(false);
        }
    }

    private void saveTexts(String table, Object pk, Map<String, ILocaleString> texts) {
        ensureTable(table, "VARCHAR(36)");
        ensureColumn(table, "fid", pk);
        ensureColumn(table, "flocaleid", "");
        Set<String> locales = new LinkedHashSet<>();
        for (Map.Entry<String, ILocaleString> e : texts.entrySet()) {
            ensureColumn(table, e.getKey(), "");
            locales.addAll(e.getValue().keySet());
        }
        DB.execute(ROUTE, "DELETE FROM " + table + " WHERE fid = ?", new Object[] {pk});
        for (String locale : locales) {
            List<Object> params = new ArrayList<>(Arrays.asList(UUID.randomUUID().toString(), pk, locale));
            StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (fpkid, fid, flocaleid");
            for (Map.Entry<String, ILocaleString> e : texts.entrySet()) {
                sql.append(", ").append(e.getKey());
                params.add(e.getValue().get(locale));
            }
            sql.append(") VALUES (?, ?, ?").append(", ?".repeat(texts.size())).append(')');
            DB.execute(ROUTE, sql.toString(), params.toArray());
        }
    }

    private static void ensureTable(String table, String keyType) {
        if (columns(table).isEmpty()) {
            String key = keyType.startsWith("VARCHAR") ? "fpkid" : "fid";
            DB.execute(ROUTE, "CREATE TABLE IF NOT EXISTS " + table + " (" + key + " " + keyType + " PRIMARY KEY)");
            COLUMNS.remove(table.toUpperCase(Locale.ROOT));
        }
    }

    private static void ensureColumn(String table, String column, Object sample) {
        if (columns(table).containsKey(column.toUpperCase(Locale.ROOT))) {
            return;
        }
        String type;
        if (sample instanceof Long || sample instanceof Integer || sample instanceof Short) {
            type = "BIGINT";
        } else if (sample instanceof BigDecimal || sample instanceof Double || sample instanceof Float) {
            type = "DECIMAL(23,10)";
        } else if (sample instanceof Date) {
            type = "TIMESTAMP";
        } else if (sample instanceof Boolean) {
            type = "CHAR(1)";
        } else {
            type = "VARCHAR";
        }
        DB.execute(ROUTE, "ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + column + " " + type);
        COLUMNS.remove(table.toUpperCase(Locale.ROOT));
    }

    /** Deletes the entity's rows that pass the filters (and their texts); returns how many. */
    public int delete(String entity, QFilter[] filters) {
        Select s = new Select(entity);
        if (s.main.isEmpty()) {
            return 0;
        }
        // the rows of an entry table are keyed by their entry id
        String key = s.main.containsKey("FENTRYID") ? "fentryid" : "fid";
        List<Object> params = new ArrayList<>();
        String select = s.sql("a." + key, filters, null, 0, params);
        List<Object> ids = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet(entity, ROUTE, select, params.toArray())) {
            for (Row row : ds) {
                ids.add(row.get(0));
            }
        }
        for (Object id : ids) {
            DB.execute(ROUTE, "DELETE FROM " + s.table + " WHERE " + key + " = ?", new Object[] {id});
            if (!s.lang.isEmpty()) {
                DB.execute(ROUTE, "DELETE FROM " + s.table + "_l WHERE fid = ?", new Object[] {id});
            }
            for (String entry : entriesOf(entity)) {
                String entryTable = mapping().getProperty(entity.toLowerCase(Locale.ROOT) + "." + entry);
                if (!columns(entryTable).isEmpty()) {
                    DB.execute(ROUTE, "DELETE FROM " + entryTable + " WHERE fid = ?", new Object[] {id});
                }
            }
        }
        return ids.size();
    }
}
