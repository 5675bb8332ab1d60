/*
 * Gives the statistics tasks their shared steps: turning a yyyyMM key into a month window,
 * building evt_jobstatistics rows from grouped counts and saving them. It also records the
 * real-time counting moment as a key-value row in wf_confcenter. Subclasses supply the grouping
 * query through getQuerySQL and bind the window bounds to it.
 */
package kd.bos.bec.engine.asyncexecutor.schedule;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfUtils;

/**
 * The scheduled tasks that count the event center's job records per subscription, state and
 * month (evt_jobstatistics), with their progress kept in the configuration center.
 */
public abstract class AbstractStatisticsTask extends AbstractTask {
    private static Log log = LogFactory.getLog(AbstractStatisticsTask.class);
    protected static final String REALTIMESTATISTICSMOMENT = "bec.schedule.realtimestatisticsmoment";

    /**
     * A new SimpleDateFormat is returned on every call, because instances of that class cannot be
     * shared between threads. saveRealtimeStatisticsMoment writes its moment in this pattern.
     */
    protected SimpleDateFormat getRunningTimeDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    protected SimpleDateFormat getYearsDateFormatToMonth() {
        return new SimpleDateFormat("yyyyMM");
    }

    protected SimpleDateFormat getYearsDateFormat() {
        return new SimpleDateFormat("yyyyMMdd");
    }

    /** The month window of a "yyyyMM" key: its first day up to the first day of the next month. */
    protected YearsInfo getToBeHandledYearsInfo(String handledYears, int handledDays) {
        // Anything other than exactly six digits, null included, gives null, so a five-digit key
        // or one with a dash is rejected.
        if (handledYears == null || !handledYears.matches("^\\d{6}$")) {
            return null;
        }
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(getYearsDateFormatToMonth().parse(handledYears));
            YearsInfo info = new YearsInfo();
            info.setYears(handledYears);
            info.setBegin(calendar.getTime());
            // Calendar rolls over the year, so a December key ends at the first of January of the
            // next year. Begin is midnight of the first day because the pattern has no day or
            // time.
            calendar.add(Calendar.MONTH, 1);
            info.setEnd(calendar.getTime());
            return info;
        } catch (ParseException e) {
            log.error(WfUtils.getExceptionStacktrace(e));
            return null;
        }
    }

    /**
     * New statistics rows of a slice from counted data (count, state, subscriptionId): one per
     * subscription and state.
     */
    protected List<DynamicObject> fillDataInfo(List<Map<String, Object>> datas, YearsInfo yearsInfo) {
        // Makes one row per input map, so the input must already be grouped by subscription and
        // state; repeated pairs would give repeated rows.
        List<DynamicObject> rows = new ArrayList<>(datas.size());
        for (Map<String, Object> data : datas) {
            DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType("evt_jobstatistics"));
            row.set("jobstate", data.get("state"));
            // Each row loads its subscription separately, which means one lookup per map.
            row.set("subscription", BusinessDataServiceHelper.loadSingle(data.get("subscriptionId"), "evt_subscription"));
            // count may be any Number the query returns, such as a Long or a BigDecimal, and is
            // narrowed to int.
            row.set("jobcurrentcount", ((Number) data.get("count")).intValue());
            // The year field gets the full yyyyMM key, not only the year.
            row.set("year", yearsInfo.getYears());
            rows.add(row);
        }
        return rows;
    }

    protected void saveStatisticsObject(List<DynamicObject> rows) {
        // A null or empty list saves nothing.
        if (rows != null && !rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }

    /** Starts real-time counting now: the moment is saved and returned. */
    protected Date saveRealtimeStatisticsMoment() {
        Date now = WfUtils.now();
        saveRealTime(getRunningTimeDateFormat().format(now));
        return now;
    }

    protected void saveRealTime(String moment) {
        saveConfcenter(REALTIMESTATISTICSMOMENT, moment);
    }

    protected void saveConfcenter(String key, String value) {
        // Finds the row by key and updates it, or creates it when none exists, so the key keeps a
        // single row for as long as only this method writes it.
        DynamicObject row = BusinessDataServiceHelper.loadSingle("wf_confcenter", "id,key,value",
                new QFilter[] { new QFilter("key", "=", key) });
        if (row == null) {
            row = new DynamicObject(EntityMetadataCache.getDataEntityType("wf_confcenter"));
            row.set("key", key);
        }
        row.set("value", value);
        SaveServiceHelper.save(new DynamicObject[] { row });
    }

    /** The query that groups the job records of a time window; the window bounds are its parameters. */
    protected abstract String getQuerySQL();
}
