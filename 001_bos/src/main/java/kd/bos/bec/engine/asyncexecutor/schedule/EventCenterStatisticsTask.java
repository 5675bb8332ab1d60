/*
 * Computes monthly statistics of event job records, one month per run. Each run starts from a
 * stored month and walks backward until it passes the month of the oldest record. execute reads
 * the stored month and splits it into day slices that end no later than the real-time statistics
 * moment. It merges grouped per-handler-type query results for every slice into one map keyed by
 * execution id and state. It then saves the filled objects in a new transaction and stores the
 * previous month as the next one to process.
 */
package kd.bos.bec.engine.asyncexecutor.schedule;

import com.google.common.collect.Maps;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;

/**
 * @Description   事件中心历史数据统计
 */
public class EventCenterStatisticsTask extends AbstractStatisticsTask {

	/** 事件执行日志条数 */
	private static final String JOBRECORDCOUNT = "jobrecordcount";

	/** 事件执行日志条数 */
	private static final String COUNT = "count";

	/** 事件执行日志总时间 */
	private static final String TOTALTIME = "totaltime";

	/** 事件执行日志状态 */
	private static final String STATE = "state";

	/** 事件执行日志执行总时长 */
	private static final String TOTALDURATION = "totalduration";

	/** 事件执行日志处理类型 */
	private static final String HANDLERTYPE = "handlertype";

	/**
	 * Map key under which the merged entry stores the fexecutionid value read from each row.
	 */
	private static final String SUBSCRIPTION_ID = "subscriptionId";

	private static final String FSTATE = "fstate";

	private static final String FEXECUTIONID = "fexecutionid";

	/**
	 * Config key for the slice length in days, which execute parses as an int and passes to the
	 * slicing method.
	 */
	private static final String BEC_SCHEDULE_STATISTICSDAYS = "bec.schedule.statisticsdays";

	/** 日志输出 */
	private static Log logger = LogFactory.getLog(EventCenterStatisticsTask.class);


	/**
	 * 定时任务执行方法  事件中心历史数据统计
	 *
	 * @param context
	 * @param param
	 */
	@Override
	public void execute(RequestContext context, Map<String,Object> param) {
      logger.info("事件中心开始历史数据统计");
	  String handledYears = (String) WfConfigurationUtil.getConfigCenterVal("bec.schedule.statisticsmoment");
	  Date oldestTime = getOldestTime();
	  // Runs while the stored six-digit month, compared as an integer, is not earlier than the
	  // oldest record's month. For example, 202401 against 202302 runs, while 202301 would not; a
	  // missing stored month or an empty table also lets it run.
	  if(null == handledYears || null == oldestTime || (Integer.parseInt(handledYears) >= Integer.parseInt(getYearsDateFormatToMonth().format(oldestTime)))) {
		  List<Map<String,Object>> initDatas = new ArrayList<>(16);
		  List<YearsInfo> toBeHandledYearsInfoList = null;
		  Map<String,Map<String,Object>> statisticsData = Maps.newHashMap();
		  if(null == handledYears) {
			  // First run only: the current month becomes the starting month and is saved in
			  // config.
			  handledYears = initHandlerDate();
		  }
		  String handledDays = (String)WfConfigurationUtil.getConfigCenterVal(BEC_SCHEDULE_STATISTICSDAYS);
		  toBeHandledYearsInfoList = getToBeHandledYearsInfoList(handledYears,Integer.parseInt(handledDays));
		  Map<String,Map<String,Object>> initDataMap = Maps.newHashMap();
		  // Every slice accumulates into the same initDataMap, so statisticsData ends up
		  // referencing that one merged map; a failing slice is logged and the remaining slices
		  // still run.
		  for(int i = 0;i < toBeHandledYearsInfoList.size();i ++) {
			  try {
				  YearsInfo yearsInfo = toBeHandledYearsInfoList.get(i);
				  statisticsData = statisticsData(initDataMap,yearsInfo);
			  }catch(Exception e) {
				  logger.error(String.format("事件日志定时清理后进行数据统计出错！ %s",WfUtils.getExceptionStacktrace(e)));
			  }
		  }
		  for(Map.Entry<String,Map<String,Object>> entry : statisticsData.entrySet()) {
			  Map<String,Object> value = entry.getValue();
			  initDatas.add(value);
		  }
		  // The first slice begins at the start of the processed month, so its info describes the
		  // whole month.
		  List<DynamicObject> fillDataInfo = fillDataInfo(initDatas, toBeHandledYearsInfoList.get(0));
		  TXHandle tx = TX.requiresNew();
		  try {
			  saveStatisticsObject(fillDataInfo);
			  // If saving throws, this line is never reached and the stored month stays unchanged,
			  // so the next run repeats the same month.
			  YearsInfo nextToBeHandledYears = getNextToBeHandledYears(toBeHandledYearsInfoList.get(0).getYears());
			  if (null != nextToBeHandledYears) {
				  // Stores the month before the one just processed, so successive runs move
				  // backward in time.
				  saveConfcenter("bec.schedule.statisticsmoment", nextToBeHandledYears.getYears());
			  }
		  } catch (Exception e) {
			  tx.markRollback();

		  } finally {
			  tx.close();
		  }
	  }
	}

	private Date getOldestTime(){
		Date date = null;
		try(DataSet ds = DB.queryDataSet("getQuerySQLForOldestTime", DBRoute.workflow, getQuerySQLForOldestTime())) {
			Iterator<Row> iter = ds.iterator();
			// The query returns at most one row, so date ends as that row's create date, or null
			// when the table is empty or the query fails.
			while (iter.hasNext()) {
				Row row = iter.next();
				date = (Date) row.get("fcreatedate");
			}
		}catch(Exception e) {
			logger.info("statisticsData方法数据查询失败，异常信息："+ e.getMessage());
		}
		return date;
	}

	/**
	 * sql查询语句
	 *
	 * @return
	 */
	private String getQuerySQLForOldestTime() {
		StringBuilder sql = new StringBuilder();
		// Treats the row with the lowest fid as the oldest and takes its create date.
		sql.append("select top 1 ");
		sql.append("fcreatedate ");
		sql.append("from t_evt_jobrecord ");
		sql.append("order by ");
		sql.append("fid asc ");
		return sql.toString();
	}


	/**
	 * 初始化第一次处理的日期
	 * @return
	 */
	private String initHandlerDate() {
		long time = WfUtils.now().getTime();
		String format = getYearsDateFormatToMonth().format(time);
		saveConfcenter("bec.schedule.statisticsmoment", format);
		String beginSearchTime =
				(String) WfConfigurationUtil.getConfigCenterVal("bec.schedule.realtimestatisticsmoment");
		//尚未配置实时统计时间时进行初始化
		if(beginSearchTime == null) {
			// The real-time moment is initialised only when absent, because it caps slice end
			// times later.
			saveRealtimeStatisticsMoment();
		}
		return format;
	}


	/**
	 * 统计方法
	 * @param initDataMap
	 * @param theMonth 统计月份
	 */
	private Map<String,Map<String,Object>> statisticsData(Map<String,Map<String,Object>> initDataMap,YearsInfo theMonth) {
		List<String> type = new ArrayList<>();
		type.add("event-execute-plugin");
		type.add("event-send-message");
		type.add("event-execute-operation");
		type.add("trigger-http-api");
		for(int i = 0; i < type.size(); i ++) {
			// Parameter order matches the placeholders in getQuerySQL: slice begin, slice end,
			// then handler type.
			Object[] params = { theMonth.getBegin(),theMonth.getEnd(),type.get(i)};
			try(DataSet ds = DB.queryDataSet("statisticsData", DBRoute.workflow, getQuerySQL(), params)) {
				Iterator<Row> iter = ds.iterator();
				while (iter.hasNext()) {
					Row row = iter.next();

					Map<String,Object> dataMap  = Maps.newHashMap();

					long count = row.getLong(JOBRECORDCOUNT);

					String state = row.getString(FSTATE);

					long totaltime = row.getLong(TOTALDURATION);

					long subscriptionId = row.getLong(FEXECUTIONID);

					// Rows are merged by execution id and state across all handler types and
					// slices. Count and totaltime are summed; handlertype comes from the first
					// row seen for a key.
					String subscrStateKey = subscriptionId + "_" +state;

					Map<String, Object> map = initDataMap.get(subscrStateKey);

					if(map != null){
						count = (long)map.get(COUNT) + count;
						map.put(COUNT,count);
						map.put(TOTALTIME,(long)map.get(TOTALTIME) + totaltime);
					}else {
						dataMap.put(COUNT,count);
						dataMap.put(STATE,state);
						dataMap.put(TOTALTIME,totaltime);
						dataMap.put(SUBSCRIPTION_ID,subscriptionId);
						dataMap.put(HANDLERTYPE,type.get(i));
						initDataMap.put(subscrStateKey,dataMap);
					}
				}
			}catch(Exception e) {
				// A failed query is logged and only that handler type's rows for this slice are
				// lost.
				logger.info("statisticsData方法数据查询失败，异常信息："+ e.getMessage());
			}
		}
		return initDataMap;
	}


	/**
	 * 获取所有待处理的统计月份
	 *
	 * @param handledYears
	 * @param handledDays
	 * @return
	 */
	private List<YearsInfo> getToBeHandledYearsInfoList(String handledYears, int handledDays) {
		String beginSearchTime =
				(String) WfConfigurationUtil.getConfigCenterVal("bec.schedule.realtimestatisticsmoment");
		Date realTimeStatisticsMoment = null;
		try {
			//转化成时间
			realTimeStatisticsMoment = getRunningTimeDateFormat().parse(beginSearchTime);
		}catch(Exception e) {
			logger.info("getToBeHandledYearsInfoList方法转换数据失败，异常信息："+ e.getMessage());
		}
		List<YearsInfo> yearsInfoList = new ArrayList<>();
		// Anything other than six digits yields an empty slice list.
		if (handledYears == null || (!handledYears.matches("^\\d{6}$"))) {
			return yearsInfoList;
		}
		Calendar calendar = Calendar.getInstance();
		try {
			Date date = getYearsDateFormatToMonth().parse(handledYears);
			calendar.setTime(date);
			YearsInfo info = null;
			boolean isRealTimeStatisticsMoment = false;
			// handledDays must be positive for the calendar to advance. With 10 days and a month
			// starting on 1 March, the slices are 1–11, 11–21 and 21–31, then 31 March–10 April.
			// That last slice's end falls in another month, so the loop stops.
			do {
				info = new YearsInfo();
				info.setBegin(calendar.getTime());
				calendar.add(Calendar.DAY_OF_YEAR, handledDays);
				//结束时间不超过实时统计时间
				if (null != realTimeStatisticsMoment && calendar.getTime().compareTo(realTimeStatisticsMoment) > 0) {
					info.setEnd(realTimeStatisticsMoment);
					isRealTimeStatisticsMoment = true;
				}else {
					info.setEnd(calendar.getTime());
				}
				info.setYears(getYearsDateFormatToMonth().format(info.getBegin()));
				yearsInfoList.add(info);
			} while (getYearsDateFormatToMonth().format(info.getEnd()).equals(handledYears) && !isRealTimeStatisticsMoment);
			// A slice capped at the real-time moment keeps that end rather than the month
			// boundary.
			if(isRealTimeStatisticsMoment) {
				return yearsInfoList;
			}			// 最后一段的结束时间取下个月月初
			// The last slice's end is reset to the parsed month start plus one month, so 31
			// March–10 April becomes 31 March–1 April and no records of the next month are
			// counted.
			calendar.setTime(date);
			// 需要向后移1个月
			calendar.add(Calendar.MONTH, 1);

			YearsInfo yearsInfo = yearsInfoList.get(yearsInfoList.size()-1);
			yearsInfo.setEnd(calendar.getTime());
		} catch (ParseException e) {
			logger.error(WfUtils.getExceptionStacktrace(e));
		}
		return yearsInfoList;
	}

	/**
	 * 获取下次要处理的时间
	 *
	 * @param handledYears
	 * @return
	 */
	private YearsInfo getNextToBeHandledYears(String handledYears) {
		if (handledYears == null || (!handledYears.matches("^\\d{6}$"))) {
			return null;
		}
		YearsInfo info = new YearsInfo();
		Calendar calendar = Calendar.getInstance();
		try {
			Date date = getYearsDateFormatToMonth().parse(handledYears);
			calendar.setTime(date);
			// Only begin and years are filled, as execute uses just the years value.
			calendar.add(Calendar.MONTH, -1);
			info.setBegin(calendar.getTime());
			info.setYears(getYearsDateFormatToMonth().format(info.getBegin()));
		} catch (ParseException e) {
			logger.info("getNextToBeHandledYears方法计算下次要处理的时间失败，异常信息："+ e.getMessage());
			return null;
		}
		return info;
	}

	/**
	 * sql查询语句
	 *
	 * @return
	 */
	@Override
	protected String getQuerySQL() {
		StringBuilder sql = new StringBuilder();
		sql.append("select ");
		sql.append("fexecutionid ,count(1) jobrecordcount ,fstate ,sum(fduration) totalduration ");
		sql.append("from t_evt_jobrecord ");
		sql.append("where ");
		// Half-open window [begin, end), so adjacent slices never count a record twice.
		sql.append("fcreatedate  >=  ?  and  fcreatedate < ?   ");
		sql.append("and fhandlertype =  ?  ");
		// One row per execution id and state, with the record count and summed duration.
		sql.append("group by fexecutionid,fstate ");
		return sql.toString();
	}


	/**
	 * Works on an eight-digit day value instead of a month; anything else returns null.
	 */
	@Override
	protected YearsInfo getToBeHandledYearsInfo(String handledYears, int handledDays) {
		if (handledYears == null || (!handledYears.matches("^\\d{8}$"))) {
			return null;
		}
		YearsInfo info = new YearsInfo();
		Calendar calendar = Calendar.getInstance();
		try {
			Date date = getYearsDateFormat().parse(handledYears);
			calendar.setTime(date);
			// The window ends at the start of the following day and begins handledDays earlier.
			// For example, 10 March with 7 days gives 4 March to 11 March, and years is formatted
			// from 4 March.
			calendar.add(Calendar.DAY_OF_YEAR, 1);
			info.setEnd(calendar.getTime());
			calendar.add(Calendar.DAY_OF_YEAR, -handledDays);
			info.setBegin(calendar.getTime());
			info.setYears(getYearsDateFormat().format(info.getBegin()));
		} catch (ParseException e) {
			logger.error(WfUtils.getExceptionStacktrace(e));
			return null;
		}
		return info;
	}


}
