/*
 * Scheduled task that deletes workflow history data in bounded batches on each run. It always
 * purges orphaned participant rows and trims historical process variables. When the `mTables`
 * parameter is given, it also removes rows for chosen locales from multi-language tables. Variable
 * cleanup keeps a date cursor under the `hiVariableDate` key in `wf_confcenter`, so each run
 * resumes where the last one stopped.
 */
package kd.bos.workflow.engine.impl.asyncexecutor.schedule;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;

/**
 * <pre>
 * 分批清理历史表数据
 * </pre>
 */


public class ClearHistoryDataTask extends AbstractTask {
	/**
	 * Instance logger named after the runtime class, so subclasses log under their own names.
	 */
	protected Log logger = LogFactory.getLog(this.getClass().getName());
	/**
	 * 多语表清理的参数名
	 */
	private static final Object MTABLES_STR = Boolean.FALSE?("mTables"):"mTables";
	/**
	 * Config key that stores the variable-cleanup cursor; the same key is read through the config
	 * center and written to `wf_confcenter`.
	 */
	private static final String HIVARIABLEDATE = "hiVariableDate";

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
		// Locale cleanup needs parameters, but participant and variable cleanup run on every
		// execution regardless.
		if (params != null && !params.isEmpty()) {
			String mTables = (String)params.get(MTABLES_STR);
			removeMultiLangTables(mTables);
		}
		removeParticipantTable();
		removeHiVariableTables();
	}

	/**
	 * 历史变量表清理数据
	 */
	private void removeHiVariableTables(){
		// A stored cursor means an earlier run saved a position; without one, the earliest end
		// time of any finished process instance is the starting point.
		String obj = (String) WfConfigurationUtil.getConfigCenterVal(HIVARIABLEDATE);
		Date lastDate = null;
		if(obj == null) {
			DataSet ds = null;
			try {
				ds = DB.queryDataSet("removeHiVariableTables", DBRoute.workflow,
						"SELECT MIN(FENDTIME) AS minDate FROM T_WF_HIPROCINST WHERE FENDTIME IS NOT NULL");
				if (ds != null && ds.hasNext()) {
					Row row = ds.next();
					lastDate = row.getDate("minDate");
				}
			}finally{
				if (ds != null)
					ds.close();
			}
		}else {
			try {
				// Parsed with the same default `DateFormat` instance used to write the cursor
				// below; a parse failure is only logged and leaves `lastDate` null, so the method
				// returns.
				lastDate = DateFormat.getInstance().parse(obj);
			} catch (Exception e) {
				logger.info(e.getMessage());
			}
		}
		// No cursor and no finished instance means there is nothing to clean.
		if(lastDate == null){
			return;
		}
		// The window is 30 days: 30*24*3600*1000 = 2,592,000,000 ms. The long literals keep that
		// from overflowing `int`, whose maximum is 2,147,483,647.
		Date endTime = new Date(lastDate.getTime() + 30*24*3600l*1000l);  // 每次清理一个月的数据
			// Takes at most 5000 instances per run, oldest first, so when the window is not
			// drained the cursor can advance to the last one returned.
			final String querySql = "SELECT TOP 5000 FID,FENDTIME " +
					"FROM t_wf_hiprocinst " +
					"where FENDTIME is not null and FENDTIME >= ? and FENDTIME < ? ORDER BY FENDTIME";
			// Copy of the start date for use inside the anonymous handler, which can only capture
			// effectively final locals.
			Date tmp = lastDate;
			List<Object[]> ids = DB.query(DBRoute.workflow, querySql, new Object[]{lastDate, endTime},
					new ResultSetHandler<List<Object[]>>() {
						@Override
						public List<Object[]> handle(ResultSet rs) throws SQLException {
							// The new cursor starts at the window start and moves to each returned
							// row's end time, ending at the latest one because rows are ordered.
							Date m = tmp;
							List<Object[]> ret = new ArrayList<>(16);
							while (rs.next()) {
								Object[] t = new Object[] {
										rs.getLong("FID")
								};
								ret.add(t);
								m = rs.getTimestamp("FENDTIME");
							}
							// Fewer than 5000 rows means the window was drained; if its end is
							// already past, the cursor jumps to the window end. Example: from day
							// 0, 5000 rows ending at day 12 set the cursor to day 12, while 300
							// rows set it to day 30.
							if (ret.size() < 5000 && endTime.before(new Date())) {
								m = endTime;
							}
							// 设置清考的时间
							DynamicObject value = BusinessDataServiceHelper.loadSingle("wf_confcenter","id,key,value",
									new QFilter[] {
											new QFilter("key", "=", HIVARIABLEDATE)
									});
							// The first run creates the config row, because none exists yet for
							// this key.
							if(value == null) {
								value = new DynamicObject(EntityMetadataCache.getDataEntityType("wf_confcenter"));
								value.set("key",HIVARIABLEDATE);
							}
							// The cursor is saved inside the result handler, before the deletion
							// below runs.
							value.set("value",DateFormat.getInstance().format(m));
							DynamicObject[] dynObjs = new DynamicObject[]{value};
							SaveServiceHelper.save(dynObjs);
							return ret;
						}
					});
			// 执行删除流程实例相关表数据
			String batchSql = "DELETE FROM t_wf_hivarinst WHERE FPROCINSTID = ? and fname not in ('appnumber','pageParameter')";
			// The ids collected above are passed to the batch delete with 2000 as the batch
			// argument.
			WfUtils.executeBatch(batchSql, ids, 2000);
	}

	/**
	 * 人员表清考数据
	 */
	private void removeParticipantTable(){
		removeParticipant();
	}

	private void removeParticipant(){
		// Picks up to 10000 history participants that belong to a process instance but to no task
		// (task id 0).
		final String querySql = "SELECT TOP 10000 FID " +
				"FROM t_wf_hiparticipant " +
				"where FPROCINSTID>0 and FTASKID=0 ";
		List<Object[]> ids = DB.query(DBRoute.workflow, querySql, new Object[]{},
				new ResultSetHandler<List<Object[]>>() {
					@Override
					public List<Object[]> handle(ResultSet rs) throws SQLException {
						List<Object[]> ret = new ArrayList<>(16);
						while (rs.next()) {
							Object[] t = new Object[] {
									rs.getLong("FID")
							};
							ret.add(t);
						}
						return ret;
					}
				});
		// The same FID list is deleted from the current participant table, its `_l` table, the
		// history table and its `_l` table in turn.
		String deleteSQL = "Delete from t_wf_participant where FID=? ";
		WfUtils.executeBatch(deleteSQL, ids, 2000);

		deleteSQL = "Delete from t_wf_participant_l where FID=? ";
		WfUtils.executeBatch(deleteSQL, ids, 2000);

		deleteSQL = "Delete from t_wf_hiparticipant where FID=? ";
		WfUtils.executeBatch(deleteSQL, ids, 2000);

		deleteSQL = "Delete from t_wf_hiparticipant_l where FID=? ";
		WfUtils.executeBatch(deleteSQL, ids, 2000);
	}

	/**
	 * 多语料表清考
	 * @param mTables JSON对象，键为表名，值为需要清除的语种（逗号分隔）
	 */
	private void removeMultiLangTables(String mTables) {
		// Expects a JSON object mapping table name to a comma-separated locale list, e.g.
		// `{"t_x_l":"en_US,zh_TW"}`; any other JSON shape fails this cast.
		Object obj = JSON.parse(mTables);
		JSONObject jsonObject = (JSONObject) obj;
		if (jsonObject != null) {
			Iterator<String> iter = jsonObject.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				String removeLang = (String) jsonObject.get(key);
				removeTableData(key,removeLang);
			}
		}
	}

	/**
	 * 多语料表 数据处理
	 * @param key 表名
	 * @param removeLang 需要清除的语料
	 */
	private void removeTableData(String key, String removeLang){
		StringBuilder sb = new StringBuilder();
		List<Object> localeIds = new ArrayList<>(16);
		// Builds one placeholder per locale to remove and skips every Chinese variant. Example:
		// `"en_US,zh_CN,zh_TW"` yields `(?,?)` bound to `en_US` and `zh_TW`.
		if(removeLang!=null) {
			sb.append("(");
			String[] arr = StringUtils.split(removeLang, ",");
			for(String t : arr) {
				if (WfUtils.isNotEmpty(t) && !"zh_CN".equalsIgnoreCase(t) && !"zh-CN".equalsIgnoreCase(t) && !"CN".equalsIgnoreCase(t)) {
					// 语种以参数方式传入
					sb.append("?").append(",");
					localeIds.add(t);
				}
			}
			// Only `(` was appended, so every locale was empty or Chinese and nothing is deleted.
			if(sb.length() == 1) return;
			sb.deleteCharAt(sb.length() - 1);
			sb.append(")");
		}
		// The table name comes from the JSON key and is inserted into the SQL text; only the
		// locales are bound as parameters. Each run removes at most 10000 rows per table.
		final String querySql = String.format("SELECT top 10000 FPKID FROM %s where FLOCALEID in %s ",key,sb.toString());

		List<Object[]> ids = DB.query(DBRoute.workflow, querySql, localeIds.toArray(),
				new ResultSetHandler<List<Object[]>>() {
					@Override
					public List<Object[]> handle(ResultSet rs) throws SQLException {
						List<Object[]> ret = new ArrayList<>(16);
						while (rs.next()) {
							// The key is read as a string and used the same way in the delete by
							// `FPKID`.
							Object[] t = new Object[] { rs.getString("FPKID") };
							ret.add(t);
						}
						return ret;
					}
				});
		String deleteSQL = String.format("Delete from %s where FPKID=? ",key);

		WfUtils.executeBatch(deleteSQL, ids, 2000);
	}
}
