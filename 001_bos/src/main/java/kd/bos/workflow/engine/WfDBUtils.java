/*
 * Runs batched SQL deletes, updates and queries against the workflow database route.
 * executeBatchDeleteByIn cuts the IN-clause values into chunks and expands the first "?" of the
 * statement into one placeholder per value in the chunk. executeBatch passes chunks of parameter
 * rows to DB.executeBatch. batchQueryByInWithParams runs one query per SQL suffix and unions the
 * results. The first two methods use the same ceiling-division chunking, and getQuestionMarkList
 * builds the placeholder text for the delete. A DataSet returned after a successful query is left
 * open, so the caller must close it.
 */
package kd.bos.workflow.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class WfDBUtils {

	private static Log logger = LogFactory.getLog(WfDBUtils.class);
	
	/**
	 * 业务数据分批次删除，每批次将sql中的第一个?替换为对应数量的参数占位符
	 * @Description 
	 * @param deleteSql
	 * @param args
	 * @param batchCount
	 * @param cacheException
	 * @param params the values of the statement's further "?", after the IN list
	 * @return
	 */
	public static boolean executeBatchDeleteByIn(String deleteSql, List<Object> args, Integer batchCount, boolean cacheException, Object... params){
		boolean result = true;
		if(WfUtils.isNotEmptyForCollection(args)){
			if(null == batchCount || batchCount <= 0){
				// A null or non-positive batch size falls back to 500 values per statement.
				batchCount = 500;
			}
			
			int totalCount = args.size();
			// This is ceiling division. For example, 1201 values at 500 give 3 batches covering
			// indexes 0-500, 500-1000 and 1000-1201.
			int batchTotal = totalCount % batchCount == 0 ? totalCount / batchCount : totalCount / batchCount + 1;
			
			try {
				for(int x = 0; x < batchTotal; x++){
					// The end of the last batch is clamped to the list size so that subList never
					// runs past it.
					int end = (x + 1) * batchCount > totalCount ? totalCount : (x + 1) * batchCount;
					List<Object> subList  = args.subList(x * batchCount, end);
					
					if(null != subList && subList.size() > 0){
						// The first "?" in the statement, inside its IN clause, is replaced by the
						// placeholder list; the params fill the "?" after it.
						String sql = deleteSql.replaceFirst("\\?", getQuestionMarkList(subList.size()));
						// subList is a view of args, so the chunk is copied into a new list;
						// appending params to the view would change args itself.
						List<Object> sqlArgs = new ArrayList<>(subList);
						sqlArgs.addAll(Arrays.asList(params));
						
						boolean batchResult = DB.execute(DBRoute.workflow, sql, sqlArgs.toArray());
						// A batch that returns false makes the overall result false, but the later
						// batches still run.
						result &= batchResult;
					}
				}
			} catch (Exception e) {
				// An exception skips the remaining batches. Unless cacheException is true, the
				// error is only logged and the result accumulated so far is returned.
				logger.error(WfUtils.getExceptionStacktrace(e));
				if(cacheException) {
					throw new KDBizException("execute batch delete by in exception : " + e.getMessage());
				}
			}
		}
		return result;
	}
	
	/**
	 * Builds a comma-separated placeholder list. For example, size 3 gives " ?, ?, ?", and size 0
	 * gives an empty string.
	 */
	private static String getQuestionMarkList(int size) {
		StringBuilder questionMark = new StringBuilder();
		for(int i = 0; i < size; i++) {
			questionMark.append(" ?");
			if (i != (size - 1)) {
				questionMark.append(',');
			}
		}
		return questionMark.toString();
	}
	
	/**
	 * 业务数据分批次处理
	 * @Description 
	 * @param batchSql
	 * @param paramsList
	 * @param batchCount
	 * @return
	 */
	public static int executeBatch(String batchSql, List<Object[]> paramsList, Integer batchCount) {
		int count = 0;
		if (WfUtils.isNotEmptyForCollection(paramsList)) {
			if(null == batchCount || batchCount <= 0){
				// A null or non-positive batch size falls back to 1000 parameter rows per call.
				batchCount = 1000;
			}
			
			int billCount = paramsList.size();
			int batchTotal = (billCount % batchCount) == 0 ? (billCount / batchCount) : (billCount / batchCount + 1);
			
			try {
				for(int x = 0; x < batchTotal; x++){
					int end = (x + 1) * batchCount > billCount ? billCount : (x + 1) * batchCount;
					List<Object[]> subList  = paramsList.subList(x * batchCount, end);
					
					if(subList != null && subList.size() > 0){
						int countForUpdate[] = DB.executeBatch(DBRoute.workflow, batchSql, subList);
						// This adds the number of entries in the returned array, not the sum of
						// the update counts inside it.
						count += countForUpdate.length;
					}
				}
			} catch (Exception e) {
				logger.error(WfUtils.getExceptionStacktrace(e));
				// Unlike the delete method, any failure here is always rethrown as KDBizException.
				throw new KDBizException("executeBatch exception : " + e.getMessage());
			}
		}
		return count;
	}
	
	/**
	 * Each element of paramsAfterIn is appended verbatim to sql, so it must hold the rest of the
	 * statement, such as an IN list. The same params are bound for every part, and an empty list
	 * returns null.
	 */
	public static DataSet batchQueryByInWithParams(String sql, List<String> paramsAfterIn, String algoKey, Object[] params, boolean cacheException){
		DataSet unionDs = null;
		boolean closeDataSet = false;
		try {
			//批处理查询
			for (String paramAfterIn : paramsAfterIn) {
				// Each partial DataSet is merged into the union and stays open for the caller.
				DataSet ds = DB.queryDataSet(algoKey, DBRoute.workflow, sql + paramAfterIn, params);
				if (unionDs == null) {
					unionDs = ds;
				} else {
					unionDs = unionDs.union(ds);
				}
			}
		} catch (Exception e) {
			logger.info("batchQueryByIn error : " + WfUtils.getExceptionStacktrace(e));
			// On failure the partial union is closed in the finally block and set to null. When
			// cacheException is false, the method then returns null.
			closeDataSet = true;
			if(cacheException) {
				throw e;	
			}
		} finally {
			if(closeDataSet && unionDs != null) {
				unionDs.close();
				unionDs = null;
				logger.info("close DataSet!");
			}
		}
		return unionDs;
	}
}
