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
}
