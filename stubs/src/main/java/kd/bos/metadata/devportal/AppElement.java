/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.metadata.devportal;

/** The element of an application's metadata: its number and database route. */
public class AppElement {
    private final String number;
    private final String dbRoute;

    public AppElement(String number, String dbRoute) {
        this.number = number;
        this.dbRoute = dbRoute;
    }

    public String getNumber() {
        return number;
    }

    public String getDbRoute() {
        return dbRoute;
    }
}
