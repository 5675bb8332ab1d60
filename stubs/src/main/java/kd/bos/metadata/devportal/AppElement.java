/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.metadata.devportal;

/** The main settings of an app: the database route its data lives in. */
public class AppElement {
    private final String dbRoute;

    public AppElement(String dbRoute) {
        this.dbRoute = dbRoute;
    }

    public String getDbRoute() {
        return dbRoute;
    }
}
