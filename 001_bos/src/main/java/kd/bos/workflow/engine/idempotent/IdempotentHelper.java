/*
 * Keeps one row per run in the wf_idempotent entity, looked up by xid. A caller builds the xid
 * with generateXid from a prefix, the execution and the latest historic activity instance. It then
 * checks findIdempotentInfoByXid for an earlier outcome, and records the new outcome with success
 * or fail after running. Every write goes through save, which deletes any row with the same xid
 * before inserting, so a later outcome replaces an earlier one, for example a success after a
 * failure.
 */
package kd.bos.workflow.engine.idempotent;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;

/**
 * Records what the engine ran for a bill at a node, keyed by an execution id (xid) made of the
 * operation, the process instance, the bill and the activity instance, so that a run repeated
 * after a failure or a retry finds the earlier result instead of running again.
 */
public class IdempotentHelper {

    private static final String ENTITY = "wf_idempotent";
    private static final String SUCCESSED = "successed";
    private static final String FAILED = "failed";

    private IdempotentHelper() {
    }

    /** On unless the configuration center sets the switch to anything but "true". */
    public static boolean isEnableIdempotent() {
        // A missing setting means the switch is on. Any value other than the string "true" turns
        // it off, including a Boolean true, since that is not equal to the string.
        Object value = WfConfigurationUtil.getConfigCenterVal(WfConfigurationUtil.KEY_IDEMPOTENT_EXECUTE);
        return value == null || "true".equals(value);
    }

    public static HistoricActivityInstanceEntity getLatestHistoricActivityInstance(AgentExecution execution) {
        // Fetches the manager by the entity name wf_hiactinst and casts it. The latest activity of
        // the execution then ties the xid to the current pass through the node.
        HistoricActivityInstanceEntityManager manager = (HistoricActivityInstanceEntityManager) Context
                .getProcessEngineConfiguration().<HistoricActivityInstanceEntity>getEntityManager("wf_hiactinst");
        return manager.findLatestActivityByExecution(execution);
    }

    public static String generateXid(StringBuilder prefix, AgentExecution execution,
            HistoricActivityInstanceEntity actInst) {
        // Appends to the caller's builder, so that builder ends up holding the whole xid. For
        // example, prefix "op", instance 100, business key "B1" and activity instance 7 give
        // "op_100_B1_7". Without an activity instance, the execution id takes the last place.
        return prefix.append('_').append(execution.getProcessInstanceId()).append('_')
                .append(execution.getBusinessKey()).append('_')
                .append(actInst == null ? execution.getId() : actInst.getId()).toString();
    }

    /** The kind of run and the event that started it, e.g. "operation_afterAudit". */
    public static String getExecuteScene(String type, AgentExecution execution) {
        // The current task's event name wins over the execution's. With neither, the type alone is
        // returned, for example "operation".
        String eventName = execution.getCurrentTask() == null ? null : execution.getCurrentTask().getEventName();
        if (eventName == null) {
            eventName = execution.getEventName();
        }
        return eventName == null ? type : type + "_" + eventName;
    }

    public static IdempotentInfo findIdempotentInfoByXid(String xid) {
        // Reads only state and result. A null return means no earlier run was recorded for the
        // xid.
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "state,result", xidFilter(xid));
        return row == null ? null : new IdempotentInfo(row.getString("state"), row.getString("result"));
    }

    public static void success(String xid, String operation, String businessKey, Long instanceId, String result,
            HistoricActivityInstanceEntity actInst, String scene) {
        DynamicObject row = newRecord(xid, operation, businessKey, instanceId, actInst, scene, SUCCESSED);
        // Only a success stores a result, so a failed row carries no result for IdempotentInfo to
        // return.
        row.set("result", result);
        save(xid, row);
    }

    public static void fail(String xid, String operation, String businessKey, Long instanceId, String exceptionMsg,
            HistoricActivityInstanceEntity actInst, String scene) {
        DynamicObject row = newRecord(xid, operation, businessKey, instanceId, actInst, scene, FAILED);
        // A failure keeps the exception message instead of a result.
        row.set("exceptionmsg", exceptionMsg);
        save(xid, row);
    }

    public static void delete(String xid) {
        DeleteServiceHelper.delete(ENTITY, xidFilter(xid));
    }

    /** Forgets what ran for the event at the activity instance, so that it runs again. */
    public static void deleteListenerExecuteLog(CommandContext commandContext, String businessKey, Long actInstId,
            String eventType) {
        // Matches by business key, activity instance id and operation rather than by xid, so it
        // removes every recorded run of that event at that node for the bill.
        DeleteServiceHelper.delete(ENTITY, new QFilter[] { new QFilter("businesskey", QCP.equals, businessKey)
                .and("actinstid", QCP.equals, actInstId).and("operation", QCP.equals, eventType) });
    }

    private static DynamicObject newRecord(String xid, String operation, String businessKey, Long instanceId,
            HistoricActivityInstanceEntity actInst, String scene, String state) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        row.set("xid", xid);
        row.set("state", state);
        row.set("operation", operation);
        row.set("businesskey", businessKey);
        row.set("instanceid", instanceId);
        row.set("type", scene);
        // The activity instance fields stay empty when none is given, as for an xid built from the
        // execution id.
        if (actInst != null) {
            row.set("actinstid", actInst.getId());
            row.set("elementid", actInst.getActivityId());
        }
        row.set("createdate", new Date());
        return row;
    }

    private static void save(String xid, DynamicObject row) {
        // Deleting first keeps one row per xid. The delete and the insert are two separate calls.
        delete(xid);
        SaveServiceHelper.save(new DynamicObject[] { row });
    }

    private static QFilter[] xidFilter(String xid) {
        return new QFilter[] { new QFilter("xid", QCP.equals, xid) };
    }
}
