/*
 * Deletes one time window with a single SQL statement supplied by the subclass, without reading
 * rows first. The base scheduler loop passes in a start and end time. The statement runs in its
 * own new transaction with those two times as its parameters. The end time is handed back so the
 * next window starts where this one stopped.
 */
package kd.bos.workflow.engine.impl.handler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfDBUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public abstract class AbstractDeleteDatasByTimeDirectlyHandler extends AbstractDeleteDatasByTimeHandler {
    private Log log = LogFactory.getLog(this.getClass());
    /** 批次执行数量参数 */
    protected static final String BATCHCOUNT = "batchCount";

    @Override
    protected Date executeBatchDelete(CommandContext commandContext, Date startTimeDate, Date endTimeDate, Map<String, Object> valueMap) {
        log.info(String.format("executeBatchDelete,调度任务key:[%s]，起始时间[%s]，截止时间[%s]", this.key, startTimeDate, endTimeDate));
        // batchCount comes from the scheduling parameters and falls back to 1000; the cast needs
        // an Integer stored under that key.
        Integer batchCount = parameters.containsKey(BATCHCOUNT) ? (Integer) parameters.get(BATCHCOUNT) : 1000;
        String sql = WfUtils.isEmpty(getDeleteSql()) ? "" : getDeleteSql();
        // 查询条件参数，每条记录表示一个参数集合（对应 sql 中的一组 ? 占位符）
        List<Object[]> paramList = new ArrayList<>(1);
        // The single parameter row binds the start time and then the end time, so getDeleteSql
        // must hold two placeholders in that order.
        paramList.add(new Date[]{startTimeDate, endTimeDate});
        TXHandle handle = TX.requiresNew();
        try {
            WfDBUtils.executeBatch(sql, paramList, batchCount);
            log.info(String.format("调度任务key:[%s]，删除sql[%s]", this.key, sql));
        }catch (Exception e) {
            handle.markRollback();
            log.error(String.format("删除数据出错，当前事务回滚，key:[%s]，错误信息[%s]", this.key, WfUtils.getExceptionStacktrace(e)));
            // 出错之后返回的时间等于传入的结束时间
            return endTimeDate;
        }finally {
            // The handle is closed on both paths, so the transaction opened here ends before
            // control returns to the scheduler loop.
            handle.close();
        }
        return endTimeDate;
    }

    protected abstract String getDeleteSql();
}
