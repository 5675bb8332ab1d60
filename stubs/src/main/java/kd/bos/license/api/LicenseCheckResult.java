/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.license.api;

/** The answer of the licence service for one licence group. */
public class LicenseCheckResult {
    private final boolean hasLicense;
    private final String msg;

    public LicenseCheckResult(boolean hasLicense, String msg) {
        this.hasLicense = hasLicense;
        this.msg = msg;
    }

    public Boolean getHasLicense() {
        return hasLicense;
    }

    public String getMsg() {
        return msg;
    }
}
