/*
 * Pages through the ended processes a user created, joining each with its row in the request's
 * language. Optional filters narrow the result by bill type, end-time range, subject text and bill
 * name. The SQL fetches the first start+limit-1 rows with TOP. The ORM then skips start-1 of them
 * and keeps limit, so one page comes back.
 */
package kd.bos.workflow.engine.impl.cmd.task.processassistant;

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
 * The ended processes the user started (end type 20 left out), newest first, one page of them.
 * start is 1-based, as in the handled-task list of the assistant.
 */
public class ProcessAssistantGetApplyedTasksCmd implements Command<DynamicObjectCollection> {

    private Long userId;
    private Integer start;
    private Integer limit;
    private String starterOrSubjectFilter;
    private String timeFilter;
    private String entityFilter;
    private String beginDate;
    private String endDate;
    private String entityName;

    public ProcessAssistantGetApplyedTasksCmd(Long userId, Integer start, Integer limit, String starterOrSubjectFilter,
            String timeFilter, String entityFilter, String beginDate, String endDate, String entityName) {
        this.userId = userId;
        this.start = start;
        this.limit = limit;
        this.starterOrSubjectFilter = starterOrSubjectFilter;
        this.timeFilter = timeFilter;
        this.entityFilter = entityFilter;
        this.beginDate = beginDate;
        this.endDate = endDate;
        this.entityName = entityName;
    }

    @Override
    public DynamicObjectCollection execute(CommandContext commandContext) {
        // Placeholders are bound by position, so each filter appends its value where it appends
        // its clause; the language comes first for b.FLOCALEID and the user second.
        List<Object> params = new ArrayList<>();
        params.add(RequestContext.get().getLang().toString());
        params.add(userId);
        // Example: start=3 and limit=10 give TOP 12; the ORM call at the end then skips 2 rows and
        // returns rows 3 to 12.
        String sql = "SELECT top " + (start + limit - 1) + " a.FID procInstId,a.FBUSINESSKEY billId,a.FENTITYNUMBER entityNumber,"
                + "a.FBILLNO billNo,b.FENTRABILLNAME billName,b.FSUBJECT subject,a.FCREATEDATE createDate,a.FENDTIME endTime "
                + "FROM t_wf_hiprocinst a LEFT JOIN t_wf_hiprocinst_l b ON a.FID = b.FID AND b.FLOCALEID = ? "
                + "WHERE a.FCREATORID = ? AND a.FENDTIME IS NOT NULL AND a.FENDTYPE <> '20'";
        if (WfUtils.isNotEmpty(entityFilter)) {
            sql = sql + " AND a.FENTITYNUMBER = ?";
            params.add(entityFilter);
        }
        // The range applies only when timeFilter and both dates are non-empty; timeFilter's own
        // value is read nowhere else.
        if (WfUtils.isNotEmpty(timeFilter) && WfUtils.isNotEmpty(beginDate) && WfUtils.isNotEmpty(endDate)) {
            sql = sql + " AND a.FENDTIME >= ? AND a.FENDTIME <= ?";
            // A ten-character date gets 00:00:00 appended here and 23:59:59 on the end date, so
            // both whole days are included; any other text must already fit Timestamp.valueOf's
            // yyyy-mm-dd hh:mm:ss form or it throws IllegalArgumentException.
            params.add(java.sql.Timestamp.valueOf(beginDate.length() == 10 ? beginDate + " 00:00:00" : beginDate));
            params.add(java.sql.Timestamp.valueOf(endDate.length() == 10 ? endDate + " 23:59:59" : endDate));
        }
        if (WfUtils.isNotEmpty(starterOrSubjectFilter)) {
            // Only the subject is matched; because b is left-joined, a process with no row in this
            // language fails the LIKE and drops out.
            sql = sql + " AND b.FSUBJECT like ?";
            params.add("%" + starterOrSubjectFilter + "%");
        }
        if (WfUtils.isNotEmpty(entityName)) {
            sql = sql + " AND b.FENTRABILLNAME like ?";
            params.add("%" + entityName + "%");
        }
        sql = sql + " ORDER BY a.FENDTIME DESC";
        // try-with-resources closes the DataSet once the collection has been built from it.
        try (DataSet ds = DB.queryDataSet("ProcessAssistant.wf_hiprocinst.queryApplyed", DBRoute.workflow, sql,
                params.toArray())) {
            return ORM.create().toPlainDynamicObjectCollection(ds, start - 1, limit);
        }
    }
}
