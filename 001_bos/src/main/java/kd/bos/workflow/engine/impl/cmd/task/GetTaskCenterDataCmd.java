/*
 * Fetches one page of a user's task-center list. execute picks the list by type. The two history
 * lists go straight to the history entity managers with the raw filter and ordering. The to-handle
 * list goes to GetToHandleTasksDataCmd with a filter built by entityFilter, and the to-apply list
 * is queried here with SQL. entityFilter and toApply share the fields set in the constructor, and
 * each adds its parameter values in the same order as the placeholders it writes.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * One page of a user's task-center list, the entries GetTaskCenterDataCountCmd counts: "toHandle",
 * "toApply", "handled" or "applyed", limited to a bill type and entity when given.
 */
public class GetTaskCenterDataCmd implements Command<DynamicObjectCollection> {

    /**
     * start is the number of leading rows to skip and limit is the page size; toApply reads the
     * first start+limit rows and keeps only the slice after start.
     */
    private int start;
    private int limit;
    private String uid;
    private String billType;
    private String entityNumber;
    private String type;
    /**
     * filterSql is appended verbatim after the other conditions, so it must begin with its own
     * AND; params holds its values in placeholder order and must not be null whenever filterSql is
     * non-empty.
     */
    private String filterSql;
    private List<Object> params;
    private String orderBy;

    public GetTaskCenterDataCmd(int start, int limit, String uid, String billType, String entityNumber, String type,
            String filterSql, List<Object> params, String orderBy) {
        this.start = start;
        this.limit = limit;
        this.uid = uid;
        this.billType = billType;
        this.entityNumber = entityNumber;
        this.type = type;
        this.filterSql = filterSql;
        this.params = params;
        this.orderBy = orderBy;
    }

    @Override
    public DynamicObjectCollection execute(CommandContext commandContext) {
        // A string switch on the list name; an unrecognised name ends in IllegalArgumentException
        // rather than an empty page.
        switch (type) {
            case "handled":
                return commandContext.getHistoricTaskInstanceEntityManager().getHandledTasksByAssigneeid(uid, billType,
                        entityNumber, start, limit, filterSql, params, orderBy);
            case "applyed":
                return commandContext.getHistoricProcessInstanceEntityManager().getHiProinstanceByStartuserid(uid, billType,
                        entityNumber, start, limit, filterSql, params, orderBy);
            case "toHandle":
                // A fresh list, so its values line up exactly with the placeholders entityFilter
                // writes under alias a.
                List<Object> toHandleParams = new ArrayList<>();
                String toHandleFilter = entityFilter("a", toHandleParams);
                return new GetToHandleTasksDataCmd(start, limit, uid, toHandleFilter, null, toHandleParams, orderBy)
                        .execute(commandContext);
            case "toApply":
                return toApply();
            default:
                throw new IllegalArgumentException("unknown task center list: " + type);
        }
    }

    /** The bill type and entity limits and the list's filter, with their values added to sqlParams. */
    private String entityFilter(String alias, List<Object> sqlParams) {
        StringBuilder sql = new StringBuilder();
        // Each clause starts with AND so that it can follow an existing WHERE condition. Example:
        // billType "X", empty entityNumber and filterSql give "AND a.fbilltype = ? " with
        // parameters [X].
        if (WfUtils.isNotEmpty(billType)) {
            sql.append("AND ").append(alias).append(".fbilltype = ? ");
            sqlParams.add(billType);
        }
        if (WfUtils.isNotEmpty(entityNumber)) {
            sql.append("AND ").append(alias).append(".fentitynumber = ? ");
            sqlParams.add(entityNumber);
        }
        if (WfUtils.isNotEmpty(filterSql)) {
            sql.append(filterSql);
            sqlParams.addAll(params);
        }
        return sql.toString();
    }

    private DynamicObjectCollection toApply() {
        List<Object> sqlParams = new ArrayList<>();
        // The order matters: the language fills the locale placeholder in the join, the user id
        // fills fcreatorid, and the filter values follow. Long.valueOf throws
        // NumberFormatException on a non-numeric uid.
        sqlParams.add(RequestContext.get().getLang().toString());
        sqlParams.add(Long.valueOf(uid));
        // Top covers every row up to the end of the page. Example: start 20 and limit 10 read 30
        // rows, and rows 20 to 29 are returned.
        StringBuilder sql = new StringBuilder("SELECT top ").append(start + limit)
                .append(" a.fid id,a.fbusinesskey businesskey,a.fentitynumber entitynumber,a.fbillno billno,")
                .append("a.fprocinstid processinstanceid,a.fcreatedate createdate,b.fsubject subject,b.fname name,")
                .append("b.fpresentassignee presentassignee ")
                .append("FROM t_wf_execution a LEFT JOIN t_wf_execution_l b ON a.fid = b.fid AND b.flocaleid = ? ")
                .append("WHERE a.fparentid = 0 AND a.fcreatorid = ? ");
        List<Object> filterParams = new ArrayList<>();
        sql.append(entityFilter("a", filterParams));
        sqlParams.addAll(filterParams);
        // The caller's ordering comes first, and creation date descending breaks ties; with no
        // orderBy the clause is just "ORDER BY a.fcreatedate DESC".
        sql.append(" ORDER BY ").append(WfUtils.isEmpty(orderBy) ? "" : orderBy + ",").append("a.fcreatedate DESC");
        // try-with-resources closes the data set once the page has been copied out of it.
        try (DataSet ds = DB.queryDataSet("TaskCenter.toApply.data", DBRoute.workflow, sql.toString(),
                sqlParams.toArray())) {
            return ORM.create().toPlainDynamicObjectCollection(ds, start, limit);
        }
    }
}
