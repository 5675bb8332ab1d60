/*
 * Purges completed or errored event job records and their event log rows, one creation-date window
 * per run. execute calls deleteEventClosedJob, which gets the ids from getFieldsFromHisprocByTime.
 * That method uses getValue to read or seed a wf_confcenter row under
 * "bec.schedule.deleteEventClosedJob", whose JSON holds startingTime, scope and retentionTime. A
 * window runs from startingTime for scope days and is processed only once it is older than the
 * retention period. When a window yields fewer ids than the configured maximum, updateValue moves
 * startingTime to the window end. The deletions run in their own transaction.
 */
package kd.bos.bec.engine.cmd.job;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.engine.BecSystemParamterUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfDBUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 定时清理已结束事件job的命令类
 */
public class DeleteFinishedEvtJobCmd implements Command<Void> {

    private static final String END_TIME = "endTime";
    private static Log log = LogFactory.getLog(DeleteFinishedEvtJobCmd.class);
    private static final String KEY_DELETEEVENTCLOSEDJOB = "bec.schedule.deleteEventClosedJob";
    private static final String VALUE_RETENTIONTIME = "retentionTime";
    private static final String VALUE_STARTINGTIME = "startingTime";
    private static final String VALUE_SCOPE = "scope";
    private static final String CREATEDATE = "createdate";
    private static final String VALUE = "value";
    private static final String KEYWORD = "key";
    /**
     * Retention period in days, read once at construction. getValue writes it into the stored
     * settings whenever they disagree, so a changed system parameter applies from the next run.
     */
    Integer sysParam;

    public DeleteFinishedEvtJobCmd() {
        this.sysParam = BecSystemParamterUtils.getRetentionTime();
    }
    public Void execute(final CommandContext commandContext) {
        this.deleteEventClosedJob();
        return null;
    }

    private void deleteEventClosedJob() {
        final StringBuilder selectFields = new StringBuilder();
        selectFields.append("rootJobId");
        final String timeSql = "SELECT TOP 1 FCREATEDATE FROM T_EVT_JOBRECORD WHERE FSTATE in ('completed','errored') ORDER BY FID ;";
        // Passes the select field "id", the query that seeds the first window, the settings key
        // and the entity to query; a null result means no seed date could be found.
        final Map<String, Object> returnData = this.getFieldsFromHisprocByTime("id", timeSql, "bec.schedule.deleteEventClosedJob", "evt_job");
        if (returnData != null) {
            final DynamicObjectCollection jobRecordIds = (DynamicObjectCollection)returnData.get("jobRecordIds");
            // A null collection also arrives when the window is not yet past retention, so both
            // cases end here without deleting anything.
            if (null == jobRecordIds || jobRecordIds.isEmpty()) {
                DeleteFinishedEvtJobCmd.log.info("\u6ca1\u6709\u9700\u8981\u5904\u7406\u7684\u4e1a\u52a1ID\uff01");
                return;
            }
            DeleteFinishedEvtJobCmd.log.info(String.format("the size is %s", jobRecordIds.size()));
            final List<Object> rootJobIdList = new ArrayList<Object>(16);
            for (int i = 0; i < jobRecordIds.size(); ++i) {
                final Long rootJobId = (Long)jobRecordIds.get(i).get("id");
                rootJobIdList.add(rootJobId);
            }
            DeleteFinishedEvtJobCmd.log.info("调度任务 DeleteEventRuntimeDatasTask 开始执行：");
            // Both deletes share one new transaction, so a failure in either rolls back both. Log
            // rows keyed by FJOBID go first, then job records keyed by FID, each in batches of 500
            // ids.
            final TXHandle handle = TX.requiresNew();
            try {
                final String sql = "DELETE FROM T_EVT_LOG WHERE FJOBID in ( ? );";
                WfDBUtils.executeBatchDeleteByIn(sql, rootJobIdList, 500, true);
                DeleteFinishedEvtJobCmd.log.info("删除表T_EVT_LOG已结束事件记录...");
                final String sql2 = "DELETE FROM T_EVT_JOBRECORD WHERE FID in ( ? ) ;";
                WfDBUtils.executeBatchDeleteByIn(sql2, rootJobIdList, 500, true);
                DeleteFinishedEvtJobCmd.log.info("删除表T_EVT_JOBRECORD中已结束事件 的记录...");
            }
            catch (Exception e) {
                handle.markRollback();
                DeleteFinishedEvtJobCmd.log.error(String.format("\u5220\u9664\u5df2\u7ed3\u675f\u4e8b\u4ef6JobRecord\u548cEventLog\u51fa\u9519\uff01 %s", WfUtils.getExceptionStacktrace(e)));
                return;
            }
            finally {
                handle.close();
            }
        }
    }

    private Map<String, Object> getFieldsFromHisprocByTime(final String selectFields, final String timeSql, final String key, final String formid) {
        final Map<String, Object> returndata = new HashMap<String, Object>();
        // Scope 3 is used only when the settings row is seeded; an existing row keeps its own
        // stored scope.
        final Map<String, Object> value = this.getValue(key, 3, timeSql, "FCREATEDATE");
        if (value != null && !value.isEmpty()) {
            final Long startingTime = (Long)value.get("startingTime");
            final Integer scope = (Integer)value.get("scope");
            final Integer retentionTime = (Integer)value.get("retentionTime");
            // Example: startingTime at day 0 and scope 3 give endTime at day 3. With retentionTime
            // 30 and now at day 40, maxDeleteTime is day 10, which is after day 3, so the window
            // is queried. With now at day 20, maxDeleteTime is day -10 and nothing is selected.
            final Date endTime = this.getTargetTime(startingTime, scope);
            final Long timeStamp = System.currentTimeMillis();
            final Date maxDeleteTime = this.getTargetTime(timeStamp, -retentionTime);
            DynamicObjectCollection jobRecordIds = null;
            DynamicObjectCollection logIds = null;
            final Date startingDate = new Date(startingTime);
            // The test is strictly later, so a window ending exactly at the retention cut-off
            // waits for a later run.
            if (maxDeleteTime.compareTo(endTime) > 0) {
                DeleteFinishedEvtJobCmd.log.info("最大可删除时间>此次要删除的最后时间");
                // Selects the half-open range [startingTime, endTime) so consecutive windows never
                // overlap, restricted to completed or errored records.
                final QFilter filter0 = new QFilter("createdate", "is not null", (Object)null);
                final QFilter filter2 = new QFilter("createdate", ">=", startingDate);
                final QFilter filter3 = new QFilter("createdate", "<", endTime);
                final QFilter filter4 = new QFilter("state", "in", new String[] { "completed", "errored" });
                final QFilter[] jobRecordFilters = { filter0, filter2, filter3, filter4 };
                final QFilter[] selectValueFilters = { new QFilter("key", "=", "deleteEventClosedJobMaxCount") };
                // The batch size comes from a separate settings row keyed
                // "deleteEventClosedJobMaxCount" and is parsed from its string value.
                final DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("wf_confcenter", "value", selectValueFilters);
                final Integer maxcount = Integer.valueOf(dynamicObject.get("value").toString());
                // Returns the oldest records first, at most maxcount of them.
                jobRecordIds = QueryServiceHelper.query("DeleteFinishedEvtJobRecordCmd", formid, selectFields, jobRecordFilters, "createdate asc", (int)maxcount);
                // A short batch means the window is exhausted, so the start advances to endTime. A
                // full batch leaves the start unchanged, and the next run queries the same window
                // again, which by then holds fewer rows after this run's deletes.
                if (jobRecordIds.size() < maxcount) {

                    HashMap<String, Object> valuMap = new HashMap<>(3);
                    valuMap.put("startingTime",endTime.getTime());
                    valuMap.put("scope",scope);
                    valuMap.put("retentionTime",retentionTime);
                    this.updateValue(key,valuMap);
                }
            }
            // The caller reads only jobRecordIds, which stays null when the window was skipped.
            returndata.put("jobRecordIds", jobRecordIds);
            returndata.put("startingTime", startingDate);
            returndata.put("endTime", endTime);
        }
        else {
            return null;
        }
        return returndata;
    }

    private Map<String, Object> getValue(final String key, final int scope, final String timeSql, final String findValue) {
        final QFilter selectValueFilter = new QFilter("key", "=", key);
        final QFilter[] selectValueFilters = { selectValueFilter };
        final DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("wf_confcenter", "key,value", selectValueFilters);
        // No settings row exists yet, so one is seeded from the job record table.
        if (dynamicObject == null) {
            Date startingTime = null;
            // Reads the FCREATEDATE of the first completed or errored record by FID on the
            // workflow route; try-with-resources closes the data set.
            try (final DataSet ds = DB.queryDataSet("wf.engine.selectHiprocinstTime", DBRoute.workflow, timeSql, null)) {
                final Iterator<Row> iter = ds.iterator();
                if (iter.hasNext()) {
                    final Row row = iter.next();
                    startingTime = row.getDate(findValue);
                    DeleteFinishedEvtJobCmd.log.info("表中没有可以事件中心定时清理的参数数据，需要进行预制。查询到的T_EVT_JOBRECORD表中的最小时间为：" + startingTime);
                    DeleteFinishedEvtJobCmd.log.info("对于事件中心日志的保留时间，系统参数中设置的值为：" + this.sysParam);
                }
            }
            // If the job record table has no such record, no settings row is written and the run
            // does nothing; the next run tries again.
            if (null == startingTime) {
                return null;
            }
            // Stores startingTime as epoch milliseconds with the given scope and sysParam, saves
            // the row, and returns this same map without reading it back.
            final Map<String, Object> valueMap = new HashMap<String, Object>(3);
            valueMap.put("startingTime", startingTime.getTime());
            valueMap.put("scope", scope);
            valueMap.put("retentionTime", this.sysParam);
            final MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("wf_confcenter");
            final DynamicObject dynObj = new DynamicObject(mainEntityType);
            dynObj.set("key", key);
            dynObj.set("value", JSONObject.toJSONString(valueMap));
            final DynamicObject[] dynObjs = { dynObj };
            SaveServiceHelper.save(dynObjs);
            return valueMap;
        }
        final Object dynamicObjectValue = dynamicObject.get("value");
        DeleteFinishedEvtJobCmd.log.info("表中已经存在事件中心定时清理的参数数据。参数为" + dynamicObjectValue.toString());
        // For an existing row, the stored JSON is parsed into a map, and its retentionTime is
        // converted through its string form to an Integer for comparison with sysParam.
        Map<String, Object> timeMap = (Map<String, Object>) SerializationUtils.fromJsonString(dynamicObjectValue.toString(), (Class)Map.class);
        final Integer day = Integer.valueOf(String.valueOf(timeMap.get("retentionTime")));
        DeleteFinishedEvtJobCmd.log.info(String.format("表中默认保留  %s 天。", day));
        DeleteFinishedEvtJobCmd.log.info(String.format("系统参数默认保留  %s 天。", this.sysParam));
        // When the two agree, the value is parsed again and returned unchanged. Otherwise sysParam
        // replaces retentionTime and the row is updated before returning, so the stored and the
        // used values match.
        if (day.equals(this.sysParam)) {
            timeMap = (Map<String, Object>) SerializationUtils.fromJsonString(dynamicObject.get("value").toString(), (Class)Map.class);
        }
        else {
            timeMap.put("retentionTime", this.sysParam);
            dynamicObject.set("value", JSONObject.toJSONString(timeMap));
            SaveServiceHelper.update(dynamicObject);
        }
        return timeMap;
    }

    /**
     * Adds scope days in the default time zone, goes back for negative values and rolls across
     * years.
     */
    private Date getTargetTime(final Long time, final int scope) {
        final Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.add(Calendar.DAY_OF_YEAR, scope);
        return c.getTime();
    }

    /**
     * Overwrites the whole JSON value under key. A missing row is created with that key, and
     * SaveServiceHelper.save stores either case.
     */
    private void updateValue(final String key, final HashMap<String, Object> valueMap) {
        final QFilter selectValueFilter = new QFilter("key", "=", key);
        final QFilter[] selectValueFilters = { selectValueFilter };
        DynamicObject value = BusinessDataServiceHelper.loadSingle("wf_confcenter", "id,value", selectValueFilters);
        if (value == null) {
            value = new DynamicObject(EntityMetadataCache.getDataEntityType("wf_confcenter"));
            value.set("key", key);
        }
        value.set("value", JSONObject.toJSONString(valueMap));
        final DynamicObject[] dynObjs = { value };
        SaveServiceHelper.save(dynObjs);
        DeleteFinishedEvtJobCmd.log.info("t_wf_confcenter表中更新后的事件参数为" + value.toString());
    }
}
