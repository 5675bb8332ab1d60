/*
 * Returns the process instance id of one workflow item as a map, with `type` choosing the table
 * the id `fId` is looked up in: pending tasks, historic tasks, historic process instances or
 * executions. `execute` picks the query method. Every query selects only `FPROCINSTID` as
 * `PROCINSTID`, and `exeSql` turns the first row into a single `processInstanceId` entry.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 根据id获取待办，已办等 单据信息
 */
public class GetTCTaskInfoCmd implements Command<Map<String, Object>>, Serializable {

    private static final long serialVersionUID = 1L;
    private Long fId;
    //操作类型：待办 toHandle/已办 handled /我开启的 applyed/待阅 toApply
    private String type;


    public GetTCTaskInfoCmd(Long fId, String type) {
        this.fId = fId;
        this.type = type;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        Map<String, Object> billInfo = null;
        // An unknown type returns `null`; a `null` type throws `NullPointerException` from the
        // String switch.
        switch (type){
            case "toHandle":
                billInfo=getToHandleTaskInfo();
                break;
            case "handled":
                billInfo= getHandledTaskInfo();
                break;
            case "applyed":
                billInfo =getApplyedTaskInfo();
                break;
            case "toApply":
                billInfo= getToApplyTaskInfo();
                break;
        }
        return billInfo;
    }


    /**
     * 获取待阅单据信息
     * @return
     */
    public Map<String, Object> getToApplyTaskInfo() {
		String sql ="select a.FPROCINSTID PROCINSTID from t_wf_execution a where a.FID=? ";
		Object[] params2 = { fId };
        return exeSql(sql, "WfTaskCenter.wf_task.queryTaskInfo", params2);
	}
    /**
    * 获取已办单据信息
    * @return
    */
   public Map<String, Object> getHandledTaskInfo(){
   	String sql = "select a.FPROCINSTID PROCINSTID from t_wf_hitaskinst a where a.FID=? ";
       Object[] params = {fId};
       return exeSql( sql, "WfTaskCenter.wf_hitaskinst.queryTaskInfo", params);
   }
    /**
     * 获取 我开启的单据信息
     * @return
     */
    public Map<String, Object> getApplyedTaskInfo() {
    	String sql1 = "select a.FPROCINSTID PROCINSTID from t_wf_hiprocinst a where a.FID=? ";
    	Object[] params2 = {fId};
    	return exeSql(sql1, "WfTaskCenter.wf_hiprocinst.queryTaskInfo", params2);
    }
    
    /**
     * 获取待办单据信息
     * @return
     */
    public Map<String, Object> getToHandleTaskInfo() {
    	// Each query uses the alias `PROCINSTID` because `exeSql` reads the column by that name.
    	String sql ="select a.FPROCINSTID PROCINSTID from t_wf_task a where a.FID=? ";
		Object[] params2 = { fId };
    	return exeSql(sql, "WfTaskCenter.wf_execution.queryTaskInfo", params2);
	}

    /**
     * Only the first row counts, and its value is stored as a Long under `processInstanceId`. With
     * no row the map is empty, so callers must handle a missing key.
     */
    private Map<String, Object> exeSql(String sql,String queryKey,Object[] params) {
        Map<String, Object> taskInfo = new HashMap<>();
        try (DataSet ds = DB.queryDataSet(queryKey, WfUtils.WFS, sql, params);) {
            Iterator<Row> iter = ds.iterator();
            if (iter.hasNext()) {
                Row row = iter.next();
                taskInfo.put("processInstanceId", row.getLong("PROCINSTID"));
            }
        }
        return taskInfo;
    }

}
