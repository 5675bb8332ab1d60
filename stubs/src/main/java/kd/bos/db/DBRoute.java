/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.db;

/** Names the database a statement runs on; the stand-in keeps every route in one database. */
public class DBRoute {
    public static final DBRoute base = new DBRoute("sys");
    public static final DBRoute basedata = new DBRoute("sys");
    public static final DBRoute meta = new DBRoute("sys.meta");
    public static final DBRoute main = new DBRoute("sys");
    public static final DBRoute log = new DBRoute("log");
    public static final DBRoute workflow = new DBRoute("wf");
    public static final DBRoute permission = new DBRoute("sys");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
