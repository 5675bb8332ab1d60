/*
 * Batch-audits documents by business key on behalf of one user. It finds that user's participant
 * tasks in audit flows and drops the tasks whose batch-op flag does not allow the requested
 * approve or reject. It then completes the remaining tasks with BatchCompleteTask and returns a
 * map holding the comma-joined successIds and a list of errorInfos messages. successIds tracks
 * keys still eligible, checkedIds tracks keys already rejected with a message, and taskIdsStr
 * holds the task ids left to complete.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 通过businessKey查询任务，并调用BatchCompleteTask
 * 
 */
public class BatchAuditByBusinessKeysCmd implements Command<Map<String, Object>> {

	protected List<String> businessIds;
	protected Map<String, Object> variables;

	public BatchAuditByBusinessKeysCmd(List<String> businessKeys, Map<String, Object> param) {
		this.businessIds = businessKeys;
		this.variables = param;
	}

	@Override
	public Map<String, Object> execute(CommandContext commandContext) {
		Map<String, Object> ret = new HashMap<String, Object>();
		Map<String, Object> successIds = new HashMap<String, Object>();
		Map<String, Object> checkedIds = new HashMap<String, Object>();
		List<String> errorInfos = new ArrayList<String>();

		// paramError stays true unless variables, a non-empty businessIds, auditUserId and
		// batchOpType are all present, and then only the parameter error message is returned.
		boolean paramError = true;
		if (variables != null && WfUtils.isNotEmptyForCollection(businessIds)) {
			Object pAuditUserId = variables.get("auditUserId");
			Object pBatchOpType = variables.get("batchOpType");
			if (pAuditUserId != null && pBatchOpType != null) {
				paramError = false;
				StringBuilder taskIds = new StringBuilder();
				// auditUserId must parse as a long through its toString, otherwise
				// NumberFormatException propagates.
				Long userId = Long.parseLong(pAuditUserId.toString());
				// 根据参与者查询到的任务
				StringBuilder ids = new StringBuilder();
				// One placeholder is added per key, and the user id goes last to match the
				// b.fuserid=? that follows the IN list; keys [A,B] give "in (?,?)" with params
				// [A,B,userId].
				List<Object> params = new ArrayList<Object>(this.businessIds.size() + 1);
				for (String businessId : this.businessIds) {
					if (ids.length() > 0) {
						ids.append(",");
					}
					ids.append("?");
					params.add(businessId);
				}
				params.add(userId);
				StringBuilder sql1 = new StringBuilder();
				sql1.append(
						"select a.fbusinesskey,b.ftaskid from t_wf_execution a left join t_wf_participant b on a.fid=b.fprocinstid ");
				sql1.append("where a.fprocesstype='AuditFlow' and a.fisscope='1' and b.ftype='participant' ");
				sql1.append("and a.fbusinesskey in (").append(ids).append(") and b.fuserid=? ");
				try (DataSet ds = DB.queryDataSet("BatchAuditByBusinessKeys1", DBRoute.workflow, sql1.toString(),
						params.toArray());) {
					Iterator<Row> iter = ds.iterator();
					while (iter.hasNext()) {
						Row row = iter.next();
						Long taskId = row.getLong("ftaskid");
						String businessKey = row.getString("fbusinesskey");
						// taskIds gets a leading comma, for example ",11,12", which later
						// substring(1) calls strip; if a key has several rows, successIds keeps
						// only the last task id.
						taskIds.append(",").append(taskId);
						successIds.put(businessKey, taskId);
					}
				}

				String taskIdsStr = taskIds.toString();
				if (!successIds.isEmpty()) {
					// 根据任务判断是否可以处理
					StringBuilder sql2 = new StringBuilder();
					// The task ids are written straight into the SQL text instead of being bound
					// as parameters.
					sql2.append("select fid,fbusinesskey from t_wf_task where fid in (")
							.append(taskIds.substring(1)).append(") ");
					if ("approve".equals(pBatchOpType)) {
						// 查询不可批量同意的任务
						sql2.append("and fbatchop not like '1-%' ");
					}
					if ("reject".equals(pBatchOpType)) {
						// 查询不可批量驳回的任务
						sql2.append("and fbatchop not like '%-1' ");
					}
					try (DataSet ds1 = DB.queryDataSet("BatchAuditByBusinessKeys2", DBRoute.workflow,
							sql2.toString());) {
						Iterator<Row> iter = ds1.iterator();
						while (iter.hasNext()) {
							Row row = iter.next();
							String businessKey = row.getString("fbusinesskey");
							Long fid = row.getLong("fid");
							// The key moves from successIds to checkedIds, so the final loop does
							// not add a second "no task" message for it.
							successIds.remove(businessKey);
							checkedIds.put(businessKey, businessKey);
							if ("approve".equals(pBatchOpType)) {
								errorInfos.add(String.format(
										ResManager.loadKDString("[%s]处理失败，不可批量同意。", "BatchAuditByBusinessKeysCmd_0",
												"bos-wf-engine", new Object[0]),
										businessKey));
							}
							if ("reject".equals(pBatchOpType)) {
								errorInfos.add(String.format(
										ResManager.loadKDString("[%s]处理失败，不可批量驳回。", "BatchAuditByBusinessKeysCmd_1",
												"bos-wf-engine", new Object[0]),
										businessKey));
							}
							// Removing ",fid" takes the task out of the completion list; for
							// example ",11,12" becomes ",12" when 11 is blocked.
							taskIdsStr = taskIdsStr.replace(("," + fid), "");
						}

					}
				}

				// BatchCompleteTask runs only if at least one id remains, and it receives the
				// caller's variables unchanged.
				if (taskIdsStr.length() > 0) {
					new BatchCompleteTask(taskIdsStr.substring(1), null, false, variables).execute(commandContext);
				}

				List<String> successIdList = new ArrayList<String>();
				// Results follow the order of the input businessIds, and keys that had neither a
				// task nor a blocking message get the "no task" error.
				for (String s : businessIds) {
					if (successIds.containsKey(s)) {
						// 本次调用成功
						successIdList.add(s);
					} else {
						// 未查到任务且尚未记录错误信息的单据
						if (!checkedIds.containsKey(s)) {
							errorInfos.add(String.format(
									ResManager.loadKDString("[%s]处理失败，没有满足的任务。", "BatchAuditByBusinessKeysCmd_2",
											"bos-wf-engine", new Object[0]),
									s));
						}
					}
				}

				ret.put("successIds", WfUtils.listToString(successIdList, ","));
				ret.put("errorInfos", errorInfos);

			}
		}

		if (paramError) {
			errorInfos.add(
					ResManager.loadKDString("参数错误，请检查。", "BatchAuditByBusinessKeysCmd_3", "bos-wf-engine", new Object[0]));
			ret.put("errorInfos", errorInfos);
		}

		return ret;
	}

}
