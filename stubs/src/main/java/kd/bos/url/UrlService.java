/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.url;

/** Addresses of this installation, from the system property domain.contextUrl. */
public class UrlService {
    /** A stored image path made absolute against the context address (an http path stays). */
    public static String getImageFullUrl(String path) {
        if (path == null || path.toLowerCase().startsWith("http")) {
            return path;
        }
        String base = getDomainContextUrl();
        return base + (path.startsWith("/") ? "" : "/") + path;
    }

    public static String getDomainContextUrl() {
        return System.getProperty("domain.contextUrl", "http://localhost:8080/ierp");
    }

    /** The full download URL of an attachment path (a full URL stays as it is). */
    public static String getAttachmentFullUrl(String path) {
        return full(path, "/attachment/download.do?path=");
    }

    private static String full(String path, String service) {
        if (path == null || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        String base = getDomainContextUrl();
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + service + (path.startsWith("/") ? path.substring(1) : path);
    }
}
