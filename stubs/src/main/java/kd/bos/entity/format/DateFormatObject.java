/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.format;

/** A user's date display: the pattern and the time zone (time area) dates are shown in. */
public class DateFormatObject {
    private String dateFormat;
    private String timeArea;

    public DateFormatObject(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    /** The time zone id, or null for this machine's. */
    public String getTimeArea() {
        return timeArea;
    }

    public void setTimeArea(String timeArea) {
        this.timeArea = timeArea;
    }
}
