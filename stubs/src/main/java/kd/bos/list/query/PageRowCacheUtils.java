/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.list.query;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/** The rows a list page shows, kept by page id until cleared. */
public class PageRowCacheUtils {
    private static final Map<String, DynamicObjectCollection> ROWS = new ConcurrentHashMap<>();

    private PageRowCacheUtils() {
    }

    public static void putPageRows(String pageId, DynamicObjectCollection rows) {
        ROWS.put(pageId, rows);
    }

    public static DynamicObjectCollection getPageRows(String pageId) {
        return ROWS.get(pageId);
    }

    public static void clearPageRowcache(String pageId) {
        ROWS.remove(pageId);
    }
}
