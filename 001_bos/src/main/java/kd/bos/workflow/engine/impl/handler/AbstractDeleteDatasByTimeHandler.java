/*
 * Runs a scheduled purge of old rows window by window and keeps its progress in the wf_confcenter
 * table under the task key. execute loads or creates the stored state: start time, step in days,
 * retention days and loop count. It derives a cutoff from a subclass query, or from the current
 * time, minus the retention days. It then asks the subclass to delete one window at a time and
 * moves the window to the returned end. After each window the state map is written back in a
 * separate transaction, so the next run resumes from there. initValues must run first because key
 * and parameters are read throughout.
 */
package kd.bos.workflow.engine.impl.handler;

import com.alibaba.fastjson.JSONObject;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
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
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * @Description : 抽象的基于时间来删除数据方式的handler类<br>
 * 删除操作都以时间戳为条件，删除一段时间戳区间的数据表，调度的两次操作的时间戳区间相连不留空。
 */
public abstract class AbstractDeleteDatasByTimeHandler {

    private Log log = LogFactory.getLog(this.getClass());
    /** 配置表名 */
    private static final String WFCONFCENTER = "wf_confcenter";
    /**value列*/
    private static final String VALUE = "value";

    // 需要删除的时间范围，单位天
    protected static final String VALUE_RETENTIONTIME = "retentionTime";
    // 开始时间 -- 由代码操作此参数不允许用户修改
    protected static final String VALUE_STARTINGTIME = "startingTime";
    // 步长，单位天
    protected static final String VALUE_SCOPE = "scope";
    // 单次调度的循环次数
    protected static final String VALUE_LOOPTIMES = "loopTimes";

    // 批量删除时每次删除的条数限制
    protected static final String VALUE_LIMITQUANTITY = "limitQuantity";

    /** 调度任务唯一key*/
    protected String key;

    /** 调度参数*/
    protected Map<String, Object> parameters;

    protected void initValues(String key, Map<String, Object> parameters){
        this.key = key;
        this.parameters = parameters;
    }

    public String getKey() {
        return key;
    }

    /**
     * Returns early without deleting anything when the subclass gives no usable start-time query,
     * or when there is neither stored state nor data to start from.
     */
    public void execute(CommandContext commandContext) {
        String[] startTimeSql = getStartTimeSql();
        if (startTimeSql == null || startTimeSql.length != 2 || WfUtils.isEmpty(startTimeSql[0])
                || WfUtils.isEmpty(startTimeSql[1])) {
            log.info(String.format("调度任务key[%s]，获取起始时间sql为空，请检查子类配置", this.key));
            return;
        }
        // The loopTimes parameter only seeds new state; once stored, the stored value read below
        // wins, and 1 is used when neither has it.
        Integer initloopTimes = parameters.containsKey(VALUE_LOOPTIMES) ? (Integer) parameters.get(VALUE_LOOPTIMES) : 1;
        // wf_confcenter (业务id) value将要存储的数据
        Map<String, Object> valueMap = getValue(startTimeSql[0], startTimeSql[1], initloopTimes);
        if (valueMap == null || valueMap.isEmpty()) {
            log.info(String.format("调度任务key[%s]，获取起始时间失败，暂无需要处理的数据。", this.key));
            return;
        }
         // scope and retentionTime are read from the stored state, not from parameters, so
         // changing the parameters after the first run does not change them.
         Long startTimeValue = (Long) valueMap.get(VALUE_STARTINGTIME);
         Integer scopeValue = (Integer) valueMap.get(VALUE_SCOPE);
         Integer retentionTimeValue = (Integer) valueMap.get(VALUE_RETENTIONTIME);
         Integer loopTimesValue = valueMap.containsKey(VALUE_LOOPTIMES) ? (Integer) valueMap.get(VALUE_LOOPTIMES) : initloopTimes ;
        // 起始时间
        Date startTimeDate = new Date(startTimeValue);
        // 截止时间
        Date endTimeDate = getTargetTime(startTimeValue, scopeValue);
        // 允许删除的记录时间
        Long timeStamp = null;
        // The subclass must return a two-element array of SQL and column name; anything else makes
        // the cutoff fall back to the current time.
        String[] maxDeleteSql = getMaxDeleteSql();
        if(maxDeleteSql != null && maxDeleteSql.length == 2 && !WfUtils.isEmpty(maxDeleteSql[0])
                && !WfUtils.isEmpty(maxDeleteSql[1])){
            timeStamp = getMaxDeleteTime(maxDeleteSql[0], maxDeleteSql[1]);
        }else {
            // 如果没有就认为用当前时间
            timeStamp = System.currentTimeMillis();
        }
        // Only getMaxDeleteTime can yield null here, when its query returns no row or a null date.
        if(null == timeStamp){
            // 若获取不到直接停止本次任务
            log.info(String.format("调度任务key[%s]，获取不到允许删除的最大时间。", this.key));
            return;
        }
        // 允许删除的记录时间
        Date maxDeleteDate = getTargetTime(timeStamp, -retentionTimeValue);
        log.info(String.format("调度任务key:[%s]开始执行，起始时间[%s]，截止时间[%s]，本次循环执行次数[%s]", this.key, startTimeDate, endTimeDate, loopTimesValue));
        int loopTime = 1;
        // Example: with retention 30 and now at day 100, maxDeleteDate is day 70. With scope 3 and
        // a stored start at day 60, the windows 60–63, 63–66 and 66–69 are deleted. The window
        // 69–72 then stops the loop because 70 <= 72, and it waits for a later run.
        while(loopTime <= loopTimesValue){
            // 如果截止时间达到允许删除的最大时间则停止删除
            if(maxDeleteDate.compareTo(endTimeDate) <= 0){
                log.info(String.format("调度任务key[%s]，本次删除调度的第[%s]次循环的时间区间进入数据保留时间区间，停止删除！时间区间[%s]——[%s]", this.key, loopTime, startTimeDate, endTimeDate));
                break;
            }
            Date newStartTimeDate = null;
            try {
                newStartTimeDate = executeBatchDelete(commandContext, startTimeDate, endTimeDate, valueMap);
                // The subclass's returned date becomes the next start, so a subclass that ends a
                // window early makes the next window begin at that point instead of skipping rows.
                startTimeDate = newStartTimeDate;
                endTimeDate = getTargetTime(startTimeDate.getTime(), scopeValue);
                // Only startingTime is changed here, but the map is the same object the subclass
                // received, so any keys the subclass adds are persisted too.
                valueMap.put(VALUE_STARTINGTIME, startTimeDate.getTime());
                log.info(String.format("调度任务key[%s]，第[%s]次循环，下次调度起始时间[%s]", this.key, loopTime, startTimeDate));
                //更新wf_confcenter中的value
                updateValue(key, (HashMap<String, Object>) valueMap);
            } catch (Exception e) {
                // Reached only when executeBatchDelete throws; updateValue catches its own errors.
                // The stored start stays at the last saved value, so the failed window is retried
                // on the next run.
                log.error(String.format("调度任务key:[%s]，出现异常时间段[%s]到[%s]，本调度内第[%s]次循环删除出错！出错信息：[%s]", this.key, startTimeDate, endTimeDate, loopTime, WfUtils.getExceptionStacktrace(e)));
                // 若出现异常，该时间区间的数据遗留下来，停止本次调度
                break;
            }
            loopTime++;
        }
    }

    /**
     * 批量执行删除
     * @param commandContext
     * @param startTimeDate
     * @param endTimeDate
     * @param valueMap
     * @return
     */
    protected abstract Date executeBatchDelete(CommandContext commandContext, Date startTimeDate, Date endTimeDate,
            Map<String, Object> valueMap);

    protected abstract String[] getStartTimeSql();

    /**
     * 获取最大可删除时间的sql
     * @return 规则为<sql, sql中的时间字段名>
     */
    protected abstract String[] getMaxDeleteSql();

    /**
     *  获取查找起始时间的值
     * @param startTimeSql 获取起始time的sql
     * @param findValue 要查的字段名
     * @param loopTimes 循环次数
     * @return key一致，value包含utc起始时间，步长
     */
    private Map<String, Object> getValue(String startTimeSql, String findValue, Integer loopTimes){
          // 构造查询条件
          QFilter selectValueFilter = new QFilter("key", "=", key);
          // 结果集
          QFilter[] selectValueFilters = {selectValueFilter};
          // A null result means no configuration row exists yet for this key, which marks the
          // first run.
          DynamicObject value = QueryServiceHelper.queryOne(WFCONFCENTER, VALUE,selectValueFilters);
          if(null == value){
                 //第一次调用,保存值
              Map<String,Object> valueMap = new HashMap<>(4);
              Date startingTime = null;
              // 起始时间
              try(DataSet ds = DB.queryDataSet("wf.engine.selectHiprocinstTime", DBRoute.workflow, startTimeSql, null)){
                  Iterator<Row> iter = ds.iterator();
                  // Only the first row's findValue column is read; a missing row or a null column
                  // leaves startingTime null.
                  if (iter.hasNext()) {
                      Row row = iter.next();
                      startingTime = row.getDate(findValue);
                  }
              }
              // 查不到起始时间，没有数据需要处理
              if (null == startingTime) {
                  return null;
              }
              valueMap.put(VALUE_STARTINGTIME, startingTime.getTime());
              // Both keys must be present in parameters, because execute unboxes the stored scope
              // and retentionTime when it computes dates.
              valueMap.put(VALUE_SCOPE, parameters.get(VALUE_SCOPE));
              valueMap.put(VALUE_RETENTIONTIME, parameters.get(VALUE_RETENTIONTIME));
              valueMap.put(VALUE_LOOPTIMES, loopTimes);
              MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(WFCONFCENTER);
              DynamicObject dynObj = new DynamicObject(mainEntityType);
              dynObj.set("key", key);
              dynObj.set(VALUE, JSONObject.toJSONString(valueMap));
              DynamicObject[] dynObjs = {dynObj};
              // Saving before any deletion fixes the starting point, so later runs take the else
              // branch and never re-run the start-time query.
              SaveServiceHelper.save(dynObjs);
              return valueMap;
          }else{
              // Later runs get back the persisted state, including keys that subclasses added,
              // such as limitQuantity.
              return (Map<String, Object>) SerializationUtils.fromJsonString(value.get(VALUE).toString(), Map.class);
          }
      }

    /**
     * 根据输入的时间及步长，计算出结束时间
     * @param time
     * @param scope
     * @return
     */
    protected Date getTargetTime(Long time, int scope) {
          // Uses the default time zone. Adding days through DAY_OF_YEAR rolls across month and
          // year ends, so 3 days after a year's last day lands on the third day of the next year.
          // A negative scope moves backward.
          Calendar c = Calendar.getInstance();
          c.setTimeInMillis(time);
          // 通过日期增减实现
          c.add(Calendar.DAY_OF_YEAR, scope);
          return c.getTime();
      }

    /**
     * 获取可以删除的时间
     * @param sql
     * @param findValue
     * @return
     */
    private Long getMaxDeleteTime(String sql, String findValue){
        Date timeStamp = null;
        try( DataSet ds = DB.queryDataSet("wf.engine.CalculateMaximumTime", DBRoute.workflow, sql, null)){
            Iterator<Row> iter =  ds.iterator();
            // Only the first row is used; a null date here makes execute stop the run.
            if(iter.hasNext()){
                Row row = iter.next();
                timeStamp = row.getDate(findValue);
            }
        }
        if(null == timeStamp){
            return null;
        }
        return timeStamp.getTime();
    }

    /**
     * 更新表wf_confcenter中的数据
     * @param valueMap
     * @param key
     */
    private void updateValue(String key, HashMap<String, Object> valueMap) {
        // A new transaction commits the progress independently of the caller's transaction. Errors
        // are rolled back and logged but not rethrown, so the in-memory state in execute can move
        // ahead of the stored one.
        TXHandle handle = TX.requiresNew();
        try{
            // 构造查询条件
            QFilter selectValueFilter = new QFilter("key", "=", key);
            // 结果集
            QFilter[] selectValueFilters = {selectValueFilter};
            DynamicObject value = BusinessDataServiceHelper.loadSingle(WFCONFCENTER, "id," + VALUE,
                    selectValueFilters);
            // If no row is found under the key, a new one is created, so the save always writes a
            // row for this task.
            if(null == value){
                value= new DynamicObject(EntityMetadataCache.getDataEntityType(WFCONFCENTER));
                value.set("key", key);
            }
            value.set(VALUE, JSONObject.toJSONString(valueMap));
            DynamicObject[] dynObjs = {value};
            SaveServiceHelper.save(dynObjs);
        } catch (Exception e) {
            handle.markRollback();
            log.error(String.format("更新wf_confcenter出错，当前事务回滚，key:[%s]，错误信息[%s]", key, WfUtils.getExceptionStacktrace(e)));
        }finally {
            handle.close();
        }
    }
}
