/*
 * Builds the list of approval comments printed for one business document, each comment a map of
 * string fields. getProcess finds the historical process instances for the business key and loads
 * their BPMN models. getPrintComment queries the comment rows and turns each row into a map. It
 * filters the rows by element type, decision type and the keep-latest flag, and sends Yunzhijia
 * task rows through two grouping helpers. getPrintCommentByType runs a normal pass and an optional
 * third-party pass into one shared list, then sorts that list by formatted time and step.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.Task;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.task.TaskDelegateUtil;

/**
 * Command wrapper whose execute call uses only the business key and fixed defaults; the static
 * methods can also be called directly with full options.
 */
public class GetCommentForPrintCmd implements Command<List<Map<String, String>>>, Serializable {

	private static final long serialVersionUID = 7010199708964686839L;
	private String businessKey;

	private static final String ASSIGNEE = "assignee";
	private static final String ACTIVITYNAME = "activityName";
	private static final String MESSAGE = "message";
	private static final String RESULTNAME = "resultName";
	private static final String ACTIVITYID = "activityId";
	private static final String TASKID = "taskId";
	private static final String GROUPID = "groupId";
	private static final String FTRUSTNAME = "ftrustname";
	private static final String ASSIGNORNAME = "assignorname";
	private static final String DELEGATE = "delegate";
	private static final String DECISIONTYPE = "decisionType";
	/**
	 * Table pairs queried by getPrintComment: the first pair holds workflow comments (source
	 * "comment"), and the second pair holds third-party comments (source "thirdComment").
	 */
	private static final String HICOMMENT = "T_WF_HICOMMENT";
	private static final String HICOMMENTMULTI = "T_WF_HICOMMENT_L";
	private static final String TRDHICOMMENT = "T_WF_TRDHICOMMENT";
	private static final String TRDHICOMMENTMULTI = "T_WF_TRDHICOMMENT_L";
	private static final String TIME = "time";
	private static final String PROCINSTID = "procinstId";
	private static final String PROINSTIDLOWER = "proinstid";
	private static final String SUPERPROCINSTID = "superProcInstId";
	private static final String USERNAMEFORMATTER = "userNameFormatter";
	private static final String BIZIDENTIFYKEY = "bizIdentifyKey";
	private static final String PRODEFID = "prodefid";
	private static final String PROCESS = "process";
	private static final String THROUGHRULE = "throughRule";
	private static final String OWNERID = "ownerId";
	private static final String COORDINATE = "coordinate";
	private static final String APPROVALTIME = "approvalTime";
	private static final String TRANSFER = "transfer";
	private static final String AUDITPROPNUMBER = "auditPropNumber";
	private static final String AUDITPROPNAME = "auditPropName";
	private static final String COMMENT = "comment";
	private static final String TYPE = "type";
	private static final String STEP = "step";
	/**
	 * Result-map key that holds the BPMN element type; it is set only when the row's activity was
	 * found in a loaded model.
	 */
	public static final String ELEMENTTYPE = "elementType";
	private static final String SOURCESYSTEM = "sourcesystem";

	public GetCommentForPrintCmd(String businessKey) {
		this.businessKey = businessKey;
	}

	@Override
	public List<Map<String, String>> execute(CommandContext commandContext) {
		// Goes through the three-argument overload: no reject or terminate comments, no
		// keep-latest filtering, ascending order, user task rows excluded, image-upload rows
		// included, no subprocesses, no entity filter.
		return getPrintCommentByType(businessKey, false, false);
	}

	/**
	 * Returns SQL with two placeholders in fixed order: the locale id, then the business key.
	 * Callers must pass params in that order. Both joins are LEFT joins, so a comment still
	 * appears when it has no row for the locale or no process instance row.
	 */
	public static String getPrintCommentSql(Boolean isDesc, String table,
			String multiTable, Map<Long, BpmnModel> results,
			String source) {
		String masterTableAlias = "a";
		String multiLangTableAlias = "b";
		String entityNumber = "wf_hicomment";
		String assigneeSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias,
				multiLangTableAlias, "FASSIGNEE", ASSIGNEE, ASSIGNEE);
		String activityNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias,
				multiLangTableAlias, "FACTIVITYNAME", ACTIVITYNAME, ACTIVITYNAME);
		String messageSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias,
				multiLangTableAlias, "FMESSAGE", MESSAGE, MESSAGE);
		String resultNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias,
				multiLangTableAlias, "FRESULTNAME", RESULTNAME, "resultname");
		String assignorNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias,
				multiLangTableAlias, FTRUSTNAME, ASSIGNORNAME, "assignorname");
		String subActivitiNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias,
				multiLangTableAlias, "fsubactivityname", "subactivityname", "subactivityname");
		String sourceSystem = "";
		// The sourcesystem column is selected only for the third-party table; the normal comment
		// query does not select it.
		if ("thirdComment".equals(source)) {
			sourceSystem = "a.fsourcesystem sourcesystem, ";
		}
		String sql = "SELECT a." + "FPROCINSTID" + " procinstid,a." + "FACTIVITYID" + " activityId,a." + "FSTEP" + " step, a." + "FTYPE" + " type,a." + "FOWNERID"
				+ " ownerId," + sourceSystem + "a." + "FTASKID" + " taskId, a." + "FGROUPID" + " groupId, a." + "FTIME"
				+ " approvalTime, a." + "FRESULTNUMBER" + " resultNumber, a." + "FBIZIDENTIFYKEY" + " bizIdentifyKey, "
				+ assigneeSQL + ", a." + "FDECISIONTYPE" + " decisionType, a." + "fusernameformatter" + " userNameFormatter, "
				+ activityNameSQL + ", " + subActivitiNameSQL + ", " + messageSQL + ", " + resultNameSQL
				+ "," + assignorNameSQL + ",c."
				+ "fsuperprocinstid" + " superprocinstid FROM " + table + " a LEFT JOIN " + multiTable
				+ " b ON a." + "FID" + " = b." + "FID" + " and b.flocaleid = ? LEFT JOIN t_wf_hiprocinst c ON a.fprocinstid = c.fid"
				+ " WHERE a." + "FBUSINESSKEY" + " = ?";
		// An empty map adds no instance filter, so every comment for the business key is read.
		// getPrintCommentByType relies on this in its third-party pass when no instance was found.
		if (results.size() > 0) {
			String procinstIdsSql = getProcinstIdsSql(results);
			sql += " and a.FPROCINSTID in (" + procinstIdsSql + ")";
		}
		// Descending order sorts by step and then time, and ascending order by time and then step.
		// The keep-latest and Yunzhijia grouping logic depend on the order in which rows arrive.
		if (isDesc) {
			sql += " order by a." + "fstep" + " DESC,a." + "FTIME" + " desc";
		} else {
			sql += " order by a." + "FTIME" + " asc ,a." + "fstep" + " asc";
		}
		return sql;
	}

	/**
	 * Joins the map keys with commas for an IN list, e.g. keys 101 and 205 give "101,205" in
	 * HashMap iteration order. An empty map gives an empty string, so callers check the size
	 * first.
	 */
	public static String getProcinstIdsSql(Map<Long, BpmnModel> results) {
		StringBuilder procinstIdsSql = new StringBuilder();
		Object[] resultKeySet = results.keySet().toArray();
		for (int i = 0; i < resultKeySet.length; i++) {
			procinstIdsSql.append(resultKeySet[i]);
			// Stops before appending a separator after the last key, so the list never ends in a
			// comma.
			if (i == resultKeySet.length - 1) {
				break;
			}
			procinstIdsSql.append(",");
		}
		return procinstIdsSql.toString();
	}

	/**
	 * @param businessKey
	 * @param hasReject         是否包含被驳回的审批意见
	 * @param isLastConstant    驳回节点至驳回发起节点之间的任务，是否只保留最后一条处理意见
	 * @param isDesc            排序顺序
	 * @param includeUserTask   是否需返回提交节点的审批意见
	 * @param includeSSCImageUpload 是否包含共享影像
	 * @param comments          result
	 * @param sdf               时间格式
	 * @param table             审批意见表
	 * @param multiTable        审批意见多语言表
	 * @param source            审批意见来源
	 * @return
	 */
	public static List<Map<String, String>> getPrintComment(String businessKey, Map<Long, BpmnModel> results,
                                                            boolean hasReject, boolean isLastConstant, Boolean isDesc,
                                                            Boolean includeUserTask, Boolean includeSSCImageUpload, List<Map<String, String>> comments, SimpleDateFormat sdf,
                                                            String table, String multiTable, String source) {
		String sql;
		// The request language becomes the first query parameter and picks the multi-language row.
		String lang = RequestContext.get().getLang().toString();
		List<String> actIds = new ArrayList<>();// 用来保存云之家在可以在最后一个时候处理的数据
		Map<Long, String> yzjIdGroup = new HashMap<>();// 云之家分组id与节点id的对应关系
		Map<String, Integer> yzjActivityNum = new HashMap<>();// 云之家节点的数量
		Object[] params = new Object[] {lang, businessKey};
		sql = getPrintCommentSql(isDesc,table,multiTable,results,source);
		DataSet ds = DB.queryDataSet("wf_task.getCommnet", DBRoute.workflow, sql, params);
		try {
			Iterator<Row> iter = ds.iterator();

			// Yunzhijia group ids dropped by the descending helper, so later member rows of those
			// groups are not collected again.
			List<Long> removeyzjPTaskId = new ArrayList<>();// 云之家移除的列表
			// Pending Yunzhijia comments keyed by group id; whatever is still here after the loop
			// is appended to comments.
			Map<Long, List<Map<String, String>>> yzjs = new HashMap<>();
			String assignee = null;
			String userNameFormatter = null;
			while (iter.hasNext()) {
				Row r = iter.next();
				Map<String, String> c = new HashMap<>();
				assignee = r.getString(ASSIGNEE);
				Long processInstanceId = Long.valueOf(r.getString(PROCINSTID));
				// 获取正常的意见
				Long ownerId = r.getLong(OWNERID);
				String assignorName = r.getString(ASSIGNORNAME);
				StringBuilder auditPropNumberSB = new StringBuilder();
				StringBuilder auditPropNameSB = new StringBuilder();
				// Delegation is applied only when both the owner id and the assignor name are
				// present. The assignee name is rewritten through TaskDelegateUtil in "replace"
				// mode, and a delegate mark is added.
				if (WfUtils.isEmpty(ownerId) || WfUtils.isEmpty(assignorName)) {
				} else {
					assignee = TaskDelegateUtil.getDelegateAssigneeName(assignorName, assignee,
							"replace");
					auditPropNumberSB.append(DELEGATE).append(",");
					auditPropNameSB.append(ResManager.loadKDString("委托", "GetCommentForPrintCmd_4", "bos-wf-engine"))
							.append(",");
				}
				userNameFormatter = r.getString(USERNAMEFORMATTER);
				c.put(ASSIGNEE, assignee);

				String activityId = r.getString(ACTIVITYID);
				String activitiName = r.getString(ACTIVITYNAME);
				Task element = null;
				// Element lookup needs a loaded model for this row's instance. Without one,
				// element stays null and all element-type filtering below is skipped for the row.
				if (WfUtils.isNotEmpty(activityId) && WfUtils.isNotEmpty(processInstanceId) && results.get(processInstanceId) != null) {
					//查找任务节点
					element = results.get(processInstanceId).getMainProcess().findFlowElementsOfTypeAndId(Task.class, activityId, false);
					//rpa节点不返回
					if ("RPATask".equals(element.getType())) {
						// RPA task rows are dropped before any field is built into the result.
						continue;
					}

					// For SSCApprove rows a non-blank sub-activity name is appended, e.g. "Review"
					// and "Check" become "Review-Check".
					if ("SSCApprove".equals(element.getType())) {
						String subActivityName = r.getString("subactivityname");
						if (StringUtils.isNotBlank(subActivityName)) {
							activitiName = activitiName + '-' + subActivityName;
						}
					}
					c.put(ELEMENTTYPE, element.getType());
				}

				c.put(TASKID, r.getString(TASKID));
				c.put("source", source);
				// 第三方审批记录增加来源系统
				if ("thirdComment".equals(source)) {
					c.put("SOURCESYSTEM", r.getString(SOURCESYSTEM));
				}

				c.put(ACTIVITYNAME, activitiName);
				c.put(ACTIVITYID, r.getString(ACTIVITYID));
				c.put(RESULTNAME, r.getString(RESULTNAME));
				String message = r.getString(MESSAGE);
				// HTML line breaks become CRLF for printing; an empty message is stored as null.
				message = WfUtils.isEmpty(message) ? null : message.replace("<br>", "\r\n");
				c.put(MESSAGE, message);
				c.put(STEP, r.getString(STEP));
				c.put(BIZIDENTIFYKEY, r.getString(BIZIDENTIFYKEY));
				// sortComment parses this string back with the same formatter, so both must share
				// the pattern. The second-level precision leaves ties, and the sort breaks them by
				// step.
				c.put(TIME, sdf.format(r.getDate(APPROVALTIME)));
				// Falls back to the (possibly delegate-rewritten) assignee when the row has no
				// formatted user name.
				c.put(USERNAMEFORMATTER, WfUtils.isEmpty(userNameFormatter) ? assignee : userNameFormatter);
				String type = r.getString(TYPE);
				if (COORDINATE.equals(type)) {
					auditPropNumberSB.append(COORDINATE).append(',');
					auditPropNameSB.append(WfConfigurationUtil.getCoordinateName()).append(',');
				}
				// Transfer is marked only when an owner exists but no assignor name does, so it
				// never coincides with the delegate mark.
				if (COMMENT.equals(type) && !WfUtils.isEmpty(ownerId) && WfUtils.isEmpty(assignorName)) {
					auditPropNumberSB.append(TRANSFER).append(',');
					auditPropNameSB.append(WfConfigurationUtil.getTransferName()).append(',');
				}
				String auditPropNumber = auditPropNumberSB.toString();
				String auditPropName = auditPropNameSB.toString();
				// Strips the trailing comma from the accumulated marks, e.g.
				// "delegate,coordinate," becomes "delegate,coordinate". Both keys stay absent when
				// no mark applies.
				if (WfUtils.isNotEmpty(auditPropNumber) && WfUtils.isNotEmpty(auditPropName)) {
					c.put(AUDITPROPNUMBER, auditPropNumber.substring(0, auditPropNumber.length() - 1));
					c.put(AUDITPROPNAME, auditPropName.substring(0, auditPropName.length() - 1));
				}

				if (element != null) {
					// Yunzhijia rows skip all the filters below. The helpers decide whether they
					// go to the yzjs groups or straight into comments.
					if ("YunzhijiaTask".equals(element.getType()) && WfUtils.isNotEmpty(processInstanceId)) {// 云之家节点
						if (isDesc) {
							filterDescYzjComment(processInstanceId, hasReject, isLastConstant, comments, actIds,
									removeyzjPTaskId, yzjs, r, c, activityId, element);
						} else {
							filterAscYzjComment(processInstanceId, hasReject, isLastConstant, comments, actIds,
									removeyzjPTaskId, yzjs, r, c, activityId, element, yzjIdGroup, yzjActivityNum);
						}

						continue;
					} else {
						String elementType = element.getType();
						// includeUserTask false drops every UserTask row. When true, a row is
						// dropped only if it belongs to a subprocess instance and its element
						// number matches that of the user task from getFirstUserTask.
						UserTask firstUserTask = BpmnModelUtil
								.getFirstUserTask(results.get(processInstanceId).getMainProcess());
						String firstUserTaskNumber = firstUserTask.getNumber();
						String currentElementNumber = element.getNumber();
						if ((!includeUserTask && "UserTask".equals(elementType)) || (includeUserTask
								&& r.getLong("superprocinstid") != 0 && firstUserTaskNumber.equals(currentElementNumber))) {
							continue;
						}
						// Both shared image-upload element types are dropped unless
						// includeSSCImageUpload is set.
						if (!includeSSCImageUpload && ("SSCImageUpload".equals(elementType) || "SSCImageUploadNew".equals(elementType))) {
							continue;
						}
					}
				}
				// 不包含驳回意见时，跳过驳回和终止的意见
				if (!hasReject && ("reject".equalsIgnoreCase(r.getString(DECISIONTYPE))
						|| "terminate".equalsIgnoreCase(r.getString(DECISIONTYPE)))) {
					continue;
				}

				if (isLastConstant) {// 当前节点驳回时展示几个人配置是否只显示最近一个人
					// With keep-latest on, a third-party row is kept only if comments already
					// holds an entry with the same activity id and task id, possibly one from the
					// earlier normal pass.
					if ("thirdComment".equals(source)) {
						boolean include = false;
						for (Map<String, String> comment : comments) {
							String taskId = r.getString(TASKID);
							if (activityId != null && activityId.equals(comment.get(ACTIVITYID)) && taskId != null
									&& taskId.equals(comment.get(TASKID))) {
								include = true;
								break;
							}
						}
						if (include) {
							comments.add(c);
						}
						continue;
					} else if (isDesc) {// 倒序
						if (!actIds.contains(activityId)) {
							comments.add(c);
							actIds.add(activityId);
						}
						continue;
					} else {// 顺序
						// Ascending keeps the last row per activity: the first earlier entry with
						// the same activity id is removed and the new row is appended. E.g. A at
						// t1, B at t2, A at t3 gives [B, A at t3].
						if (activityId != null) {
							for (Map<String, String> comment : comments) {
								if (activityId.equals(comment.get(ACTIVITYID))) {
									comments.remove(comment);
									break;
								}
							}
						}
						comments.add(c);
					}
				} else {// 驳回人数显示所有
					comments.add(c);
				}
			}
			// Groups are appended in HashMap order; the final sort in getPrintCommentByType puts
			// them in place.
			for (List<Map<String, String>> l : yzjs.values()) {
				comments.addAll(l);
			}
			return comments;
		} finally {
			// Closes the result set even when a row throws during processing.
			if (ds != null) {
				ds.close();
			}
		}
	}

	/**
	 * Ascending Yunzhijia handling. A row whose task id equals its group id is the group's closing
	 * row and is never added itself; other rows are member comments collected under their group
	 * id.
	 */
	private static void filterAscYzjComment(Long proinstId, boolean hasReject, boolean isLastConstant,
			List<Map<String, String>> comments, List<String> actIds, List<Long> removeyzjPTaskId,
			Map<Long, List<Map<String, String>>> yzjs, Row r, Map<String, String> c, String activityId,
			Task element, Map<Long, String> yzjIdGroup, Map<String, Integer> yzjActivityNum) {
		// Compares primitive values, because comparing the Long objects with == would test
		// identity.
		if (r.getLong(TASKID).longValue() == r.getLong(GROUPID).longValue()) {// 最后一条意见
			// With keep-latest on and more than one group counted for this activity, the closing
			// row removes every other group of the activity and keeps its own. E.g. groups 7 and 9
			// on activity X: when group 9 closes, group 7 is dropped.
			if (isLastConstant && yzjActivityNum.get(activityId) > 1) {
				for (java.util.Map.Entry<Long, String> entry : yzjIdGroup.entrySet()) {
					Long groupId = entry.getKey();
					if (entry.getValue() != null && entry.getValue().equals(activityId) && groupId != null
							&& !groupId.equals(r.getLong(GROUPID))) {
						yzjs.remove(groupId);
					}
				}
			}
		} else {
			// Each member comment carries the through rules of its Yunzhijia task for this
			// instance.
			c.put(THROUGHRULE,
					BpmnModelUtil.getYunzhijiaThroughRules((YunzhijiaTask) element, proinstId));
			// The first member row of a group opens its list, records the group's activity and
			// increments that activity's group count.
			if (yzjs.get(r.getLong(GROUPID)) == null) {
				List<Map<String, String>> yzjcs = new ArrayList<>();
				yzjs.put(r.getLong(GROUPID), yzjcs);
				actIds.add(activityId);
				yzjIdGroup.put(r.getLong(GROUPID), activityId);
				int size = yzjActivityNum.get(activityId) == null ? 0 : yzjActivityNum.get(activityId);
				yzjActivityNum.put(activityId, ++size);
			}
			// With keep-latest on, rejected member comments are left out even when hasReject is
			// true.
			if (isLastConstant) {
				if (!"reject".equalsIgnoreCase(r.getString(DECISIONTYPE))) {
					yzjs.get(r.getLong(GROUPID)).add(c);
				}
			} else {
				if (hasReject || !"reject".equalsIgnoreCase(r.getString(DECISIONTYPE))) {
					yzjs.get(r.getLong(GROUPID)).add(c);
				}
			}
		}
	}

	/**
	 * Descending Yunzhijia handling. Its closing and member rows work as in the ascending helper,
	 * but the group state decides what moves into comments and what is discarded.
	 */
	private static void filterDescYzjComment(Long proinstId, boolean hasReject, boolean isLastConstant,
			List<Map<String, String>> comments, List<String> actIds, List<Long> removeyzjPTaskId,
			Map<Long, List<Map<String, String>>> yzjs, Row r, Map<String, String> c, String activityId,
			Task element) {
		if (r.getLong(TASKID).longValue() == r.getLong(GROUPID).longValue()) {// 最后一条意见
			// With keep-latest on, a non-reject closing row opens an empty group only for an
			// activity not yet taken. A reject closing row, or one for a taken activity, marks the
			// group removed and discards what it collected.
			if (isLastConstant) {
				if (!"reject".equalsIgnoreCase(r.getString(DECISIONTYPE))) {
					if (!actIds.contains(activityId)) {
						List<Map<String, String>> yzjcs = new ArrayList<>();
						yzjs.put(r.getLong(GROUPID), yzjcs);
						actIds.add(activityId);
					} else {
						removeyzjPTaskId.add(r.getLong(GROUPID));
						yzjs.remove(r.getLong(GROUPID));
					}
				} else {
					removeyzjPTaskId.add(r.getLong(GROUPID));
					yzjs.remove(r.getLong(GROUPID));
				}
			} else {
				// Without keep-latest, the closing row flushes members already collected under its
				// id (task id equals group id here), provided its decision is not reject or
				// hasReject is set. The group is then cleared in either case.
				if (yzjs.get(r.getLong(TASKID)) != null && (!"reject"
						.equalsIgnoreCase(r.getString(DECISIONTYPE)) || hasReject)) {
					comments.addAll(yzjs.get(r.getLong(TASKID)));
				}
				yzjs.remove(r.getLong(TASKID));
			}
		} else {
			c.put(THROUGHRULE,
					BpmnModelUtil.getYunzhijiaThroughRules((YunzhijiaTask) element, proinstId));
			if (yzjs.get(r.getLong(GROUPID)) == null) {
				// Without keep-latest, a new group is started only by a member row that passes the
				// reject check.
				if (!isLastConstant) {
					if (hasReject
							|| !"reject".equalsIgnoreCase(r.getString(DECISIONTYPE))) {
						List<Map<String, String>> yzjcs = new ArrayList<>();
						yzjcs.add(c);
						yzjs.put(r.getLong(GROUPID), yzjcs);
					}
				} else {
					// With keep-latest on, member rows of groups marked removed are ignored; a new
					// group claims its activity in actIds.
					if (!removeyzjPTaskId.contains(r.getLong(GROUPID))) {
						List<Map<String, String>> yzjcs = new ArrayList<>();
						yzjcs.add(c);
						yzjs.put(r.getLong(GROUPID), yzjcs);
						actIds.add(activityId);
					}
				}
			} else {
				// Existing groups accept further members under the same reject rule as other rows.
				if (hasReject || !"reject".equalsIgnoreCase(r.getString(DECISIONTYPE))) {
					yzjs.get(r.getLong(GROUPID)).add(c);
				}
			}
		}
	}

	/**
	 *
	 * @param businessKey
	 * @param hasReject          是否包含被驳回的审批意见
	 * @param isLastConstant     当前节点驳回时展示几个人配置是否只显示最近一人
	 * @param isDesc             显示顺序 （True:逆序 False：顺序）
	 * @param includeUserTask    是否包含提交节点
	 * @param includeSSCImageUpload 是否包含共享影像
	 * @param includeSubPro    是否包含子流程
	 * @return
	 */
	public static List<Map<String, String>> getPrintCommentByType(String businessKey, boolean hasReject,
																  boolean isLastConstant, Boolean isDesc,
																  Boolean includeUserTask, Boolean includeSSCImageUpload, Boolean includeSubPro,String entityNumber) {
		// Fills one list across both passes; the third-party pass appends to the list from the
		// normal pass and, with keep-latest on, matches against it.
		List<Map<String, String>> comments = new ArrayList<>();
		// 时间的格式
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// 定基数的集合，若传入的businessKey没有值则不查询已发起的单据
		Map<Long, BpmnModel> results = getProcess(businessKey, includeSubPro,entityNumber);
		String table = null;
		String multiTable = null;
		String source = null;
		// results为空集合，说明数据库中找不到该businessKey对应的hiprocinst，本轮不查询流转意见
		if (results.size() > 0) {
			table=HICOMMENT;
			multiTable=HICOMMENTMULTI;
			source="comment";
			comments = getPrintComment(businessKey, results, hasReject, isLastConstant, isDesc, includeUserTask, includeSSCImageUpload, comments, sdf,table,multiTable,source);
		}
		//获取三方审批流视图配置，决定是否查询第三方审批流程意见
		Boolean printTrdApprovalRecord = WfConfigurationUtil.printTrdApprovalRecord();
		// The third-party pass runs even when no process instance was found, and then reads
		// without an instance filter.
		if (printTrdApprovalRecord) {
			table=TRDHICOMMENT;
			multiTable=TRDHICOMMENTMULTI;
			source="thirdComment";
			comments = getPrintComment(businessKey, results,hasReject,isLastConstant,isDesc,includeUserTask,includeSSCImageUpload,comments,sdf,table,multiTable,source);
		}
		//添加显示顺序排序。
		if (isDesc) {
			sortComment(comments,sdf,"desc");
		}else {
			sortComment(comments,sdf,"asc");
		}
		return comments;
	}
	/**
	 *	比较时间，取最早或者最晚
	 * @param order
	 * @param descvalue
	 * @param othervalue
	 * @return
	 */
	private static int compareWithFiled(String order,int descvalue,int othervalue) {
		if ("desc".equals(order)) {
			return descvalue;
		}else {
			return othervalue;
		}
	}
	/**
	 * 排序
	 * @param comments
	 * @param sdf
	 * @param order
	 */
	private static void sortComment(List<Map<String, String>> comments,SimpleDateFormat sdf,String order) {
		// Later time sorts first for "desc", earlier first otherwise; equal times compare the step
		// numerically. E.g. ascending with equal times and steps 3 and 5 gives -1, so step 3 comes
		// first.
		comments.sort(new Comparator<Map<String,String>>() {
			private Log logger = LogFactory.getLog(getClass());
			// The time strings parsed here are the ones written by getPrintComment with the same
			// formatter.
			public int compare(Map<String, String> o1, Map<String, String> o2) {
				try {
					long o1time = sdf.parse(o1.get(TIME)).getTime();
					long o2time = sdf.parse(o2.get(TIME)).getTime();
					if (o1time > o2time) {
						return compareWithFiled(order, -1, 1);
					} else if (o1time == o2time) {
						Integer o1step = Integer.valueOf(o1.get(STEP));
						Integer o2step = Integer.valueOf(o2.get(STEP));
						if (o1step > o2step) {
							return compareWithFiled(order,-1,1);
						}else {
							return compareWithFiled(order,1,-1);
						}
					} else {
						return  compareWithFiled(order,1,-1);
					}
				} catch (ParseException e) {
					logger.error(WfUtils.getExceptionStacktrace(e));
					return 0;
				}
			}
		});
	}

	/**
	 *
	 * @param businessKey
	 * @param hasReject
	 * @param isLastConstant
	 * @param isDesc
	 * @param includeUserTask
	 * @param includeSSCImageUpload
	 * @return
	 */
	public static List<Map<String, String>> getPrintCommentByType(String businessKey, boolean hasReject,
																  boolean isLastConstant, Boolean isDesc, Boolean includeUserTask, Boolean includeSSCImageUpload,
																  Boolean includeSubPro) {
		// Same flow as the overload above but with a null entity number, so getProcess adds no
		// entity filter.
		List<Map<String, String>> comments = new ArrayList<>();
		// 时间的格式
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// 定基数的集合，若传入的businessKey没有值则不查询已发起的单据
		Map<Long, BpmnModel> results = getProcess(businessKey, includeSubPro,null);
		String table = null;
		String multiTable = null;
		String source = null;
		// results为空集合，说明数据库中找不到该businessKey对应的hiprocinst，本轮不查询流转意见
		if (results.size() > 0) {
			table=HICOMMENT;
			multiTable=HICOMMENTMULTI;
			source="comment";
			comments = getPrintComment(businessKey, results, hasReject, isLastConstant, isDesc, includeUserTask, includeSSCImageUpload, comments, sdf,table,multiTable,source);
		}
		//获取三方审批流视图配置，决定是否查询第三方审批流程意见
		Boolean printTrdApprovalRecord = WfConfigurationUtil.printTrdApprovalRecord();
		if (printTrdApprovalRecord) {
			table=TRDHICOMMENT;
			multiTable=TRDHICOMMENTMULTI;
			source="thirdComment";
			comments = getPrintComment(businessKey, results,hasReject,isLastConstant,isDesc,includeUserTask,includeSSCImageUpload,comments,sdf,table,multiTable,source);
		}
		//添加显示顺序排序。
		if (isDesc) {
			sortComment(comments,sdf,"desc");
		}else {
			sortComment(comments,sdf,"asc");
		}
		return comments;
	}

	/**
	 * The third argument is passed into the isLastConstant position; display order is fixed to
	 * ascending, image uploads are included, and user tasks and subprocesses are excluded.
	 */
	public static List<Map<String, String>> getPrintCommentByType(String businessKey, boolean hasReject, boolean order) {
		return getPrintCommentByType(businessKey, hasReject, order, Boolean.FALSE, Boolean.FALSE, Boolean.TRUE, Boolean.FALSE,"");
	}

	/**
	 * 根据流程实例businessKey，获取流程定义
	 *
	 * @param businessKey
	 * @param includeSubPro 是否返回子流程意见
	 * @param entityNumber 实体
	 * @return
	 */
	public static Map<Long, BpmnModel> getProcess(String businessKey, Boolean includeSubPro,String entityNumber) {
		Map<Long, BpmnModel> result = new HashMap<>();
		// An empty business key skips both queries and returns an empty map.
		if (WfUtils.isNotEmpty(businessKey)) {
			Object[] params = new Object[] {businessKey, "20" };
			// Reads instances newest first, subprocesses included, and loads each model. It stops
			// after the first row with no super instance, so the result holds that newest main
			// instance plus any subprocess instances created after it.
			if(includeSubPro) {
				StringBuilder sql = new StringBuilder("select a.FPROCINSTID " + PROINSTIDLOWER + ",a.FPROCDEFID " + PRODEFID + ",a.FSUPERPROCINSTID superprocinstid from t_wf_hiprocinst a ");
				sql.append(" where a." + "FBUSINESSKEY" + " = ?  "
						+ " and a." + "fendtype" + "<> ?  ");
				if(WfUtils.isNotEmpty(entityNumber)){
					sql.append("  and a."+"fentitynumber"+"=?  ");
					params =  new Object[] {businessKey, "20",entityNumber };
				}
				sql.append(" order by a.fcreatedate desc");
				DataSet ds = DB.queryDataSet("ApprovalRecord.t_wf_execution.queryExecutionInfo", DBRoute.workflow, sql.toString(), params);
				try {
					Iterator<Row> iter = ds.iterator();
					while (iter.hasNext()) {
						Row r = iter.next();
						Long procinstDefId = r.getLong(PRODEFID);
						Long procinstId = r.getLong(PROINSTIDLOWER);
						BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(procinstDefId, procinstId);
						result.put(procinstId, bpmnModel);
						// 读到主流程后停止
						if (r.getInteger(SUPERPROCINSTID) == 0) {
							break;
						}
					}
				} finally {
					if (ds != null) {
						ds.close();
					}
				}
			}else {
				// Only main process instances are queried here, and at most the newest one is
				// loaded.
				StringBuilder sql = new StringBuilder("select a.FPROCINSTID " + PROINSTIDLOWER + ",a.FPROCDEFID " + PRODEFID + " from t_wf_hiprocinst a ");
				sql.append(" where a." + "FBUSINESSKEY" + " = ?  " + "and a." + "FSUPERPROCINSTID" + "=0"
						+ " and a." + "fendtype" + "<> ? ");
				if(WfUtils.isNotEmpty(entityNumber)){
					sql.append("  and a."+"fentitynumber"+"=?  ");
					params =  new Object[] {businessKey, "20",entityNumber };
				}
				sql.append(" order by a.fcreatedate desc");
				DataSet ds = DB.queryDataSet("ApprovalRecord.t_wf_execution.queryExecutionInfo", DBRoute.workflow, sql.toString(), params);
				try {
					Iterator<Row> iter = ds.iterator();
					// A single if, not a loop, so at most one instance is returned.
					if (iter.hasNext()) {
						Row r = iter.next();
						Long procinstDefId = r.getLong(PRODEFID);
						Long procinstId = r.getLong(PROINSTIDLOWER);
						BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(procinstDefId, procinstId);
						result.put(procinstId, bpmnModel);
					}
				} finally {
					if (ds != null) {
						ds.close();
					}
				}
			}

		}
		return result;
	}

}
