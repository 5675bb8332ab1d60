/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.mvc.cache;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

/** A form page's cache: plain strings by key, kept as long as the page. */
public class PageCache implements IPageCache {
    private static final Map<String, Map<String, String>> PAGES = new ConcurrentHashMap<>();

    private final Map<String, String> values;

    /** The cache of the page with this id, shared by every PageCache made for it (also from other threads). */
    public PageCache(String pageId) {
        values = pageId == null ? Collections.synchronizedMap(new LinkedHashMap<>())
                : PAGES.computeIfAbsent(pageId, k -> Collections.synchronizedMap(new LinkedHashMap<>()));
    }

    /** Drops the shared cache of a closed page. */
    public static void release(String pageId) {
        if (pageId != null) {
            PAGES.remove(pageId);
        }
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public void put(Map<String, String> values) {
        values.forEach(this::put);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public Map<String, String> getAll() {
        return new LinkedHashMap<>(values);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
