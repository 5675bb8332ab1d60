/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper.org;

public class OrgUnitServiceHelper {
    /** The root org's id, from the system property kd.bos.rootOrgId (the platform's 100000 by default). */
    public static long getRootOrgId() {
        return Long.getLong("kd.bos.rootOrgId", 100000L);
    }
}
