/*
 * Reads one page of a user's to-handle tasks with a single SQL query that joins the task, its
 * translation and the user's participant rows. Parameters are gathered in placeholder order, and
 * the optional terminal and caller filters are appended to the WHERE clause. The query fetches TOP
 * start + limit rows, which go to the ORM with start and limit to cut out the page.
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
 * One page of the open tasks a user takes part in, newest first unless an order is given. A
 * terminal type ("pc" or "mobile") leaves out the tasks meant only for the other end. filterSql
 * uses the aliases a (task), b (task translation), c (participant) and cl (participant translation).
 */
public class GetToHandleTasksDataCmd implements Command<DynamicObjectCollection> {

    private int start;
    private int limit;
    private String uid;
    private String filterSql;
    private String terminalType;
    private List<Object> params;
    private String orderBy;

    public GetToHandleTasksDataCmd(int start, int limit, String uid, String filterSql, String terminalType,
            List<Object> params, String orderBy) {
        this.start = start;
        this.limit = limit;
        this.uid = uid;
        this.filterSql = filterSql;
        this.terminalType = terminalType;
        this.params = params;
        this.orderBy = orderBy;
    }

    @Override
    public DynamicObjectCollection execute(CommandContext commandContext) {
        // Two locale parameters for the b and cl joins come first, then the user id; any filter
        // parameters must follow these three.
        List<Object> sqlParams = new ArrayList<>();
        sqlParams.add(RequestContext.get().getLang().toString());
        sqlParams.add(RequestContext.get().getLang().toString());
        // uid must be numeric, or Long.valueOf throws before the query runs.
        sqlParams.add(Long.valueOf(uid));
        StringBuilder sql = new StringBuilder("SELECT top ").append(start + limit)
                .append(" a.fid id,a.fbusinesskey businesskey,a.fentitynumber entitynumber,a.fbillno billno,")
                .append("a.fprocinstid processinstanceid,a.fcreatedate createdate,a.fendtype endtype,")
                .append("a.fhandlestate handlestate,a.fbiztraceno biztraceno,b.fstartname startname,")
                .append("b.fsendername sendername,b.fparticipantname participantname,")
                .append("b.fsubject subject,b.fentityname entityname,b.fname name,c.fcreatedate receivedate ")
                .append("FROM t_wf_task a LEFT JOIN t_wf_task_l b ON a.fid = b.fid AND b.flocaleid = ? ")
                .append("INNER JOIN t_wf_participant c ON a.fid = c.ftaskid ")
                .append("LEFT JOIN t_wf_participant_l cl ON c.fid = cl.fid AND cl.flocaleid = ? ")
                .append("WHERE c.fuserid = ? AND c.fcompositetaskid = 0 AND a.fisdisplay = '1' ");
        // Any other terminal type, including null, adds no end-type condition.
        if ("pc".equals(terminalType)) {
            sql.append("AND a.fendtype != 'mobile' ");
        } else if ("mobile".equals(terminalType)) {
            sql.append("AND a.fendtype != 'pc' ");
        }
        // filterSql follows the fixed WHERE directly, so it needs its own leading AND; params are
        // only used together with it.
        if (WfUtils.isNotEmpty(filterSql)) {
            sql.append(filterSql);
            sqlParams.addAll(params);
        }
        // A given orderBy sorts first, with the receive date, newest first, as the tie-breaker.
        sql.append(" ORDER BY ").append(WfUtils.isEmpty(orderBy) ? "" : orderBy + ",").append("c.fcreatedate DESC");
        try (DataSet ds = DB.queryDataSet("TaskCenter.toHandle.data", DBRoute.workflow, sql.toString(),
                sqlParams.toArray())) {
            return ORM.create().toPlainDynamicObjectCollection(ds, start, limit);
        }
    }
}
