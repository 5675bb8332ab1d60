/*
 * Looks up the bill behind one workflow item, chosen by `type` (pending task, handled task,
 * started process or to-read execution), and returns its fields as a string map. `execute` sends
 * each type to its own query method. Each method builds a single-row SQL query keyed by `fId` and
 * passes it to `exeSql`, which copies the first row's aliased columns into the map. The handled
 * and started cases then replace `formkeyview` with the form key of the bill subject model for the
 * same entity number, when one is found.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;

/**
 * 根据id获取待办，已办等 单据信息
 */
public class GetTCBillInfoCmd implements Command<Map<String, String>>, Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Matched against the `fid` column of whichever table `type` selects, so it means a task,
     * process instance or execution id depending on the type.
     */
    private Long fId;
    //操作类型：待办 toHandle/已办 handled /我开启的 applyed/待阅 toApply
    private String type;


    public GetTCBillInfoCmd(Long fId, String type) {
        this.fId = fId;
        this.type = type;
    }

    @Override
    public Map<String, String> execute(CommandContext commandContext) {
        Map<String, String> billInfo = null;
        // A type matching none of the four cases leaves the result `null`, and a `null` type makes
        // the String switch throw `NullPointerException`.
        switch (type){
            case "toHandle":
                billInfo=getToHandleBillInfo();
                break;
            case "handled":
                billInfo= getHandledBillInfo(commandContext);
                break;
            case "applyed":
                billInfo =getApplyedBillInfo();
                break;
            case "toApply":
                billInfo= getToApplyBillInfo();
                break;
        }
        return billInfo;
    }
    
    /**
     * 获取待办单据信息
     * @return
     */
    public Map<String, String> getToHandleBillInfo(){
    	// The left join keeps the task row even when no bill subject model has the entity number;
    	// `formkeyview` is then `null`.
    	String sql ="select a.fentitynumber entitynumber,a.fbusinesskey businesskey,a.fformkey formkey,b.fformkey formkeyview,a.fbilltype billtype,a.fprocinstid processinstanceid,a.FTASKDEFID taskDefinitionKey,a.fcontrol control  from t_wf_task a left join t_wf_billsubjectmodel b on a.fentitynumber=b.fentitynumber where a.fid =?";
        Object[] params = {fId};
    	return exeSql( sql, "WfTaskCenter.wf_task.queryBillInfo", params);
    }
    
    
    /**
     * 获取已办单据信息
     * @param commandContext
     * @return
     */
    public Map<String, String> getHandledBillInfo(CommandContext commandContext){
    	// History rows are not joined, so `formkeyview` starts as a copy of the task's own
    	// `formkey` and is replaced below only when a subject model is found.
    	String sql = "select a.fentitynumber entitynumber,a.fbusinesskey businesskey,a.fformkey formkey,a.fformkey formkeyview,a.fbilltype billtype,a.fprocinstid processinstanceid,a.FTASKDEFKEY taskDefinitionKey  from t_wf_hitaskinst a where a.fid =?";
        Object[] params = {fId};
        Map<String, String> billInfo = exeSql( sql, "WfTaskCenter.wf_hitaskinst.queryBillInfo", params);
        if (null == billInfo || billInfo.isEmpty()){
            // No matching row yields the immutable `Collections.EMPTY_MAP`, so callers must not
            // put into it.
            return Collections.EMPTY_MAP;
        }
        Object entityNumberObj = billInfo.get("entitynumber");
        if (null != entityNumberObj && !WfUtils.isEmptyString(entityNumberObj)) {
            // When no model matches, the map is returned with `formkeyview` still equal to
            // `formkey`.
            BillSubjectModelEntity billSubjectModelEntity = commandContext.getBillSubjectModelEntityManager().findBillSubjectByEntityNumber(entityNumberObj.toString());
            if (null == billSubjectModelEntity) {
                return billInfo;
            }
            billInfo.put("formkeyview", billSubjectModelEntity.getFormKey());
        }
        return billInfo;
    }
    
    
    /**
     * 获取 我开启的单据信息
     * @return
     */
    public Map<String, String> getApplyedBillInfo(){
    	// The row's own `fid` is the process instance id, so it is aliased as `processinstanceid`;
    	// form key and task definition key are returned as empty strings.
    	String sql1 = "select a.fentitynumber entitynumber,a.fbusinesskey businesskey,'' formkey, '' formkeyview, a.fbilltype billtype,a.fid processinstanceid, '' taskDefinitionKey  from t_wf_hiprocinst a where a.fid = ?;";
    	Object[] params2 = {fId};
    	Map<String, String> exeSql = exeSql(sql1, "WfTaskCenter.wf_hiprocinst.queryBillInfo", params2);
    	String entityNumber= exeSql.get("entitynumber");
    	// Only the first loaded subject model is used; with none, `formkeyview` keeps the empty
    	// string from the query.
    	DynamicObject[] load = BusinessDataServiceHelper.load("wf_billsubjectmodel", "formkey",
    			new QFilter[] { new QFilter("entitynumber", "=", entityNumber) });
    	if (load!=null&&load.length>0) {
    		exeSql.put("formkeyview", load[0].getString("formkey"));
		}
    	return exeSql;
    }
    
    /**
     * 获取待阅单据信息
     * @return
     */
    public Map<String, String> getToApplyBillInfo() {
		// An execution has no form or task definition key of its own, so those come back empty and
		// only `formkeyview` comes from the joined model.
		String sql ="select a.fentitynumber entitynumber,a.fbusinesskey businesskey,'' formkey,b.fformkey formkeyview,a.fbilltype billtype,a.fprocinstid processinstanceid, '' taskDefinitionKey from t_wf_execution a left join t_wf_billsubjectmodel b on a.fentitynumber=b.fentitynumber where a.fid =?";
		Object[] params2 = { fId };
    	return exeSql(sql, "WfTaskCenter.wf_execution.queryBillInfo", params2);
	}

    
    /**
     * Reads at most the first row and copies six columns by alias, so every query above must use
     * exactly these aliases. `processinstanceid` is read as a Long and stored as a decimal string
     * only when `WfUtils.isNotEmpty` accepts it, so that key can be absent. No row gives an empty,
     * writable map. The `DataSet` is closed by try-with-resources.
     */
    private Map<String, String> exeSql(String sql, String queryKey, Object[] params) {
    	Map<String, String> billInfo = new HashMap<>();
    	  try (DataSet ds = DB.queryDataSet(queryKey, WfUtils.WFS, sql, params);) {
          	Iterator<Row> iter = ds.iterator();
              if (iter.hasNext()) {
              	Row row = iter.next();
              	billInfo.put("entitynumber", row.getString("entitynumber"));
              	billInfo.put("businesskey", row.getString("businesskey"));
              	billInfo.put("formkey", row.getString("formkey"));
              	billInfo.put("formkeyview", row.getString("formkeyview"));
              	billInfo.put("billtype", row.getString("billtype"));
              	billInfo.put("taskDefinitionKey", row.getString("taskDefinitionKey"));
              	Long procInstanceId = row.getLong("processinstanceid");
              	if(WfUtils.isNotEmpty(procInstanceId)) {
              		billInfo.put("processinstanceid", String.valueOf(procInstanceId));
              	}
              	
              }
		}
 return billInfo;
	}

}
