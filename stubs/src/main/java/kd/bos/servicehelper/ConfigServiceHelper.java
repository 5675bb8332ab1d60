/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper;

/** The global configuration of the environment: the system properties of this process. */
public class ConfigServiceHelper {
    private ConfigServiceHelper() {
    }

    /** The value of the setting, or null if it is not set. */
    public static Object getGlobalConfiguration(String key) {
        return System.getProperty(key);
    }
}
