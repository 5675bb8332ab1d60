/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.url;

/** Addresses of this installation, from the system property domain.contextUrl. */
public class UrlService {
    public static String getDomainContextUrl() {
        return System.getProperty("domain.contextUrl", "http://localhost:8080/ierp");
    }
}
