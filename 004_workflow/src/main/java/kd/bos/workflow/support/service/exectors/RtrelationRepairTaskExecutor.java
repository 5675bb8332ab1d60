/*
 * Fills in missing process instance ids in rule-task relation records, meaning rows whose
 * processinstanceid is 0, by copying the value from the matching historic task. execute fixes an
 * upper bound, endId, as the largest such id, then calls correctRuleTaskRelationData up to `times`
 * times. Each call reads a batch in ascending id order after stepId, looks up the historic tasks
 * and runs a batch update. stepId and endId are returned in require so the next call resumes after
 * the last row read. The work is finished once a batch is empty or reaches endId.
 */
package kd.bos.workflow.support.service.exectors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.support.model.HistoryRepairTaskParam;
import kd.bos.workflow.support.model.HistoryRepairTaskResult;
import kd.bos.workflow.support.model.RepairTaskState;
import kd.bos.workflow.support.service.HistoryRepairTaskExecutor;

/**
 * 修复规则任务关系数据
 */
public class RtrelationRepairTaskExecutor implements HistoryRepairTaskExecutor{
    private static Log logger = LogFactory.getLog(RtrelationRepairTaskExecutor.class);

    /**
     * STEPID and ENDID are the keys under which progress is passed between calls in require.
     */
    private static final String ID = "id";
    private static final String ENDID= "endID";
    private static final String STEPID= "stepId";
    private static final String TASKID = "taskid";
    private static final String ISFINISH= "isFinish";
    private static final String PROCINSTID = "processinstanceid";
    private static final String ENTITY_HITASK = "wf_hitaskinst";
    private static final String ENTITY_RULETASKRELATION="wf_ruletaskrelation";



    @Override
    public HistoryRepairTaskResult execute(HistoryRepairTaskParam param) {
        HistoryRepairTaskResult repairTaskResult = new HistoryRepairTaskResult();
        int limitSize = param.getLimitSize();
        int times = param.getTimes();
        Map<String, Object> require = param.getRequire();

        // A null stepId starts from the lowest id; endId is computed only when require lacks it,
        // so later calls keep the same bound.
        Long stepId = null;
        Long endId = null;
        if (require != null && !require.isEmpty()) {
            if (require.get(STEPID) != null) {
                stepId = (Long) require.get(STEPID);
            }
            if (require.get(ENDID) != null) {
                endId = (Long) require.get(ENDID);
            }else {
                endId = getRtrelationDataEndId();
            }
        }else{
            endId = getRtrelationDataEndId();
        }

        logger.info(String.format("HistoryRepairTaskResult and stepId[%s], endId[%s]",stepId,endId));

        // No row has a zero process instance id, so the task ends at once without setting require.
        if (endId == null){
            repairTaskResult.setState(RepairTaskState.FINISHED);
            return repairTaskResult;
        }

        boolean isFinish = Boolean.FALSE;
        Map<String,Object> repairResult = null;
        // Each pass starts after the stepId returned by the pass before it.
        for (int i = 0; i < times; i++) {
            repairResult = correctRuleTaskRelationData(limitSize,stepId,endId);
            if(repairResult != null) {
                stepId = (Long) repairResult.get("stepId");
                isFinish = (Boolean) repairResult.get(ISFINISH);
                if (isFinish) {
                    break;
                }
            }
        }

        if(isFinish){
            repairTaskResult.setState(RepairTaskState.FINISHED);
        } else {
            repairTaskResult.setState(RepairTaskState.RUNNING);
        }
        // Both ids are returned in every case, so a RUNNING task resumes from stepId with the same
        // endId.
        Map<String,Object> map = new HashMap<>();
        map.put(STEPID,stepId);
        map.put(ENDID,endId);
        logger.info(String.format("HistoryRepairTaskResult and map[%s]",map.toString()));
        repairTaskResult.setRequire(map);
        return repairTaskResult;
    }

    /**
     * Reads one batch, repairs it and returns a map with the new stepId and the isFinish flag.
     */
    private Map<String,Object> correctRuleTaskRelationData(int batchSize,Long stepId, Long endId) {
        Map<String,Object> data = new HashMap<>();
        logger.info(String.format("HistoryRepairTaskResult and stepId[%s]", stepId));
        Set<Long> taskIds = new HashSet<>();
        Long id = null;
        // Rows fixed earlier no longer match the zero filter, and the id > stepId condition skips
        // rows that stayed at zero, such as rows whose task has no historic record.
        QFilter f1 = new QFilter(PROCINSTID,"=",0L);
        if(stepId != null) {
            QFilter f2 = new QFilter(ID, ">", stepId);
            f1.and(f2);
        }
        String selectProperties = "id, taskid, processinstanceid";
        try {
            // Ascending order with a limit of batchSize leaves the largest id of the batch in id
            // after the loop.
            DataSet dataSet = QueryServiceHelper.queryDataSet("entity_rtrelationquery", ENTITY_RULETASKRELATION, selectProperties,  new QFilter[]{f1}, "id asc",
                    batchSize);
            try {
                for (Iterator<Row> iterator = dataSet.iterator(); iterator.hasNext();) {
                    Row row = iterator.next();
                    Long taskId = row.getLong(TASKID);
                    if(WfUtils.isNotEmpty(taskId)) {
                        taskIds.add(taskId);
                    }
                    // id records every row read, so stepId moves past the last row in the batch.
                    id = row.getLong(ID);
                }
            } finally{
                if(dataSet != null) {
                    dataSet.close();
                }
            }
        }catch (Exception e){
            logger.info("HistoryRepairTaskResult--queryData isError " + WfUtils.getExceptionStacktrace(e));
        }
        // id remains null when the batch holds no row; nothing is left, so the task is finished.
        if(id == null || endId <= id){
            // With endId 1000, a batch ending at id 1000 finishes the task, while one ending at
            // 800 does not.
            data.put(ISFINISH,Boolean.TRUE);
        }else {
            data.put(ISFINISH,Boolean.FALSE);
        }

        // Each entry is {process instance id, task id}, in the order of the update's placeholders.
        List<Object[]> paramsList = new ArrayList<Object[]>();
        QFilter[] taskFilters = { new QFilter("id", "in", taskIds) };
        try {
            DataSet dataSet = QueryServiceHelper.queryDataSet("entity_queryHitask", ENTITY_HITASK, "id,processinstanceid", taskFilters,null);
            try {
                for (Iterator<Row> iterator = dataSet.iterator(); iterator.hasNext();) {
                    Row row = iterator.next();
                    Long[] param = {row.getLong(PROCINSTID),row.getLong(ID)};
                    paramsList.add(param);
                }
            } finally{
                if(dataSet != null) {
                    dataSet.close();
                }
            }
        }catch (Exception e){
            logger.info(String.format("HistoryRepairTaskResult--queryData isError %s", WfUtils.getExceptionStacktrace(e)));
        }
        // stepId moves forward before the update runs, so a failed update is logged and its rows
        // are not retried.
        data.put(STEPID,id);
        // No historic task matched, so there is nothing to update.
        if(paramsList.isEmpty()){
            return data;
        }
        logger.info("HistoryRepairTaskResult and repair rtrelation");
        try {
            // Sends the rows to the database in groups of 500 statements.
            String updateSql = "update t_wf_rtrelation set fprocinstid = ? where ftaskid = ?;";
            WfUtils.executeBatch(updateSql,paramsList,500);
        } catch (Exception e) {
            logger.error(String.format("HistoryRepairTaskResult--updateHiparticipantDataIsError and info:%s",WfUtils.getExceptionStacktrace(e)));
        }
        return data;
    }

    /**
     * Returns the largest id with a zero process instance id, or null when there is none or the
     * query fails.
     */
    private Long getRtrelationDataEndId(){
        Long id = null;
        QFilter[] filters = new QFilter[]{
                new QFilter(PROCINSTID, "=", 0L)
        };
        try {
            DataSet dataSet = QueryServiceHelper.queryDataSet("query_indataenddate", ENTITY_RULETASKRELATION, "id", filters, "id desc", 1);
            try {
                for (Iterator<Row> iterator = dataSet.iterator(); iterator.hasNext();) {
                    id = iterator.next().getLong("id");
                    break;
                }
            } finally{
                if(dataSet != null) {
                    dataSet.close();
                }
            }
        }catch (Exception e){
            logger.info("HistoryRepairTaskResult--queryData isError " + WfUtils.getExceptionStacktrace(e));
        }
        return id;
    }
}
