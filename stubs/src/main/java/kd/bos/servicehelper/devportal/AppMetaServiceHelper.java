/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper.devportal;

/** Development portal data of this environment. */
public class AppMetaServiceHelper {
    private AppMetaServiceHelper() {
    }

    /** The developer (ISV) code of this environment: the system property bos.developer. */
    public static String getDeveloperInfo() {
        return System.getProperty("bos.developer", "");
    }
}
