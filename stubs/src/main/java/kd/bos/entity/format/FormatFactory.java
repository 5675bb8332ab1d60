/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.format;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats by type. Every user has the patterns of the system properties user.datePattern and
 * user.timePattern (yyyy-MM-dd and yyyy-MM-dd HH:mm:ss by default).
 */
public class FormatFactory {
    public static FormatObject getFormat(Long userId) {
        return new FormatObject(System.getProperty("user.datePattern", "yyyy-MM-dd"),
                System.getProperty("user.timePattern", "yyyy-MM-dd HH:mm:ss"));
    }

    public static IFormat get(FormatTypes type) {
        if (type == FormatTypes.Number) {
            return fo -> number(fo.getNumberFormat(), "");
        }
        if (type == FormatTypes.Currency) {
            return fo -> number(fo.getCurrencyFormat(), fo.getCurrencyFormat().getCurrencySymbols() == null ? "" : fo.getCurrencyFormat().getCurrencySymbols());
        }
        if (type == FormatTypes.Date) {
            return fo -> zoned(new SimpleDateFormat(fo.getDatePattern()), fo);
        }
        return fo -> zoned(new SimpleDateFormat(fo.getTimePattern()), fo);
    }

    /** Grouped digits with at least the minimum decimals, the prefix in front; zero as "" unless shown. */
    private static Format number(NumberFormatObject nf, String prefix) {
        DecimalFormat decimal = new DecimalFormat("#,##0.##########", DecimalFormatSymbols.getInstance(Locale.ROOT));
        decimal.setMinimumFractionDigits(nf.getMinimumFractionDigits());
        decimal.setPositivePrefix(prefix);
        decimal.setNegativePrefix("-" + prefix);
        boolean zeroShow = nf.isZeroShow();
        return new Format() {
            private static final long serialVersionUID = 1L;

            @Override
            public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
                if (!zeroShow && obj instanceof Number && new BigDecimal(obj.toString()).signum() == 0) {
                    return toAppendTo;
                }
                return decimal.format(obj, toAppendTo, pos);
            }

            @Override
            public Object parseObject(String source, ParsePosition pos) {
                return decimal.parseObject(source, pos);
            }
        };
    }

    /** The format in the user's time area, if one is set. */
    private static Format zoned(SimpleDateFormat format, FormatObject fo) {
        if (fo.getDateFormat().getTimeArea() != null) {
            format.setTimeZone(TimeZone.getTimeZone(fo.getDateFormat().getTimeArea()));
        }
        return format;
    }
}
