package kd.bos.workflow.engine.impl.handler;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfDBUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.history.QueryHiParticipantInfoCmd;
import kd.bos.workflow.engine.impl.cmd.job.DeleteMovedDeadLetterJobListener;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.FailedJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntityManager;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;

public class DeleteClosedJobHandler extends AbstractDeleteDatasByTimeHandler {
    /**
     * Instance logger shared by every cleanup step; messages carry the schedule key inherited from
     * the base class.
     */
    private Log log = LogFactory.getLog(this.getClass());

    /**
     * Configuration key under which this handler's schedule parameters are registered with the
     * base class.
     */
    private static final String KEY_DELETECLOSEDJOB = "workflow.schedule.deleteClosedJob";
    private static final String ENDTIME = "endtime";
    private static final String RESULT = "result";

    /**
     * Seeds the base class with this handler's key and its default parameters (scope,
     * retentionTime, loopTimes) through initValues.
     */
    public DeleteClosedJobHandler() {
        Map<String, Object> parameters = new HashMap<String, Object>(3);
        parameters.put("scope", 3);
        parameters.put("retentionTime", 10);
        parameters.put("loopTimes", 1);
        initValues(KEY_DELETECLOSEDJOB, parameters);
    }

    @Override
    protected Date executeBatchDelete(CommandContext commandContext, Date startTimeDate, Date endTimeDate, Map<String, Object> valueMap) {
        StringBuilder selectFields = new StringBuilder();
        selectFields.append("businessKey").append(",").append("id");
        // The three filters together select processes that have ended, with endtime >= start and
        // endtime strictly < end, so adjacent windows do not overlap.
        QFilter filter0 = new QFilter(ENDTIME, "is not null", null);
        QFilter filter1 = new QFilter(ENDTIME, ">=", startTimeDate);
        QFilter filter2 = new QFilter(ENDTIME, "<", endTimeDate);
        QFilter[] filters = {filter0,filter1,filter2};
        DynamicObjectCollection queryResults = QueryServiceHelper.query("wf_historicalprocesses",
                selectFields.toString(),
                filters);
        // 排除同一业务单据下仍有未结束流程的数据
        Set<String> idsSet = null;
        if (queryResults != null && !queryResults.isEmpty()) {
            idsSet = new HashSet<>(queryResults.size());
            for (DynamicObject id : queryResults) {
                idsSet.add((String) id.get("businessKey"));
            }
            // Second query: any process row sharing one of these business keys that still has no
            // end time marks the key as not yet purgeable.
            QFilter filter02 = new QFilter("businessKey", "in", idsSet);
            QFilter filter12 = new QFilter(ENDTIME, "is null", null);
            QFilter[] filters2 = {filter02, filter12};
            DynamicObjectCollection idsRemove = QueryServiceHelper.query("wf_historicalprocesses",
                    "businessKey",
                    filters2);
            Set<String> idsReSet = new HashSet<>();
            for (final DynamicObject dynamicObject : idsRemove) {
                idsReSet.add((String) dynamicObject.get("businessKey"));
            }
            // Removes in place every ended process whose business key still has an open process.
            // For example, if key K has one ended and one running instance, the ended one is
            // dropped and all of K's data is kept for now.
            final Iterator<DynamicObject> idsIterator = queryResults.iterator();
            while (idsIterator.hasNext()) {
                if (idsReSet.contains(idsIterator.next().getString("businessKey"))) {
                    idsIterator.remove();
                }
            }
        }
        // Re-checked because the exclusion pass above can empty a collection that was non-empty
        // before.
        if (null != queryResults && !queryResults.isEmpty()) {
            // Inside this branch the size is always positive, so preSize equals the row count and
            // the loop below visits every remaining row.
            int preSize = queryResults.size() > 0 ? queryResults.size() : 16;
            StringBuilder businesskeys = new StringBuilder();
            Set<Object> bksQueryResultSet = new HashSet<Object>(preSize);
            List<Long> ids = new ArrayList<Long>(preSize);
            List<Object[]> idList = new ArrayList<Object[]>(preSize);
            Set<Object> idsQueryResultSet = new HashSet<Object>(preSize);
            for (int i = 0; i < preSize; i++) {
                // Builds a comma-separated list of single-quoted keys, e.g. 'A','B',. The timer
                // and dead-letter helpers later split this string on commas.
                businesskeys.append('\'').append(queryResults.get(i).get("businessKey")).append('\'').append(',');
                String businesskey = (String) queryResults.get(i).get("businessKey");
                // The sets de-duplicate: several ended instances can share one business key, and
                // key-based deletes need each key only once.
                bksQueryResultSet.add(businesskey);
                Long id = queryResults.get(i).getLong("id");
                idsQueryResultSet.add(id);
                ids.add(id);
                // Each id is also wrapped as a one-element array, the shape
                // QueryHiParticipantInfoCmd takes as input.
                idList.add(new Long[] { id });
            }
            // Drops the trailing comma left by the loop; safe because at least one key was
            // appended.
            businesskeys = businesskeys.deleteCharAt(businesskeys.length() - 1);
            List<Object> bksQueryResultList = new ArrayList<Object>(bksQueryResultSet);
            List<Object> idsQueryResultList = new ArrayList<Object>(idsQueryResultSet);
            log.info(String.format("key:[%s]，清理closedJob，执行先查后删，时间区间：[%s]——[%s]，数据量[%s]", key, startTimeDate, endTimeDate, ids.size()));
            //事件日志清理
            TXHandle handle = TX.requiresNew();
            try {
                String sql = "DELETE FROM T_WF_EVTLOG WHERE FBUSINESSKEY in (?);";
                WfDBUtils.executeBatchDeleteByIn(sql, bksQueryResultList, 500, true);
                log.info(String.format("key:[%s]，清理closedJob，执行查询后的删除成功！表名：t_wf_evtlog", key));
                //自动任务记录清理
                sql = "DELETE FROM T_WF_JOBRECORD WHERE FBUSINESSKEY in (?) AND (FSTATE = '" + JobStateEnum.COMPLETED.getNumber() + "' OR FSTATE = '"
                        + JobStateEnum.ERRORED.getNumber() + "');";

                WfDBUtils.executeBatchDeleteByIn(sql, bksQueryResultList, 500, true);

                log.info(String.format("key:[%s]，清理closedJob，执行查询后的删除成功！表名：t_wf_jobrecord", key));
            } catch (Exception e) {
                // The error is logged and swallowed, so the cleanups below still run after this
                // transaction rolls back.
                handle.markRollback();
                log.error(String.format("调度key[%s],删除已结束流程Job和EventLog出错！ %s", key, WfUtils.getExceptionStacktrace(e)));
            }finally {
                handle.close();
            }
            // Each helper opens and closes its own transaction and catches its own errors; this
            // outer catch only sees exceptions raised outside those inner try blocks.
            try {
                deleteHiuser(idsQueryResultList);
                deleteIdempotentInfos(idsQueryResultList);
                // The timer and dead-letter helpers take the quoted key string rather than the id
                // lists, because their queries filter on FBUSINESSKEY.
                deleteTimerJobs(commandContext, businesskeys);
                deleteDeadLetterJobs(commandContext, businesskeys);
                //移动welinktodo到failedjob中
                moveWeLinkTodoDataToFailJob(ids);
                deleteYzjTodoData(idsQueryResultList);
                deleteHiConditionInst(bksQueryResultList);
                deleteTaskHandlerLog(idsQueryResultList);
                deleteHivarinst(idsQueryResultList);
                deleteHiparticipant(commandContext, idList, idsQueryResultList);
            } catch (Exception e) {
                log.error(String.format("删除并移动Job到FailedJob失败！原因：%s", WfUtils.getExceptionStacktrace(e)));
            }
        } else {
            log.info(String.format("调度任务key:[%s]，没有需要处理的业务ID！", key));
            return endTimeDate;
        }
        return endTimeDate;
    }

    /**
     * 获取wf_historicalprocesses表中最小的结束时间
     */
    @Override
    protected String[] getStartTimeSql() {
        String startTimeSql = "SELECT MIN(FENDTIME) FENDTIME FROM T_WF_HIPROCINST;";
        return new String[] {startTimeSql, "FENDTIME"};
    }

    /**
     * 获取wf_historicalprocesses表中最大的结束时间
     */
    @Override
    protected String[] getMaxDeleteSql() {
        String maxDeleteSql = "SELECT MAX(FENDTIME) FENDTIME FROM T_WF_HIPROCINST;";
        return new String[] {maxDeleteSql, "FENDTIME"};
    }

    /**
     * Removes user activity history rows for the given process instance ids in its own
     * transaction; failures roll back only this step.
     */
    private void deleteHiuser(List<Object> procInstIds) {
        TXHandle handle = TX.requiresNew();
        try {
            String batchSql = "DELETE from t_wf_hiuseractinst where FPROINSTID in (?);";
            WfDBUtils.executeBatchDeleteByIn(batchSql, procInstIds, 500, true);
            log.info(String.format("deleteClosedJob_deleteHiuser，删除成功！表名：t_wf_hiuseractinst，数据量[%s]", procInstIds.size()));
        } catch (Exception e) {
            handle.markRollback();
            log.error(String.format("deleteClosedJob_deleteHiuser出现异常,异常信息：[%s]", WfUtils.getExceptionStacktrace(e)));
        } finally {
            handle.close();
        }
    }

    /**
     * Deletes idempotency records keyed by instance id. The full id list is logged before and on
     * failure, but the exception itself is not logged.
     */
    private void deleteIdempotentInfos(List<Object> procInstIds) {
        TXHandle handle = TX.requiresNew();
        try {
            log.info("begin delete T_WF_IDEMPOTENT: " + procInstIds);
            String sql = "DELETE FROM T_WF_IDEMPOTENT WHERE FINSTANCEID in (?);";

            WfDBUtils.executeBatchDeleteByIn(sql, procInstIds, 500, true);
            log.info(String.format("deleteClosedJob_deleteIdempotentInfos，删除成功！表名：T_WF_IDEMPOTENT，数据量[%s]", procInstIds.size()));
        } catch (Exception e) {
            handle.markRollback();
            log.error("delete T_WF_IDEMPOTENT failed! " + procInstIds);
        } finally {
            handle.close();
        }

    }

    /**
     * 删除并将timerJob表中的数据移动到failedJob中
     */
    private void deleteTimerJobs(final CommandContext commandContext, StringBuilder ids) {
        final TimerJobEntityManager timerJobManager = commandContext.getTimerJobEntityManager();
        final FailedJobEntityManager failedJobManager = commandContext.getFailedJobEntityManager();
        // Splits the quoted key list back into items (quotes still attached) and hands them to
        // formatInQueryParam to build the IN-clause fragments appended to the SELECT below.
        Object[] strings = ids.toString().split(",");
        List<String> params = WfUtils.formatInQueryParam(Arrays.asList(strings), 200, false);
        String fields = "FID, FBUSINESSKEY, FEXECUTIONID, FPROCESSINSTANCEID, FPROCDEFID, FELEMENTID, FOPERATION, FENTITYNUMBER, "
                + "FTYPE, FHANDLERTYPE, FHANDLERCFG, FROOTTRACENO, FEXCEPTIONMSG, FCREATEDATE, FBIZTRACENO";
        String sql = "SELECT " + fields + " FROM T_WF_TIMERJOB WHERE FBUSINESSKEY in ";
        TXHandle handle = TX.requiresNew();
        // Opens a new transaction before the query, so the failed-job inserts and timer-job
        // deletes commit or roll back together; the DataSet is closed by try-with-resources.
        try (DataSet ds = WfUtils.batchQueryByIn(sql, params, "wf.engine.deleteFinishedProcessTimerJobs", true)) {

            Iterator<Row> iter = ds.iterator();
            Long jobId = null;
            while (iter.hasNext()) {
                Row row = iter.next();
                jobId = row.getLong("FID");
                // RuntimeUtil decides from the handler type and configuration whether a copy is
                // kept; either way the timer job is deleted on the next line.
                if (RuntimeUtil.isNeedToRemoveFailedJob(row.getString("FHANDLERTYPE"), row.getString("FHANDLERCFG"))) {
                    failedJobManager.createFailedJobByTimerJob(row);
                }
                // 删除 timerjob
                timerJobManager.delete(jobId);
            }

            // The count logged is the number of formatted IN-parameter entries, not the number of
            // timer jobs processed.
            log.info(String.format("deleteClosedJob_deleteTimerJobs，删除并将timerJob表中的数据移动到failedJob中执行成功！数据量[%s]", params.size()));
        } catch (Exception e) {
            handle.markRollback();
            log.error(String.format("deleteClosedJob, 删除并将timerJob表中的数据移动到failedJob中出现异常。异常信息：[%s]", WfUtils.getExceptionStacktrace(e)));
        } finally {
            handle.close();
        }
    }

    /**
     * 删除并将deadLetterJob表中的数据移动到failedJob中
     */
    private void deleteDeadLetterJobs(final CommandContext commandContext, StringBuilder ids) {
        TXHandle handle = TX.requiresNew();
        try {
            // The current request language is bound to the locale placeholder, so only dead-letter
            // jobs that have a localized row in that language are joined and processed.
            String lang = String.valueOf(RequestContext.get().getLang());
            final FailedJobEntityManager failedJobManager = commandContext.getFailedJobEntityManager();
            String fields =
                    "D.FID, D.FBUSINESSKEY, D.FEXECUTIONID, D.FPROCESSINSTANCEID, D.FPROCDEFID, D.FELEMENTID, D.FOPERATION, D.FENTITYNUMBER, "
                            + "D.FTYPE, D.FHANDLERTYPE, D.FHANDLERCFG, D.FSOLUTION, D.FERRORCODE, D.FERRORTYPE, D.FROOTTRACENO, D.FEXCEPTIONMSG, "
                            + "D.FEXCEPTIONSTACKMSG, D.FCREATEDATE, D.FBIZTRACENO, DL.FNAME, DL.FENTRABILLNAME, DL.FSUBJECT, DL.FELEMENTNAME";
            final StringBuilder sb = new StringBuilder();
            sb.append("SELECT ").append(fields).append(" FROM T_WF_DEADLETTERJOB D ");
            sb.append("INNER JOIN T_WF_DEADLETTERJOB_L DL ON D.FID = DL.FID AND DL.FLOCALEID = ? ");
            sb.append("WHERE D.FBUSINESSKEY IN ");
            Object[] idArrays = ids.toString().split(",");

            List<String> paramsAfterIn = WfUtils.formatInQueryParam(Arrays.asList(idArrays), 200, false);
            final List<Object> deadLetterJobIds = new ArrayList<Object>();
            // 遍历查询结果，在failedJob表中生成相应的数据
            try (DataSet ds = WfDBUtils.batchQueryByInWithParams(sb.toString(), paramsAfterIn, "wf.engine.deleteFinishedProcessDeadLetterJobs", new Object[] {lang}, true)) {
                Iterator<Row> iter = ds.iterator();
                Long jobId = null;
                while (iter.hasNext()) {
                    Row row = iter.next();
                    jobId = row.getLong("FID");
                    // Same rule as for timer jobs: a failed-job copy is made only when RuntimeUtil
                    // asks for one, but every selected id is queued for deletion.
                    if (RuntimeUtil.isNeedToRemoveFailedJob(row.getString("FHANDLERTYPE"), row.getString("FHANDLERCFG"))) {
                        failedJobManager.createFailedJobByDeadLetterJob(row);
                    }
                    deadLetterJobIds.add(jobId);
                }
            }

            // 注册关闭监听，删除已处理的deadLetterJob
            if (!deadLetterJobIds.isEmpty()) {
                // Deletion is handed to a close listener on the command context instead of running
                // here; the listener is registered only when at least one job was found.
                commandContext.addCloseListener(new DeleteMovedDeadLetterJobListener(deadLetterJobIds.toArray()));
            }

            log.info(String.format("deleteClosedJob_deleteDeadLetterJobs，执行成功！数据量[%s]", paramsAfterIn.size()));
        } catch (Exception e) {
            handle.markRollback();
            log.error(String.format("deleteClosedJob_deleteDeadLetterJobs出现异常,异常信息：[%s]", WfUtils.getExceptionStacktrace(e)));
        } finally {
            handle.close();
        }
    }

    /**
     * 删除已结束流程的welink待办数据，推送失败的转储到failjob中
     */
    private void moveWeLinkTodoDataToFailJob(List<Long> ids) {

        if (!WfConfigurationUtil.isEnabled("welink")) {
            return;
        }

        // One transaction covers every page; an exception on any page rolls back the deletes and
        // saves made by earlier pages too.
        TXHandle handle = TX.requiresNew();
        String selectProperties = "id,taskid,procinstid,userid,openid,state,result,retries,corpid,appid,appname,appsecret,modifydate";
        int idsTotal = ids.size(), size = 50;
        // Ceiling division into pages of 50 ids. For example, 120 ids give pages = 3, and the
        // slices are [0,50), [50,100) and [100,120).
        int pages = idsTotal % size == 0 ? idsTotal / size : idsTotal / size + 1;
        List<Long> successIds;
        List<DynamicObject> failJobs;

        try {
            for (int j = 0; j < pages; j++) {
                // Clamps the last page's end to idsTotal so subList never runs past the list.
                int endIndex = (j + 1) * size > idsTotal ? idsTotal : (j + 1) * size;
                QFilter f1 = new QFilter("procinstid", "in", ids.subList(j * size, endIndex));
                QFilter f2 = new QFilter(RESULT, "=", "true");
                QFilter f3 = new QFilter(RESULT, "=", "false").and("retries", "=", 6);
                QFilter f4 = f2.or(f3);
                DynamicObject[] targetWelink = BusinessDataServiceHelper.load("msg_welinktodo", selectProperties, new QFilter[] {f1, f4});
                if (targetWelink == null || targetWelink.length <= 0) {
                    continue;
                }
                successIds = new ArrayList<>(targetWelink.length);
                failJobs = new ArrayList<>(targetWelink.length);

                for (DynamicObject wl : targetWelink) {

                    if (wl.getString(RESULT).equals("false")) {
                        DynamicObject failJob = BusinessDataServiceHelper.newDynamicObject("wf_failedjob");
                        JSONObject config = wrapConfig(wl, selectProperties);
                        failJob.set("jobhandlerconfiguration", config.toJSONString());
                        failJob.set("processinstanceid", wl.getLong("procinstid"));
                        failJob.set("channeltype", "welink");
                        failJob.set("createdate", new Date());
                        failJobs.add(failJob);
                    }

                    successIds.add(wl.getLong("id"));
                }

                if (CollectionUtil.isNotEmpty(successIds)) {
                    DeleteServiceHelper.delete("msg_welinktodo", new QFilter[] {new QFilter("id", "in", successIds)});
                }

                if (CollectionUtil.isNotEmpty(failJobs)) {
                    SaveServiceHelper.save(failJobs.toArray(new DynamicObject[0]));
                }
            }

            log.info(String.format("deleteClosedJob_moveWeLinkTodoDataToFailJob，执行成功！数据量[%s]", ids.size()));
        } catch (Exception e) {
            handle.markRollback();
            // Failures are logged at info level with the message only, and the method returns
            // normally.
            log.info("任务调度迁移welinktodo数据异常，异常信息：" + e.getMessage());
        } finally {
            handle.close();
        }
    }

    /**
     * Builds a JSON object mapping each named field to its string value on the record. The field
     * list is split on bare commas, so names must not contain spaces, as selectProperties does
     * not.
     */
    private JSONObject wrapConfig(DynamicObject wl, String fields) {
        JSONObject config = new JSONObject();
        String[] fieldArray = fields.split(",");
        for (int i = 0; i < fieldArray.length; i++) {
            String field = fieldArray[i];
            config.put(field, wl.getString(field));
        }
        return config;
    }

    /**
     * Removes T_WF_YZJTODO rows for the given process instance ids in a separate transaction;
     * errors roll back and are logged.
     */
    private void deleteYzjTodoData(List<Object> procinstidList) {
        TXHandle handle = TX.requiresNew();
        try {
            String sql = "DELETE FROM T_WF_YZJTODO WHERE FPROCINSTID in (?);";

            WfDBUtils.executeBatchDeleteByIn(sql, procinstidList, 500, true);
            log.info(String.format("deleteClosedJob_deleteYzjTodoData，执行删除成功！表名：T_WF_YZJTODO，数据量[%s]", procinstidList.size()));
        } catch (Exception e) {
            handle.markRollback();
            log.error(String.format("deleteClosedJob_deleteYzjTodoData出现异常,异常信息：[%s]", WfUtils.getExceptionStacktrace(e)));
        } finally {
            handle.close();
        }

    }

    /**
     * Unlike most helpers, this one filters by business key, so it receives the de-duplicated key
     * list rather than instance ids.
     */
    private void deleteHiConditionInst(List<Object> businesskeyList) {
        TXHandle handle = TX.requiresNew();
        try {
            String batchSql = "DELETE FROM t_wf_hiconditioninst WHERE fbusinesskey in (?);";
            WfDBUtils.executeBatchDeleteByIn(batchSql, businesskeyList, 500, true);
            log.info(String.format("deleteClosedJob_deleteHiConditionInst，执行删除成功！表名：t_wf_hiconditioninst，数据量[%s]", businesskeyList.size()));
        } catch (Exception e) {
            handle.markRollback();
            log.error(String.format("deleteClosedJob_deleteHiConditionInst出现异常,异常信息：[%s]", WfUtils.getExceptionStacktrace(e)));
        } finally {
            handle.close();
        }

    }

    /**
     * Clears task handling logs of the given process instances; its transaction is independent of
     * the other cleanup steps.
     */
    private void deleteTaskHandlerLog(List<Object> procInstIds) {
        // 删除 t_wf_taskhandlelog
        TXHandle handle = TX.requiresNew();
        try {
            String batchSql = "DELETE FROM t_wf_taskhandlelog WHERE FPROCINSTID in (?);";
            WfDBUtils.executeBatchDeleteByIn(batchSql, procInstIds, 500, true);
            log.info(String.format("deleteClosedJob_deleteTaskHandlerLog，执行删除成功！表名：t_wf_taskhandlelog，数据量[%s]", procInstIds.size()));
        } catch (Exception e) {
            handle.markRollback();
            log.error(String.format("deleteClosedJob_deleteTaskHandlerLog出现异常,异常信息：[%s]", WfUtils.getExceptionStacktrace(e)));
        } finally {
            handle.close();
        }
    }

    /**
     * Deletes process variable history except the variable names configured to be kept.
     */
    private void deleteHivarinst(List<Object> idList) {
        // 删除 t_wf_hivarinst
        TXHandle handle = TX.requiresNew();
        try {
            String keepFields = WfConfigurationUtil.getKeepFieldsInVariable();
            StringBuilder deleteHivarinstSql = new StringBuilder("DELETE FROM t_wf_hivarinst WHERE FPROCINSTID in (?) and fname not in ( ");
            // Each non-empty name becomes a quoted entry. For example, keep fields "a,,b" produce
            // ... fname not in ( 'a','b'); after the trailing comma is removed.
            for (String i : keepFields.split("\\,")) {
                if (WfUtils.isNotEmpty(i)) {
                    deleteHivarinstSql.append('\'').append(i).append('\'').append(',');
                }
            }
            // 需要将最后的","删除
            if (WfUtils.isNotEmpty(keepFields)) {
                deleteHivarinstSql.deleteCharAt(deleteHivarinstSql.length() - 1);
            }
            deleteHivarinstSql.append(");");

            WfDBUtils.executeBatchDeleteByIn(deleteHivarinstSql.toString(), idList, 500, true);
            log.info(String.format("deleteClosedJob_deleteHivarinst，执行删除成功！表名：t_wf_hivarinst，数据量[%s]", idList.size()));
        } catch (Exception e) {
            handle.markRollback();
            log.error(String.format("deleteClosedJob_deleteHivarinst出现异常,异常信息：[%s]", WfUtils.getExceptionStacktrace(e)));
        } finally {
            handle.close();
        }
    }

    /**
     * Deletes participant history in two steps: first the language rows found through
     * QueryHiParticipantInfoCmd, then the main participant rows.
     */
    private void deleteHiparticipant(final CommandContext commandContext, List<Object[]> idList, List<Object> idsQueryResultList) {
        // 删除 t_wf_hiparticipant
        TXHandle handle = TX.requiresNew();
        try {
            @SuppressWarnings("unchecked")
            List<Object[]> ret = (List<Object[]>)new QueryHiParticipantInfoCmd(idList).execute(commandContext);
            List<Object> retList = new ArrayList<Object>(ret.size());
            for (Object[] objects : ret) {
                retList.add(objects[0]);
            }
            String batchLangSql = "DELETE FROM t_wf_hiparticipant_l WHERE FID in (?);";

            // Language rows are removed before their main rows, both inside the same transaction,
            // so a failure in either step rolls back both.
            WfDBUtils.executeBatchDeleteByIn(batchLangSql, retList, 500, true);
            log.info(String.format("deleteClosedJob_deleteHiparticipant，执行删除成功！表名：t_wf_hiparticipant_l，数据量[%s]", ret.size()));
            // Only participant rows with FTASKID = 0 are removed here, i.e. rows not linked to a
            // task.
            String batchSql = "DELETE FROM t_wf_hiparticipant WHERE FPROCINSTID in (?) and FTASKID = 0;";
            WfDBUtils.executeBatchDeleteByIn(batchSql, idsQueryResultList, 500, true);
            log.info(String.format("deleteClosedJob_deleteHiparticipant，执行删除成功！表名：t_wf_hiparticipant，数据量[%s]", idsQueryResultList.size()));
        } catch (Exception e) {
            handle.markRollback();
            log.error(String.format("deleteClosedJob_deleteHiparticipant出现异常,异常信息：[%s]", WfUtils.getExceptionStacktrace(e)));
        } finally {
            handle.close();
        }

    }

}
