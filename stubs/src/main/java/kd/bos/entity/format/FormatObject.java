/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.format;

/** A user's display patterns for dates and times. */
public class FormatObject {
    private final DateFormatObject dateFormat;
    private final String timePattern;
    private final NumberFormatObject numberFormat = new NumberFormatObject();
    private final CurrencyFormatObject currencyFormat = new CurrencyFormatObject();

    public FormatObject(String datePattern, String timePattern) {
        this.dateFormat = new DateFormatObject(datePattern);
        this.timePattern = timePattern;
    }

    public String getDatePattern() {
        return dateFormat.getDateFormat();
    }

    /** The date display, whose pattern getDatePattern gives. */
    public DateFormatObject getDateFormat() {
        return dateFormat;
    }

    public String getTimePattern() {
        return timePattern;
    }

    public NumberFormatObject getNumberFormat() {
        return numberFormat;
    }

    public CurrencyFormatObject getCurrencyFormat() {
        return currencyFormat;
    }
}
