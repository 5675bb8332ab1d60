/*
 * Recomputes the working-time duration (FREALDURATION) of finished rows in the workflow history
 * process and task tables, as a repair task that can resume across runs. execute first checks
 * whether the work calendar is switched on. If it is, executeRepair reads a map of table name to
 * starting FID from the task parameters and fetches, per table, a descending batch of finished row
 * ids at or below that FID. Each row's duration is recomputed from its create and end times and
 * the root organization's work calendar, then written back in batches in a new transaction. After
 * each batch query the smallest fetched id is saved into the repair task row so the next run
 * resumes there, and a global configuration flag marks the repair complete once no table fills its
 * batch.
 */
package kd.bos.workflow.support.service.exectors;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfDBUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.support.model.HistoryRepairTaskParam;
import kd.bos.workflow.support.model.HistoryRepairTaskResult;
import kd.bos.workflow.support.model.RepairTaskState;
import kd.bos.workflow.support.service.HistoryRepairTaskExecutor;
import kd.bos.workflow.support.util.WfSupportUtil;
import kd.bos.workflow.workcalendar.WorkDateModel;
import kd.bos.workflow.workcalendar.cmd.RepairApprovedDurationCmd;
import kd.bos.workflow.workcalendar.utils.WorkCalendarInfoUtil;

/**
 * Keeps no instance state: execute, executeRepair and executeTask drive the task flow, and every
 * other helper is static and shares data only through arguments and the persisted repair task row.
 */
public class RepairRealDurationExecutor implements HistoryRepairTaskExecutor {

    private static Log logger = LogFactory.getLog(RepairApprovedDurationCmd.class);

    /**
     * 流程实例在开始时间字段
     */
    private static final String FCREATEDATE = "FCREATEDATE";

    /**
     * 流程结束时间字段
     */
    private static final String FENDTIME = "FENDTIME";


    /**
     * 配置常量
     */
    private static final String WF_CONF_REAL_KEY = "workflow.isCompleteRepairApproveDuration";

    /**
     * 每次执行修改数量
     */
    private static final int DEAL_NUM = 50000;

    /**
     * 分批修改条数
     */
    private static final Integer BATCHNUM = 1000;

    /**
     * 需要转换的表名
     */
    private static final List<String> TABLES = Arrays.asList("T_WF_HIPROCINST", "T_WF_HITASKINST");

    /**
     * 启用算法类的路由key
     */
    private static final String CLASS_NAME = "RepairDurationExecutor";


    /**
     * 请求创建日期
     */
    private static final String CREATE_DATE = "createDate";

    /**
     * 请求结束时间戳
     */
    private static final String END_DATE = "endDate";

    /**
     * 修复任务记录的ID
     */
    private static final Long FID = 1414379604260441088L;

    /**
     * 一天的时间差
     */
    private static final Long MS = 86400000L;

    /**
     * 默认工作时间段
     */
    private static final String WORK_DATE_STR = "08:30-12:00,13:30-18:00";

    @Override
    public HistoryRepairTaskResult execute(HistoryRepairTaskParam param) throws Exception {
        HistoryRepairTaskResult ret = new HistoryRepairTaskResult();
        Map<String, Object> require = new HashMap<>();
        logger.info("execute repair realDuration begin");
        //1、开始前判断工作日是否启用，若没启用，则更新数据状态为完成，不再执行转换
        Boolean isRepairDuration = WfConfigurationUtil.getIsOpenWorkCalendar();
        // With the calendar off, the task is marked finished without reading or updating any rows,
        // and the require map tells the caller why through isOpenWorkCalendar=false.
        if (isRepairDuration) {
            try {
                Boolean finished = executeRepair(param);
                if (finished) {
                    ret.setState(RepairTaskState.FINISHED);
                    logger.info("finish repair data");
                }
            } catch (Exception e) {
                // This also catches the RuntimeException that executeRepair rethrows after putting
                // back the start id it began with, so a failed run can be retried from the same
                // range.
                ret.setState(RepairTaskState.ERRORED);
                logger.error(String.format("execute task occurred exception -{%s}", WfUtils.getExceptionStacktrace(e)));
            }
        } else {
            ret.setState(RepairTaskState.FINISHED);
            require.put("isOpenWorkCalendar","false");
            ret.setRequire(require);
        }
        return ret;
    }

    /**
     * 按参数中的表及起始id修复实际时长，完成后写入配置标识
     */
    private Boolean executeRepair(HistoryRepairTaskParam param) throws ParseException {
        //循环写
        int times = param.getTimes() == 0 ? 1 : param.getTimes();
        // A zero times or limit size falls back to 1 and DEAL_NUM. With both unset, each table is
        // read in one query of at most 50000 ids per run.
        int limitSize = param.getLimitSize() == 0 ? DEAL_NUM : param.getLimitSize();
        Map<String, Object> paramMap = param.getRequire();
        List<Object[]> tempList;
        // An empty parameter map ends the run without writing the completion flag, so execute
        // leaves the state unset.
        if(WfUtils.isEmptyForMap(paramMap)) {
            logger.info("require param is empty!");
                return false;
        }
        boolean completed = true;
        //循环获取参数
        for (Map.Entry<String, Object> params : paramMap.entrySet()){
            logger.info("the params：{}", params);
            String tableName = params.getKey();
            // The value goes through String.valueOf before parsing, so it may be stored as a
            // number or a string. A value of 0 means no upper bound on FID (see getFid).
            Long fid = Long.parseLong(String.valueOf(params.getValue()));
            //根据参数获取不大于改参数并且endTime不为空的Fid
            tempList = getFid(tableName, times * limitSize, fid, paramMap);
            List<Long> ids = getList(tempList);
            // A full batch means more rows may remain below the saved id, so the completion flag
            // must wait for a later run. For example, times 2 and limit 1000 ask for 2000 ids, and
            // getting exactly 2000 marks the run incomplete.
            if (ids.size() >= times * limitSize) {
                completed = false;
            }
            try {
                executeTask(tableName, ids);
            } catch (RuntimeException e) {
                // getFid has already saved the smallest fetched id as the new start. Writing the
                // original fid back undoes that advance, so the failed range is read again next
                // time.
                reWriteParam(tableName, fid, paramMap);
                throw e;
            }
        }
        if (!completed) {
            return false;
        }
        // The completion flag is written after every table in the map has been handled once in
        // this run. It is written only when no table filled its whole batch.
        WfSupportUtil.writeWfConfCenterInfo(WF_CONF_REAL_KEY, "true", "global","flag of completed repair approve realDuration");
        return Boolean.TRUE;
    }


    /**
     * 任务处理
     *
     * @param table    表名
     * @param dataLists 业务标识
     */
    private void executeTask(String table, List<Long> dataLists) throws ParseException {
        logger.info(String.format("execute business logical, current thread:[%s]", Thread.currentThread().getName()));
        List<Object[]> updateParamsList = new ArrayList<>();
        // Each id costs one select and one calendar lookup. The durations are all computed first
        // and then handed to a single executeUpdate call.
        if (WfUtils.isNotEmptyForCollection(dataLists)) {
            //根据表名以及业务标识更新
            for (Long id : dataLists) {
                Map<String, Date> tempMap = getRecordByFId(id, table);
                Long realDuration = getRealDuration(tempMap.get(CREATE_DATE), tempMap.get(END_DATE));
                // Element order matches the UPDATE placeholders: duration first, then FID.
                Object[] timeParams = new Object[2];
                timeParams[0] = realDuration;
                timeParams[1] = id;
                updateParamsList.add(timeParams);
            }
            //更新数据
            executeUpdate(updateParamsList, table);
        }
        // Logs the number of ids handed in. An update batch that is rolled back throws before
        // this is logged.
        logger.info("repair data size:{}", dataLists.size());
    }

    /**
     * 重新获取一次实际时长
     *
     * @param recordStartDate
     * @param recordEndDate
     * @return
     * @throws ParseException
     */
    private static Long getRealDuration(Date recordStartDate, Date recordEndDate) throws ParseException {
        SimpleDateFormat simpleDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat simpleTime = new SimpleDateFormat("HH:mm");
        //开始时间字串
        String startTime = simpleDateTime.format(recordStartDate);
        //结束时间字串
        String endTime = simpleDateTime.format(recordEndDate);
        //获取日期之间所有的工作日历类
        List<WorkDateModel> workDateModels = getBetweenDate(recordStartDate, recordEndDate);
        logger.info("workDateModels-{}", SerializationUtils.toJsonString(workDateModels));
        // Every non-working day in the span becomes a holiday entry, formatted with the full
        // date-time pattern, and is passed to the duration calculator.
        List<String> lawHolidayList = new ArrayList<>(workDateModels.size());
        String workTimeStr = WORK_DATE_STR;
        if (WfUtils.isNotEmptyForCollection(workDateModels)) {
            for (WorkDateModel workDate : workDateModels) {
                if (!workDate.getWorkDay()) {
                    lawHolidayList.add(simpleDateTime.format(workDate.getCurrentDate()));
                }
            }
            // Only the first working day's hours are used for the whole span. For example, if it
            // runs 09:00-12:00 and 13:00-18:00, the string becomes "09:00-12:00,13:00-18:00". If
            // the list has no working day, WORK_DATE_STR is kept.
            for (WorkDateModel temp : workDateModels) {
                if (temp.getWorkDay()) {
                    String amBegin = WfUtils.isEmpty(simpleTime.format(temp.getBeginAm())) ? "08:30" : simpleTime.format(temp.getBeginAm());
                    String amEnd = WfUtils.isEmpty(simpleTime.format(temp.getEndAm())) ? "12:00" : simpleTime.format(temp.getEndAm());
                    String pmBegin = WfUtils.isEmpty(simpleTime.format(temp.getBeginPm())) ? "13:30" : simpleTime.format(temp.getBeginPm());
                    String pmEnd = WfUtils.isEmpty(simpleTime.format(temp.getEndPm())) ? "18:00" : simpleTime.format(temp.getEndPm());
                    workTimeStr = amBegin + "-" + amEnd + "," + pmBegin + "-" + pmEnd;
                    break;
                }
            }
        }
        // Both ends are passed as "yyyy-MM-dd HH:mm:ss" strings, together with the holiday list
        // and the single work-time string built above.
        return WorkCalendarInfoUtil.getRealDuration(startTime, endTime, lawHolidayList, workTimeStr);
    }

    /**
     * 获取起止日期之间的工作日历
     *
     * @param beginDate
     * @param endDate
     */
    private static List<WorkDateModel> getBetweenDate(Date beginDate, Date endDate) throws ParseException {
        // Returns an empty list when no matching calendar exists. If any step throws, the
        // exception is logged and the entries built before it are still returned.
        List<WorkDateModel> resultList = new ArrayList<>(8);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        //获取顶级组织
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        logger.info("getWorkCalendar request param:beginDate-{},endDate-{},rootOrgId-{}", beginDate, endDate, rootOrgId);
        try {
            // The calendar used is the one created by the root organization and not marked as
            // individual, loaded from cache.
            QFilter createorg = new QFilter("createorg", "=", rootOrgId);
            QFilter isindividuation = new QFilter("isindividuation", "=", "0");
            QFilter[] filters = {createorg, isindividuation};
            //获取单据体的工作日历单据
            DynamicObject personalWorkCalendar = BusinessDataServiceHelper.loadSingleFromCache("bd_workcalendar", filters);
            if (null != personalWorkCalendar) {
                String hourofbegintimeam = personalWorkCalendar.getString("hourofbegintimeam");
                String minofbegintimeam = personalWorkCalendar.getString("minofbegintimeam");
                String hourofendtimeam = personalWorkCalendar.getString("hourofendtimeam");
                String minofendtimeam = personalWorkCalendar.getString("minofendtimeam");
                String hourofbegintimepm = personalWorkCalendar.getString("hourofbegintimepm");
                String minofbegintimepm = personalWorkCalendar.getString("minofbegintimepm");
                String hourofendtimepm = personalWorkCalendar.getString("hourofendtimepm");
                String minofendtimepm = personalWorkCalendar.getString("minofendtimepm");
                // Blank expiry fields fall back to the values of getCurrentYear and
                // getCurrentMonth.
                String expiringyearfrom = WfUtils.isEmpty(personalWorkCalendar.getString("expiringyearfrom"))
                        ? getCurrentYear() : personalWorkCalendar.getString("expiringyearfrom");
                String expiringmonthfrom = WfUtils.isEmpty(personalWorkCalendar.getString("expiringmonthfrom"))
                        ? getCurrentMonth() : personalWorkCalendar.getString("expiringmonthfrom");
                String expiringyearto = WfUtils.isEmpty(personalWorkCalendar.getString("expiringyearto"))
                        ? getCurrentYear() : personalWorkCalendar.getString("expiringyearto");
                String expiringmonthto = WfUtils.isEmpty(personalWorkCalendar.getString("expiringmonthto"))
                        ? getCurrentMonth() : personalWorkCalendar.getString("expiringmonthto");
                //获取日期
                DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) personalWorkCalendar.get("dateentry");
                // The date of each entry is read by property index 3. It is compared with begin
                // and end truncated to midnight by a format-then-parse round trip, so the start
                // and end days are both included whatever their time of day.
                if (dynamicObjectCollection != null) {
                    for (DynamicObject dynamicDate : dynamicObjectCollection) {
                        //日期分录中的日期
                        Date currentDate = (Date) dynamicDate.get(3);
                        //起始时间
                        Date formatBeginDate = dateFormat.parse(dateFormat.format(beginDate));
                        //结束时间
                        Date formatEndDate = dateFormat.parse(dateFormat.format(endDate));
                        //循环获取起始-结束时间之间的工作日历
                        if (((currentDate.getTime() - formatBeginDate.getTime()) >= 0) && ((currentDate
                                .getTime() - formatEndDate.getTime()) <= 0)) {
                            //每组时间的工作日历模型类
                            WorkDateModel workDateModel = new WorkDateModel();
                            // A working day gets four time points built from the calendar's hour
                            // and minute fields on that entry's own date. Any other day carries
                            // only its date and a false work-day flag.
                            if (WorkCalendarInfoUtil.isWorkDay(currentDate)) {
                                String beginAm = rebuildDateStr(currentDate, hourofbegintimeam, minofbegintimeam);
                                String endAm = rebuildDateStr(currentDate, hourofendtimeam, minofendtimeam);
                                String beginPm = rebuildDateStr(currentDate, hourofbegintimepm, minofbegintimepm);
                                String endPm = rebuildDateStr(currentDate, hourofendtimepm, minofendtimepm);
                                //是否工作日
                                workDateModel.setWorkDay(true);
                                //上班时分-上午
                                workDateModel.setBeginAm(simpleDateFormat.parse(beginAm));
                                //下班时分-上午
                                workDateModel.setEndAm(simpleDateFormat.parse(endAm));
                                //上班时分-下午
                                workDateModel.setBeginPm(simpleDateFormat.parse(beginPm));
                                //下班时分-下午
                                workDateModel.setEndPm(simpleDateFormat.parse(endPm));
                                //日期
                                workDateModel.setCurrentDate(currentDate);
                            } else {
                                workDateModel.setCurrentDate(currentDate);
                                //是否工作日
                                workDateModel.setWorkDay(false);
                            }
                            // Entries keep the order of the calendar's date rows.
                            resultList.add(workDateModel);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.info("exception-{}", e);
            logger.error("获取工作日历发生异常：{}", e.getMessage());
        }
        return resultList;
    }


    /**
     * 工作时间规则:yyyy-MM-dd +hour:min+00
     *
     * @param currentDate
     * @param hour
     * @param min
     * @return
     */
    private static String rebuildDateStr(Date currentDate, String hour, String min) {
        // Pads single-digit hour and minute values so the result parses with the "yyyy-MM-dd
        // HH:mm:ss" pattern. For example, hour "8" and minute "5" give "<day> 08:05:00". A
        // non-numeric value throws NumberFormatException, which the catch in getBetweenDate
        // absorbs.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String dateStr = simpleDateFormat.format(currentDate);
        if (Integer.valueOf(hour) < 10) {
            hour = "0" + hour;
        }
        if (Integer.valueOf(min) < 10) {
            min = "0" + min;
        }
        return dateStr + " " + hour + ":" + min + ":00";
    }

    /**
     * 获取时间跨度的下一天时间
     *
     * @param beginDate
     * @param endDate
     * @return
     */
    private static Date getNextDay(Date beginDate, Date endDate) {
        // Compares only the calendar day of the two dates. When they fall on the same day, the end
        // is moved forward one day with its time of day kept; otherwise the end date is returned
        // unchanged.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        if ((simpleDateFormat.format(beginDate)).compareTo((simpleDateFormat.format(endDate))) == 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(endDate);
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            return calendar.getTime();
        }
        return endDate;

    }

    /**
     * 根据实例ID获取创建以及结束时间
     *
     * @param fid
     * @param tableName
     * @return
     */
    private static Map<String, Date> getRecordByFId(Long fid, String tableName) {
        // The FID is appended into the query as a number. When no row matches, both map entries
        // are null. The dataset is closed in finally even if reading the row fails.
        Map<String, Date> result = new HashMap<>(2);
        Date createDate = null;
        Date enDate = null;
        StringBuilder querySql = new StringBuilder("SELECT FCREATEDATE,FENDTIME FROM ");
        querySql.append(tableName).append(" WHERE FID=").append(fid);
        DataSet dataset = DB.queryDataSet(WfUtils.createAlgoKey(CLASS_NAME), DBRoute.workflow, querySql.toString(), new Object[0]);
        try {
            Iterator<Row> iterator = dataset.iterator();
            if (iterator != null && iterator.hasNext()) {
                Row row = iterator.next();
                createDate = (Date) row.get(FCREATEDATE);
                enDate = (Date) row.get(FENDTIME);
            }
        } finally {
            dataset.close();
        }
        result.put(CREATE_DATE, createDate);
        result.put(END_DATE, enDate);
        return result;
    }


    /**
     * 批量更新
     *
     * @param updateParamsList 更新的参数
     */
    private static void executeUpdate(List<Object[]> updateParamsList, String table) {
        if (WfUtils.isNotEmptyForCollection(updateParamsList)) {
            // Runs in a new transaction separate from any caller's, sending the rows in groups of
            // BATCHNUM (1000). On failure the transaction is marked for rollback, the stack trace
            // is logged, and the error is rethrown as a RuntimeException for executeRepair to
            // handle.
            TXHandle txh = TX.requiresNew();
            try {
                StringBuilder batchSql = new StringBuilder();
                batchSql.append("UPDATE ").append(table).append(" SET FREALDURATION=?  WHERE FID=? ;");
                WfDBUtils.executeBatch(batchSql.toString(), updateParamsList, BATCHNUM);
            } catch (Exception e) {
                txh.markRollback();
                logger.error(WfUtils.getExceptionStacktrace(e));
                throw new RuntimeException(e);
            } finally {
                txh.close();
            }
        }
    }


    /**
     * 根据参数查询满足条件的流程实例id
     *
     * @param topNumber 次数*每次数量
     * @param fid       起始id
     * @return 数据集
     */
    private static List<Object[]> getFid(String tableName, int topNumber, Long fid, Map<String, Object> requireMap) {
        // Selects up to topNumber finished rows (FENDTIME not null) in descending FID order, with
        // FID at or below fid unless fid is 0. Because the list is descending, its last element is
        // the smallest id, and that becomes the saved start for the next run.
        Map<String, Object> mapRecord = new HashMap<>();
        StringBuilder querySql = new StringBuilder("SELECT TOP ");
        querySql.append(topNumber).append(" FID FROM ").append(tableName);
        querySql.append(" WHERE FENDTIME  IS NOT NULL ");
        if (fid != 0) {
            // The bound is inclusive, so the id saved by the previous run is read and recomputed
            // once more.
            querySql.append(" AND FID <= ").append(fid);
        }
        querySql.append(" ORDER BY FID DESC");
        List<Object[]> ids = DB.query(DBRoute.workflow, querySql.toString(), new Object[0], new ResultSetHandler<List<Object[]>>() {
            @Override
            public List<Object[]> handle(ResultSet rs) throws SQLException {
                List<Object[]> ret = new ArrayList<>(16);
                while(rs.next()){
                    Object[] t = new Object[]{rs.getLong("FID")};
                    ret.add(t);
                }
                return ret;
            }
        });
        // When nothing matches, the stored start id for this table is left unchanged.
        if(ids.size()>0){
            Long lastFid = (Long) ids.get(ids.size() - 1)[0];
            reWriteParam(tableName, lastFid, requireMap);
        }
        return ids;
    }

    /**
     * 回写参数
     * @param tableName
     * @param fid
     * @param requireMap
     */
    private static void reWriteParam(String tableName, Long fid, Map<String, Object> requireMap){
        // Updates the in-memory map first and then stores the whole map as JSON in the repair task
        // row with id FID. Each save therefore writes every table's current start id, not just
        // this table's.
        requireMap.put(tableName, fid);
        StringBuilder sql = new StringBuilder("update t_wf_repairtask set fparams=?");
        sql.append(" where fid=?");
        DB.execute(DBRoute.workflow, sql.toString(), new Object[]{SerializationUtils.toJsonString(requireMap), FID});
    }


    /**
     * 返回dataList
     * @param temp
     * @return
     */
    private static List<Long> getList(List<Object[]> temp){
        // Takes the first column of each row as a Long and keeps the query's descending order.
        List<Long> dataList =  new ArrayList<>(temp.size());
        for (Object[] objects : temp) {
            dataList.add((Long) objects[0]);
        }
        return dataList;
    }

    /**
     * Date.getYear returns the year minus 1900, so this value is offset by 1900 from the calendar
     * year.
     */
    private static String getCurrentYear() {
        Date currentDate = new Date();
        return String.valueOf(currentDate.getYear());
    }

    /**
     * Date.getMonth is zero-based, January being 0.
     */
    private static String getCurrentMonth() {
        Date currentDate = new Date();
        return String.valueOf(currentDate.getMonth());
    }

}
