/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.format;

/** A user's number display: at least this many decimals, and whether zero is shown. */
public class NumberFormatObject {
    private int minimumFractionDigits;
    private boolean zeroShow = true;

    public int getMinimumFractionDigits() {
        return minimumFractionDigits;
    }

    public void setMinimumFractionDigits(int minimumFractionDigits) {
        this.minimumFractionDigits = minimumFractionDigits;
    }

    public boolean isZeroShow() {
        return zeroShow;
    }

    /** "true" shows zero, anything else hides it. */
    public void setZeroShow(String zeroShow) {
        this.zeroShow = Boolean.parseBoolean(zeroShow);
    }
}
