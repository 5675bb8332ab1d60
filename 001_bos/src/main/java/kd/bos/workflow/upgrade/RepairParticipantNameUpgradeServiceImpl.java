/*
 * Populates the multi-language tables of participant records and historical participant records
 * with simplified-Chinese user names. For each base/multi-language table pair, getParamsList
 * continues only when the multi-language table has no rows at all. It then reads each base row's
 * id and user id, generates fresh string ids for the entity, and builds (new id, base id, locale,
 * user name) rows. getInfoForInsert batch-inserts those rows and returns a result message.
 * beforeExecuteSql runs both pairs in one new transaction and joins their messages. Errors are
 * turned into a failure result instead of being propagated.
 */
package kd.bos.workflow.upgrade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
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
import kd.bos.orm.ORM;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.workflow.engine.WfUtils;

public class RepairParticipantNameUpgradeServiceImpl implements IUpgradeService {
	
	private static Log logger = LogFactory.getLog(RepairParticipantNameUpgradeServiceImpl.class);
	
	@Override
	public Map<String, Object> beforeExecuteSql(String arg0, String arg1, String arg2, String arg3) {
		
		Map<String, Object> resultMap = new HashMap<String, Object>();
		boolean success = true;
		String log = null;
		StringBuilder info = new StringBuilder();
		
		try{
			// The inner handler rolls back and rethrows, so that the outer handler can record the
			// failure in the result map.
			TXHandle tx = TX.requiresNew();	
			try {
				log = "RepairParticipantNameUpgradeServiceImpl--- insert is success!";
				// The participant table is handled before the historical participant table, and
				// their messages are concatenated in that order.
				info.append(getInfoForInsert("t_wf_participant", "wf_participant", "t_wf_participant_l"))
					.append(getInfoForInsert("t_wf_hiparticipant", "wf_hiparticipant", "t_wf_hiparticipant_l"));
				
			} catch (Exception e) {
				tx.markRollback();
				logger.error(WfUtils.getExceptionStacktrace(e));
				throw e;
			} finally {
				tx.close();
			}
		}catch(Exception e) {
			success = false;
			log = "RepairParticipantNameUpgradeServiceImpl--- insert is error!";
			info.append(e.getMessage());
			if(StringUtils.isBlank(info)) {
				info.append(Arrays.toString(e.getStackTrace()));
			}
			logger.info("RepairParticipantNameUpgradeServiceImpl--- insert is error:" + info);
		}
		
		UpgradeServiceUtil.wrapResultMap(resultMap, success, log, "", info.toString());
		
		return resultMap;
	}
	
	private String getInfoForInsert(String tableName, String entityName, String tableNameForMul) {
		String info = null;
		int count = 0;
		List<Object[]> paramsList = getParamsList(tableName, entityName, tableNameForMul);
		if (WfUtils.isNotEmptyForCollection(paramsList)) {
			// The statement uses positional VALUES, so it relies on the column order of the
			// multi-language table matching the parameter order built in getParamsList.
			String insertSql = "INSERT into " + tableNameForMul + " VALUES(?, ?, ?, ?) ";
			try {
				// Insert failures are only logged; count then stays 0, and the message reports
				// that there is no data to repair.
				count = WfUtils.executeBatch(insertSql, paramsList, 1000);
			} catch (Exception e) {
				logger.error(WfUtils.getExceptionStacktrace(e));
			}
		}
		
		if (0 == count) {
			info = String.format(ResManager.loadKDString("%s没有需要修复的数据！",
				"RepairParticipantNameUpgradeServiceImpl_4", "bos-wf-engine"), tableNameForMul);
		} else {
			info = String.format(ResManager.loadKDString("成功修复：%s条数据！",
				"RepairParticipantNameUpgradeServiceImpl_5", "bos-wf-engine"), count);
		}
		return info;
	}
	
	private List<Object[]> getParamsList(String tableName, String entityName, String tableNameForMul) {
		List<Object[]> paramsList = null;
		StringBuilder sql = new StringBuilder();
		// Counts the existing rows in the multi-language table to decide whether the table needs
		// filling at all.
		sql.append("SELECT count(1) num from ").append(tableNameForMul);
		try (DataSet dsForMul = DB.queryDataSet("RepairParticipantNameUpgradeServiceImpl.beforeExecuteSql." + tableNameForMul, DBRoute.workflow, sql.toString())) {
			if (!dsForMul.isEmpty()) {
				Iterator<Row> rows  = dsForMul.iterator();
				Row row = null;
				int count = 0;
				if (null != rows && rows.hasNext()) {
					row = rows.next();
					if (null != row) {
						count = row.getInteger("num");
					}
				}
				
				// A single existing row in the multi-language table causes the whole table to be
				// skipped, so a rerun does not insert a second set of rows.
				if (count == 0) {
					sql = new StringBuilder();
					sql.append("SELECT fid, fuserid from ").append(tableName);
					try (DataSet ds = DB.queryDataSet("RepairParticipantNameUpgradeServiceImpl.beforeExecuteSql." + tableName, DBRoute.workflow, sql.toString())) {
						if (null != ds) {
							paramsList = new ArrayList<>();
							Object[] params = null;
							String fpkid = null;
							Long userId = null;
							String userName = null;									
							rows  = ds.iterator();
							if (null != rows) {
								try {
									// One id is generated per base row, so fpkids[i] belongs to
									// the i-th row. For example, three rows yield three ids, and
									// the second row uses fpkids[1].
									String[] fpkids = ORM.create().genStringIds(entityName, ds.count("fid", false));
									int i = 0;
									if (WfUtils.isNotEmptyForArrays(fpkids) && i < fpkids.length) {
										while (rows.hasNext()) {
											row = rows.next();
											if (null != row) {
												userId = row.getLong("fuserid");
												userName = WfUtils.findUserNameForSimplifiedCHINESE(userId);
												// Rows without a resolvable user name get no insert,
												// but i still advances, which keeps each id tied to
												// its row position.
												if(null != userName) {
													fpkid = fpkids[i];
													if (WfUtils.isNotEmpty(fpkid)) {
														// The locale column is filled with the string form
														// of Locale.SIMPLIFIED_CHINESE, which is "zh_CN".
														params = new Object[] { fpkid, row.get("fid"), Locale.SIMPLIFIED_CHINESE.toString(), userName };
														paramsList.add(params);
													}
												}
											}
											++i;
										}
									}
								} catch (Exception e) {
									logger.error(WfUtils.getExceptionStacktrace(e));
								}
							}
						}
					} catch (Exception e) {
						logger.error(WfUtils.getExceptionStacktrace(e));
					}
				}
			}
		} catch (Exception e) {
			// Query errors are logged and swallowed; the caller receives null or whatever rows
			// were collected before the error.
			logger.error(WfUtils.getExceptionStacktrace(e));
		}
		return paramsList;
	}

	@Override
	public Map<String, Object> afterExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
		return UpgradeServiceUtil.afterExecuteSql(null);
	}
}
