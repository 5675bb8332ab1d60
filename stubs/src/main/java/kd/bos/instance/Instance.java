/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.instance;

/** This instance of the platform. */
public class Instance {
    private Instance() {
    }

    /** Whether applications run in instances of their own: the system property bos.appsplit. */
    public static boolean isAppSplit() {
        return Boolean.getBoolean("bos.appsplit");
    }
}
