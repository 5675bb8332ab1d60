/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.util;

public class RevProxyUtil {
    /** The address with exactly one trailing slash; null stays null. */
    public static String addSlash(String url) {
        if (url == null || url.endsWith("/")) {
            return url;
        }
        return url + "/";
    }
}
