/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper;

/** Attachment paths. */
public class AttachmentServiceHelper {
    private AttachmentServiceHelper() {
    }

    /** The path without its version parameter ("v=..."), which stored paths may carry. */
    public static String removeUrlVersion(String url) {
        if (url == null) {
            return null;
        }
        return url.replaceAll("([?&])v=[^&]*&?", "$1").replaceAll("[?&]$", "");
    }
}
