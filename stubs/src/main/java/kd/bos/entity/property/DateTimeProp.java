/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.property;

/** A date and time field. */
public class DateTimeProp extends FieldProp {
    public DateTimeProp() {
        this(null);
    }

    public DateTimeProp(String name) {
        super(name, java.util.Date.class);
    }

    private String relateOrg;

    /** The organisation field whose time zone the value follows, or null. */
    public String getRelateOrg() {
        return relateOrg;
    }

    public void setRelateOrg(String relateOrg) {
        this.relateOrg = relateOrg;
    }

    private String displayFormatString = "yyyy-MM-dd HH:mm:ss";
    private String mask;
    private int regionType;
    private int timeZoneTransType;

    /** The display pattern. */
    public String getDisplayFormatString() {
        return displayFormatString;
    }

    public void setDisplayFormatString(String displayFormatString) {
        this.displayFormatString = displayFormatString;
    }

    /** The input mask, or null. */
    public String getMask() {
        return mask;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    /** Which region's format applies (0: the user's). */
    public int getRegionType() {
        return regionType;
    }

    public void setRegionType(int regionType) {
        this.regionType = regionType;
    }

    /** How the value follows time zones (0: not converted). */
    public int getTimeZoneTransType() {
        return timeZoneTransType;
    }

    public void setTimeZoneTransType(int timeZoneTransType) {
        this.timeZoneTransType = timeZoneTransType;
    }
}
