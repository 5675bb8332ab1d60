/*
 * Builds a map of four per-user counts for the mobile home page: open to-do tasks, handled tasks,
 * processes the user started, and started processes that have ended. Each count comes from one
 * COUNT query on the workflow database route. execute calls the four private count methods in
 * turn. Each method builds parameterized SQL and passes it to executeSql, which reads the "count"
 * column of the first returned row. The stored user id string is parsed with Long.parseLong inside
 * every count method, so a null or non-numeric id makes execute throw NumberFormatException.
 */
package kd.bos.workflow.engine.impl.cmd.task.processassistant;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 获取移动端首页上待办、已办、申请、已结束申请的数量
 *
 */
public class ProcessAssistantGetCountCmd implements Command<Map<String, Integer>>, Serializable{ 
	
	private static final long serialVersionUID = 5376675933931358412L; 
	
	/**
	 * 待处理数量
	 */
	public static final String TODOCOUNT = "todoCount";
	
	/**
	 * 已处理数量
	 */
	public static final String DONECOUNT = "doneCount";
	
	/**
	 * 申请的数量
	 */
	public static final String MYTODOCOUNT = "myTodoCount";
	
	/**
	 * 本人发起且已结束的流程数量
	 */
	public static final String MYDONECOUNT = "myDoneCount";
	
	private String userId;

	public ProcessAssistantGetCountCmd(String userId) {
		this.userId = userId;
	}
	
	@Override
	public Map<String, Integer> execute(CommandContext commandContext) {
		// The public key constants let callers read each count from the returned map without
		// spelling out the key strings.
		Map<String, Integer> countMap = new HashMap<>();
		countMap.put(TODOCOUNT, getTodoTaskCount());
		countMap.put(DONECOUNT, getDoneTaskCount());
		countMap.put(MYTODOCOUNT, getApplyTaskCount());
		countMap.put(MYDONECOUNT, getApplyedTaskCount());
		return countMap;
	}
	
	/**
	 * 获取待办任务数量
	 * @return
	 */
	private Integer getTodoTaskCount() {
		String sql = "select  count(1) count from t_wf_task a " +
				"INNER JOIN t_wf_participant b on a.fid=b.ftaskid  " + 
				"where a.FISDISPLAY = ? and b.ftaskid>0 and b.fuserid = ? and b.fcompositetaskid = 0 " + 
				" AND a.fendtype != 'pc' ";
		// Parameters bind in placeholder order, with "1" for FISDISPLAY and the parsed user id for
		// b.fuserid; rows whose fendtype is 'pc' are left out.
		return executeSql(sql,new Object[] { "1" ,Long.parseLong(userId)},"TodoTaskCount");
	}
	
	/**
	 * 获取已办任务数量
	 * 
	 * @return
	 */
	private Integer getDoneTaskCount() {
		String sql;
		// The comment table is queried alone only when both configuration flags are on; otherwise
		// the historic task instances assigned to the user that have an end time are counted.
		if (WfConfigurationUtil.isHiTaskSingleTableQuery() && WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete()) {
			sql = "SELECT count(1) count from t_wf_hicomment a where a.fuserid=? and a.FISDISPLAY = ? AND a.fendtype != 'pc' ";
		}else {
			sql = "SELECT count(1) count from t_wf_hitaskinst a where a.FASSIGNEEID=? and a.FENDTIME is not null and a.FISDISPLAY = ? "
				   +" AND a.fendtype != 'pc' ";
		}
		// One parameter array serves both queries, because in each the user id placeholder comes
		// before the FISDISPLAY placeholder.
		return executeSql(sql,new Object[] {Long.parseLong(userId) ,"1"},"doneTaskCount");
	}
	
	/**
	 * 获取申请数
	 * 
	 * @return
	 */
	private Integer getApplyTaskCount() {
		// FPARENTID=0 limits the count to top-level executions created by the user.
		String sql = "SELECT count(1) count from t_wf_execution a WHERE a.FPARENTID=0 AND a.fcreatorid =?";
		return executeSql(sql,new Object[] { Long.parseLong(userId) },"ApplyTaskCount");
	}
	
	/**
	 * 获取本人发起且已结束的流程数量（排除结束类型20）
	 * @return
	 */
	private Integer getApplyedTaskCount() {
		String sql = "SELECT count(1) count from t_wf_hiprocinst a WHERE a.fcreatorid =? AND a.FENDTIME is not NULL AND a.FENDTYPE <> '20' "; 
		return executeSql(sql,new Object[] { Long.parseLong(userId) },"TodoTaskCount");
	}
	
	/**
	 * queryKey only names the query for DB.queryDataSet. The count stays 0 when no row comes back,
	 * and try-with-resources closes the DataSet even if reading fails.
	 */
	private Integer executeSql(final String sql, Object[] params, final String queryKey) {
		Long count = 0L;
		try (DataSet ds = DB.queryDataSet(queryKey,DBRoute.workflow, sql, params)) {
			Iterator<Row> iter = ds.iterator();
			if (iter.hasNext()) {
				Row row = iter.next();
				count = row.getLong("count");
			}
		} 
		return count.intValue();
	}
	
}
