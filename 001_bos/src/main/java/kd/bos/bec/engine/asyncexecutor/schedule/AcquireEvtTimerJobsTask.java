/*
 * Runs as a scheduled task that does two things once the workflow engine is up: it turns recent
 * job records into per-subscription, per-state, per-month counts, then picks up due event timer
 * jobs and turns them into executable jobs. execute runs the statistics step inside its own catch,
 * so a failure there is only logged and job acquisition still runs. realTimeSchedulingStatistics
 * reads a stored start moment from the config center and groups t_evt_jobrecord rows created
 * between that moment and now. It adds the counts onto matching evt_jobstatistics rows and passes
 * the other rows to fillDataInfo and saveStatisticsObject, all in one new transaction. Acquisition
 * runs AcquireEvtTimerJobsCmd through the engine's command executor and passes any result to
 * moveToJobAndSendToMq.
 */
package kd.bos.bec.engine.asyncexecutor.schedule;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.engine.asyncexecutor.EvtJobManager;
import kd.bos.bec.engine.cmd.job.AcquireEvtTimerJobsCmd;
import kd.bos.bec.engine.persistence.job.EvtTimerJobEntity;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.ProcessEngineConfiguration;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.asyncexecutor.AsyncExecutor;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;
import kd.bos.workflow.exception.WFException;

public class AcquireEvtTimerJobsTask extends AbstractStatisticsTask {
    private static final String JOBSTATE = "jobstate";
    private static final String SUBSCRIPTION = "subscription";
    private static final String JOBCURRENTCOUNT = "jobcurrentcount";
    private static Log log = LogFactory.getLog(AcquireEvtTimerJobsTask.class);
    private static final String JOBRECORDCOUNT = "jobrecordcount";
    private static final String COUNT = "count";

    private static final String TOTALTIME = "totaltime";
    private static final String STATE = "state";
    private static final String TOTALDURATION = "totalduration";
    private static final String SUBSCRIPTION_ID = "subscriptionId";
    private static final String FSTATE = "fstate";
    private static final String FEXECUTIONID = "fexecutionid";

    private static Log logger = LogFactory.getLog(AcquireEvtTimerJobsTask.class);

    @Override
    public void execute(RequestContext context, Map<String, Object> param) throws KDException {
        log.info("{} starting to acquire async jobs due");
        // getAsyncExecutor and getEvtJobManager both go through the default process engine, so
        // nothing is attempted until the engines are initialized.
        if(!ProcessEngines.isInitialized()) {
            return;
        }
        try {
            realTimeSchedulingStatistics();
        } catch (Exception e) {
            log.info(ResManager.loadKDString("事件中心实时数据统计失败：","AcquireEvtTimerJobsTask_1","bos-wf-engine") + e.getMessage());
        }
        try {
            AsyncExecutor                 asyncExecutor = getAsyncExecutor();
            CommandExecutor         commandExecutor = asyncExecutor.getProcessEngineConfiguration().getCommandExecutor();
            List<EvtTimerJobEntity> acquiredEvtJobs = new ArrayList<EvtTimerJobEntity>();
            // The command runs through the engine's command executor, which supplies its
            // CommandContext, and the returned jobs are copied into a new list.
            acquiredEvtJobs.addAll(commandExecutor.execute(new AcquireEvtTimerJobsCmd(asyncExecutor)));
            // The distributed lock below is only requested when at least one job was acquired.
            if(!acquiredEvtJobs.isEmpty()){
                //移动到可执行作业。
                moveToJobAndSendToMq(commandExecutor, acquiredEvtJobs);
            }
        }finally {
            log.info("{} stopped async job due acquisition");
        }
    }

    /**
     * If the config value is absent, saveRealtimeStatisticsMoment supplies startTime but
     * beginSearchTime stays null, so the block below is skipped and this run counts nothing. A
     * value that fails to parse throws WFException, which execute catches and logs.
     */
    private void realTimeSchedulingStatistics() {
        Date startTime;
        String beginSearchTime = (String) WfConfigurationUtil.getConfigCenterVal("bec.schedule.realtimestatisticsmoment");
        if(beginSearchTime == null){
            startTime = saveRealtimeStatisticsMoment();
        }else{
            try {
                startTime = getRunningTimeDateFormat().parse(beginSearchTime);
            } catch (Exception e) {
                throw new WFException("time format parse error");
            }
        }
        if(null != beginSearchTime) {
            List<Map<String, Object>> initDatas = new ArrayList<>();
            Date now = WfUtils.now();
            // statisticsData fills initDatas and returns that same list.
            List<Map<String, Object>> statisticsDatas = statisticsData(initDatas, startTime, now);
            // The updates, inserts and saveRealTime call share a new transaction. Any exception
            // inside marks it for rollback and is swallowed here, so it never reaches execute's
            // catch.
            TXHandle tx = TX.requiresNew();
            try {
                List<DynamicObject> existJobStatisticsEntitys = new ArrayList<>();
                // With no rows in the window nothing is saved and saveRealTime is not called, so
                // the next run searches again from the same start time.
                if (!statisticsDatas.isEmpty()) {
                    //已存在的统计记录累加次数
                    for (int i = 0; i < statisticsDatas.size(); i++) {
                        Map<String, Object> map = statisticsDatas.get(i);
                        // A row matches on the record's state, the subscription id taken from
                        // fexecutionid, and the month key that getYearsDateFormatToMonth produces
                        // for startTime.
                        QFilter qFilter1 = new QFilter(JOBSTATE, "in", map.get(STATE));
                        QFilter qFilter2 = new QFilter(SUBSCRIPTION, "in", map.get(SUBSCRIPTION_ID));
                        QFilter qFilter3 = new QFilter("year", "=", getYearsDateFormatToMonth().format(startTime));
                        QFilter[] filters = new QFilter[]{qFilter1, qFilter2, qFilter3};
                        DynamicObject jobstatisticsEntitys = BusinessDataServiceHelper.loadSingle("evt_jobstatistics", "id,jobcurrentcount", filters);
                        //如果为null则需要另存，不为null则需要更新
                        if (null != jobstatisticsEntitys) {
                            int count = jobstatisticsEntitys.getInt(JOBCURRENTCOUNT);
                            // The query count is a Long and is narrowed with intValue before it is
                            // added to the stored count.
                            jobstatisticsEntitys.set(JOBCURRENTCOUNT, count + ((Long) map.get(COUNT)).intValue());
                            existJobStatisticsEntitys.add(jobstatisticsEntitys);
                            // Removing the matched row shifts the next one into index i, so i is
                            // stepped back to avoid skipping it. For example, with [A, B, C] and A
                            // matched at i=0, i becomes -1, then 0 after the loop increment, which
                            // now points at B. Afterwards the list holds only rows with no
                            // existing record.
                            statisticsDatas.remove(i);
                            i--;
                        }
                    }
                    // update is called even when no existing records matched and the array is
                    // empty.
                    SaveServiceHelper.update(existJobStatisticsEntitys.toArray(new DynamicObject[]{}));
                    // YearsInfo carries the searched window and the month key into fillDataInfo
                    // for the rows that still need new records.
                    YearsInfo toBeHandled = new YearsInfo();
                    toBeHandled.setBegin(startTime);
                    toBeHandled.setEnd(now);
                    toBeHandled.setYears(getYearsDateFormatToMonth().format(startTime));
                    List<DynamicObject> fillDatas = fillDataInfo(statisticsDatas, toBeHandled);
                    //新增不存在的统计记录
                    saveStatisticsObject(fillDatas);
                    // now is formatted with the same format that parses the stored moment on the
                    // next run. The query window is half-open (>= start, < end), so the next run
                    // starts where this one ended.
                    String endSearchTime = getRunningTimeDateFormat().format(now);
                    saveRealTime(endSearchTime);
                }
            } catch (Exception e) {
                tx.markRollback();
            } finally {
                tx.close();
            }
        }
    }

    /**
     * For each filled row it looks up an evt_jobstatistics row with the same state, subscription
     * id and startTime month. If one is found, the filled count is added onto it and the loaded
     * row is saved in place of the filled one. Otherwise the filled row is saved as new, and all
     * rows go to saveStatisticsObject in one call.
     */
    private void saveData(Date startTime, List<DynamicObject> fillDatas) {
        List<DynamicObject> newDatas = new ArrayList<>();
        /**
         * evt_jobstatistics
         */
        for (DynamicObject fillData : fillDatas) {
            QFilter filter0 = new QFilter(JOBSTATE, "=", fillData.get(JOBSTATE));
            QFilter filter1 = new QFilter(SUBSCRIPTION, "=", ((DynamicObject) fillData.get(SUBSCRIPTION)).get("id"));
            QFilter filter2 = new QFilter("year", "=", getYearsDateFormatToMonth().format(startTime));
            QFilter[] filters = new QFilter[]{filter0, filter1, filter2};
            DynamicObject subscriptionEntitys = BusinessDataServiceHelper.loadSingle("evt_jobstatistics", "id,jobstate,jobcurrentcount", filters);
            if (subscriptionEntitys == null) {
                newDatas.add(fillData);
            } else {
                subscriptionEntitys.get(JOBCURRENTCOUNT);
                int count = subscriptionEntitys.getInt(JOBCURRENTCOUNT);
                subscriptionEntitys.set(JOBCURRENTCOUNT, count + fillData.getInt(JOBCURRENTCOUNT));
                newDatas.add(subscriptionEntitys);
            }
        }
        saveStatisticsObject(newDatas);
    }


    /**
     * If the query or the read fails, the error is only logged and the list is returned holding
     * whatever rows were read before the failure.
     */
    private List<Map<String, Object>> statisticsData(List<Map<String, Object>> initDatas, Date beginSearchTime, Date endSearchTime) {
        try {
            // The two dates bind, in order, to the two ? placeholders of the created-date window.
            DataSet ds = DB.queryDataSet("statisticsData", DBRoute.workflow, getQuerySQL(), new Object[]{beginSearchTime, endSearchTime});
            try {
                Iterator<Row> iter = ds.iterator();
                while (iter.hasNext()) {
                    Map<String, Object> initDataMap = Maps.newHashMap();
                    Row row = iter.next();
                    long count = row.getLong(JOBRECORDCOUNT);
                    String state = row.getString(FSTATE);
                    long totaltime = row.getLong(TOTALDURATION);
                    // The grouped fexecutionid value is stored under the subscriptionId key and
                    // later matched against the subscription field.
                    long subscriptionId = row.getLong(FEXECUTIONID);
                    initDataMap.put(COUNT, count);
                    initDataMap.put(STATE, state);
                    initDataMap.put(TOTALTIME, totaltime);
                    initDataMap.put(SUBSCRIPTION_ID, subscriptionId);
                    initDatas.add(initDataMap);
                }
            } finally {
                if (ds != null)
                    ds.close();
            }
        }catch(Exception e) {
            logger.info("statisticsData方法数据查询失败，异常信息：" + e.getMessage());
        }
        return initDatas;
    }

    /**
     * Returns one row per execution id and state pair, with its record count and summed duration.
     * Records whose handler type is async-event-dispatch are left out.
     */
    protected String getQuerySQL() {
        StringBuilder sql = new StringBuilder();
        sql.append("select ");
        sql.append("fexecutionid ,count(1) jobrecordcount ,fstate ,sum(fduration) totalduration ");
        sql.append("from t_evt_jobrecord ");
        sql.append("where ");
        sql.append("fcreatedate  >=  ?  and  fcreatedate < ?   ");
        sql.append("and fhandlertype != 'async-event-dispatch' ");
        sql.append("group by fexecutionid,fstate ");
        return sql.toString();
    }


    /**
     * Sorts one filled row into one of the two caller lists. Unlike the lookups above, the filter
     * has no month condition, so it matches an existing row for that subscription and state
     * whatever its month. A row without a subscription goes straight to the not-existing list with
     * no query.
     */
    protected void getOrCreateConfigObject(DynamicObject fillData, List<DynamicObject> fillDataSubscription, List<DynamicObject> fillDataSubscriptionNoExist) {
        QFilter qFilter1 = null;
        QFilter qFilter2 = null;
        DynamicObject config = null;
        if(null != fillData.get(SUBSCRIPTION)) {
            qFilter1 = new QFilter(SUBSCRIPTION, "=", ((DynamicObject)fillData.get(SUBSCRIPTION)).get("id"));
            qFilter2 = new QFilter(JOBSTATE, "=", (String)fillData.get(JOBSTATE));
            QFilter[] filters = new QFilter[]{qFilter1,qFilter2};
            config = BusinessDataServiceHelper.loadSingle("evt_jobstatistics","id,jobcurrentcount", filters);
            if (config == null) {
                fillDataSubscriptionNoExist.add(fillData);
            }else{
                //将执行次数叠加
                int jobcurrentcount = (Integer)config.get(JOBCURRENTCOUNT);
                jobcurrentcount += (Integer) fillData.get(JOBCURRENTCOUNT);
                config.set(JOBCURRENTCOUNT,jobcurrentcount);
                fillDataSubscription.add(config);
            }
        }else{
            fillDataSubscriptionNoExist.add(fillData);
        }
    }

    private void moveToJobAndSendToMq(CommandExecutor commandExecutor, List<EvtTimerJobEntity> acquiredJobs) {
        // The lock key is the same on every node, so only one node moves timer jobs at a time, and
        // try-with-resources closes the lock. The wait is 60 * 1000 ms; if the lock is not
        // obtained within that time, this run does not move the acquired jobs.
        try (DLock lock = DLock.create("wf/movetimerJobsToExecute", "move timerJobs to executableJob").fastMode()) {
            boolean canLock = lock.tryLock(60 * 1000L);
            if (canLock) {
                // All moves run inside one command, so they share a single CommandContext, and the
                // same StringBuilder is passed to every move call.
                commandExecutor.execute(new Command<Void>() {
                    @Override
                    public Void execute(CommandContext commandContext) {
                        StringBuilder sb = new StringBuilder();
                        EvtJobManager jobManager = getEvtJobManager();
                        for(int i = 0; i < acquiredJobs.size(); i++) {
                            EvtTimerJobEntity job = acquiredJobs.get(i);
                            jobManager.moveEvtTimerJobToExecutableJob(job, sb);
                        }
                        return null;
                    }
                });
            }
        }
    }

    public AsyncExecutor getAsyncExecutor() {
        ProcessEngineConfiguration configuration = ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
        return configuration.getAsyncExecutor();
    }
    public EvtJobManager getEvtJobManager() {
        // The cast is needed because getEvtJobManager is called on ProcessEngineConfigurationImpl,
        // not on the ProcessEngineConfiguration interface.
        ProcessEngineConfigurationImpl configuration = (ProcessEngineConfigurationImpl)ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
        return configuration.getEvtJobManager();
    }
}
