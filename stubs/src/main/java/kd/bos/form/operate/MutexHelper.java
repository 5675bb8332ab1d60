/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.operate;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;

/**
 * Locks that keep two pages from working on the same data at once: a lock on an entity's row for an
 * operation belongs to the page that took it until that page closes.
 */
public class MutexHelper {
    private static final Map<String, String> HOLDERS = new ConcurrentHashMap<>();

    private MutexHelper() {
    }

    /**
     * Takes the lock for the page; false, with the reason in failInfo, when another page holds it.
     * A strict lock also refuses the page that already holds it.
     */
    public static synchronized boolean require(IFormView view, String entityKey, Object pkId, String operationKey,
            boolean isStrict, StringBuilder failInfo) {
        String lock = entityKey + "/" + pkId + "/" + operationKey;
        String holder = HOLDERS.get(lock);
        if (holder == null) {
            HOLDERS.put(lock, view.getPageId());
            return true;
        }
        if (holder.equals(view.getPageId()) && !isStrict) {
            return true;
        }
        failInfo.append("the data ").append(entityKey).append(' ').append(pkId)
                .append(" is being worked on in another page");
        return false;
    }

    /** Frees the locks a page holds, as it closes. */
    public static synchronized void releaseAll(String pageId) {
        HOLDERS.values().removeIf(pageId::equals);
    }
}
