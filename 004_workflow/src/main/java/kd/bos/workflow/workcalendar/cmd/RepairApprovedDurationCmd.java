/*
 * Recomputes the stored duration of workflow process and task history rows created in a date
 * window, subtracting whole rest days taken from the root organization's work calendar. The
 * calendar is loaded once into a date-to-day-type map. For each of the two history tables, the
 * matching ids are fetched and processed inline, or split across a thread pool when there are
 * 50000 or more. Each id is re-read for its create and end times, its duration is computed by
 * getDuration, and the new values are written back in batched updates. An exception escaping the
 * repair makes execute return false.
 */
package kd.bos.workflow.workcalendar.cmd;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class RepairApprovedDurationCmd implements Command<Boolean>, Serializable {
	private static final long serialVersionUID = -5329033463089841179L;
	private static Log logger = LogFactory.getLog(RepairApprovedDurationCmd.class);
	
	private static final String FCREATEDATE = "FCREATEDATE";
	private static final String FENDTIME = "FENDTIME";
	private static final String WF_CONF_REAL_KEY = "workflow.isCompleteRepairApproveDuration";
	/**
	 * Row count at or above which a table's ids are split across worker threads instead of being
	 * processed on the calling thread.
	 */
	private static final Long TOTAL_NUM = 50000L;
	private static final Integer BATCHNUM = 1000;
	private static final List<String> TABLES = Arrays.asList("T_WF_HIPROCINST", "T_WF_HITASKINST");
	private static final String CLASS_NAME = "RepairDurationExecutor";
    private static final String KEY_WF_ISREPAIR_DURATION = "workflow.isrepairduration";
    private static final String CREATE_DATE = "createDate";                 
    private static final String END_DATE = "endDate";
    private static final Integer THREAD_NUMBER = 4;
    private Date beginDate;
    private Date endDate;

    
    
	public RepairApprovedDurationCmd(Date beginDate, Date endDate) {
		super();
		this.beginDate = beginDate;
		this.endDate = endDate;
	}



	@Override
	public Boolean execute(CommandContext context) {
		logger.info("execute task begin");
		// Nothing is touched unless the work calendar is open; in that case false is returned.
		Boolean isRepairDuration = WfConfigurationUtil.getIsOpenWorkCalendar();
		if(isRepairDuration){
			try {
				return executeRepair(beginDate,endDate);
			} catch (Exception e) {
				logger.error(String.format("execute task occured exception -{%s}",
		                WfUtils.getExceptionStacktrace(e)));
			}
		}
		return false;
	}
	
	private Boolean executeRepair(Date beginDate, Date endDate) {
		// Built once and then only read by every table and worker thread; if loading fails the map
		// is empty and durations fall back to plain elapsed time.
		Map<Date,Object> dateMap = getBetweenDate(beginDate,endDate);
		for (String table : TABLES) {
			List<Long> ids = getIdListByDate(beginDate,endDate,table);
			Long dataNum = ids==null?0:(long) ids.size();
			// Example: 50000 ids go to the thread pool, 49999 ids run inline, and 0 ids skip the
			// table entirely.
			if(dataNum >= TOTAL_NUM){
				executeMultiThreadTask(ids,THREAD_NUMBER,beginDate,endDate, table, dateMap);
			}else if(dataNum > 0) {
				executeTask(beginDate,endDate, table, ids, dateMap);
			}
		}
		// Returns true whenever no exception escapes, even when no rows matched in either table.
		return true;
	}



	 public List<Long> executeMultiThreadTask(List<Long> list, int nThreads,Date beginDate, Date endDate, String table, Map<Date,Object> dateMap) {
		 if (list == null || list.size() < 1) {
			 logger.info("the collection is null");
			 return Collections.emptyList();
		 }
	     // Example with 4 threads: 50000 ids divide evenly, so capacity is 12501 and there are 4
	     // partitions; 50001 ids leave a remainder, so capacity is 12500 and there are 5
	     // partitions, the last holding 1 id.
	     int capactiy = list.size() % nThreads > 0 ? list.size() / nThreads : list.size() / nThreads + 1;
	     List<List<Long>> partions = Lists.partition(list, capactiy);
	     // One thread more than nThreads, so the up to nThreads + 1 partitions produced above can
	     // all run at once.
	     ExecutorService executorService = Executors.newFixedThreadPool(nThreads + 1);
	     List<Future<List<Long>>> futures = new ArrayList<>(partions.size());
	     for (int i = 0; i < partions.size(); i++) {
	    	 CallableRepairDuration callTask = new CallableRepairDuration(partions.get(i),table, beginDate,endDate, dateMap);
	    	 futures.add(executorService.submit(callTask));
	     }
	     // Already submitted tasks still run to completion; shutdown only stops new submissions so
	     // the pool threads can exit afterwards.
	     executorService.shutdown();
	     List<Long> result = new ArrayList<Long>();
	     for (Future<List<Long>> future : futures) {
	    	 try {
	    		 // The sleep is only a pause before logging; future.get() below blocks until the
	    		 // task finishes either way.
	    		 if (!future.isDone()) {
	    			logger.info(String.format("当前子线程未完成-名称[%s]", Thread.currentThread().getName()));
	    			Thread.sleep(2000L);
	    		 }
	    		 List<Long> subResult = future.get();
	    		 logger.info("当前子线程返回结果：{}", subResult);
	    		 result.addAll(subResult);
	    	} catch (InterruptedException e) {
	    		Thread.currentThread().interrupt();
	    		throw new IllegalStateException(e);
	    	} catch (ExecutionException e) {
	    		throw new IllegalStateException(e);
	    	} 
	     } 
	     logger.info(String.format("主线程结束-名称[%s]", Thread.currentThread().getName()));
	     return result;
	 }

	/**
	 * Repairs one slice of ids from one table and returns the slice size, which includes ids
	 * skipped for missing dates.
	 */
	private Long executeTask(Date beginDate, Date endDate, String table, List<Long> dataLists, Map<Date,Object> dateMap) {
		logger.info(String.format("execute business logical, current thread:[%s]", Thread.currentThread().getName()));
        List<Object[]> updateParamsList = new ArrayList<>();
		if(WfUtils.isNotEmptyForCollection(dataLists)) {
			for (Long id : dataLists) {
				// Each id costs one extra query; a missing row or an unfinished instance yields
				// null dates, and such ids are skipped.
				Map<String,Date> tempMap = getRecordByFId(id,table);
				if (tempMap.get(CREATE_DATE) == null || tempMap.get(END_DATE) == null) {
					continue;
				}
				Long duration = getDuration(dateMap,tempMap.get(CREATE_DATE),tempMap.get(END_DATE));
				updateParamsList.add(new Object[] { duration,id });
			}
	        // The whole slice is written through one call, which the batch helper splits into
	        // groups of BATCHNUM rows.
	        executeUpdate(updateParamsList,table);
		}
		return (long) dataLists.size();
	}
	/**
	 * Maps each calendar date of the root organization within the window to its day type, which
	 * getDuration reads to find rest days.
	 */
	private static Map<Date,Object> getBetweenDate(Date beginDate, Date endDate) {
		Map<Date,Object> resultMap = new HashMap<>();
		long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
		logger.info("getWorkCalendar request param:beginDate-{},endDate-{},rootOrgId-{}",beginDate,endDate,rootOrgId);
		BaseDataServiceHelper baseDataServiceHelper = new BaseDataServiceHelper();
	    //以日期查询工作日历
	    try {
	    	 DynamicObject dynamicObject = baseDataServiceHelper.getWorkCalendar(rootOrgId, beginDate, endDate);
	         if(null != dynamicObject){
	        	 DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) dynamicObject.get("dateentry");        	
	        	 if(dynamicObjectCollection!=null){
	            	for(DynamicObject dynamicDate : dynamicObjectCollection){
	                     
	        			// Entry fields are read by position; only the day type at index 2 and the
	        			// date at index 3 end up in the map.
	        			Long id = Long.valueOf(String.valueOf(dynamicDate.get(0)));
	        			Integer type = Integer.valueOf(String.valueOf(dynamicDate.get(1)));
	        			Integer datetype = Integer.valueOf(String.valueOf(dynamicDate.get(2)));
	        			Date workdate = (Date) dynamicDate.get(3);
	        			resultMap.put(workdate, datetype);//存放日历信息日期和工作日历的休息还是工作日
	        		}
	        	 }
	         } 
		} catch (Exception e) {
			// Errors are printed and swallowed, so the caller gets whatever entries were added
			// before the failure.
			e.printStackTrace();
		}		
		logger.info("getWorkCalendar:{}",resultMap);
		return resultMap;
	}
	
	private List<Long> getIdListByDate(Date startDate, Date endDate , String tableName) {
		StringBuilder querySql = new StringBuilder("SELECT FID  FROM ");
		// Half-open window: a row created exactly at endDate is excluded, and one created at
		// beginDate is included.
		querySql.append(tableName).append(" WHERE  FCREATEDATE >= ? AND FCREATEDATE < ? ");
		List<Object> paramList = new ArrayList<>(2);
		paramList.add(startDate);
		paramList.add(endDate);
		List<Object[]> ids = DB.query(DBRoute.workflow, querySql.toString(), paramList.toArray(),
				new ResultSetHandler<List<Object[]>>() {
					@Override
					public List<Object[]> handle(ResultSet rs) throws SQLException {
						List<Object[]> ret = new ArrayList<Object[]>(16);
						while (rs.next()) {
							Object[] t = new Object[] {rs.getLong("FID")};
							ret.add(t);
						}
						return ret;
					}
				});
		return getList(ids);
	}

	private static List<Long> getList(List<Object[]> temp){
		List<Long> dataList = new ArrayList<>(temp.size());
        for (Object[] objects : temp) {
        	dataList.add((Long)objects[0]);
        }
        return dataList;
	}
	
 
	/**
	 * Reads the first row for the id and returns both keys, with null values when no row exists or
	 * a column is null.
	 */
	private static Map<String,Date> getRecordByFId(Long fid, String tableName) {
		Map<String,Date> result = new HashMap<>(2);
		Date createDate = null;
		Date enDate = null;
		StringBuilder querySql = new StringBuilder("SELECT FCREATEDATE,FENDTIME FROM ");
		querySql.append(tableName).append(" WHERE FID=").append(fid);
		DataSet dataset = DB.queryDataSet(WfUtils.createAlgoKey(CLASS_NAME), DBRoute.workflow, querySql.toString(),
				new Object[] {});
		try {
			Iterator<Row> iterator = dataset.iterator();
			if (iterator != null && iterator.hasNext()) {
				Row row = iterator.next();
				createDate = (Date) row.get(FCREATEDATE);
				enDate =(Date) row.get(FENDTIME);
			}
		} finally {
			dataset.close();
		}
		result.put(CREATE_DATE, createDate);
		result.put(END_DATE, enDate);
		return result;
	}
	
	 /**
	  * Inner, not static, because call() uses the enclosing instance's executeTask; it returns a
	  * one-element list holding the slice's count.
	  */
	 public class CallableRepairDuration implements Callable<List<Long>> {
		  private List<Long> list;
		  private String table;
		  private Date beginDate;
		  private Date endDate;
		  private Map<Date,Object> dateMap;
		  public CallableRepairDuration(List<Long> list,String table,Date beginDate, Date endDate, Map<Date,Object> dateMap) {
			  this.list = list;
			  this.table = table;
			  this.beginDate = beginDate;
			  this.endDate = endDate;
			  this.dateMap = dateMap;
		  }
		  @Override
	      public List<Long> call() throws Exception {
			  logger.info(Thread.currentThread().getName()+"Callable 子线程开始...");
			  List<Long> resultList = Collections.synchronizedList(new ArrayList<Long>());
			  Long handledCount = executeTask(beginDate, endDate, table, list, dateMap);
			  resultList.add(handledCount);
			  logger.info(Thread.currentThread().getName()+" Callable 子线程结束...");
	          return resultList;
		  }
	 }
	/**
	 * Example: start Fri 09:00, end Mon 09:00, with Sat and Sun at midnight typed non-1 and Mon
	 * typed 1 gives 72h − 2 × 24h = 24h.
	 */
	private static Long getDuration(Map<Date, Object> subDateMap, Date recordStartDate,
			Date recordEndDate) {
		Integer restDays = 0;
		Long beginTimes = recordStartDate.getTime();
		Long endTimes = recordEndDate.getTime();
		if(null != subDateMap && subDateMap.size() > 0) {
			for (Map.Entry<Date, Object> tempDate : subDateMap.entrySet()) {
				Long temp = tempDate.getKey().getTime();
				// A calendar date counts as a rest day when it falls in [start, end) and its type
				// is anything other than 1; the start's own midnight is before a mid-day start and
				// does not count.
				if((temp-beginTimes) >= 0 && (temp- endTimes) < 0 && !(Integer.valueOf(String.valueOf(tempDate.getValue())) == 1)) {
					restDays++;
				}
			}
		}
		// Clamped to zero, so a record whose rest-day deduction exceeds its elapsed time stores 0.
		if((endTimes - beginTimes) - (restDays * 24L * 60 * 60 * 1000) <=0 ) {
			return 0L;
		}
		return (endTimes - beginTimes) - (restDays * 24L * 60 * 60 * 1000);
	}
	
    private static void executeUpdate(List<Object[]> updateParamsList, String table) {
		if(WfUtils.isNotEmptyForCollection(updateParamsList)) {
			StringBuilder batchSql = new StringBuilder();
			// Parameter order matches each row array built in executeTask: duration first, then
			// id.
			batchSql.append("UPDATE ").append(table).append(" SET FDURATION=?  WHERE FID=? ");
			WfUtils.executeBatch(batchSql.toString(), updateParamsList, BATCHNUM);
		} 
    }
    
}
