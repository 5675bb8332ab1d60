/*
 * Provides work calendar helpers. isWorkDay asks the platform about a day for the root
 * organisation. getRealDuration sums working milliseconds between two timestamps: it walks the
 * days from the start's midnight up to the end and clips each configured period to the span.
 */
package kd.bos.workflow.workcalendar.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Work calendar arithmetic for the approval duration repairs.
 */
public class WorkCalendarInfoUtil {

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE = "yyyy-MM-dd";

    private WorkCalendarInfoUtil() {
    }

    /**
     * Whether the day is a working day in the root organisation's work calendar.
     */
    public static boolean isWorkDay(Date day) {
        Boolean workDay = BaseDataServiceHelper.isWorkDay(OrgUnitServiceHelper.getRootOrgId(), day);
        // Boolean.TRUE.equals turns a null answer into false instead of unboxing it.
        return Boolean.TRUE.equals(workDay);
    }

    /**
     * The working time, in milliseconds, between two "yyyy-MM-dd HH:mm:ss" times: the parts of the
     * span inside the day's working periods ("08:30-12:00,13:30-18:00"), leaving out the days of
     * the holiday list (any time of the day may be given). Zero when the end is not after the start.
     */
    public static Long getRealDuration(String startTime, String endTime, List<String> lawHolidayList, String workTimeStr)
        throws ParseException {
        // Fresh formatters on each call, since SimpleDateFormat is not thread-safe and this static
        // method may run concurrently.
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat(DATE_TIME);
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE);
        long start = dateTimeFormat.parse(startTime).getTime();
        long end = dateTimeFormat.parse(endTime).getTime();
        if (end <= start) {
            return 0L;
        }
        Set<String> holidays = new HashSet<>();
        if (lawHolidayList != null) {
            for (String holiday : lawHolidayList) {
                // Only the first ten characters, the yyyy-MM-dd part, are kept, so a full
                // timestamp entry still matches its day; null or shorter entries are dropped.
                if (holiday != null && holiday.length() >= DATE.length()) {
                    holidays.add(holiday.substring(0, DATE.length()));
                }
            }
        }
        String[] periods = workTimeStr.split(",");
        Calendar day = Calendar.getInstance();
        // Formatting and reparsing truncates the start to midnight, so the first day's earlier
        // periods are still visited and then clipped by Math.max.
        day.setTime(dateFormat.parse(dateFormat.format(new Date(start))));
        long total = 0L;
        // Example: 09:00 to 14:00 on one day with 08:30-12:00,13:30-18:00 gives 3 h plus 0.5 h,
        // 12,600,000 ms.
        while (day.getTimeInMillis() <= end) {
            String dayStr = dateFormat.format(day.getTime());
            if (!holidays.contains(dayStr)) {
                for (String period : periods) {
                    String[] bounds = period.trim().split("-");
                    // A period without exactly one dash is skipped; bounds are HH:mm and ":00"
                    // supplies the seconds.
                    if (bounds.length != 2) {
                        continue;
                    }
                    long periodStart = dateTimeFormat.parse(dayStr + " " + bounds[0].trim() + ":00").getTime();
                    long periodEnd = dateTimeFormat.parse(dayStr + " " + bounds[1].trim() + ":00").getTime();
                    long from = Math.max(start, periodStart);
                    long to = Math.min(end, periodEnd);
                    if (to > from) {
                        total += to - from;
                    }
                }
            }
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return total;
    }
}
