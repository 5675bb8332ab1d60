/*
 * Clears failed job rows from t_wf_failedjob by time window, giving the parent handler its
 * defaults (retention 90, one loop, batch 2000) plus queries for the earliest and latest
 * FOCCURRENCETIME and a range delete.
 */
package kd.bos.workflow.engine.impl.handler;

import java.util.HashMap;
import java.util.Map;

/**
 * 定时清理失败作业数据
 */
public class DeleteFailedJobHandler extends AbstractDeleteDatasByTimeDirectlyHandler {
    /**
     * 删除失败作业数据的定时任务key
     */
    private static final String KEY_DELETEFAILEDJOB = "workflow.schedule.deletefailedJob";

    public DeleteFailedJobHandler() {
        Map<String, Object> parameters = new HashMap<>(6);
        parameters.put("scope", 3);
        parameters.put("retentionTime", 90);
        parameters.put("loopTimes", 1);
        parameters.put("batchCount", 2000);
        //key,parameters数据
        this.initValues(KEY_DELETEFAILEDJOB,parameters);
    }

    @Override
    protected String[] getStartTimeSql() {
        String startTimeSql = "SELECT MIN(FOCCURRENCETIME) FOCCURRENCETIME FROM t_wf_failedjob;";
        return new String[]{startTimeSql, "FOCCURRENCETIME"};
    }

    @Override
    protected String[] getMaxDeleteSql() {
        String maxDeleteSql = "SELECT MAX(FOCCURRENCETIME) FOCCURRENCETIME FROM t_wf_failedjob;";
        return new String[]{maxDeleteSql, "FOCCURRENCETIME"};
    }

    /**
     * 根据时间区间批量删除的SQL
     */
    @Override
    protected String getDeleteSql() {
        // BETWEEN includes both bounds, so a row lying on the shared edge of two windows matches
        // both delete statements.
        return "DELETE FROM t_wf_failedjob WHERE FOCCURRENCETIME BETWEEN ? AND ? ;";
    }
}
