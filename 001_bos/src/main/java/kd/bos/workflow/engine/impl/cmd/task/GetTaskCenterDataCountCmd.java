/*
 * Dispatches on type: the historic managers count "handled" and "applyed", while "toHandle" and
 * "toApply" run a count query assembled by count. The "toApply" query counts the same execution
 * rows that GetTaskCenterDataCmd pages through.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * How many entries a user has in one task-center list: "toHandle" (open tasks he takes part
 * in), "toApply" (running processes he started), "handled" (his finished tasks) or "applyed"
 * (his ended processes). filterSql and params come from the list's filter, written against the
 * list's table aliases.
 */
public class GetTaskCenterDataCountCmd implements Command<Long> {

    private String uid;
    private String type;
    private String entityNumber;
    private String filterSql;
    private List<Object> params;

    public GetTaskCenterDataCountCmd(String uid, String type, String entityNumber, String filterSql, List<Object> params) {
        this.uid = uid;
        this.type = type;
        this.entityNumber = entityNumber;
        this.filterSql = filterSql;
        this.params = params;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        switch (type) {
            case "handled":
                // Bill type is passed as null on both historic counts.
                return commandContext.getHistoricTaskInstanceEntityManager().getHandledTasksCountByAssigneeid(uid, null,
                        entityNumber, filterSql, params);
            case "applyed":
                return commandContext.getHistoricProcessInstanceEntityManager().getHiProinstanceCountByStartuserid(uid, null,
                        entityNumber, filterSql, params);
            case "toHandle":
                // A task is counted once per participant row of the user with fcompositetaskid 0,
                // and only if its fisdisplay flag is '1'. Both base queries end in a space so the
                // appended AND clauses join cleanly.
                return count("SELECT count(1) count FROM t_wf_task a LEFT JOIN t_wf_task_l b ON a.fid = b.fid AND b.flocaleid = ? "
                        + "INNER JOIN t_wf_participant c ON a.fid = c.ftaskid "
                        + "WHERE c.fuserid = ? AND c.fcompositetaskid = 0 AND a.fisdisplay = '1' ");
            case "toApply":
                return count("SELECT count(1) count FROM t_wf_execution a LEFT JOIN t_wf_execution_l b ON a.fid = b.fid AND b.flocaleid = ? "
                        + "WHERE a.fparentid = 0 AND a.fcreatorid = ? ");
            default:
                throw new IllegalArgumentException("unknown task center list: " + type);
        }
    }

    /**
     * Appends the entity and list filters to the base query and runs it. Parameters are added in
     * placeholder order: locale, user id, entity number, then filter values. Both base queries use
     * alias a, which the appended conditions rely on.
     */
    private Long count(String sql) {
        List<Object> sqlParams = new ArrayList<>();
        sqlParams.add(RequestContext.get().getLang().toString());
        // uid must parse as a long.
        sqlParams.add(Long.valueOf(uid));
        if (WfUtils.isNotEmpty(entityNumber)) {
            sql += "AND a.fentitynumber = ? ";
            sqlParams.add(entityNumber);
        }
        if (WfUtils.isNotEmpty(filterSql)) {
            sql += filterSql;
            // params must match the placeholders in filterSql in number and order.
            sqlParams.addAll(params);
        }
        long count = 0L;
        // The query name carries the list type, for example TaskCenter.toHandle.count.
        try (DataSet ds = DB.queryDataSet("TaskCenter." + type + ".count", DBRoute.workflow, sql, sqlParams.toArray())) {
            Iterator<Row> iter = ds.iterator();
            // An empty result leaves the count at 0.
            if (iter.hasNext()) {
                count = iter.next().getLong("count");
            }
        }
        return count;
    }
}
