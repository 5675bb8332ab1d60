/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.property;

/** A decimal number field. */
public class DecimalProp extends FieldProp {
    public DecimalProp() {
        this(null);
    }

    public DecimalProp(String name) {
        super(name, java.math.BigDecimal.class);
    }

    private int scale = 10;

    /** The number of decimal places. */
    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    private boolean zeroShow = true;

    /** Whether a zero value is shown (else shown empty). */
    public boolean isZeroShow() {
        return zeroShow;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }
}
