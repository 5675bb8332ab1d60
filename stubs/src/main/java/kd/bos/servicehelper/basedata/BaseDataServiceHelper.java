/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper.basedata;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Work calendars: bd_workcalendar (org) and its days bd_workcalendardate (calendar, day,
 * datetype, workdate); datetype 1 marks a day of rest. Without a calendar entry a weekday is a
 * work day.
 */
public class BaseDataServiceHelper {
    private static final String CALENDAR = "bd_workcalendar";
    private static final String DATES = "bd_workcalendardate";

    /** The calendar of the organisation, or null if it has none. */
    public DynamicObject getWorkCalendar(long orgId) {
        DynamicObject[] calendars = ORM.create().load(CALENDAR, new QFilter[] {new QFilter("org", "=", orgId)}, "id", 1);
        return calendars.length == 0 ? null : calendars[0];
    }

    /** The calendar of the organisation with its days between the dates in "dateentry" (id, day, datetype, workdate). */
    public DynamicObject getWorkCalendar(long orgId, Date beginDate, Date endDate) {
        DynamicObject calendar = getWorkCalendar(orgId);
        if (calendar == null) {
            return null;
        }
        EntryType rowType = new EntryType("dateentry");
        for (String name : new String[] {"id", "day", "datetype"}) {
            rowType.registerSimpleProperty(new LongProp(name));
        }
        rowType.registerSimpleProperty(new DateTimeProp("workdate"));
        MainEntityType type;
        try {
            type = (MainEntityType) calendar.getDataEntityType().clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        type.registerProperty(new EntryProp("dateentry", rowType));
        DynamicObject result = new DynamicObject(type);
        calendar.getDataEntityType().getProperties().forEach(p -> result.set(p.getName(), calendar.get(p.getName())));
        DynamicObjectCollection rows = result.getDynamicObjectCollection("dateentry");
        for (DynamicObject date : ORM.create().query(DATES, "id,day,datetype,workdate",
                new QFilter[] {new QFilter("calendar", "=", calendar.getPkValue()), new QFilter("workdate", ">=", beginDate),
                    new QFilter("workdate", "<=", endDate)}, "workdate", -1)) {
            DynamicObject row = new DynamicObject(rowType);
            for (String name : new String[] {"id", "day", "datetype", "workdate"}) {
                row.set(name, date.get(name));
            }
            rows.add(row);
        }
        return result;
    }

    public static Boolean isWorkDay(long orgId, Date day) {
        Calendar c = Calendar.getInstance();
        c.setTime(day);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        Date begin = c.getTime();
        Date end = new Date(begin.getTime() + 24L * 3600 * 1000 - 1);
        DynamicObject calendar = new BaseDataServiceHelper().getWorkCalendar(orgId, begin, end);
        if (calendar != null && !calendar.getDynamicObjectCollection("dateentry").isEmpty()) {
            return calendar.getDynamicObjectCollection("dateentry").get(0).getLong("datetype") != 1L;
        }
        int weekday = c.get(Calendar.DAY_OF_WEEK);
        return weekday != Calendar.SATURDAY && weekday != Calendar.SUNDAY;
    }
}
