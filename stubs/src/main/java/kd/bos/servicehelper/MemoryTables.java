/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * The rows the data helpers share, kept per entity name.
 */
public final class MemoryTables {

    private static final Map<String, List<DynamicObject>> TABLES = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000L);

    private MemoryTables() {
    }

    public static synchronized void save(DynamicObject obj) {
        if (obj.getLong("id") == 0L) {
            obj.set("id", IDS.incrementAndGet());
        }
        List<DynamicObject> rows = TABLES.computeIfAbsent(obj.getTypeName(), k -> new ArrayList<>());
        rows.removeIf(r -> r.getLong("id") == obj.getLong("id"));
        rows.add(obj);
    }

    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> ret = new ArrayList<>();
        for (DynamicObject row : TABLES.getOrDefault(entity, new ArrayList<>())) {
            if (matches(row, filters)) {
                ret.add(row);
            }
        }
        return ret;
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<DynamicObject> rows = find(entity, filters);
        TABLES.getOrDefault(entity, new ArrayList<>()).removeAll(rows);
        return rows.size();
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
        boolean ret = test(row, f);
        for (QFilter.QFilterNest nest : f.getNests(false)) {
            boolean other = matches(row, nest.getFilter());
            ret = nest.isAnd() ? ret && other : ret || other;
        }
        return ret;
    }

    @SuppressWarnings("unchecked")
    private static boolean test(DynamicObject row, QFilter f) {
        Object v = row.get(f.getProperty());
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).get("id");
        }
        String cp = f.getCP().trim().toLowerCase();
        Object want = f.getValue();
        switch (cp) {
            case "is null":
                return v == null;
            case "is not null":
                return v != null;
            case "in":
            case "not in":
                Collection<Object> values = want instanceof Collection ? (Collection<Object>) want
                        : want instanceof Object[] ? java.util.Arrays.asList((Object[]) want) : java.util.Collections.singleton(want);
                boolean in = false;
                for (Object w : values) {
                    in |= compare(v, w) == 0;
                }
                return "in".equals(cp) == in;
            case "like":
                return v != null && v.toString().matches(want.toString().replace("%", ".*").replace("_", "."));
            case "!=":
            case "<>":
                return compare(v, want) != 0;
            case ">":
                return compare(v, want) > 0;
            case ">=":
                return compare(v, want) >= 0;
            case "<":
                return compare(v, want) < 0;
            case "<=":
                return compare(v, want) <= 0;
            default:
                return compare(v, want) == 0;
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }
}
