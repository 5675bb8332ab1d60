/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.service;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Date-time formats in the user's zone (system property user.timeZone, the system zone by default)
 * and in the system zone.
 */
public class KDDateFormatUtils {
    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    public static DateFormat getUserZoneDateFormat() {
        DateFormat format = new SimpleDateFormat(PATTERN);
        format.setTimeZone(TimeZone.getTimeZone(System.getProperty("user.timeZone", TimeZone.getDefault().getID())));
        return format;
    }

    public static DateFormat getSystemTimeZoneDateFormat() {
        DateFormat format = new SimpleDateFormat(PATTERN);
        format.setTimeZone(TimeZone.getDefault());
        return format;
    }
}
