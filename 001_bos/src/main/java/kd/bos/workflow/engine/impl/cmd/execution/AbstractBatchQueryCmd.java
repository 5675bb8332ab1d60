/*
 * Runs one SQL query per batch of string keys and merges the results, so a large key list never
 * goes into a single statement. Subclasses supply the keys, the result container, the SQL and
 * parameters for each batch, and how each row is folded into the container. execute calls these in
 * that order and unions the batch datasets. It then passes every row to handleResult and calls
 * afterHandlerRet once.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 批量查询(批量查询过大，SQL书写，会报SQL过长的异常)
 */
public abstract class AbstractBatchQueryCmd<T> implements Command<T> {

	protected Log logger = LogFactory.getLog(getClass());

	/**业务主键分批处理 **/
	protected int count = 100;

	protected String routeKey;

	@Override
	public T execute(CommandContext commandContext) {
		T ret = createRet();
		List<String> billIds = new ArrayList<>(getTotal());

		int billCount = billIds.size();
		// Ceiling division: 250 keys with count 100 give 3 batches, the last covering keys 200 to
		// 249.
		int j = ((billCount % count == 0) ? (billCount / count) : (billCount / count + 1));

		DataSet unionDs = null;
		try {
			for (int x = 0; x < j; x++) {
				int end = (((x + 1) * count) > billCount ? billCount : ((x + 1) * count));

				List<String> subList = billIds.subList(x * count, end);
				if (subList == null || subList.isEmpty()) {
					continue;
				}

				String sql = createSQL(subList);
				Object[] param = createParameter(subList);

				// An empty routeKey falls back to the workflow database route.
				DBRoute route = WfUtils.isEmpty(routeKey) ? DBRoute.workflow : DBRoute.of(routeKey);
				DataSet ds = DB.queryDataSet("wf.engine." + this.getClass().getSimpleName(), route, sql, param);
				if (unionDs == null) {
					unionDs = ds;
				} else {
					unionDs = unionDs.union(ds);
				}
			}

			// 处理结果
			if (unionDs != null) {
				Iterator<Row> iter = unionDs.iterator();
				for (; iter.hasNext();) {
					Row r = iter.next();
					handleResult(ret, r);
				}
				
				// Runs only when at least one batch was queried; with no keys the empty container
				// is returned untouched.
				afterHandlerRet(ret);
			}
		} catch (Exception e) {
			logger.error(WfUtils.getExceptionStacktrace(e));
			// Any failure, whether in the SQL or in a subclass callback, is logged with its stack
			// trace and rethrown as a business exception that carries only the message.
			throw new KDBizException("tryTriggerProcess exception : " + e.getMessage());
		} finally {
			if (unionDs != null)
				unionDs.close();
		}

		return ret;
	}

	protected abstract void handleResult(T ret, Row row);

	protected abstract Object[] createParameter(List<String> subList);

	protected abstract String createSQL(List<String> subList);

	protected abstract Collection<String> getTotal();

	// 返回容器
	protected abstract T createRet();

	// 返回后处理
	protected void afterHandlerRet(T ret) {

	}

}
