/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.cache;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** An in-memory cache region: plain keys, keys grouped under a type, and sets; entries may expire. */
public class DistributeSessionlessCache {
    private static final class Entry {
        final Object value;
        final long expireAt;

        Entry(Object value, int timeoutSeconds) {
            this.value = value;
            this.expireAt = timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : Long.MAX_VALUE;
        }
    }

    private final Map<String, Entry> values = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Entry>> types = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> sets = new ConcurrentHashMap<>();
    private final Map<String, List<String>> lists = new ConcurrentHashMap<>();

    private static Object live(Entry e) {
        return e == null || e.expireAt < System.currentTimeMillis() ? null : e.value;
    }

    public void put(String key, Object value) {
        put(key, value, 0);
    }

    public void put(String key, Object value, int timeoutSeconds) {
        values.put(key, new Entry(value, timeoutSeconds));
    }

    public void put(String type, String key, Object value) {
        put(type, key, value, 0);
    }

    public void put(String type, String key, Object value, int timeoutSeconds) {
        types.computeIfAbsent(type, t -> new ConcurrentHashMap<>()).put(key, new Entry(value, timeoutSeconds));
    }

    public void put(String type, Map<String, ?> entries) {
        for (Map.Entry<String, ?> e : entries.entrySet()) {
            put(type, e.getKey(), e.getValue(), 0);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) live(values.get(key));
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String type, String key) {
        Map<String, Entry> m = types.get(type);
        return m == null ? null : (T) live(m.get(key));
    }

    /** The values of the given keys of a type, in the keys' order (null where absent). */
    public <T> List<T> get(String type, String[] keys) {
        List<T> list = new java.util.ArrayList<>();
        for (String key : keys) {
            list.add(get(type, key));
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    public <T> Map<String, T> getAll(String type) {
        Map<String, T> all = new HashMap<>();
        Map<String, Entry> m = types.get(type);
        if (m != null) {
            for (Map.Entry<String, Entry> e : m.entrySet()) {
                Object v = live(e.getValue());
                if (v != null) {
                    all.put(e.getKey(), (T) v);
                }
            }
        }
        return all;
    }

    public boolean contains(String key) {
        return get(key) != null;
    }

    public void remove(String key) {
        values.remove(key);
        sets.remove(key);
        lists.remove(key);
    }

    public void remove(String type, String key) {
        Map<String, Entry> m = types.get(type);
        if (m != null) {
            m.remove(key);
        }
    }

    public void remove(String type, String[] keys) {
        for (String key : keys) {
            remove(type, key);
        }
    }

    public void removeType(String type) {
        types.remove(type);
    }

    public void remove(String[] keys) {
        for (String key : keys) {
            remove(key);
        }
    }

    /**
     * The timeout is ignored here, so the members stay until they are removed; the platform's
     * cache lets the set expire after that many seconds.
     */
    public void addToSet(String key, String[] members, int timeoutSeconds) {
        addToSet(key, members);
    }

    public void removeSetValues(String key, String[] members) {
        Set<String> set = sets.get(key);
        if (set != null) {
            set.removeAll(java.util.Arrays.asList(members));
        }
    }

    public void addList(String key, String[] items) {
        lists.computeIfAbsent(key, k -> java.util.Collections.synchronizedList(new java.util.ArrayList<>()))
                .addAll(java.util.Arrays.asList(items));
    }

    public String[] getList(String key) {
        List<String> list = lists.get(key);
        return list == null ? new String[0] : list.toArray(new String[0]);
    }

    public int getListLength(String key) {
        List<String> list = lists.get(key);
        return list == null ? 0 : list.size();
    }

    public String getListObject(String key, int index) {
        List<String> list = lists.get(key);
        return list == null || index >= list.size() ? null : list.get(index);
    }

    public void removeListObject(String key, int index) {
        List<String> list = lists.get(key);
        if (list != null && index < list.size()) {
            list.remove(index);
        }
    }

    public void addToSet(String key, String[] members) {
        Set<String> set = sets.computeIfAbsent(key, k -> java.util.Collections.synchronizedSet(new LinkedHashSet<>()));
        set.addAll(java.util.Arrays.asList(members));
    }

    public String[] getSetValues(String key) {
        Set<String> set = sets.get(key);
        return set == null ? new String[0] : set.toArray(new String[0]);
    }
}
