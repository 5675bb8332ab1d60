/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.license.api;

/** Answer of a licence check: whether the licence is held and the count it allows. */
public class LicenseCheckResult {

    private final Boolean hasLicense;
    private final int allowCount;

    public LicenseCheckResult(Boolean hasLicense, int allowCount) {
        this.hasLicense = hasLicense;
        this.allowCount = allowCount;
    }

    public Boolean getHasLicense() {
        return hasLicense;
    }

    public int getAllowCount() {
        return allowCount;
    }

    private final String msg;

    public LicenseCheckResult(Boolean hasLicense, String msg) {
        this.hasLicense = hasLicense;
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }

}
