/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.session;

import kd.bos.context.RequestContext;

/** Binds a URL to the current session, so that only this session may open it. */
public class EncreptSessionUtils {
    private EncreptSessionUtils() {
    }

    /** The URL with the current global session id as its "kdsession" parameter. */
    public static String encryptSession(String url) {
        if (url == null) {
            return null;
        }
        String session = RequestContext.get().getGlobalSessionId();
        return url + (url.contains("?") ? "&" : "?") + "kdsession=" + (session == null ? "" : session);
    }
}
