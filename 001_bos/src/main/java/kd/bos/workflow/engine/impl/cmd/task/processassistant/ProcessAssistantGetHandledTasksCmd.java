/*
 * Returns one page of tasks the user has already handled, each as a map for the mobile process
 * assistant. execute chooses a query shape from two configuration flags: with both set, it reads
 * only t_wf_hicomment and its localized table; otherwise it joins comment records with historic
 * task instances and both localized tables. Both paths follow the same steps. They build SQL from
 * multilingual column fragments, append entity and time filters through ProcessAssistantUtil,
 * optionally add a subject LIKE filter, and sort newest first. They then fetch the top
 * start+limit-1 rows and keep the slice at offset start-1. Each kept row becomes a map, enriched
 * with the initiator's image URL and openId.
 */
package kd.bos.workflow.engine.impl.cmd.task.processassistant;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.TaskHelper;

/**
 * 获取已处理任务的列表
 *
 */
public class ProcessAssistantGetHandledTasksCmd implements Command<List<Map<String, Object>>>, Serializable {

    private static final long serialVersionUID = 7689957569521600593L;

    private Long userId;
    /**
     * One-based position of the first row to return. For example, start=11 with limit=10 fetches
     * the top 20 rows and keeps rows 11 to 20.
     */
    private Integer start;
    /**
     * Maximum number of rows in the returned page.
     */
    private Integer limit;
    private String timeFilter;
    private String starterOrSubjectFilter;
    private String entityFilter;
    private String beginDate;
    private String endDate;

    /**
     * The constants below serve both as SQL column aliases and as keys of the result maps.
     */
    private static final String BILLNAME = "billName";
    private static final String INITIATOR = "initiator";
    private static final String SUBJECT = "subject";
    private static final String PRESENTASSIGNEE = "presentassignee";
    private static final String CURRENTSUBJECT = "currentsubject";

    public ProcessAssistantGetHandledTasksCmd(Long userId, Integer start, Integer limit, String starterOrSubjectFilter,
                                              String timeFilter, String entityFilter, String beginDate, String endDate) {
        this.userId = userId;
        this.start = start;
        this.limit = limit;
        this.starterOrSubjectFilter = starterOrSubjectFilter;
        this.timeFilter = timeFilter;
        this.entityFilter = entityFilter;
        this.beginDate = beginDate;
        this.endDate = endDate;
    }

    @Override
    public List<Map<String, Object>> execute(CommandContext commandContext) {
        // When both flags are on, the single-table path is taken and nothing below runs.
        if (WfConfigurationUtil.isHiTaskSingleTableQuery() && WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete()) {
            return getHandledTasksBySingleRelationQuery(commandContext);
        }
        // The language code is bound to every FLOCALEID placeholder, so the localized joins match
        // only rows for the current user's language.
        String lang = RequestContext.get().getLang().toString();//当前用户语言
        String masterTableAlias = "a";
        String multiLangTableAlias = "b";
        String entityNumber = "wf_hitaskinst";

        // Each call yields one select fragment for a multilingual column, aliased as the given
        // key. Fragments for task columns use aliases a and b, while the current-subject fragment
        // uses the comment aliases d and e.
        String billNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias,
            "fentityname", BILLNAME, "entityname");
        String startNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias,
            "FSTARTNAME", INITIATOR, "startname");
        String subjectSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias,
            "FSUBJECT", SUBJECT, SUBJECT);
        String presentAssigneeSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias,
            multiLangTableAlias, "fpresentassignee", PRESENTASSIGNEE, PRESENTASSIGNEE);
        String currentSubjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment",
            "d", "e", "fcurrentsubject", CURRENTSUBJECT, CURRENTSUBJECT);

        List<Map<String, Object>> handledTaskList = new ArrayList<>();
        // Fetching start+limit-1 rows covers every row up to the page end; for example, start=1
        // and limit=20 gives top 20. The inner join to b drops tasks with no localized row in the
        // current language, while the left join to e keeps comments that have none.
        String sql = "SELECT top " + (start + limit - 1) + " a.FID taskId," + billNameSQL + ",a.FBUSINESSKEY billId,"
            + startNameSQL + ",a.FSTARTERID initiatorId,a.fhandlestate handlestate," + subjectSQL + ","
            + presentAssigneeSQL + "," + currentSubjectSQL + ",a.FPROCESSINGMOBILEPAGE processingMobilePage,"
            + "d.ftype type, d.FTIME endTime FROM t_wf_hicomment d " +
            "LEFT JOIN t_wf_hicomment_l e on d.fid = e.fid and e.FLOCALEID = ? and d.FUSERID =? and d.ftype != 'suggestion'" +
            " INNER JOIN t_wf_hitaskinst a " +
            "ON a.fid = d.FTASKID " +
            "INNER JOIN t_wf_hitaskinst_l b " +
            "ON a.FID = b.FID " +
            "AND b.FLOCALEID = ? " +
            "where d.FUSERID =? and d.ftype != 'suggestion' and a.FEXECUTIONTYPE != ? and a.FISDISPLAY = ? AND a.fendtype != 'pc'";

        // Filters extend the WHERE clause, so they must be appended before ORDER BY.
        sql = ProcessAssistantUtil.sqlAddEntityNumberFilter(sql, entityFilter);
        sql = ProcessAssistantUtil.sqlAddfilterCustome(sql, timeFilter, beginDate, endDate);
        Object[] params;
        if (WfUtils.isNotEmpty(starterOrSubjectFilter)) {
            // A row matches when either the task subject or the current subject contains the
            // search text.
            sql = sql + " and ( b.fsubject like ? or e.fcurrentsubject like ?)";
            // The array must follow placeholder order: e locale, e user, b locale, d user, the
            // excluded execution type "byAuto", display flag "1", then the two LIKE patterns.
            // Wrapping in % turns a filter such as "abc" into "%abc%".
            params = new Object[] {lang, userId, lang, userId, "byAuto", "1", "%" + starterOrSubjectFilter + "%",
                "%" + starterOrSubjectFilter + "%"};
        } else {
            params = new Object[] {lang, userId, lang, userId, "byAuto", "1"};
        }
        sql = sql + " order by d.FTIME desc ";

        try (
            DataSet ds = DB.queryDataSet("ProcessAssistant.wf_hitask.queryGridData", DBRoute.workflow, sql, params)) {
            DynamicObjectCollection ret =
                ORM.create().toPlainDynamicObjectCollection(ds, start - 1, limit);
            Iterator<DynamicObject> iter = ret.iterator();
            while (iter.hasNext()) {
                DynamicObject row = iter.next();
                Map<String, Object> handledTask = new HashMap<>();
                handledTask.put("taskId", row.get("taskId"));
                handledTask.put(BILLNAME, row.get(BILLNAME));
                handledTask.put("billId", row.get("billId"));
                handledTask.put(INITIATOR, row.get(INITIATOR));
                // The cast expects the column to come back as Long; a null value stays null and is
                // passed to the user lookup.
                Long initiatorId = (Long)row.get("initiatorId");
                handledTask.put("initiatorId", initiatorId);

                // One user-info lookup runs for every row on the page.
                Map<String, Object> map = ProcessAssistantUtil.queryUserInfo(initiatorId);
                handledTask.put("userImgUrl", map.get("imgUrl"));
                handledTask.put("openId", map.get("openId"));

                handledTask.put("endTime", row.get("endTime"));
                // The current subject from the comment record wins when it is non-blank; otherwise
                // the task's own subject is used.
                if (StringUtils.isNotBlank(row.get(CURRENTSUBJECT))) {
                    handledTask.put("subject", row.get(CURRENTSUBJECT));
                } else {
                    handledTask.put("subject", row.get(SUBJECT));
                }
                handledTask.put("formId", row.get("processingMobilePage"));
                // The status text comes from the handle state but is replaced with a fixed
                // "handled" label for coordinate records.
                handledTask.put("text", TaskHelper.getHandledStatusDesc(row.getString("handlestate")));
                handledTask.put("activityname", row.get(PRESENTASSIGNEE));
                if ("coordinate".equals(row.getString("type"))) {
                    handledTask.put("text", ResManager.loadKDString("已处理", "ProcessAssistantGetHandledTasksCmd_1",
                        "bos-wf-engine", new Object[0]));
                }
                handledTaskList.add(handledTask);
            }
        }
        return handledTaskList;

    }
    
    /**
     * Same paging and mapping as execute, but every column comes from t_wf_hicomment (alias a) and
     * its localized table (alias b). Parameters are then only language, user and display flag,
     * plus an optional LIKE pattern.
     */
    private List<Map<String, Object>> getHandledTasksBySingleRelationQuery(CommandContext commandContext) {
        String lang = RequestContext.get().getLang().toString();//当前用户语言
        String masterTableAlias = "a";
        String multiLangTableAlias = "b";

        String billNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment", masterTableAlias, multiLangTableAlias,
            "fentityname", BILLNAME, "entityname");
        String startNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment", masterTableAlias, multiLangTableAlias,
            "FSTARTNAME", INITIATOR, "startname");
        // This fragment reads fcurrentsubject under the alias subject, so the subject and
        // currentsubject outputs come from the same column.
        String subjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment", masterTableAlias, multiLangTableAlias,
            "fcurrentsubject", SUBJECT, CURRENTSUBJECT);

        String presentAssigneeSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment", masterTableAlias,
            multiLangTableAlias, "fpresentassignee", PRESENTASSIGNEE, PRESENTASSIGNEE);
        String currentSubjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment", masterTableAlias, multiLangTableAlias,
           "fcurrentsubject", CURRENTSUBJECT, CURRENTSUBJECT);

        List<Map<String, Object>> handledTaskList = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        // Rows are kept only for the listed comment types and execution types, and only when
        // displayed and not marked 'pc'.
        String sql = sb.append("SELECT top ").append(start + limit - 1).append(" a.ftaskid taskId,a.FBUSINESSKEY billId,a.FSTARTERID initiatorId,a.fhandlestate handlestate,")
            .append("a.FPROCESSINGMOBILEPAGE processingMobilePage,a.ftype type,a.FTIME endTime,")
            .append(billNameSQL).append(",").append(startNameSQL).append(",").append(subjectSQL).append(",")
            .append(presentAssigneeSQL).append(",").append(currentSubjectSQL).append(" FROM t_wf_hicomment a")
            .append(" LEFT JOIN t_wf_hicomment_l b on a.fid = b.fid and b.FLOCALEID = ?")
            .append(" where a.FUSERID =? ")
            .append("and a.ftype in ('message','comment','coordinate', 'converted', 'event') ")
            .append("and a.fexecutiontype in ('byHand','byExpireAuto','skip','jump','enterBoundary','frozen','abandon','cancel','addSignBefore','compensation') ")
            .append("and a.FISDISPLAY = ? AND a.fendtype != 'pc'").toString();


        sql = ProcessAssistantUtil.sqlAddEntityNumberFilter(sql, entityFilter);
        sql = ProcessAssistantUtil.sqlAddfilterCustome(sql, timeFilter, beginDate, endDate);
        Object[] params;
        if (WfUtils.isNotEmpty(starterOrSubjectFilter)) {
            sql = sql + " and (b.fcurrentsubject like ?)";
            // Parameter order matches the placeholders: b locale, a user, display flag "1", then
            // the LIKE pattern.
            params = new Object[] {lang, userId, "1", "%" + starterOrSubjectFilter + "%"};
        } else {
            params = new Object[] {lang, userId, "1"};
        }
        sql = sql + " order by a.FTIME desc ";

        try (DataSet ds = DB.queryDataSet("ProcessAssistant.wf_hitask.queryGridData", DBRoute.workflow, sql, params)) {
            DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(ds, start - 1, limit);
            Iterator<DynamicObject> iter = ret.iterator();
            while (iter.hasNext()) {
                DynamicObject row = iter.next();
                Map<String, Object> handledTask = new HashMap<>();
                handledTask.put("taskId", row.get("taskId"));
                handledTask.put(BILLNAME, row.get(BILLNAME));
                handledTask.put("billId", row.get("billId"));
                handledTask.put(INITIATOR, row.get(INITIATOR));
                Long initiatorId = (Long)row.get("initiatorId");
                handledTask.put("initiatorId", initiatorId);
                Map<String, Object> map = ProcessAssistantUtil.queryUserInfo(initiatorId);
                handledTask.put("userImgUrl", map.get("imgUrl"));
                handledTask.put("openId", map.get("openId"));

                handledTask.put("endTime", row.get("endTime"));
                // No fallback is needed here, because the subject column is already read from the
                // current subject.
                handledTask.put(SUBJECT, row.get(SUBJECT));
                handledTask.put("formId", row.get("processingMobilePage"));
                handledTask.put("text", TaskHelper.getHandledStatusDesc(row.getString("handlestate")));
                handledTask.put("activityname", row.get(PRESENTASSIGNEE));
                if ("coordinate".equals(row.getString("type"))) {
                    handledTask.put("text", ResManager.loadKDString("已处理", "ProcessAssistantGetHandledTasksCmd_1",
                        "bos-wf-engine", new Object[0]));
                }
                handledTaskList.add(handledTask);
            }
        }
        return handledTaskList;
    }

}
