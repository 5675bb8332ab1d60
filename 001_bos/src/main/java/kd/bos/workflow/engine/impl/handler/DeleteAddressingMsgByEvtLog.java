/*
 * Purges address-process-event log rows that have no process instance (FPROCINSTID 0) and whose
 * business key is absent from the process history table. For each window from the base scheduler,
 * it reads wf_eventlogentry in id order up to a row limit, collects the distinct business keys and
 * checks them against T_WF_HIPROCINST. Only keys without history are deleted from T_WF_EVTLOG.
 * When the limit cuts the read short, the window end is pulled back to the last read row's
 * timestamp, and that end is returned as the next start.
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

public class DeleteAddressingMsgByEvtLog extends AbstractDeleteDatasByTimeHandler {

    private Log log = LogFactory.getLog(this.getClass());
    /** 调度任务key */
    private static final String KEY_DELETEADDRESSINGMSGEVTLOG = "workflow.schedule.deleteAddressingMsgEvtLog";

    //jobtype
    private static final String JOBTYPE = "jobtype";
    //数据时间戳
    private static final String TIMESTAMP = "timestamp";
    // 业务主键字段
    private static final String BUSINESSKEY = "businesskey";
    // 流程实例id
    private static final String PROCESSINSTANCEID = "processinstanceid";

    //jobtype 处理寻址事件消息
    private static final String ADDRESS_PROCESS_EVENT = "address-process-event";

    public DeleteAddressingMsgByEvtLog() {
        // 默认参数：步长3天，保留30天，循环1次，查询限制30000条
        Map<String, Object> parameters = new HashMap<>(4);
        parameters.put("scope", 3);
        parameters.put("retentionTime", 30);
        parameters.put("loopTimes", 1);
        parameters.put("limitQuantity", 30000);
        // No max-delete query is supplied, so the 30-day retention cutoff counts back from the
        // current time.
        initValues(KEY_DELETEADDRESSINGMSGEVTLOG, parameters);
    }

    @Override
    protected Date executeBatchDelete(CommandContext commandContext, Date startTimeDate, Date endTimeDate,
            Map<String, Object> valueMap) {
        // 查询结果集
        DataSet dataSet = null;
        // 限制单次查询的数量，防止一次查询的数据量太大
        Integer initLimitQuantity = parameters.containsKey(VALUE_LIMITQUANTITY)
                ? (Integer) parameters.get(VALUE_LIMITQUANTITY) : 30000;
        // A limit saved in valueMap from an earlier loop or run takes precedence over the
        // parameters.
        Integer limitQuantityValue =
                valueMap.containsKey(VALUE_LIMITQUANTITY) ? (Integer) valueMap.get(VALUE_LIMITQUANTITY)
                        : initLimitQuantity;
        log.info(String.format("key:[%s]，执行先查后删，时间区间：[%s]——[%s]，查询限制数量[%s]", this.key, startTimeDate, endTimeDate,
                limitQuantityValue));
        // One row beyond the limit is fetched only to tell whether more data remains in the
        // window.
        if (!(dataSet = QueryServiceHelper.queryDataSet("wf_eventlogentry.deleteAddressingMsgEvtLog",
                "wf_eventlogentry", BUSINESSKEY + ", " + TIMESTAMP,
                getFiltersEvtLog(startTimeDate, endTimeDate), "id asc", limitQuantityValue + 1)).isEmpty()) {
            // wf_eventlog这个表是可以有重复数据的
            Set<Object> queryResultSet = new HashSet<>(8);
            Iterator<Row> iter = dataSet.iterator();
            int count = 0;
            while (iter.hasNext()) {
                Row row = iter.next();
                // 去除查询结果集中wf_eventlog的重复数据
                queryResultSet.add(row.getString(BUSINESSKEY));
                count = count + 1;
                // Example with limit 30000: if 30001 rows come back, another row still exists at
                // the 30000th, so endTimeDate becomes that row's timestamp and reading stops. If
                // exactly 30000 rows come back, the window end stays as given.
                if (count != limitQuantityValue) {
                    continue;
                }
                // 达到查询限制数量时
                Date lastOneDataEndTimeDate = row.getDate(TIMESTAMP);
                // 还有更多数据时以这条数据的时间作为结束时间，否则取条件里的结束时间
                if (iter.hasNext()) {
                    endTimeDate = lastOneDataEndTimeDate;
                    break;
                }
            }
            dataSet.close();
            // 进行流程历史表的判断
            List<String> params = WfUtils.formatInQueryParam(new ArrayList<>(queryResultSet), 200, true);
            String hiProcSql = "SELECT FBUSINESSKEY FROM T_WF_HIPROCINST WHERE FBUSINESSKEY in ";
            // wf_hiprocinst 筛选
            Set<String> bksHiProReSet = new HashSet<>(8);
            // 批量检查FBUSINESSKEY是否在t_wf_hiprocinst中存在
            DataSet ds = WfUtils.batchQueryByIn(hiProcSql, params, "batchQueryByIn.hiprocinst.deleteAddressingMsgEvtLog", true);
            try {
                iter = ds.iterator();
                while (iter.hasNext()) {
                    bksHiProReSet.add(iter.next().getString("FBUSINESSKEY"));
                }
            } finally {
                if (ds != null) {
                    ds.close();
                }
            }
            // Keys still present in process history are removed from the set, so their log rows
            // are kept.
            Iterator<Object> iterator = queryResultSet.iterator();
            while (iterator.hasNext()) {
                String businessKey = (String) iterator.next();
                if (bksHiProReSet.contains(businessKey)) {
                    iterator.remove();
                }
            }
            // If every key had history, nothing is deleted, but the returned end still advances
            // the window.
            if (WfUtils.isNotEmptyForCollection(queryResultSet)) {
                TXHandle handle = TX.requiresNew();
                try {
                    // The delete matches the same instance-id and job-type conditions as the query
                    // and the window's end, so rows of these keys inside the retention period stay.
                    String batchDeleteSql = "DELETE FROM T_WF_EVTLOG WHERE FBUSINESSKEY in (?) AND FPROCINSTID = 0 AND FJOBTYPE = 'address-process-event' AND FTIMESTAMP < ?;";
                    // 删除t_wf_evtlog
                    WfDBUtils.executeBatchDeleteByIn(batchDeleteSql, new ArrayList<>(queryResultSet), 500, true, endTimeDate);
                    log.info(String.format("key:[%s]，执行查询后的删除成功！表名：t_wf_evtlog", this.key));
                }catch (Exception e) {
                    // The rollback is logged but not rethrown, so the method returns the same end
                    // as on success.
                    handle.markRollback();
                    log.error(String.format("删除数据出错，当前事务回滚，key:[%s]，错误信息[%s]", this.key, WfUtils.getExceptionStacktrace(e)));
                }finally {
                    handle.close();
                }
            }
        } else {
            dataSet.close();
        }
        // 调度循环过程中，limitQuantity认为如果配置中没有是不会改变的。
        valueMap.put(VALUE_LIMITQUANTITY, limitQuantityValue);
        return endTimeDate;
    }

    /**
     * 封装wf_eventlog的过滤条件
     * @param startTimeDate
     * @param endTimeDate
     * @return
     */
    private QFilter[] getFiltersEvtLog(Date startTimeDate, Date endTimeDate) {
        // 过程实例id
        QFilter filter0 = new QFilter(PROCESSINSTANCEID, "=", 0);
        // timestamp不能为空
        QFilter filter1 = new QFilter(TIMESTAMP, "is not null", null);
        // timestamp的起始时间
        QFilter filter2 = new QFilter(TIMESTAMP, ">=", startTimeDate);
        // timestamp的截止时间
        QFilter filter3 = new QFilter(TIMESTAMP, "<", endTimeDate);
        //jobtype 处理寻址事件消息
        QFilter filter4 = new QFilter(JOBTYPE, "=", ADDRESS_PROCESS_EVENT);
        return new QFilter[] { filter0, filter1, filter2, filter3, filter4};
    }

    @Override
    protected String[] getStartTimeSql() {
        // The start is the earliest timestamp among rows with no process instance, whatever their
        // job type. The base class stores it only on the first run.
        String startTimeSql = "SELECT MIN(FTIMESTAMP) FTIMESTAMP FROM T_WF_EVTLOG WHERE FPROCINSTID = 0;";
        return new String[] { startTimeSql, "FTIMESTAMP"};
    }

    @Override
    protected String[] getMaxDeleteSql() {
        // 数据时间戳最大不需要
        return null;
    }
}
