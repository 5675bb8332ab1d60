/*
 * Builds and runs the paged query, or the count, behind one task-center sub list. execute sends
 * "handled" lists to handled(), which passes the key, filter and paging to the historic task
 * manager. For "toHandle" it assembles a FROM/WHERE clause per sub list and collects the
 * positional parameters in the order their placeholders appear. It then either wraps that clause
 * in a count or selects the first start + limit rows and hands them to the ORM with start and
 * limit. The constructor that is called decides between page and count, so countOnly is fixed at
 * construction.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * One page (or the count) of a task-center sub list: "custom" (the tasks a folder rule gathered,
 * key = folder id), "transfer" (the tasks the user transferred, by the transfer handle logs the user
 * owns, key = user id) or "delegate" (the tasks the user delegated, by the trustees' participant rows
 * the user owns, key = user id), of the "toHandle" or "handled" list. A to-handle row names its starter,
 * its state and its previous handler (custom), the user it was transferred to (transfer, as sendername)
 * or its trustee (delegate). The to-handle filter uses the
 * aliases a (task), b (task translation), c (rule relation or transfer handle log), cl (their
 * translation) and p (trustee's participant).
 */
public class GetTaskCenterSubListCmd implements Command<Object> {

    public static final String CUSTOM = "custom";
    public static final String TRANSFER = "transfer";
    public static final String DELEGATE = "delegate";

    private String list;
    /**
     * Set only by the counting constructor; when true, execute returns a Long count instead of a
     * DynamicObjectCollection.
     */
    private boolean countOnly;
    private int start;
    private int limit;
    private String key;
    private String type;
    private String filterSql;
    private List<Object> params;
    private String orderBy;

    /**
     * Page constructor: list picks the sub list and type picks toHandle or handled. filterSql must
     * carry one '?' for each entry of params, because params are appended after the fixed
     * parameters.
     */
    public GetTaskCenterSubListCmd(String list, int start, int limit, String key, String type, String filterSql,
            List<Object> params, String orderBy) {
        this.list = list;
        this.start = start;
        this.limit = limit;
        this.key = key;
        this.type = type;
        this.filterSql = filterSql;
        this.params = params;
        this.orderBy = orderBy;
    }

    /**
     * Count constructor: paging and order play no part in a count, so start and limit are zero and
     * orderBy is null.
     */
    public GetTaskCenterSubListCmd(String list, String key, String type, String filterSql, List<Object> params) {
        this(list, 0, 0, key, type, filterSql, params, null);
        this.countOnly = true;
    }

    @Override
    public Object execute(CommandContext commandContext) {
        // Handled lists don't use the SQL built below; the historic task manager answers them
        // instead.
        if ("handled".equals(type)) {
            return handled(commandContext);
        }
        if (!"toHandle".equals(type)) {
            throw new IllegalArgumentException("unknown task center list: " + type);
        }
        // Parameters must follow the placeholder order of the final SQL. The task translation
        // locale comes first, then the second translation locale (custom and transfer only), then
        // the key, then the transfer type, then the caller's filter parameters.
        List<Object> sqlParams = new ArrayList<>();
        sqlParams.add(RequestContext.get().getLang().toString());
        StringBuilder from = new StringBuilder();
        String receiveDate;
        switch (list) {
            case CUSTOM:
                sqlParams.add(RequestContext.get().getLang().toString());
                from.append("FROM t_wf_rtrelation c INNER JOIN t_wf_task a ON c.ftaskid = a.fid ")
                        .append("LEFT JOIN t_wf_task_l b ON a.fid = b.fid AND b.flocaleid = ? ")
                        .append("LEFT JOIN t_wf_rtrelation_l cl ON c.fid = cl.fid AND cl.flocaleid = ? ")
                        .append("WHERE c.fruleid = ? ");
                receiveDate = "c.fcreatedate";
                break;
            case TRANSFER:
                sqlParams.add(RequestContext.get().getLang().toString());
                from.append("FROM t_wf_taskhandlelog c INNER JOIN t_wf_task a ON c.ftaskid = a.fid ")
                        .append("LEFT JOIN t_wf_task_l b ON a.fid = b.fid AND b.flocaleid = ? ")
                        .append("LEFT JOIN t_wf_taskhandlelog_l cl ON c.fid = cl.fid AND cl.flocaleid = ? ")
                        .append("WHERE c.fownerid = ? AND c.ftype = ? AND c.fisadminforward = '0' ");
                receiveDate = "c.fcreatedate";
                break;
            case DELEGATE:
                // Only one locale parameter is needed here, since the delegate list joins no
                // second translation table.
                from.append("FROM t_wf_participant p INNER JOIN t_wf_task a ON p.ftaskid = a.fid ")
                        .append("LEFT JOIN t_wf_task_l b ON a.fid = b.fid AND b.flocaleid = ? ")
                        .append("WHERE p.fownerid = ? AND p.fdelegateid > 0 ");
                receiveDate = "p.fcreatedate";
                break;
            default:
                throw new IllegalArgumentException("unknown task center sub list: " + list);
        }
        // The key is the folder id for custom and the user id otherwise; a non-numeric key throws
        // NumberFormatException before any query runs.
        sqlParams.add(Long.valueOf(key));
        // Fills the c.ftype placeholder, which only the transfer WHERE clause has.
        if (TRANSFER.equals(list)) {
            sqlParams.add(TRANSFER);
        }
        // filterSql is appended straight after this condition, so it needs its own leading AND.
        from.append("AND a.fisdisplay = '1' ");
        // When filterSql is empty its params are ignored, even if some were given.
        if (WfUtils.isNotEmpty(filterSql)) {
            from.append(filterSql);
            sqlParams.addAll(params);
        }
        if (countOnly) {
            long count = 0L;
            // The count reuses the same FROM clause and parameters, so it matches the rows the
            // page query would see.
            try (DataSet ds = DB.queryDataSet("TaskCenter." + list + ".count", DBRoute.workflow,
                    "SELECT count(1) count " + from, sqlParams.toArray())) {
                Iterator<Row> iter = ds.iterator();
                // An empty result leaves the count at zero.
                if (iter.hasNext()) {
                    count = iter.next().getLong("count");
                }
            }
            return count;
        }
        // TOP start + limit covers every row up to the end of the page. For start 20 and limit 10
        // it fetches 30 rows, and the ORM call is given start and limit to cut the page out of
        // them.
        StringBuilder sql = new StringBuilder("SELECT top ").append(start + limit)
                .append(" a.fid id,a.fbusinesskey businesskey,a.fentitynumber entitynumber,a.fbillno billno,")
                .append("a.fprocinstid processinstanceid,a.fcreatedate createdate,a.fendtype endtype,")
                .append("b.fsubject subject,b.fentityname entityname,b.fname name,")
                .append("a.fhandlestate handlestate,b.fstartname startname,")
                .append(TRANSFER.equals(list) ? "c.fassignee sendername," : DELEGATE.equals(list) ? "p.fusername trustee," : "b.fsendername sendername,")
                .append(receiveDate)
                .append(DELEGATE.equals(list) ? " delegatetime " : " receivedate ").append(from)
                .append(" ORDER BY ").append(WfUtils.isEmpty(orderBy) ? "" : orderBy + ",").append("a.fcreatedate DESC");
        try (DataSet ds = DB.queryDataSet("TaskCenter." + list + ".data", DBRoute.workflow, sql.toString(),
                sqlParams.toArray())) {
            return ORM.create().toPlainDynamicObjectCollection(ds, start, limit);
        }
    }

    private Object handled(CommandContext commandContext) {
        switch (list) {
            case CUSTOM:
                // Custom keys are folder ids and are parsed here; transfer and delegate pass the
                // user id on as a string.
                long folderId = Long.parseLong(key);
                return countOnly
                        ? (Object) commandContext.getHistoricTaskInstanceEntityManager()
                                .getHandledTaskCountByFolderId(folderId, filterSql, params)
                        : commandContext.getHistoricTaskInstanceEntityManager().getHandledTaskByFolderId(folderId, start,
                                limit, filterSql, params, orderBy);
            case TRANSFER:
                // The count is cast to long so that this branch returns a Long.
                return countOnly
                        ? (Object) (long) commandContext.getHistoricTaskInstanceEntityManager()
                                .getTransferHandledTaskCount(key, filterSql, params)
                        : commandContext.getHistoricTaskInstanceEntityManager().getTransferHandledTask(key, start, limit,
                                filterSql, params, orderBy);
            case DELEGATE:
                return countOnly
                        ? (Object) (long) commandContext.getHistoricTaskInstanceEntityManager()
                                .getDelegateHandledTaskCount(key, filterSql, params)
                        : commandContext.getHistoricTaskInstanceEntityManager().getDelegateHandledTask(key, start, limit,
                                filterSql, params, orderBy);
            default:
                throw new IllegalArgumentException("unknown task center sub list: " + list);
        }
    }
}
