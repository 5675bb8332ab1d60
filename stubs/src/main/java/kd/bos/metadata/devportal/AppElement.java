/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.metadata.devportal;

/** The element of an application's metadata: its database route. */
public class AppElement {
    private final String dbRoute;

    public AppElement(String dbRoute) {
        this.dbRoute = dbRoute;
    }

    public String getDbRoute() {
        return dbRoute;
    }
}
