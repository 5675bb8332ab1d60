/*
 * Looks up the active non-scope executions for a set of business keys, together with their tasks.
 * It collects one BizProcessStatus per business key and task into a map keyed by business key. It
 * uses the batch query base with batches of 1000 keys, building an IN clause of placeholders for
 * each batch and binding the keys as parameters. Rows for joint-audit parent tasks are skipped.
 * handledKeys lives for the whole command and keeps a business key and task pair from being added
 * twice across rows and batches.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.SuspensionState;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

public class GetBizProcessStatusCmd extends AbstractBatchQueryCmd<Map<String, List<BizProcessStatus>>> {

	private String[] businessKeys = null;

	/** map key-业务Id + taskId,value-是否标识已经取值 **/
	private Map<String, Boolean> handledKeys = new HashMap<>(8);

	public GetBizProcessStatusCmd(String[] businessKeys) {
		// The array is cloned, so later changes by the caller do not alter the keys queried; a
		// null array throws here.
		this.businessKeys = businessKeys.clone();

		// With batches of 1000 instead of the default 100, 2500 keys run as 3 queries.
		count = 1000;
	}

	private String getStatusName(String status) {
		return SuspensionState.SuspensionStateUtil.getStateCaption(status);
	}

	@Override
	protected void handleResult(Map<String, List<BizProcessStatus>> ret, Row r) {
		String status = r.getString("FSUSPENSIONSTATE");
		String statusName = getStatusName(status);
		String nodeName = r.getString("FACTIVITYNAME");
		String participantName = r.getString("FPARTICIPANTNAME");
		String businesskey = r.getString("fbusinesskey");
		String category = r.getString("fcategory");
		Long taskid = r.getLong("fid");
		if (WfUtils.isNotEmpty(category) && BpmnModelUtil.instanceofYunzhijiaTask(category)) {
			Long parentTaskId = r.getLong("fparenttaskid");
			// A joint-audit row with no parent task id belongs to the parent task itself and is
			// dropped.
			if (WfUtils.isEmpty(parentTaskId)) { // 通过会审子任务才能获取参与人员,否则存在空行
				return;
			}

		}

		List<BizProcessStatus> bizProcesses = ret.get(businesskey);
		if (bizProcesses == null) {
			bizProcesses = new ArrayList<>(4);
		}
		// Example: business key K with task 7 gives "K-7"; a row with no task from the left join
		// gives "K-null", so only the first such row per key is kept.
		String key = String.format("%s-%s", businesskey, taskid);
		if (!handledKeys.containsKey(key) && WfUtils.isNotEmpty(nodeName)) {
			bizProcesses.add(new BizProcessStatus(status, statusName, participantName, nodeName));
			handledKeys.put(key, Boolean.TRUE);

			// The list is stored only when a status is added, so keys with no kept rows are absent
			// from the map.
			ret.put(businesskey, bizProcesses);
		}
	}

	@Override
	protected Object[] createParameter(List<String> subList) {
		Object[] params = new Object[subList.size()];

		int i = 0;
		for (String t : subList) {
			params[i] = t;
			i++;
		}

		return params;
	}

	@Override
	protected String createSQL(List<String> subList) {
		// The request language is written into the SQL text and filters both localized tables.
		String lang = RequestContext.get().getLang().toString();
		String sql = "select a.fbusinesskey,a.FSUSPENSIONSTATE,b.FACTIVITYNAME,d.FPARTICIPANTNAME,a.fprocesstype,c.fcategory,c.fparenttaskid,c.fid "
				+ " from t_wf_execution a "
				+ " INNER JOIN t_wf_execution_l b on a.fid = b.fid AND b.FLOCALEID = '" + lang + "'"
				+ " LEFT JOIN t_wf_task c on a.FPROCINSTID = c.FPROCINSTID" 
				+ " LEFT JOIN t_wf_task_l d on d.FID = c.FID AND d.FLOCALEID = '" + lang + "' where "
				+ " a.fbusinesskey in (";

		int length = subList.size();
		StringBuilder queryBuilder = new StringBuilder(sql);
		for (int i = 0; i < length; i++) {
			queryBuilder.append(" ?");
			if (i != length - 1) {
				queryBuilder.append(',');
			}
		}
		queryBuilder.append(')');
		queryBuilder.append(" and a.fisscope='0' and a.fisactive='1' ");

		return queryBuilder.toString();
	}

	@Override
	protected Collection<String> getTotal() {
		return Arrays.asList(businessKeys);
	}

	@Override
	protected Map<String, List<BizProcessStatus>> createRet() {
		return new HashMap<>();
	}

}
