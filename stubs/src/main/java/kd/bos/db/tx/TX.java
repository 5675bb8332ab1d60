/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.db.tx;

public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle("requiresNew");
    }

    public static TXHandle requiresNew(String name) {
        return new TXHandle(name);
    }
}
