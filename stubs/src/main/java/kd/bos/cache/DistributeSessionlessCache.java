/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A key-value cache region. Plain keys and typed keys (a type groups keys, like a hash) are kept
 * apart; a timeout in seconds makes an entry expire.
 */
public class DistributeSessionlessCache {
    private final Map<String, Entry> values = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Entry>> types = new ConcurrentHashMap<>();

    private static final class Entry {
        final Object value;
        final long expireAt;

        Entry(Object value, int timeout) {
            this.value = value;
            this.expireAt = timeout > 0 ? System.currentTimeMillis() + timeout * 1000L : Long.MAX_VALUE;
        }

        boolean alive() {
            return System.currentTimeMillis() < expireAt;
        }
    }

    private static Object read(Map<String, Entry> map, String key) {
        if (map == null || key == null) {
            return null;
        }
        Entry e = map.get(key);
        if (e != null && !e.alive()) {
            map.remove(key);
            e = null;
        }
        return e == null ? null : e.value;
    }

    private Map<String, Entry> type(String type) {
        return types.computeIfAbsent(type, t -> new ConcurrentHashMap<>());
    }

    public void put(String key, Object value) {
        put(key, value, 0);
    }

    public void put(String key, Object value, int timeout) {
        values.put(key, new Entry(value, timeout));
    }

    public void put(String type, String key, Object value) {
        put(type, key, value, 0);
    }

    public void put(String type, String key, Object value, int timeout) {
        type(type).put(key, new Entry(value, timeout));
    }

    public void put(String type, Map<String, String> entries) {
        for (Map.Entry<String, String> e : entries.entrySet()) {
            put(type, e.getKey(), e.getValue());
        }
    }

    public Object get(String key) {
        return read(values, key);
    }

    public Object get(String type, String key) {
        return read(types.get(type), key);
    }

    public List<String> get(String type, String[] keys) {
        List<String> result = new ArrayList<>(keys.length);
        for (String key : keys) {
            result.add((String) get(type, key));
        }
        return result;
    }

    public Map<String, String> getAll(String type) {
        Map<String, String> result = new HashMap<>();
        Map<String, Entry> map = types.get(type);
        if (map != null) {
            for (String key : map.keySet()) {
                Object v = read(map, key);
                if (v != null) {
                    result.put(key, (String) v);
                }
            }
        }
        return result;
    }

    public void remove(String key) {
        values.remove(key);
    }

    public void remove(String[] keys) {
        for (String key : keys) {
            if (key != null) {
                values.remove(key);
            }
        }
    }

    public void remove(String type, String key) {
        Map<String, Entry> map = types.get(type);
        if (map != null && key != null) {
            map.remove(key);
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
}
