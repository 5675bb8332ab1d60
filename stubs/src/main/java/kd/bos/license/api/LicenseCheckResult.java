/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.license.api;

/** The answer of a licence check. */
public class LicenseCheckResult {
    private final Boolean hasLicense;
    private final String msg;

    public LicenseCheckResult(Boolean hasLicense, String msg) {
        this.hasLicense = hasLicense;
        this.msg = msg;
    }

    public Boolean getHasLicense() {
        return hasLicense;
    }

    /** How many uses the licence allows: none without a licence. */
    public long getAllowCount() {
        // With a licence this stub always gives Long.MAX_VALUE, as if uses had no limit, where the
        // platform gives the count the licence allows.
        return Boolean.TRUE.equals(hasLicense) ? Long.MAX_VALUE : 0L;
    }

    public String getMsg() {
        return msg;
    }

    public LicenseCheckResult(boolean hasLicense, String msg) {
        this.hasLicense = hasLicense;
        this.msg = msg;
    }

}
