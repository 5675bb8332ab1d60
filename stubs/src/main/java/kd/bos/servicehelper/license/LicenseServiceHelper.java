/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

/** Licence checks. The stand-in holds no licences, so every check is refused. */
public class LicenseServiceHelper {
    private LicenseServiceHelper() {
    }

    public static LicenseCheckResult checkPerformGroup(String groupNumber) {
        return new LicenseCheckResult(Boolean.FALSE, "No licence for " + groupNumber + " in this environment.");
    }
}
