/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.format;

import java.text.SimpleDateFormat;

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
        if (type == FormatTypes.Date) {
            return fo -> new SimpleDateFormat(fo.getDatePattern());
        }
        return fo -> new SimpleDateFormat(fo.getTimePattern());
    }
}
