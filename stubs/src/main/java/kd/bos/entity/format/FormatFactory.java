/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.format;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

/**
 * Formats by type. Every user has the patterns of the system properties user.datePattern and
 * user.timePattern (yyyy-MM-dd and yyyy-MM-dd HH:mm:ss by default); numbers are grouped by
 * thousands with the format object's fraction digits, money also takes its sign before.
 */
public class FormatFactory {
    public static FormatObject getFormat(Long userId) {
        return new FormatObject(System.getProperty("user.datePattern", "yyyy-MM-dd"),
                System.getProperty("user.timePattern", "yyyy-MM-dd HH:mm:ss"));
    }

    public static IFormat get(FormatTypes type) {
        if (type == FormatTypes.Number) {
            return fo -> decimalFormat(fo.getNumberFormat(), "");
        }
        if (type == FormatTypes.Currency) {
            return fo -> decimalFormat(fo.getCurrencyFormat(),
                    fo.getCurrencyFormat().getCurrencySymbols() == null ? "" : fo.getCurrencyFormat().getCurrencySymbols());
        }
        if (type == FormatTypes.Date) {
            return fo -> new SimpleDateFormat(fo.getDatePattern());
        }
        return fo -> new SimpleDateFormat(fo.getTimePattern());
    }

    private static DecimalFormat decimalFormat(NumberFormat nf, String prefix) {
        DecimalFormat format = new DecimalFormat("#,##0");
        format.setMinimumFractionDigits(nf.getMinimumFractionDigits());
        format.setMaximumFractionDigits(Math.max(nf.getMinimumFractionDigits(), 10));
        format.setPositivePrefix(prefix);
        format.setNegativePrefix(prefix + "-");
        return format;
    }
}
