/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

/** Licence service: this stand-in holds no licence, so every check is refused. */
public class LicenseServiceHelper {

    public static LicenseCheckResult checkPerformGroup(String group) {
        return new LicenseCheckResult(Boolean.FALSE, 0);
    }
}
