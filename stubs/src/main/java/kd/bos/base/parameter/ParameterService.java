/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.base.parameter;

/** Platform-wide switches, read from system properties. */
public class ParameterService {
    /** The new portal is on unless the system property kd.bos.portal.new is "false". */
    public static boolean isSupportNewPortal() {
        return !"false".equalsIgnoreCase(System.getProperty("kd.bos.portal.new", "true"));
    }
}
