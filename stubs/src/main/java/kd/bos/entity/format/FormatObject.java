/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.format;

/** A user's display patterns for dates and times, and settings for numbers and money. */
public class FormatObject {
    private final String datePattern;
    private final String timePattern;
    private final NumberFormat numberFormat = new NumberFormat();
    private final CurrencyFormat currencyFormat = new CurrencyFormat();

    public FormatObject(String datePattern, String timePattern) {
        this.datePattern = datePattern;
        this.timePattern = timePattern;
    }

    public String getDatePattern() {
        return datePattern;
    }

    public String getTimePattern() {
        return timePattern;
    }

    public NumberFormat getNumberFormat() {
        return numberFormat;
    }

    public CurrencyFormat getCurrencyFormat() {
        return currencyFormat;
    }
}
