/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;

/** The user's session: its open pages and the values kept for it. */
public class SessionManager {
    /**
     * One instance is shared by every caller in this stub, whereas the platform's getCurrent gives
     * the session of the user whose request is running.
     */
    private static final SessionManager CURRENT = new SessionManager();
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** The open page of this id, or null. */
    public IFormView getViewNoPlugin(String pageId) {
        return FormView.findPage(pageId);
    }

    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void remove(String key) {
        values.remove(key);
    }
}
