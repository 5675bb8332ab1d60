/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

/** The platform's licence service. This stand-in holds no licence, so it refuses every group. */
public class LicenseServiceHelper {

    public static LicenseCheckResult checkPerformGroup(String group) {
        return new LicenseCheckResult(false, "no licence for group " + group);
    }
}
