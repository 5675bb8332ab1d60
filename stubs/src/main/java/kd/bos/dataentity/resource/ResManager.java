/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

/** Resource texts: the stand-in has no translations, so a text is its given default. */
public class ResManager {
    public static String loadKDString(String text, String resourceId, String projectId, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    public static String loadResFormat(String text, String resourceId, String projectId, Object... args) {
        return loadKDString(text, resourceId, projectId, args);
    }

    public static LocaleString getLocaleString(String text, String resourceId, String projectId) {
        return new LocaleString(text);
    }
}
