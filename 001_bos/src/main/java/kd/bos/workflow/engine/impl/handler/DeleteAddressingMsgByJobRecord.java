/*
 * Removes finished smart-addressing job records and their event logs whose business keys no
 * process history refers to, one time window per call. executeBatchDelete reads up to limit+1
 * completed or errored address-process-event job rows in the window and collects their distinct
 * business keys. It drops any key found in T_WF_HIPROCINST, then deletes matching rows from
 * T_WF_EVTLOG and T_WF_JOBRECORD in one new transaction. When the read fills the limit, the window
 * end is pulled back to the last counted row's lock expiration time, and that end is returned.
 */
package kd.bos.workflow.engine.impl.handler;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfDBUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 定时清理智能寻址数据
 * 清理作业记录表
 * 只删除未被历史流程实例引用业务标识的数据
 *
 */
public class DeleteAddressingMsgByJobRecord extends AbstractDeleteDatasByTimeHandler {


    private Log log = LogFactory.getLog(this.getClass());

    /**
     * 定时任务key
     */
    private static final String KEY_DELETEADDRESSINGMSGJOBRECORD = "workflow.schedule.deleteAddressingMsgJobRecord";

    /**
     * Column names of the wf_job entity used in the query and its filters; ADDRESS_PROCESS_EVENT
     * must match the handler type literal written into both delete statements.
     */
    private static final String STATE = "state";
    private static final String BUSINESSKEY = "businesskey";
    private static final String JOBHANDLERTYPE = "jobhandlertype";
    private static final String LOCKEXPIRATIONTIME = "lockexpirationtime";
    private static final String ADDRESS_PROCESS_EVENT = "address-process-event";

    /**
     * Defaults handed to initValues under the schedule key: retention 30, one loop, and scope 3 as
     * given.
     */
    public DeleteAddressingMsgByJobRecord() {
        Map<String, Object> parameters = new HashMap<>(4);
        parameters.put("scope", 3);
        parameters.put("retentionTime", 30);
        parameters.put("loopTimes", 1);
        // 单次删除限额1w
        parameters.put("limitQuantity", 10000);
        this.initValues(KEY_DELETEADDRESSINGMSGJOBRECORD,parameters);
    }

    /**
     * The limit comes from valueMap if an earlier call stored one, else from parameters, else
     * 10000; it is written back into valueMap before returning.
     */
    @Override
    protected Date executeBatchDelete(CommandContext commandContext, Date startTimeDate, Date endTimeDate, Map<String, Object> valueMap) {
        // Stays null when the query finds nothing. It is closed once read; the per-key query below
        // is closed by try-with-resources.
        DataSet dataSet = null;
        // ******** 初始查询限额 ********
        Integer initlimitQuantity = parameters.containsKey("limitQuantity") ?
                (Integer) parameters.get("limitQuantity") : 10000;

        // 当次最大查询限额
        Integer limitQuantityValue = valueMap.containsKey("limitQuantity") ?
                (Integer) valueMap.get("limitQuantity") : initlimitQuantity;

        log.info(String.format("key:[%s]，执行先查后删，时间区间：[%s]——[%s]，查询限制数量[%s]",
                this.key,
                startTimeDate,
                endTimeDate,
                limitQuantityValue));

        // 查询待删除任务的业务标识 去重
        if (!(dataSet = QueryServiceHelper.queryDataSet(
                "wf_job.deleteAddressingMsgJobRecord",
                "wf_job",
                new StringBuilder(BUSINESSKEY).append(", ")
                        .append(LOCKEXPIRATIONTIME)
                        .toString(),
                this.getFiltersJobRecord(startTimeDate, endTimeDate),
                "id asc",
                // +1流水线逻辑
                limitQuantityValue+1)).isEmpty()) {
            // ******** 查询结果的去重集合 ********
            Set<Object> queryResultSet = new HashSet<>(8);

            Iterator<Row> iterator = dataSet.iterator();
            int count = 0;
            // Keys go into a set, so rows sharing a business key each count toward the limit but
            // yield one key.
            while (iterator.hasNext()){
                Row row = iterator.next();
                queryResultSet.add(row.getString(BUSINESSKEY));
                count++;

                // 限额读满了 读取最后一条数据的时间，下次用来做起始时间
                if(count != limitQuantityValue){
                    continue;
                }

                // Example with limit 10000: the query asks for 10001 rows; at the 10000th row the
                // loop checks for a 10001st, and if one exists sets endTimeDate to the 10000th
                // row's lock expiration time and stops. With 10000 rows or fewer, endTimeDate
                // stays unchanged.
                Date lastOneDataEndTimeDate = row.getDate(LOCKEXPIRATIONTIME);
                // 还有数据，限制时间 为 最后一条数据的lockexpirationtime
                if(iterator.hasNext()){
                    endTimeDate = lastOneDataEndTimeDate;
                    break;
                }
            }
            dataSet.close();

            List<String> params = WfUtils.formatInQueryParam(new ArrayList<>(queryResultSet), 200, true);
            String hiProcSql = "SELECT FBUSINESSKEY FROM T_WF_HIPROCINST WHERE FBUSINESSKEY in ";

            // 历史实例去重的集合 存放业务key
            Set<String> bksHiProReSet = new HashSet<>(8);

            // Any key returned here belongs to a historic process instance and must be kept.
            try (DataSet ds = WfUtils.batchQueryByIn(
                    hiProcSql,
                    params,
                    "batchQueryByIn.hiprocinst.deleteAddressingMsgJobRecord",
                    true);) {
                iterator = ds.iterator();
                while (iterator.hasNext()) {
                    bksHiProReSet.add(iterator.next().getString("FBUSINESSKEY"));
                }
            }

            // 在智能寻址事件日志和作业记录中没有存在于历史实例的数据，才进行删除。注意：list会根据条件的变化而改变！
            Iterator<Object> iter = queryResultSet.iterator();
            // Removes those keys from queryResultSet in place through the iterator, so afterwards
            // the set holds only deletable keys.
            while (iter.hasNext()) {
                String businessKey = (String) iter.next();
                if (bksHiProReSet.contains(businessKey)){
                    iter.remove();
                }
            }

            // If every key is referenced by history nothing is deleted, yet endTimeDate is still
            // returned and the window still moves on.
            if (WfUtils.isNotEmptyForCollection(queryResultSet)) {
                // Both deletes share this transaction, so a failure in the second rolls back the
                // first; the event log delete also requires FPROCINSTID = 0 and FTIMESTAMP before
                // the possibly shortened window end.
                TXHandle handle = TX.requiresNew();
                try {
                    // 1.需要删除的事件日志
                    String batchDeleteSql = "DELETE FROM T_WF_EVTLOG WHERE FBUSINESSKEY in (?) AND FPROCINSTID = 0 AND FJOBTYPE = 'address-process-event' AND FTIMESTAMP < ?;";
                    // 上面已校验queryResultSet非空,此处不需要再判空
                    WfDBUtils.executeBatchDeleteByIn(batchDeleteSql, new ArrayList<>(queryResultSet), 500, true, endTimeDate);

                    log.info(String.format("key:[%s]，执行查询后的删除成功！表名：t_wf_evtlog", this.key));

                    // 2.需要删除的作业记录
                    batchDeleteSql = "DELETE FROM T_WF_JOBRECORD WHERE FBUSINESSKEY in (?) AND FSTATE IN ('completed','errored') AND FHANDLERTYPE = 'address-process-event' AND FLOCKEXPTIME < ?;";
                    // Repeats the state and handler-type conditions of the query and the window's
                    // end, so only completed or errored address-process-event records before it
                    // are removed, and both deletes keep the rows inside the retention period.
                    WfDBUtils.executeBatchDeleteByIn(batchDeleteSql, new ArrayList<>(queryResultSet), 500, true, endTimeDate);

                    log.info(String.format("key:[%s]，执行查询后的删除成功！表名：t_wf_jobrecord", this.key));
                } catch (Exception e) {
                    // The exception is logged and not rethrown, so after a rollback the method
                    // still stores the limit and returns endTimeDate.
                    handle.markRollback();
                    log.error(String.format("删除数据出错，当前事务回滚，key:[%s]，错误信息[%s]",
                            this.key,
                            WfUtils.getExceptionStacktrace(e)));
                } finally {
                    handle.close();
                }
            }
        } else {
            // Empty query: nothing to delete, and endTimeDate is returned unchanged.
            dataSet.close();
        }
        /**
         * 这里因为流水线逻辑，最后一条数据的时间刚好用作下次阶段的起始查找时间，也就避免了部分数据未查询到。
         */
        valueMap.put("limitQuantity", limitQuantityValue);

        return endTimeDate;
    }

    /**
     * The window is half-open, lockexpirationtime >= start and < end, so a row on a boundary falls
     * into exactly one window.
     */
    private QFilter[] getFiltersJobRecord(Date startTimeDate, Date endTimeDate) {
        QFilter filter0 = new QFilter(LOCKEXPIRATIONTIME, "is not null", null);
        QFilter filter1 = new QFilter(LOCKEXPIRATIONTIME, ">=", startTimeDate);
        QFilter filter2 = new QFilter(LOCKEXPIRATIONTIME, "<", endTimeDate);
        QFilter filter3 = new QFilter(STATE, "in", new String[] {"completed", "errored"});
        // 只删除 智能寻址事件
        QFilter filter4 = new QFilter(JOBHANDLERTYPE, "=", ADDRESS_PROCESS_EVENT);
        return new QFilter[]{filter0, filter1, filter2, filter3, filter4};
    }

    @Override
    protected String[] getStartTimeSql() {
        // Returns the query and the column to read; the start is the FCREATEDATE of the lowest-FID
        // completed or errored job record, with no handler-type condition.
        String startTimeSql = "SELECT TOP 1 FCREATEDATE FROM T_WF_JOBRECORD WHERE FSTATE IN ('completed','errored') ORDER BY FID;";
        return new String[]{startTimeSql,"FCREATEDATE"};
    }

    @Override
    protected String[] getMaxDeleteSql() {
        return null;
    }

}
