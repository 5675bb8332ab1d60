/*
 * Backfills the process definition, process instance, business key and bill number on task handle
 * log rows whose process definition id is 0. The values are copied from the historical task
 * instance that has the same task id. All of the work happens in beforeExecuteSql within a new
 * transaction: one join query, a batch update, and a result message. On any exception the
 * transaction is rolled back and a failure result is returned instead of throwing.
 */
package kd.bos.workflow.upgrade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.workflow.engine.WfUtils;

public class RepairTaskHandleLogUpgradeServiceImpl implements IUpgradeService {
	
	private static Log logger = LogFactory.getLog(RepairTaskHandleLogUpgradeServiceImpl.class);
	
	@Override
	public Map<String, Object> beforeExecuteSql(String arg0, String arg1, String arg2, String arg3) {
		
		Map<String, Object> resultMap = new HashMap<String, Object>();
		boolean success = true;
		String log = null;
		String info = null;
		
		TXHandle tx = TX.requiresNew();
		try {
			int count = 0;
			// The inner join selects only log rows that have a matching historical task, so log
			// rows without one keep their 0 value.
			String sql = "SELECT hitask.FPROCDEFID, hitask.FPROCINSTID, hitask.FBUSINESSKEY, hitask.fbillno, hitask.fid "
                         + "FROM T_WF_TASKHANDLELOG TLOG " + "INNER JOIN t_wf_hitaskinst hitask ON TLOG.FTASKID = hitask.fid " 
                         + "WHERE TLOG.FPROCDEFID=0";
            try (DataSet ds = DB.queryDataSet("RepairTaskHandleLogUpgradeServiceImpl.beforeExecuteSql", DBRoute.workflow, sql);) {
				List<Object[]> paramsList = null;
				if (!ds.isEmpty()) {
					paramsList = new ArrayList<>();
					Iterator<Row> rows  = ds.iterator();
					Object[] params = null;
					while (rows.hasNext()) {
						Row row = rows.next();
						// The parameter order follows the placeholders of the update: the four SET
						// values first, then the task id for FTASKID.
						params = new Object[] { row.get("FPROCDEFID"), row.get("FPROCINSTID"), row.get("FBUSINESSKEY"),
								row.get("fbillno"), row.get("fid") };
						paramsList.add(params);
					}
					// Repeating FPROCDEFID=0 in the WHERE clause limits each update to log rows
					// that have not been repaired yet.
					String updateSql = "UPDATE t_wf_taskhandlelog SET FPROCDEFID =?, FPROCINSTID =?, FBUSINESSKEY =?, fbillno =? WHERE\tFTASKID =? AND FPROCDEFID=0 ";
					count = WfUtils.executeBatch(updateSql, paramsList, 1000);
				}
			}
            log = "RepairTaskHandleLogUpgradeServiceImpl--- upgrade is success!";
			// count stays 0 both when the join returns nothing and when the batch updates no rows;
			// either case reports that there is no data to repair.
			if (0 == count) {
				info = ResManager.loadKDString("没有需要修复的数据！",
					"RepairTaskHandleLogUpgradeServiceImpl_1", "bos-wf-engine");
			} else {
				info = String.format(ResManager.loadKDString("成功修复：%s条数据！",
					"RepairTaskHandleLogUpgradeServiceImpl_4", "bos-wf-engine"), count);
			}			
		}catch(Exception e) {
			tx.markRollback();
			success = false;
			log = "RepairTaskHandleLogUpgradeServiceImpl--- upgrade is error!";
			info = e.getMessage();
			// Falls back to the stack trace text when the exception message is blank, so the
			// failure result always carries some detail.
			if(StringUtils.isBlank(info)) {
				info = Arrays.toString(e.getStackTrace());
			}
			logger.info("RepairTaskHandleLogUpgradeServiceImpl--- upgrade is error:" + info);
		} finally {
			tx.close();
		}
		
		UpgradeServiceUtil.wrapResultMap(resultMap, success, log, "", info);
		
		return resultMap;
	}

	@Override
	public Map<String, Object> afterExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
		return UpgradeServiceUtil.afterExecuteSql(null);
	}
}
