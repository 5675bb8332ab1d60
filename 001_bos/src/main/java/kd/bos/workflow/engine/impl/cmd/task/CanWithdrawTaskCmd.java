/*
 * Sorts a batch of business objects into four groups: keys with no running workflow, keys whose
 * workflow can be withdrawn, keys that can be withdrawn by abandoning the process, and the reasons
 * a withdrawal is refused. execute first checks each primary key against the cached executing
 * business keys. It then queries execution rows joined to the lastUserDealNode history variable in
 * groups of 100. Rows whose super execution is a business flow are resolved in a second query, and
 * keys that are cached but have no execution row are dropped. Finally, any key with a pending
 * async timer job is removed. Both query passes share one per-process cache of the
 * withdraw-in-auditing flag.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * Command result map keys are "notInProcess", "wfCanWithdraw", "wfCanWithdrawByAbandonProc" and
 * "notWithdrawCause", each mapped to a list of strings.
 */
public class CanWithdrawTaskCmd implements Command<Map<String, List<String>>>, Serializable {
    private static Log logger = LogFactory.getLog(CanWithdrawTaskCmd.class);
    private static final long serialVersionUID = 3892395658852847628L;

    /**
     * The objects are treated as one entity type, since only the first object's type name is used
     * for the cache lookup.
     */
    private DynamicObject[] objs;

    private final static String WFWITHDRAW = "wf.withdraw";

    public CanWithdrawTaskCmd(DynamicObject[] objs) {
        this.objs = objs;
    }

    @Override
    public Map<String, List<String>> execute(CommandContext commandContext) {
        // Returned empty, with no keys at all, when objs is null or has no elements.
        final Map<String, List<String>> notInProcessAndWfCanUnSubmit = new HashMap<>();

        if (objs == null || objs.length == 0) {
            return notInProcessAndWfCanUnSubmit;
        }

        String entityNumber = objs[0].getDataEntityType().getName();
        String[] businessKeys = WfCacheHelper.getExecutingBusinesskeysByEntityNumber(entityNumber);
        //缓存中没有执行中的流程，全部视为不在流程中
        if (businessKeys == null || businessKeys.length == 0) {
            // Early exit: every primary key is reported as not in process, and the map holds only
            // the "notInProcess" key.
            List<String> list = new ArrayList<>(objs.length);
            for (DynamicObject o : objs) {
                list.add(o.getPkValue().toString());
            }
            notInProcessAndWfCanUnSubmit.put("notInProcess", list);
            return notInProcessAndWfCanUnSubmit;
        }

        // Arrays.asList gives a list view, so each contains call below is a linear scan over the
        // cached keys.
        List<String> businessKeySet = Arrays.asList(businessKeys);

        final List<String> notInProcessObjs = new ArrayList<>();
        final Set<String> wfCanWithdrawObjs = new HashSet<>();
        final Set<String> wfCanWithdrawObjsByAbandonProcess = new HashSet<>();
        //不能撤回的对象和原因
        final Map<String,String> notWitdrawCauses = new HashMap<>();
        int i = 0;
        final List<String> inProcessBusinessKeys = new ArrayList<>();
        //100条一组
        int k = 0;
        StringBuilder sb = new StringBuilder();
        sb.append('(');
        final char quote = '\'';
        for (; i < objs.length; i++) {
            String pkValue = objs[i].getPkValue().toString();
            //缓存中， 数据还有流程
            if (businessKeySet.contains(pkValue)) {
                // Every in-process key starts as withdrawable; the later checks only remove keys
                // from this set.
                wfCanWithdrawObjs.add(pkValue);
                k++;
                if (k % 100 == 0) {
                    sb.append(quote).append(pkValue).append(quote).append(')');
                    inProcessBusinessKeys.add(sb.toString());
                    sb = new StringBuilder();
                    sb.append('(');
                } else {
                    sb.append(quote).append(pkValue).append(quote).append(',');
                }
            } else { //缓存中没有流程
                notInProcessObjs.add(pkValue);
            }
        }

        // A length above 1 means keys are left after the last full group; the trailing comma is
        // replaced by ")". With an exact multiple of 100, sb holds only "(" and is skipped.
        if (sb.length() > 1) {
            inProcessBusinessKeys.add(sb.substring(0, sb.length() - 1) + ")");
        }

        //缓存中有记录
        final Map<Long, Map<String, Object>> superExeMapInfos = new HashMap<>();
        if (!inProcessBusinessKeys.isEmpty()) {
        	//缓存中有， 数据库中没有, 这种情况单据应该不能撤回
        	final Set<String> ineCacheButNotInDB = new HashSet<>(wfCanWithdrawObjs);
            StringBuffer sql = new StringBuffer();
            // Selects scope executions whose suspension state is not '2', together with the text
            // of their lastUserDealNode history variable. That text is the last node handled and
            // decides withdrawability below.
            sql.append("SELECT ")
                    .append("b.ftext text1,")
                    .append("a.FBUSINESSKEY businessKey, a.FPROCDEFID procDefId, a.FPROCINSTID procInstId, a.fprocesstype processType, a.FSUPEREXEC superExecId ")
                    .append("FROM  ")
                    .append("t_wf_execution a ")
                    .append("LEFT JOIN t_wf_hivarinst b ON b.FPROCINSTID = a.FPROCINSTID ")
                    .append("WHERE ")
                    .append("b.FNAME = 'lastUserDealNode' ")
                    .append("AND a.FISSCOPE = '1' ")
                    .append("AND a.FSUSPENSIONSTATE != '2' ")
                    .append("AND a.FBUSINESSKEY IN ");
            DataSet unionDs = null;
            try {
                for (String businessKeyStr : inProcessBusinessKeys) {
                    StringBuilder fullSql = new StringBuilder();
                    fullSql.append(sql).append(businessKeyStr);
                    // Each group of up to 100 keys is queried on its own, and the results are
                    // unioned into one DataSet that the finally block closes.
                    DataSet ds = DB.queryDataSet(WFWITHDRAW, DBRoute.workflow, fullSql.toString());
                    if (unionDs == null) {
                        unionDs = ds;
                    } else {
                        unionDs = unionDs.union(ds);
                    }
                }

                //有流程也有数据
                final Map<String, Boolean> procsStatus = new HashMap<>();
                if (null != unionDs) {
                    Iterator<Row> iter = unionDs.iterator();
                    while (iter.hasNext()) {

                        Row r = iter.next();

                        String bk = r.getString("businessKey");
                        String processType = r.getString("processType");
                        // Removed before the business-flow skip, so a business-flow row still
                        // counts as present in the database.
                        ineCacheButNotInDB.remove(bk);
                        if (processType.equals(ProcessType.BizFlow.name())) {
                        	//跳过业务流程
                            continue;
                        }

                        Long superExecId = r.getLong("superExecId");
                        Long procDefId = r.getLong("procDefId");
                        Long procInstId = r.getLong("procInstId");
                        String hiVarInst = r.getString("text1");
                        // Deferred rows are keyed by superExecId, so two rows sharing a super
                        // execution keep only the info of the last one read.
                        if (WfUtils.isNotEmpty(superExecId)) {
                            //如果找到super_exe_id，则稍后查询super_exe_id的流程类型
                            //稍后查询到SUPER_EXE_ID的流程类型之后如果是业务流程，再来比较是否可以撤回
                            Map<String, Object> info = new HashMap<>(4);
                            info.put("var", hiVarInst);
                            info.put("procDefId", procDefId);
                            info.put("procInstId", procInstId);
                            superExeMapInfos.put(superExecId, info);
                            continue;
                        }

                        // A veto from a can-withdraw listener removes the key; the reason was
                        // already recorded by validateCanWithdraw.
                        if (!validateCanWithdraw(bk, commandContext, notWitdrawCauses)) {
                            wfCanWithdrawObjs.remove(bk);
                            continue;
                        }

                        //如果最后处理节点不是startProcessInstance，则非起草过来的，不能撤回
                        if (!hiVarInst.equals("start") && !hiVarInst.equals("startProcessInstance")) {
                            wfCanWithdrawObjs.remove(bk);
                        }

                        // Runs even when the key was just removed, so a key can appear in the
                        // abandon set without being in wfCanWithdraw.
                        addAbandonWitdrawBusinesskey(
                                wfCanWithdrawObjsByAbandonProcess,
                                procsStatus,
                                procDefId,
                                procInstId,
                                bk);

                    }
                }

                // 包含业务流程、审批流程
                if (!superExeMapInfos.isEmpty()) {

                    // Super execution ids are split into IN groups of 500 for the batch query.
                    List<String> params = WfUtils.formatInQueryParam(new ArrayList<>(superExeMapInfos.keySet()), 500, false);
                    String querySuperExeIdSql = "select FPROCESSTYPE processType, FID id, FBUSINESSKEY businesskey from t_wf_execution where fid in ";

                    DataSet ds = WfUtils.batchQueryByIn(querySuperExeIdSql, params, "wf.execution.supexe", false);
                    if (ds != null) {
                        try {
                            Iterator<Row> iter = ds.iterator();
                            while (iter.hasNext()) {
                                Row r = iter.next();
                                String processType = r.getString("processType");
                                // Only super executions of business-flow type are evaluated; keys
                                // deferred under any other super execution keep the state set when
                                // they were first added.
                                if (ProcessType.BizFlow.name().equals(processType)) {
                                    Map<String, Object> info = superExeMapInfos.get(r.getLong("id"));
                                    Object var = info.get("var");
                                    // The business key is read from the super execution row, and
                                    // the deferred info supplies the history variable and process
                                    // ids.
                                    String pk = r.getString("businesskey");

                                    if (!validateCanWithdraw(pk, commandContext, notWitdrawCauses)) {
                                        wfCanWithdrawObjs.remove(pk);
                                        continue;
                                    }

                                    //如果最后处理节点不是startProcessInstance，则表示上级流程已流转至该流程
                                    //那么该子流程是不可撤回的
                                    if (!"start".equals(var) && !"startProcessInstance".equals(var)) {
                                        wfCanWithdrawObjs.remove(pk);
                                    }

                                    addAbandonWitdrawBusinesskey(wfCanWithdrawObjsByAbandonProcess,
                                            procsStatus,
                                            (Long)info.get("procDefId"),
                                            (Long)info.get("procInstId"), 
                                            pk);
                                }
                            }

                        } finally {
                            if (ds != null) {
                                ds.close();
                            }
                        }
                    }

                }
                
                // Keys that matched no row in the first query are checked against t_wf_execution
                // with no filters. Only keys still without any execution row are removed, while
                // suspended executions, or ones lacking lastUserDealNode, stay withdrawable.
                if (!ineCacheButNotInDB.isEmpty()) {
                	String exeSql = "select FBUSINESSKEY businesskey from t_wf_execution where fbusinesskey in ";
                
                	// Groups of 100 keys are formatted with quoting, since business keys are
                	// strings here.
                	DataSet ds = WfUtils.batchQueryByIn(exeSql, WfUtils.formatInQueryParam(new ArrayList<>(ineCacheButNotInDB), 100, true), "wf.execution.pk", false);
                	if (ds != null) {
                        try {
                            Iterator<Row> iter = ds.iterator();
                            while (iter.hasNext()) {
                                Row r = iter.next();
                                
                                ineCacheButNotInDB.remove(r.getString("businesskey"));
                            }
                        } finally {
                            if (ds != null) {
                                ds.close();
                            }
                        }
                	}
                	
                	for (String pk : ineCacheButNotInDB) {
                		wfCanWithdrawObjs.remove(pk);
                	}
                	
                }
                

            } finally {
                if (unionDs != null) {
                    unionDs.close();
                }
            }
        }

        //排除存在异步定时任务的单据
        if (!wfCanWithdrawObjs.isEmpty()) {
            DataSet unionDs = null;
            try {
                String sql = "SELECT FBUSINESSKEY businesskey FROM t_wf_timerjob where FHANDLERTYPE in "
                        + "('address-process-event','async-continuation','async-trigger','start-process-event','multi-async-continuation') "
                        + "AND FBUSINESSKEY in ";

                // The same 100-per-query batching as above, in the set's iteration order. With 150
                // keys, one query runs inside the loop and the remaining 50 are queried after it.
                int timerCount = 0;
                StringBuilder pkBuff = new StringBuilder();
                pkBuff.append('(');
                for (String buskey : wfCanWithdrawObjs) {
                    timerCount++;
                    if (timerCount % 100 == 0) {
                        pkBuff.append(quote).append(buskey).append(quote).append(')');
                        StringBuilder fullSql = new StringBuilder();
                        fullSql.append(sql).append(pkBuff);
                        DataSet ds = DB.queryDataSet(WFWITHDRAW, DBRoute.workflow, fullSql.toString());
                        if (unionDs == null) {
                            unionDs = ds;
                        } else {
                            unionDs = unionDs.union(ds);
                        }
                        pkBuff = new StringBuilder();
                        pkBuff.append('(');
                    } else {
                        pkBuff.append(quote).append(buskey).append(quote).append(',');
                    }
                }

                // A pending remainder always ends with a comma, so this holds whenever at least
                // one key is left after the last full group; the comma is swapped for ")".
                if (pkBuff.length() > 3 && pkBuff.toString().contains(",")) {
                    DataSet ds = DB.queryDataSet(WFWITHDRAW, DBRoute.workflow, sql + pkBuff.substring(0, pkBuff.length() - 1) + ")");
                    if (unionDs == null) {
                        unionDs = ds;
                    } else {
                        unionDs = unionDs.union(ds);
                    }
                }

                if (null != unionDs) {
                    Iterator<Row> iter = unionDs.iterator();
                    while (iter.hasNext()) {
                        Row r = iter.next();
                        String pk = r.getString("businesskey");
                        wfCanWithdrawObjs.remove(pk);
                    }
                }

            } finally {
                if (unionDs != null) {
                    unionDs.close();
                }
            }
        }

        // The three lines log the grouped IN strings, the withdrawable keys and the keys
        // withdrawable by abandoning the process.
        logger.info(String.format("notInProcess : %s", WfUtils.listToString(inProcessBusinessKeys, ",")));
        logger.info(String.format("wfCanWithdrawObjs : %s", WfUtils.listToString(wfCanWithdrawObjs, ",")));
        logger.info(String.format("wfCanWithdrawObjsByAbandonProcess : %s", WfUtils.listToString(wfCanWithdrawObjsByAbandonProcess, ",")));

        // Only keys absent from the cache land here; cached keys that fail a check appear in no
        // list apart from possibly the cause list.
        notInProcessAndWfCanUnSubmit.put("notInProcess", notInProcessObjs);
        notInProcessAndWfCanUnSubmit.put("wfCanWithdraw", new ArrayList<>(wfCanWithdrawObjs));
        notInProcessAndWfCanUnSubmit.put("wfCanWithdrawByAbandonProc", new ArrayList<>(wfCanWithdrawObjsByAbandonProcess));
        // One cause per business key, because the map is keyed by business key and a later put
        // overwrites an earlier one.
        notInProcessAndWfCanUnSubmit.put("notWithdrawCause", new ArrayList<>(notWitdrawCauses.values()));
        return notInProcessAndWfCanUnSubmit;
    }

    /**
     * Adds pk only when the process's withdraw-in-auditing flag is TRUE. A null flag is not
     * memoized, so that process is loaded again on every call.
     */
    private void addAbandonWitdrawBusinesskey(Set<String> wfCanWithdrawObjsByAbandonProcess,
                                              Map<String, Boolean> procsStatus,
                                              Long procDefId,
                                              Long procInstId,
                                              String pk) {
        StringBuilder prcstatusb = new StringBuilder();
        prcstatusb.append(procDefId).append('_').append(procInstId);
        String procsStatusMapKey = prcstatusb.toString();
        Boolean status = procsStatus.get(procsStatusMapKey);
        if (status == null) {
            kd.bos.workflow.bpmn.model.Process proc = ProcessDefinitionUtil.getProcess(procDefId, procInstId);
            status = proc.getWithdrawProcInAuditing();
            if (status != null) {
                procsStatus.put(procsStatusMapKey, status);
            }
        }
        if (status != null && status) {
            wfCanWithdrawObjsByAbandonProcess.add(pk);
        }
    }

    /**
     * Returns true when the key has no tasks. Otherwise it resolves the process from the first
     * task and runs the can-withdraw listeners for each task's user task, stopping at the first
     * false. Any exception also yields false and records the same localized cause, prefixed with
     * the business key.
     */
    private boolean validateCanWithdraw(String businessKey, CommandContext commandContext, Map<String,String> notWitdrawCauses) {
    	boolean ret = true;
    	try {
    		TaskEntityManager taskEntityManager = commandContext.getTaskEntityManager();
        	List<TaskEntity> taskEntitys = taskEntityManager.findTasksByBusinessKey(businessKey);
        	if (taskEntitys != null && !taskEntitys.isEmpty()) {
        		kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(taskEntitys.get(0).getProcessDefinitionId(), taskEntitys.get(0).getProcessInstanceId());
        		for (TaskEntity taskEntity : taskEntitys) {
        			UserTask userTask = (UserTask)process.getFlowElement(taskEntity.getTaskDefinitionKey(), true);
        			ret = commandContext.getProcessEngineConfiguration().getListenerNotificationHelper().executeCanWithdrawListeners(userTask, taskEntity);
        			if (!ret) {
        				notWitdrawCauses.put(businessKey, String.format("%s_%s", businessKey, ResManager.loadKDString("撤回失败，原因：当前节点不允许撤回。", "CanWithdrawTaskCmd_0", "bos-wf-engine")));
        				break;
        			}
        		}
        	}
    	} catch (Exception e) {
    		logger.info("validateCanWithdraw error : " + WfUtils.getExceptionStacktrace(e));
    		notWitdrawCauses.put(businessKey, String.format("%s_%s", businessKey, ResManager.loadKDString("撤回失败，原因：当前节点不允许撤回。", "CanWithdrawTaskCmd_0", "bos-wf-engine")));
    		ret = false;
    	}
    	return ret;
	}

}
