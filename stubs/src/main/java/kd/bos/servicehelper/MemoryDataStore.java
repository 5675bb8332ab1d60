/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** The rows of every entity, kept in memory and shared by the data helpers. */
public final class MemoryDataStore {
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 10);

    private MemoryDataStore() {
    }

    private static Map<Long, DynamicObject> table(String entityName) {
        return TABLES.computeIfAbsent(entityName.toLowerCase(), k -> java.util.Collections.synchronizedMap(new LinkedHashMap<>()));
    }

    public static void save(DynamicObject obj) {
        long id = obj.getLong("id");
        if (id == 0L) {
            id = IDS.incrementAndGet();
            obj.set("id", id);
        }
        DynamicObject copy = copy(obj);
        table(obj.getEntityName()).put(id, copy);
    }

    public static List<DynamicObject> select(String entityName, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> rows = new ArrayList<>();
        synchronized (table(entityName)) {
            for (DynamicObject row : table(entityName).values()) {
                if (matches(row, filters)) {
                    rows.add(copy(row));
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> cmp = null;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                String field = words[0];
                Comparator<DynamicObject> c = (a, b) -> compare(a.get(field), b.get(field));
                if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                    c = c.reversed();
                }
                cmp = cmp == null ? c : cmp.thenComparing(c);
            }
            rows.sort(cmp);
        }
        if (top >= 0 && rows.size() > top) {
            return new ArrayList<>(rows.subList(0, top));
        }
        return rows;
    }

    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        synchronized (table(entityName)) {
            for (java.util.Iterator<DynamicObject> it = table(entityName).values().iterator(); it.hasNext();) {
                if (matches(it.next(), filters)) {
                    it.remove();
                    count++;
                }
            }
        }
        return count;
    }

    private static DynamicObject copy(DynamicObject obj) {
        DynamicObject copy = new DynamicObject(obj.getEntityName());
        copy.getValues().putAll(obj.getValues());
        return copy;
    }

    private static boolean matches(DynamicObject row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !matches(row, f)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean matches(DynamicObject row, QFilter f) {
        boolean ok = test(row, f);
        for (QFilter and : f.getAnds()) {
            ok = ok && matches(row, and);
        }
        for (QFilter or : f.getOrs()) {
            ok = ok || matches(row, or);
        }
        return ok;
    }

    private static boolean test(DynamicObject row, QFilter f) {
        Object v = row.get(f.getProperty());
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        String cp = f.getCP().trim().toLowerCase();
        switch (cp) {
            case "is null":
                return v == null;
            case "is not null":
                return v != null;
            case "in":
            case "not in":
                boolean found = false;
                for (Object item : (Collection<?>) QFilter.asCollection(f.getValue())) {
                    found = found || compare(v, item) == 0;
                }
                return "in".equals(cp) == found;
            case "like":
                String pattern = String.valueOf(f.getValue()).replace("%", ".*").replace("_", ".");
                return v != null && v.toString().matches(pattern);
            default:
                int c = compare(v, f.getValue());
                switch (cp) {
                    case "=":
                        return c == 0;
                    case "!=":
                    case "<>":
                        return c != 0;
                    case "<":
                        return c < 0;
                    case "<=":
                        return c <= 0;
                    case ">":
                        return c > 0;
                    case ">=":
                        return c >= 0;
                    default:
                        throw new IllegalArgumentException("compare type not supported: " + cp);
                }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Number || b instanceof Number || a.getClass() != b.getClass() || !(a instanceof Comparable)) {
            return a.toString().compareTo(b.toString());
        }
        return ((Comparable) a).compareTo(b);
    }
}
