/*
 * Runs one cleanup pass over finished process data. Four time-based delete handlers run in a fixed
 * order, each inside its own try, so a failure is logged and the next handler still runs. After
 * them, tables whose names end in "_r3" are purged. The config center key
 * workflow.schedule.deleteR3TableDatas controls that purge: the literal "false" turns it off, a
 * value WfUtils.isEmpty treats as empty falls back to t_wf_evtlog, and any other value is read as
 * a comma-separated list of base table names. Each table loses at most a configured number of rows
 * per pass, so a large table shrinks over repeated runs.
 */
package kd.bos.workflow.engine.impl.cmd.history;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.handler.AbstractDeleteDatasByTimeHandler;
import kd.bos.workflow.engine.impl.handler.DeleteAddressingMsgByEvtLog;
import kd.bos.workflow.engine.impl.handler.DeleteAddressingMsgByJobRecord;
import kd.bos.workflow.engine.impl.handler.DeleteClosedJobHandler;
import kd.bos.workflow.engine.impl.handler.DeleteFailedJobHandler;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 删除流程实例数据
 * <p>
 * 1. 依次执行各删除数据的handler
 * 2. 执行r3表的定时清除
 * <p>
 *
 */
public class DeleteFinishedProcessDatasCmd implements Command<Void> {

	private Log log = LogFactory.getLog(getClass());

	@Override
	public Void execute(CommandContext commandContext) {
		List<AbstractDeleteDatasByTimeHandler> handlers = new ArrayList<>(4);
		handlers.add(new DeleteAddressingMsgByJobRecord());
		handlers.add(new DeleteAddressingMsgByEvtLog());
		handlers.add(new DeleteClosedJobHandler());
		handlers.add(new DeleteFailedJobHandler());

		// Each handler gets its own try/catch, so an exception in one does not stop the handlers
		// after it or the r3 purge.
		for (AbstractDeleteDatasByTimeHandler handler : handlers) {
			try {
				log.info(String.format("key[%s]，清除数据handler开始执行！", handler.getKey()));
				handler.execute(commandContext);
			} catch (Exception e) {
				log.error(String.format("删除数据失败！原因：%s", WfUtils.getExceptionStacktrace(e)));
			}
		}

		// The r3 purge runs only after every handler has been tried. Its own failure is logged,
		// and the command still returns null.
		try {
			this.log.info("deleteR3Tables，开始执行！");
			deleteR3Tables();
		} catch (Exception e1) {
			this.log.error(String.format("删除r3表数据失败！原因：%s", WfUtils.getExceptionStacktrace(e1)));
		}

		return null;
	}

	private void deleteR3Tables() {
		String tables = (String) WfConfigurationUtil.getConfigCenterVal("workflow.schedule.deleteR3TableDatas");
		if ("false".equals(tables)) {
			this.log.info("Do not enable the function of regularly deleting R3 table.");
			return;
		}
		String table = "t_wf_evtlog";
		if (WfUtils.isEmpty(tables)) {
			deleteR3Table(table);
		} else {
			// For example, the value "t_a, t_b" is processed as t_a_r3 and then t_b_r3, because
			// each name is trimmed before "_r3" is appended.
			String[] ts = tables.split(",");

			for (int i = 0; i < ts.length; i++) {
				table = ts[i];
				deleteR3Table(table.trim());
			}
		}
	}

	private void deleteR3Table(String table) {
		String r3Table = String.format("%s_r3", new Object[] { table });

		// A missing r3 table is logged and skipped rather than treated as an error.
		boolean existTable = DB.exitsTable(DBRoute.workflow, r3Table);
		if (!existTable) {
			this.log.info(String.format("table %s not exists!", new Object[] { r3Table }));
			return;
		}
		this.log.info(String.format("delete tabel %s datas", new Object[] { r3Table }));

		int count = 0;
		int limit = getEveryTimeDeleteCount();

		String countSql = String.format("SELECT COUNT(1) CT FROM %s;", new Object[] { r3Table });
		try (DataSet ds = DB.queryDataSet("wf.schedule.countR3TableDatas", DBRoute.workflow, countSql, null)) {
			Iterator<Row> iter = ds.iterator();
			if (iter.hasNext()) {
				count = iter.next().getInteger("CT").intValue();
			}
		}
		this.log.info(String.format("There is %s data in table %s.", new Object[] { Integer.valueOf(count), r3Table }));

		// The row count caps the batch. With 120000 rows and the default limit of 50000, size is
		// 50000. With 0 rows, or a configured limit of 0, size is 0 and the method returns here.
		int size = Math.min(count, limit);
		if (size < 1) {
			return;
		}

		List<Object[]> idList = new ArrayList<>(size);
		// The query has no ORDER BY, so the database decides which rows fill the TOP size.
		String sql = String.format("SELECT TOP %s FID FROM %s;", new Object[] { Integer.valueOf(size), r3Table });
		try (DataSet ds1 = DB.queryDataSet("wf.schedule.queryDeleteR3TableDatas", DBRoute.workflow, sql, null)) {
			Iterator<Row> iter = ds1.iterator();
			while (iter.hasNext()) {
				idList.add(new Long[] { iter.next().getLong("FID") });
			}
		}
		if (idList.isEmpty()) {
			this.log.info("There is no data to delete.");
			return;
		}
		String deleteSql = String.format("DELETE FROM %s WHERE FID = ?;", new Object[] { r3Table });
		// Each Object[] carries one FID for the single placeholder in the DELETE statement.
		WfUtils.executeBatch(deleteSql, idList, 1000);
	}

	private int getEveryTimeDeleteCount() {
		int deleteCount = 50000;
		String count = (String) WfConfigurationUtil.getConfigCenterVal("workflow.schedule.deleteR3TableDatasCount");
		// Only one to eight digits are accepted, so the largest value, 99999999, fits in an int.
		// Null, a sign, spaces or any other text keep the default of 50000.
		if ((count != null) && (count.matches("^\\d{1,8}$"))) {
			deleteCount = Integer.parseInt(count);
		}
		return deleteCount;
	}
}
