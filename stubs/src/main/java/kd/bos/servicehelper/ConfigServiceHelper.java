/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper;

/** Global settings of the installation: the stand-in reads them from system properties. */
public class ConfigServiceHelper {
    private ConfigServiceHelper() {
    }

    public static Object getGlobalConfiguration(String key) {
        return System.getProperty(key);
    }
}
