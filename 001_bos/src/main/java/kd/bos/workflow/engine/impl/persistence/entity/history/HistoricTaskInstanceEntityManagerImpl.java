/*
 * Stores and reads historic workflow task records (entity wf_hitaskinst) on top of the inherited
 * entity-manager lookups, and serves the task center's paged lists and totals of finished work.
 * The delete methods cascade: a process instance's tasks are removed one by one, each after its
 * sub-tasks, variables, comments, attachments and identity links. The list and count queries build
 * SQL by hand, and their bound parameters must follow the order of the ? marks in the text, with
 * the caller's filterSql and paramsList always coming last. When two configuration switches are
 * both on, the queries hand off to private variants that read t_wf_hicomment and its language
 * table instead of joining t_wf_hitaskinst. List queries fetch the top start + limit rows and hand
 * start and limit to the ORM conversion. They then rewrite display fields such as formatted names,
 * subjects and links.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.history.HistoricTaskInstance;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.history.HistoryLevel;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.feature.taskfield.util.TaskExtendFieldUtil;

/**
 * Combines the inherited generic lookups (findById, findByQueryBuilder, findByQueryFilters,
 * findOneByCondition) with raw SQL run through DB.queryDataSet on the WfUtils.WFS route. The
 * raw-SQL methods take the current request language and a user, folder or filter as input. They
 * return DynamicObjectCollection rows whose property names are the SQL column aliases, for example
 * id, subject and createdate.
 */
public class HistoricTaskInstanceEntityManagerImpl extends AbstractEntityManager<HistoricTaskInstanceEntity>
        implements HistoricTaskInstanceEntityManager {

    /**
     * The history, variable, comment, attachment and identity-link managers used by delete are
     * reached through helpers inherited from the base class, which holds this configuration.
     */
    public HistoricTaskInstanceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    /**
     * Tells the base manager which implementation class represents a wf_hitaskinst row, so its
     * generic finders return HistoricTaskInstanceEntityImpl objects.
     */
    @Override
    public Class<? extends HistoricTaskInstanceEntity> getManagedEntityClass() {
        return HistoricTaskInstanceEntityImpl.class;

    }

    /**
     * Builds the column list used by the condition-based finders below. The fixed part ends with a
     * comma, and the extension business fields of this entity number are appended directly after
     * it, so whatever TaskExtendFieldUtil returns becomes the tail of the list.
     */
    @Override
    public String getSelectFields() {
        String extBusinessFieldBy = TaskExtendFieldUtil.getExtBusinessFieldByEntityNumber(getEntityName());
        return "id,processInstanceId,processDefinitionId,endTime,billNo,durationInMillis,deleteReason,executionId,name,parentTaskId,description,owner,assignee,taskDefinitionKey,formKey,priority,dueDate,claimTime,category,display,starterId,startName,senderId,senderName,entityName,subject,"
                + "assigneeId,ownerId,executionType,entityNumber,businessKey,yzjgroupid,"
                + "processingPage,processingMobilePage,handleState,delegationState,"
                + "mobileFormKey,createDate,modifyDate,subactivityname,endtype,source,participantName,validateoperation,"
                + "groupnumber,realDurationInMillis,batchOp,billtype,biztraceno,orgunitid,orgviewid,sendernameformat,startnameformat,presentassignee,processtype,"
                + "control,biz_date,biz_number,bizformat,biz_str1,biz_str2," + extBusinessFieldBy;
    }

    /**
     * Wraps the running task and its execution in a new history entity; what the record takes from
     * each of them is decided by that constructor.
     */
    @Override
    public HistoricTaskInstanceEntity create(TaskEntity task, ExecutionEntity execution) {
        return new HistoricTaskInstanceEntityImpl(task, execution);
    }

    /**
     * Removes a process instance's historic tasks only when history is kept at AUDIT level or
     * higher; below that level the call does nothing.
     */
    @Override
    public void deleteHistoricTaskInstancesByProcessInstanceId(Long processInstanceId) {
        if (getHistoryManager().isHistoryLevelAtLeast(HistoryLevel.AUDIT)) {
            EntityQueryBuilder eb = createQueryBuilder().addFilter("processInstanceId", processInstanceId);
            // Loads every historic task of the instance. Each one then goes through the cascading
            // delete(Long), which also clears that task's sub-tasks and dependent records.
            List<HistoricTaskInstanceEntity> taskInstances = findByQueryBuilder(eb);
            for (HistoricTaskInstanceEntity historicTaskInstanceEntity : taskInstances) {
                delete(historicTaskInstanceEntity.getId());

            }
        }
    }

    /**
     * Deletes one historic task together with its dependent data, but only while history is
     * enabled. An id that no longer resolves returns null and is skipped, so asking for a task
     * already removed as someone's sub-task does no harm.
     */
    @Override
    public void delete(Long id) {
        if (getHistoryManager().isHistoryEnabled()) {
            HistoricTaskInstanceEntity historicTaskInstance = findById(id);
            if (historicTaskInstance != null) {
                // Sub-tasks are found by parentTaskId and deleted recursively before the parent,
                // so the deepest rows go first. Example: task 1 has sub-task 2, which has sub-task
                // 3; entity rows are removed in the order 3, 2, 1.
                EntityQueryBuilder eb = createQueryBuilder().addFilter("parentTaskId", historicTaskInstance.getId());
                List<HistoricTaskInstanceEntity> subTasks = findByQueryBuilder(eb);
                for (HistoricTaskInstance subTask : subTasks) {
                    delete(subTask.getId());
                }
                // Variables, comments, attachments and identity links keyed by this task id are
                // cleared before the task row itself is deleted by the inherited delete(entity)
                // call below.
                getHistoricVariableInstanceEntityManager().deleteHistoricVariableInstancesByTaskId(id);
                getCommentEntityManager().deleteCommentsByTaskId(id);
                getHistoricAttachmentEntityManager().deleteAttachmentsByTaskId(id);
                getHistoricIdentityLinkEntityManager().deleteHistoricIdentityLinksByTaskId(id);
                delete(historicTaskInstance);
            }
        }
    }

    /**
     * Finds a single history row for one activity key within one process instance. No sort order
     * is passed, so when the activity ran several times, which of its rows comes back is left to
     * the query.
     */
    @Override
    public HistoricTaskInstanceEntity findHistoricTaskByTaskDefKey(String taskDefKey, Long processInstanceId) {
        QFilter q1 = new QFilter("taskDefinitionKey", "=", taskDefKey);
        QFilter q2 = new QFilter("processInstanceId", "=", processInstanceId);
        // The process-instance filter is listed before the activity-key filter. AND-ed conditions
        // give the same rows in either order.
        QFilter[] qFilters = {q2, q1};
        return findOneByCondition(qFilters, this.getSelectFields(), null);
    }

    /**
     * Like the single-row lookup, but also narrowed to a business key. It returns every matching
     * run of the activity, newest createdate first, so element 0 is the latest.
     */
    @Override
    public List<HistoricTaskInstanceEntity> findHistoricTasksByTaskDefKey(String taskDefKey, Long processInstanceId, String businesskey) {
        QFilter q1 = new QFilter("taskDefinitionKey", "=", taskDefKey);
        QFilter q2 = new QFilter("processInstanceId", "=", processInstanceId);
        QFilter q3 = new QFilter("businessKey", "=", businesskey);
        QFilter[] qFilters = {q2, q3, q1};
        return findByQueryFilters(qFilters, this.getSelectFields(), "createdate desc");
    }

    /**
     * Entity number of this manager. getSelectFields and the extended-field helpers use it, and so
     * does the base class for its generic queries.
     */
    @Override
    public String getEntityName() {
        return "wf_hitaskinst";
    }

    /**
     * Overload that fixes showType to "pc". With showType "pc", the 9-argument method leaves out
     * rows whose end type is 'mobile'.
     */
    @Override
    public DynamicObjectCollection getHandledTasksByAssigneeid(String uid, String billType, String entityNumber,
                                                               int start, int limit,
                                                               String filterSql, List<Object> paramsList,
                                                               String orderBy) {
        return getHandledTasksByAssigneeid(uid, billType, entityNumber, start, limit, filterSql,
                "pc", paramsList, orderBy);
    }

    /**
     * Lists tasks the user has already handled, as one row per history comment the user wrote that
     * is not a suggestion, newest comment time first. When both switches are on, the work goes to
     * the comment-only variant and nothing below runs.
     */
    @Override
    public DynamicObjectCollection getHandledTasksByAssigneeid(String uid, String billType, String entityNumber,
                                                               int start, int limit,
                                                               String filterSql, String showType, List<Object> paramsList,
                                                               String orderBy) {
        if (WfConfigurationUtil.isHiTaskSingleTableQuery() && WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete()) {
            return getHandledTasksByAssigneeidAndSingleRelationQuery(uid, billType, entityNumber, start, limit,
                    filterSql, showType, paramsList, orderBy);
        }

        // The request language string is bound twice, once for the comment language join and once
        // for the task language join.
        String lang = RequestContext.get().getLang().toString();
        String endType = "";
        // showType picks which end type to hide. "mobile" hides rows whose fendtype is 'pc', and
        // "pc" hides 'mobile'. Any other value, null included, leaves endType empty, and then no
        // end-type clause is added at all.
        if ("mobile".equals(showType)) {
            endType = "pc";
        } else if ("pc".equals(showType)) {
            endType = "mobile";
        }
        boolean flag = WfUtils.isEmpty(entityNumber); // entityNumber是否为空
        // Aliases used in the SQL: a is t_wf_hitaskinst, b its language table, d t_wf_hicomment
        // and e the hicomment language table. Each getGeneralLangSQL call yields a select-list
        // fragment built from these aliases and is spliced between commas.
        String masterTableAlias = "a";
        String multiLangTableAlias = "b";
        String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hitaskinst", masterTableAlias,
                multiLangTableAlias,
                "fentityname", "entityname", "entityname");
        String startNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hitaskinst", masterTableAlias,
                multiLangTableAlias,
                "FSTARTNAME", "startname", "startname");
        String subjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hitaskinst", masterTableAlias,
                multiLangTableAlias,
                "FSUBJECT", "subject", "subject");
        String nameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hitaskinst", masterTableAlias,
                multiLangTableAlias,
                "FNAME", "name", "name");
        String senderNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hitaskinst", masterTableAlias,
                multiLangTableAlias,
                "fsendername", "sendername", "sendername");
        // The two format fragments are built for entity wf_task but with aliases a and b. They
        // therefore resolve against the joined hitaskinst tables in this query.
        String senderNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias,
                "fsendernameformat", "sendernameformat", "sendernameformat");
        String startNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias,
                "fstartnameformat", "startnameformat", "startnameformat");
        String presentAssigneeSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hitaskinst", masterTableAlias,
                multiLangTableAlias,
                "fpresentassignee", "presentassignee", "presentassignee");
        // The current subject comes from the comment side (aliases d and e). Later it overrides
        // the task subject for rows where it is filled.
        String currentSubjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment", "d",
                "e",
                "fcurrentsubject", "currentsubject", "currentsubject");
        // The returned JSON carries taskBusinessFieldStr, which holds extra select columns for the
        // extended business fields, and fieldRelateFormatField, a map from a source column to the
        // property that gets a copy of its value.
        JSONObject json = TaskExtendFieldUtil.getTaskBusinessSelectFields(getEntityName(), masterTableAlias);
        // taskBusinessFieldStr is concatenated straight before a.fextendformat with no separator,
        // so it must be empty or end in a comma. TOP start + limit caps the rows read; for
        // example, start 40 and limit 20 read at most 60. The language and user conditions sit in
        // the LEFT JOIN ... ON clause and are repeated in WHERE. The caller's orderBy, when given,
        // sorts first, with d.FTIME desc as the tie-break.
        String sql = "SELECT top " + (start + limit) + " a.FID id," + "a.fbillno billno,"
                + entityNameSQL + "," + senderNameFormatSQL + "," + startNameFormatSQL + ","
                + startNameSQL + "," + "a.FSTARTERID initiatorId," + subjectSQL + ","
                + "a.fprocessingmobilepage processingmobilepage," + "a.FPROCESSINGPAGE processingpage," + "a.FBUSINESSKEY businesskey,"
                + "a.FBUSINESSKEY url," + "a.FHANDLESTATE handlestate," + "a.FCATEGORY category," + nameSQL + ","
                + senderNameSQL + "," + "a.FCREATEDATE createdate," + "a.FBUSINESSKEY userImgUrl,"
                + "a.FBUSINESSKEY openId," + "d.ftype d_type," + "d.FTIME ENDTIME, " + presentAssigneeSQL + ","
                + currentSubjectSQL + "," + json.getString("taskBusinessFieldStr")
                + "a.fextendformat bizformat, a.fendtime " + " FROM "
                + "t_wf_hicomment d LEFT JOIN t_wf_hicomment_l e on d.fid = e.fid and e.flocaleid = ? " +
                "and d.FUSERID = ? and d.ftype != 'suggestion' INNER JOIN t_wf_hitaskinst a ON a.fid = d.FTASKID " +
                "INNER JOIN t_wf_hitaskinst_l b ON a.FID = b.FID AND b.FLOCALEID = ? " + "where "
                + "d.FUSERID = ? and d.ftype != 'suggestion' and a.FEXECUTIONTYPE != ? and a.FISDISPLAY = '1'"
                + (WfUtils.isEmpty(endType) ? "" : " AND a.fendtype != '" + endType + "' ")
                + (WfUtils.isEmpty(billType) ? "" : " AND a.fbilltype = ? ")
                + (flag ? "" : "and a.fentitynumber=? ")
                + (WfUtils.isNotEmpty(filterSql) ? " " + filterSql : " ") + " order by "
                + (WfUtils.isEmpty(orderBy) ? "" : orderBy + ",") + " d.FTIME desc";

        // Order matches the ? marks: comment language, user, task language, user again, the
        // excluded execution type "byAuto", then bill type and entity number only when present,
        // then the caller's values.
        List<Object> params = new ArrayList<Object>();
        // uid must be a decimal number. Long.valueOf throws NumberFormatException otherwise,
        // before any SQL runs.
        params.addAll(Arrays.asList(new Object[]{lang, Long.valueOf(uid), lang, Long.valueOf(uid), "byAuto"}));
        if (WfUtils.isNotEmpty(billType)) {
            params.add(billType);
        }
        if (!flag) {
            params.add(entityNumber);
        }
        // paramsList is added even when filterSql is empty. It must therefore be non-null, and it
        // must be empty whenever the filter adds no ? marks, or the bind count no longer matches.
        params.addAll(paramsList);

        // try-with-resources closes the DataSet on every exit, including exceptions thrown while
        // rows are post-processed.
        try (DataSet ds = DB.queryDataSet("WfTaskCenter.wf_task.queryGridData", WfUtils.WFS, sql,
                params.toArray())) {
            DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(ds,
                    Integer.valueOf(start), Integer.valueOf(limit));
            List<Long> coordinateTaskIds = new ArrayList<Long>();
            // The display switch is read once per call, so every row of one page is formatted the
            // same way.
            boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
            for (DynamicObject d : ret) {
                // With the display setting on, a non-empty formatted starter name or sender name
                // replaces the plain one. The captions and link built next then use the replaced
                // value.
                if (isDisplaySetting && WfUtils.isNotEmpty(d.getString("startnameformat"))) {
                    d.set("startname", d.get("startnameformat"));
                }
                if (isDisplaySetting && WfUtils.isNotEmpty(d.getString("sendernameformat"))) {
                    d.set("sendername", d.get("sendernameformat"));
                }
                String category = d.getString("category");
                // The PC caption is built from the starter name and the entity name. The mobile
                // caption uses the entity name only.
                String pCaption = MessageServiceUtil.getPCCaption(d.getString("startname"),
                        d.getString("entityname"));
                String mCaption = MessageServiceUtil.getMBCaption(d.getString("entityname"));
                // The link is built with state "handled". The user-task flag passed in is true
                // only when category is non-empty and BpmnModelUtil classes it as a user task
                // alone. The result overwrites the url column, which the SQL filled from
                // FBUSINESSKEY only as a placeholder.
                String url = MessageServiceUtil.buildWebPageForTaskUrl(d.getString("processingpage"), d.getString("processingmobilepage"),
                        d.getLong("id"), "handled", d.getString("businesskey"),
                        (WfUtils.isNotEmpty(category) && BpmnModelUtil.instanceofUserTaskOnly(category)), pCaption,
                        mCaption);
                d.set("url", url);
                // A non-empty current subject recorded on the comment replaces the task's subject.
                if (WfUtils.isNotEmpty(d.getString("currentsubject"))) {
                    d.set("subject", d.getString("currentsubject"));
                }
                // A coordination comment marks the row as handled and remembers its task id. After
                // the loop, its createdate is swapped for the user's coordination participant
                // time.
                if ("coordinate".equals(d.getString("d_type"))) {
                    d.set("HANDLESTATE", "handled");
                    coordinateTaskIds.add(d.getLong("id"));
                }
                // For each entry of fieldRelateFormatField, the value of the column named by the
                // key is copied into the property named by the value. This runs before formatting,
                // so the formatter sees the copies.
                if (!(json.getJSONObject("fieldRelateFormatField")).isEmpty()) {
                    for (Map.Entry<String, Object> property : json.getJSONObject("fieldRelateFormatField").entrySet()) {
                        d.set((String) property.getValue(), d.get(property.getKey()));
                    }
                }
                // Extended-field formatting runs only for rows whose bizformat (a.fextendformat)
                // is not blank.
                if (StringUtils.isNotBlank(d.getString("bizformat"))) {
                    TaskExtendFieldUtil.formatTaskBusinessFieldVlue(d, json.getJSONObject("fieldRelateFormatField"));
                }
            }
            // One batch load of the user's coordinate participant records for all coordination
            // rows on the page, rather than one query per row.
            if (CollectionUtils.isNotEmpty(coordinateTaskIds)) {
                QFilter q1 = new QFilter("type", "=", "coordinate");
                QFilter q2 = new QFilter("taskid", "in", coordinateTaskIds);
                QFilter q3 = new QFilter("userid", "=", Long.valueOf(uid));
                DynamicObject[] hiparticipants = BusinessDataServiceHelper.load("wf_hiparticipant",
                        "id,taskid,createdate", new QFilter[]{q1, q2, q3});
                if (hiparticipants != null && hiparticipants.length > 0) {
                    // Keyed by task id as a string so it matches d.getString("id"). When one task
                    // has several records, the one loaded last wins.
                    Map<String, DynamicObject> coordinateTaskInfos = new HashMap<>(hiparticipants.length);
                    for (DynamicObject hiparticipant : hiparticipants) {
                        coordinateTaskInfos.put(hiparticipant.getString("taskid"), hiparticipant);
                    }
                    // Rows without a matching participant record keep the createdate read from the
                    // task.
                    for (DynamicObject d : ret) {
                        if (coordinateTaskInfos.get(d.getString("id")) != null) {
                            d.set("createdate", coordinateTaskInfos.get(d.getString("id")).get("createdate"));
                        }
                    }
                }
            }
            return ret;
        }
    }

    /**
     * Counts the comments behind getHandledTasksByAssigneeid, with the same switch-over to the
     * comment-only count. Here 'mobile' end types are always excluded, whatever showType the list
     * used.
     */
    @Override
    public long getHandledTasksCountByAssigneeid(String uid, String billType, String entityNumber,
                                                 String filterSql, List<Object> paramsList) {
        if (WfConfigurationUtil.isHiTaskSingleTableQuery() && WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete()) {
            return getHandledTasksCountByAssigneeidAndSingleRelationQuery(uid, billType, entityNumber, filterSql, paramsList);
        }

        String lang = RequestContext.get().getLang().toString();

        StringBuilder sql = new StringBuilder();
        // The entity-number clause comes before the bill-type clause. The parameter code below
        // adds values in that same order.
        sql.append("select count(1) count from t_wf_hicomment d ");
        sql.append("INNER JOIN t_wf_hitaskinst a ON a.fid = d.FTASKID and d.fuserid=? and d.ftype != 'suggestion' ");
        sql.append("INNER JOIN t_wf_hitaskinst_l b ON a.FID = b.FID and b.flocaleid = ? ");
        sql.append("where d.fuserid=? and d.ftype != 'suggestion' ");
        sql.append("and a.fexecutiontype != ? and a.fisdisplay = '1' and a.fendtype != 'mobile' ");
        sql.append(WfUtils.isEmpty(entityNumber) ? " " : "and a.fentitynumber=? ");
        sql.append(WfUtils.isEmpty(billType) ? " " : "and a.fbilltype=? ");
        // filterSql is appended as given, after the single space left by the previous clause, and
        // its ? marks must come last.
        sql.append(WfUtils.isEmpty(filterSql) ? "" : filterSql);

        List<Object> params = new ArrayList<Object>();
        if (WfUtils.isEmpty(entityNumber)) {
            // Bound values: user, language, user, "byAuto", then the entity number only when it
            // was present. Bill type and the caller's values follow.
            params.addAll(Arrays.asList(new Object[]{Long.valueOf(uid), lang, Long.valueOf(uid), "byAuto"}));
        } else {
            params.addAll(Arrays.asList(
                    new Object[]{Long.valueOf(uid), lang, Long.valueOf(uid), "byAuto", entityNumber}));
        }
        if (WfUtils.isNotEmpty(billType)) {
            params.add(billType);
        }
        // paramsList is appended unconditionally, so it must be non-null and must hold exactly the
        // values for filterSql's ? marks.
        params.addAll(paramsList);

        long count = 0;
        // count(1) yields one row. If no row is read, the method returns 0.
        try (DataSet ds = DB.queryDataSet("WFTASK.hitasksCount", WfUtils.WFS, sql.toString(), params.toArray())) {
            Iterator<Row> iter = ds.iterator();
            if (iter.hasNext()) {
                Row row = iter.next();
                count = row.getLong("count");
            }
        }
        return count;
    }

    /**
     * Lists finished tasks filed under one custom folder (rule) id, with the same switch-over to
     * the comment-only variant. Any failure while querying or converting is logged at info level
     * and the method returns null instead of throwing.
     */
    @Override
    public DynamicObjectCollection getHandledTaskByFolderId(long folderId, int start, int limit,
                                                            String filterSql, List<Object> paramsList, String orderBy) {
        if (WfConfigurationUtil.isHiTaskSingleTableQuery() && WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete()) {
            return getHandledTaskByFolderIdAndSingleRelationQuery(folderId, start, limit, filterSql, paramsList, orderBy);
        }

        String lang = RequestContext.get().getLang().toString();
        String masterTableAlias = "a";
        String multiLangTableAlias = "b";
        // c is t_wf_rtrelation, which links folder rules to tasks, and e is its language table. a
        // and b are again the historic task and its language table.
        String participantTableAlias = "c";
        String participantMultiLangTableAlias = "e";
        String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hitaskinst", masterTableAlias,
                multiLangTableAlias,
                "fentityname", "entityname", "entityname");
        String startNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hitaskinst", masterTableAlias,
                multiLangTableAlias,
                "FSTARTNAME", "startname", "startname");
        String subjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hitaskinst", masterTableAlias,
                multiLangTableAlias,
                "FSUBJECT", "SUBJECT", "subject");
        String nameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hitaskinst", masterTableAlias,
                multiLangTableAlias,
                "FNAME", "NAME", "name");
        String senderNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hitaskinst", masterTableAlias,
                multiLangTableAlias,
                "fsendername", "sendername", "sendername");
        String senderNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias,
                "fsendernameformat", "sendernameformat", "sendernameformat");
        String startNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias,
                "fstartnameformat", "startnameformat", "startnameformat");
        String presentAssigneeSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hitaskinst", masterTableAlias,
                multiLangTableAlias,
                "fpresentassignee", "presentassignee", "presentassignee");
        // The current subject comes from the folder relation record, so a subject stored per
        // folder entry overrides the task subject.
        String currentSubjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_ruletaskrelation", participantTableAlias,
                participantMultiLangTableAlias,
                "fcurrentsubject", "currentsubject", "currentsubject");

        List<Object> params = new ArrayList<Object>();
        StringBuilder sql = new StringBuilder();
        sql.append("select top ").append(start + limit).append(" ");

        sql.append("a.fid id, a.fbillno billno, ").append(entityNameSQL).append(", ")
                .append(startNameSQL).append(", ").append(subjectSQL).append(", ").append(nameSQL).append(", ");
        sql.append("a.fhandlestate handlestate, ").append(senderNameSQL).append(", ")
                .append(senderNameFormatSQL).append(", ").append(startNameFormatSQL).append(", ");
        sql.append("a.fcreatedate createdate, ").append(presentAssigneeSQL).append(", ")
                .append(currentSubjectSQL).append(", ");
        sql.append("a.fendtime endtime ");

        sql.append("from t_wf_rtrelation c ");
        // The folder id appears in the LEFT JOIN condition and again in WHERE. Each placeholder
        // pair is bound right after its clause is appended, so the list reads language, folder,
        // language, folder.
        sql.append("left join t_wf_rtrelation_l e on c.fid = e.fid and e.flocaleid = ? and c.fruleid = ? ");
        params.addAll(Arrays.asList(new Object[]{lang, Long.valueOf(folderId)}));
        sql.append("inner join t_wf_hitaskinst a on c.ftaskid = a.fid ");
        sql.append("inner join t_wf_hitaskinst_l b on b.fid = a.fid and b.flocaleid = ? ");
        sql.append("where c.fruleid = ? ");
        params.add(lang);
        params.add(folderId);
        // Only assigned (fassigneeid > 0), finished (fendtime set) tasks that were not skipped or
        // auto-run are listed, and 'mobile' end types are hidden.
        sql.append("and a.fendtype != 'mobile' and a.fassigneeid > 0 ");
        sql.append("and a.fendtime is not null ");
        sql.append("and a.fexecutiontype not in ('skip', 'byAuto') ");

        // Unlike the handled-tasks list, paramsList is bound only when filterSql is non-empty.
        // With no filter, any values in it are ignored.
        if (WfUtils.isNotEmpty(filterSql)) {
            sql.append(filterSql);
            params.addAll(paramsList);
        }
        // A caller orderBy replaces the default a.fid desc entirely rather than adding to it.
        // Either way the statement ends with a semicolon.
        if (WfUtils.isNotEmpty(orderBy)) {
            sql.append(" order by ").append(orderBy).append(";");
        } else {
            sql.append(" order by ").append("a.fid desc;");
        }

        try (DataSet ds = DB.queryDataSet("WfTaskCenterCustom.queryGridData", WfUtils.WFS, sql.toString(),
                params.toArray())) {
            DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(ds,
                    Integer.valueOf(start), Integer.valueOf(limit));
            boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
            for (DynamicObject dynamicObject : ret) {
                // A row is updated only when it is non-null. The formatted names apply only with
                // the display setting on, while the subject override applies regardless.
                if (dynamicObject != null && isDisplaySetting && WfUtils.isNotEmpty(dynamicObject.getString("startnameformat"))) {
                    dynamicObject.set("startname", dynamicObject.getString("startnameformat"));
                }
                if (dynamicObject != null && isDisplaySetting && WfUtils.isNotEmpty(dynamicObject.getString("sendernameformat"))) {
                    dynamicObject.set("sendername", dynamicObject.getString("sendernameformat"));
                }
                if (dynamicObject != null && WfUtils.isNotEmpty(dynamicObject.getString("currentsubject"))) {
                    dynamicObject.set("subject", dynamicObject.getString("currentsubject"));
                }
            }
            return ret;
        } catch (Exception e) {
            logger.info(String.format("getHandledTaskByFolderId has error: %s", WfUtils.getExceptionStacktrace(e)));
        }
        return null;
    }

    /**
     * Counts the rows of one folder, with the same switch-over. The folder id is bound in the join
     * and in WHERE, and the language once between them. An error is logged and leaves the count at
     * 0.
     */
    @Override
    public long getHandledTaskCountByFolderId(long folderId, String filterSql, List<Object> paramsList) {
        if (WfConfigurationUtil.isHiTaskSingleTableQuery() && WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete()) {
            return getHandledTaskCountByFolderIdAndSingleRelationQuery(folderId, filterSql, paramsList);
        }

        String lang = RequestContext.get().getLang().toString();
        List<Object> params = new ArrayList<Object>();
        StringBuilder sql = new StringBuilder();
        sql.append("select count(1) count ");
        sql.append("from t_wf_rtrelation c ");
        sql.append("inner join t_wf_hitaskinst a on c.ftaskid = a.fid and c.fruleid = ? ");
        sql.append("inner join t_wf_hitaskinst_l b on a.fid = b.fid and b.flocaleid = ? ");
        sql.append("where c.fruleid = ? ");
        params.addAll(Arrays.asList(new Object[]{folderId, lang, folderId}));
        sql.append("and a.fendtype != 'mobile' ");
        sql.append("and a.fendtime is not null ");

        if (WfUtils.isNotEmpty(filterSql)) {
            sql.append(filterSql);
            params.addAll(paramsList);
        }
        long count = 0;
        try (DataSet ds = DB.queryDataSet("WfTaskCenterCustom.queryGridData", WfUtils.WFS, sql.toString(),
                params.toArray())) {
            Iterator<Row> iter = ds.iterator();
            if (iter.hasNext()) {
                Row row = iter.next();
                count = row.getLong("count");
            }
        } catch (Exception e) {
            logger.info(String.format("getHandledTaskCountByFolderId has error: %s", WfUtils.getExceptionStacktrace(e)));
        }
        return count;
    }

    /**
     * Lists finished, hand-executed tasks that the user transferred to someone else, taken from
     * non-admin transfer records in t_wf_taskhandlelog. The result is reduced to one row per task
     * before it is returned.
     */
    @Override
    public DynamicObjectCollection getTransferHandledTask(String uid, int start, int limit,
                                                          String filterSql, List<Object> paramsList,
                                                          String orderBy) {
        if (WfConfigurationUtil.isHiTaskSingleTableQuery() && WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete()) {
            return getTransferHandledTasksBySingleRelationQuery(uid, start, limit, filterSql, paramsList, orderBy);
        }
        String lang = RequestContext.get().getLang().toString();
        String masterTableAlias = "a";
        String multiLangTableAlias = "b";
        String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hitaskinst", masterTableAlias,
                multiLangTableAlias,
                "fentityname", "entityname", "entityname");
        String startNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hitaskinst", masterTableAlias,
                multiLangTableAlias,
                "FSTARTNAME", "startname", "startname");
        String subjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hitaskinst", masterTableAlias,
                multiLangTableAlias,
                "FSUBJECT", "SUBJECT", "subject");
        String nameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hitaskinst", masterTableAlias,
                multiLangTableAlias,
                "FNAME", "NAME", "name");
        // The sendername column is filled from the task's fassignee field. In this list it
        // therefore shows who holds the task rather than who sent it.
        String senderNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hitaskinst", masterTableAlias,
                multiLangTableAlias,
                "fassignee", "sendername", "assignee");
        String startNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias,
                "fstartnameformat", "startnameformat", "startnameformat");
        String presentAssigneeSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hitaskinst", masterTableAlias,
                multiLangTableAlias,
                "fpresentassignee", "presentassignee", "presentassignee");
        // The current subject is read from the transfer log record (aliases c and e), not from the
        // task.
        String currentSubjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_taskhandlelog", "c",
                "e",
                "fcurrentsubject", "currentsubject", "currentsubject");

        List<Object> params = new ArrayList<Object>();
        // uid is parsed once and bound twice, as the owner in the join and again in WHERE.
        Long userId = Long.parseLong(uid);
        StringBuilder sql = new StringBuilder();

        sql.append("select top ").append(start + limit).append(" ");

        // Here createdate is the task's own creation time (a.fcreatedate), and type is the log
        // record's type.
        sql.append("a.fid id, a.fbillno billno, a.fhandlestate handlestate, a.fendtime endtime, c.ftype type, a.fcreatedate createdate, ");
        sql.append(entityNameSQL).append(", ").append(startNameSQL).append(", ");
        sql.append(startNameFormatSQL).append(", ").append(subjectSQL).append(", ").append(nameSQL).append(", ");
        sql.append(senderNameSQL).append(", ").append(presentAssigneeSQL).append(", ").append(currentSubjectSQL);
        sql.append(" ");

        sql.append("from t_wf_taskhandlelog c ");
        // Because the log's language row is joined with INNER JOIN, a transfer record without a
        // row for the request language does not appear.
        sql.append("inner join t_wf_taskhandlelog_l e on c.fownerid = ? and c.fisadminforward = '0' and c.ftype = 'transfer' and c.fid = e.fid and e.flocaleid = ? ");
        params.addAll(Arrays.asList(new Object[]{userId, lang}));
        sql.append("inner join t_wf_hitaskinst a on c.ftaskid = a.fid ");
        sql.append("inner join t_wf_hitaskinst_l b on a.fid = b.fid and b.flocaleid = ? ");
        sql.append("where c.fownerid = ? and c.fisadminforward = '0' and c.ftype = 'transfer' ");
        params.addAll(Arrays.asList(new Object[]{lang, userId}));
        // Only finished tasks executed by hand are listed, and 'mobile' end types are hidden.
        sql.append("and a.fendtime is not null and a.fexecutiontype = 'byHand' and a.fendtype != 'mobile' ");

        if (WfUtils.isNotEmpty(filterSql)) {
            sql.append(filterSql);
            params.addAll(paramsList);
        }

        // A caller orderBy comes first and a.fid desc breaks ties, so rows of one task sit next to
        // each other unless the caller's order separates them.
        sql.append(" order by ");
        if (WfUtils.isNotEmpty(orderBy)) sql.append(orderBy).append(", ");
        sql.append("a.fid desc;");

        try (DataSet ds = DB.queryDataSet("WfTaskCenterCustom.queryGridData", WfUtils.WFS, sql.toString(),
                params.toArray())) {
            DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(ds, Integer.valueOf(start),
                    Integer.valueOf(limit));
            // A null or empty page is returned as is, skipping the de-duplication.
            if (ret == null || ret.size() == 0) {
                return ret;
            }

            // keep only the latest transfer record per task
            DynamicObjectCollection col = new DynamicObjectCollection();
            // Maps a task id to the position of its kept row in col.
            Map<Long, Object> taskIndexes = new HashMap<Long, Object>();
            boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
            for (int i = 0; i < ret.size(); ++i) {

                DynamicObject dyObject = ret.get(i);
                Long taskId = dyObject.getLong("id");
                Object indexTemp = taskIndexes.get(taskId);
                String startNameFormat = dyObject.getString("startnameformat");

                if (isDisplaySetting && WfUtils.isNotEmpty(startNameFormat)) {
                    dyObject.set("startname", startNameFormat);
                }

                // A second row for a task that was already seen replaces the kept one only when
                // its createdate is strictly later. On equal times, the row seen first stays.
                // Example: task 7 is first seen at time t1 and kept at position 0. A later row for
                // task 7 at t2 > t1 removes position 0 and appends the new row at the end.
                if (indexTemp != null) {
                    Date dateOfCurrent = dyObject.getDate("createdate");
                    Integer index = Integer.valueOf(String.valueOf(taskIndexes.get(taskId)));

                    Date dateInMap = col.get(index).getDate("createdate");
                    if (dateOfCurrent.after(dateInMap)) {
                        col.remove(index.intValue());
                        col.add(dyObject);
                    }
                } else {
                    col.add(dyObject);
                    taskIndexes.put(taskId, col.size() - 1);
                }
                // The current-subject override is applied to every row read, kept or not.
                if (WfUtils.isNotEmpty(dyObject.getString("currentsubject"))) {
                    dyObject.set("subject", dyObject.getString("currentsubject"));
                }
            }
            return col;
        }
    }

    /**
     * Counts transfer records of the user for finished, hand-executed tasks, with the same
     * switch-over to the comment-only count.
     */
    @Override
    public int getTransferHandledTaskCount(String uid, String filterSql, List<Object> paramsList) {
        if (WfConfigurationUtil.isHiTaskSingleTableQuery() && WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete()) {
            return getTransferHandledTasksCountBySingleRelationQuery(uid, filterSql, paramsList);
        }
        StringBuilder sql = new StringBuilder();
        sql.append("select count(1) count ");
        sql.append("from t_wf_taskhandlelog c ");
        sql.append("inner join t_wf_hitaskinst a on c.ftaskid = a.fid ");
        sql.append("left join t_wf_hitaskinst_l b on a.fid = b.fid and b.flocaleid = ? ");
        sql.append("where c.fownerid = ? and c.fisadminforward = '0' and c.ftype = 'transfer' ");
        // No space follows 'mobile', so a non-empty filterSql must begin with whitespace. The
        // count is taken per transfer record, while the list shows one row per task.
        sql.append("and a.fendtime is not null and a.fexecutiontype = 'byHand' and a.fendtype != 'mobile'");

        List<Object> params = new ArrayList<Object>();
        // The language is bound first because the language join's ? appears before the owner's ?
        // in WHERE.
        params.add(RequestContext.get().getLang().toString());
        params.add(Long.valueOf(uid));

        if (WfUtils.isNotEmpty(filterSql)) {
            sql.append(filterSql);
            params.addAll(paramsList);
        }

        int count = 0;

        try (DataSet ds = DB.queryDataSet("wf_toHandle_transfer_count", WfUtils.WFS, sql.toString(),
                params.toArray())) {
            Iterator<Row> iter = ds.iterator();
            if (iter.hasNext()) {
                Row row = iter.next();
                count = row.getInteger("count").intValue();
            }
        }
        return count;
    }

    /**
     * Lists finished tasks handled on the user's behalf by a delegate. It reads participant
     * history rows owned by the user that have a delegate set and an end time.
     */
    @Override
    public DynamicObjectCollection getDelegateHandledTask(String uid, int start, int limit, String filterSql,
                                                          List<Object> paramsList, String orderBy) {
        if (WfConfigurationUtil.isHiTaskSingleTableQuery() && WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete()) {
            return getDelegateHandledTasksBySingleRelationQuery(uid, start, limit, filterSql, paramsList, orderBy);
        }
        // filterSql is used without a null check, so it must not be null on this path. Its
        // a.fcreatedate references are redirected to the participant's c.fcreatedate, because this
        // query's createdate column comes from the participant row.
        if (filterSql.contains("a.fcreatedate")) {
            filterSql = filterSql.replace("a.fcreatedate", "c.fcreatedate");
        }
        List<Object> params = new ArrayList<Object>();
        String lang = RequestContext.get().getLang().toString();
        String masterTableAlias = "a";
        String multiLangTableAlias = "b";
        String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hitaskinst", masterTableAlias,
                multiLangTableAlias,
                "fentityname", "entityname", "entityname");
        String startNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hitaskinst", masterTableAlias,
                multiLangTableAlias,
                "fstartname", "startname", "startname");
        String subjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hitaskinst", masterTableAlias,
                multiLangTableAlias,
                "fsubject", "subject", "subject");
        String nameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hitaskinst", masterTableAlias,
                multiLangTableAlias,
                "fname", "name", "name");
        String senderNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hitaskinst", masterTableAlias,
                multiLangTableAlias,
                "fsendername", "sendername", "sendername");
        // Aliases c and d stand for t_wf_hiparticipant and its language table. The formatted user
        // name read there may later replace the trustee column.
        String userNameFormatSql = WfMultiLangUtils.getGeneralLangSQL("wf_participant", "c",
                "d",
                "fusernameformatter", "usernameformatter", "usernameformatter");
        String startNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias,
                "fstartnameformat", "startnameformat", "startnameformat");
        String senderNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias,
                "fsendernameformat", "sendernameformat", "sendernameformat");
        String presentAssigneeSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hitaskinst", masterTableAlias,
                multiLangTableAlias,
                "fpresentassignee", "presentassignee", "presentassignee");

        StringBuilder sql = new StringBuilder();

        sql.append("select top ").append(start + limit)
                .append(" a.fid id,a.fbillno billno,a.fhandlestate handlestate,");
        sql.append(entityNameSQL).append(",").append(startNameSQL).append(",").append(subjectSQL).append(",")
                .append(nameSQL).append(",");
        // trustee is the participant language row's fusername, and createdate is the participant's
        // creation time.
        sql.append(senderNameSQL).append(",").append(userNameFormatSql).append(",").append(startNameFormatSQL)
                .append(",").append(senderNameFormatSQL).append(",").append(presentAssigneeSQL).append(",")
                .append("a.fendtime endtime,d.fusername trustee,c.fcreatedate createdate ");

        sql.append("from t_wf_hiparticipant c ");
        // Owner and language sit in the INNER JOIN condition and are bound in the order their ?
        // marks appear: language, owner, task language, owner.
        sql.append("inner join t_wf_hiparticipant_l d on d.fid = c.fid and d.flocaleid = ? and c.fownerid = ? ");
        params.add(lang);
        params.add(Long.valueOf(Long.parseLong(uid)));
        sql.append("inner join t_wf_hitaskinst a on a.fid = c.ftaskid ");
        sql.append("inner join t_wf_hitaskinst_l b on a.fid = b.fid and b.flocaleid = ? ");
        params.add(lang);
        sql.append("where c.fownerid = ? and c.ftype = 'participant' and c.fendtime is not null and c.fdelegateid > 0 ");
        params.add(Long.valueOf(Long.parseLong(uid)));
        sql.append("and a.fendtype != 'mobile' and a.fendtime is not null and a.fexecutiontype = 'byHand' ");

        if (!WfUtils.isEmpty(filterSql)) {
            sql.append(filterSql);
            params.addAll(paramsList);
        }

        // With no caller order, the newest finished tasks come first, sorted by the task end time.
        if (!WfUtils.isEmpty(orderBy)) {
            sql.append("order by ").append(orderBy);
        } else {
            sql.append("order by a.fendtime desc");
        }

        try (DataSet ds = DB.queryDataSet(createAlgoKey(), WfUtils.WFS, sql.toString(), params.toArray())) {
            DynamicObjectCollection resultDynamicObjectCollection = ORM.create()
                    .toPlainDynamicObjectCollection(ds, Integer.valueOf(start), Integer.valueOf(limit));
            boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
            for (DynamicObject resultDynamicObject : resultDynamicObjectCollection) {
                if (resultDynamicObject != null && isDisplaySetting && WfUtils.isNotEmpty(resultDynamicObject.getString("startnameformat"))) {
                    resultDynamicObject.set("startname", resultDynamicObject.getString("startnameformat"));
                }
                // With the display setting on, a non-empty formatted trustee or sender name
                // replaces the plain one unless it is the literal string "false". The starter name
                // needs only to be non-empty.
                if (resultDynamicObject != null && isDisplaySetting && WfUtils.isNotEmpty(resultDynamicObject.getString("usernameformatter")) && !"false".equals(resultDynamicObject.getString("usernameformatter"))) {
                    resultDynamicObject.set("trustee", resultDynamicObject.getString("usernameformatter"));
                }
                if (resultDynamicObject != null && isDisplaySetting && WfUtils.isNotEmpty(resultDynamicObject.getString("sendernameformat")) && !"false".equals(resultDynamicObject.getString("sendernameformat"))) {
                    resultDynamicObject.set("sendername", resultDynamicObject.getString("sendernameformat"));
                }
            }
            return resultDynamicObjectCollection;
        }
    }

    /**
     * Counts the rows behind getDelegateHandledTask, with the same switch-over and the same
     * createdate alias rewrite. filterSql must therefore not be null here either.
     */
    @Override
    public int getDelegateHandledTaskCount(String userId, String filterSql, List<Object> paramsList) {
        if (WfConfigurationUtil.isHiTaskSingleTableQuery() && WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete()) {
            return getDelegateHandledTasksDataCountBySingleRelationQuery(userId, filterSql, paramsList);
        }
        if (filterSql.contains("a.fcreatedate")) {
            filterSql = filterSql.replace("a.fcreatedate", "c.fcreatedate");
        }
        String lang = RequestContext.get().getLang().toString();
        List<Object> params = new ArrayList<Object>();
        StringBuilder sql = new StringBuilder();
        sql.append(" select count(1) count from t_wf_hiparticipant c");
        // The owner id is parsed with Long.parseLong before it is written into the SQL, so only a
        // number can end up in the text, and a non-numeric id throws.
        sql.append(" inner join t_wf_hitaskinst a on c.ftaskid = a.fid and c.fownerid = ")
                .append(Long.parseLong(userId));
        // The task language table is joined only when the filter mentions alias b. The language
        // value then becomes the first bound value, because its ? comes before the owner's.
        if (filterSql.contains("b.")) {
            sql.append(" inner join t_wf_hitaskinst_l b on a.fid = b.fid and b.flocaleid = ? ");
            params.add(lang);
        }
        // These conditions require an assignee as well as the participant conditions used by the
        // list query.
        sql.append(" where a.fassigneeid > 0 and a.fendtime is not null and a.fexecutiontype = 'byHand' and a.fendtype != 'mobile'");
        sql.append(" and c.fownerid = ? and c.ftype = 'participant' and c.fendtime is not null and c.fdelegateid > 0 ");
        params.add(Long.valueOf(Long.parseLong(userId)));
        if (!WfUtils.isEmpty(filterSql)) {
            sql.append(filterSql);
            params.addAll(paramsList);
        }

        int count = 0;
        try (DataSet ds = DB.queryDataSet(createAlgoKey(), WfUtils.WFS, sql.toString(), params.toArray())) {
            Iterator<Row> iter = ds.iterator();
            if (iter.hasNext()) {
                Row row = iter.next();
                count = row.getInteger("count").intValue();
            }
        }
        return count;
    }

    /**
     * Returns the distinct entity name, entity number, business key and bill type of the user's
     * finished, displayed tasks whose end type is not 'pc'. WfUtils.getEntityProperties runs the
     * SQL and builds the maps.
     */
    @Override
    public List<Map<String, Object>> getEntityByUser(Long userId) {
        String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hitaskinst", "a", "b",
                "fentityName", "entityname", "entityname");
        String sql = "SELECT distinct " + entityNameSQL + ",a.FENTITYNUMBER entitynumber, a.fbusinesskey businesskey," +
                " a.fbilltype billtype from t_wf_hitaskinst a " +
                "INNER JOIN t_wf_hitaskinst_l b on a.FID = b.FID " +
                "where a.FASSIGNEEID=? AND a.FENDTIME is not null and a.FISDISPLAY = ? AND a.fendtype != 'pc' AND b.FLOCALEID =? ";
        // Bound in the order of the ? marks: assignee, display flag "1", language.
        Object[] params =
                new Object[]{userId, "1", RequestContext.get().getLang().toString()};
        return WfUtils.getEntityProperties(sql, params);
    }

    /**
     * Returns the most recently created history task of a process instance, or null when the
     * instance has none.
     */
    @Override
    public HistoricTaskInstanceEntity findEntityForMyInitiation(Long processInstanceId) {
        EntityQueryBuilder queryBuilder = createQueryBuilder()
                .addFilter("processInstanceId", processInstanceId).orderBy("createDate desc");
        List<HistoricTaskInstanceEntity> entities = findByQueryBuilder(queryBuilder);
        if (null != entities && 0 != entities.size()) {
            return entities.get(0);
        }
        return null;
    }

    /**
     * Finds the tasks linked to a composite task. Identity links of the process instance that name
     * taskId as their composite and carry a real task id (> 0) supply the ids, and those historic
     * tasks are loaded in one "in" query. When no link matches, the result is an empty mutable
     * list, never null.
     */
    @Override
    public List<HistoricTaskInstanceEntity> findCompositeTasksByTaskId(Long taskId, Long processInstanceId) {
        CommandContext commandContext = Context.getCommandContext();
        QFilter procinstFilter =
                new QFilter("processinstanceid", "=", processInstanceId);
        QFilter taskFilter = new QFilter("taskid", ">", 0);
        QFilter comFilter = new QFilter("compositetaskid", "=", taskId);

        List<IdentityLinkEntity> identityLinkEntities = commandContext.getIdentityLinkEntityManager().findByQueryFilters(
                new QFilter[]{procinstFilter, taskFilter, comFilter});

        if (CollectionUtils.isNotEmpty(identityLinkEntities)) {
            List<Long> taskIds = new ArrayList<Long>(identityLinkEntities.size());
            for (IdentityLinkEntity dentityLinkEntity : identityLinkEntities) {
                taskIds.add(dentityLinkEntity.getTaskId());
            }
            return findByQueryFilters(new QFilter[]{new QFilter("id", "in", taskIds)});
        }
        return new ArrayList<HistoricTaskInstanceEntity>();
    }

    /**
     * Returns the finished sub-tasks of one parent task in a process instance. A sub-task counts
     * as finished when its endTime is set.
     */
    @Override
    public List<HistoricTaskInstanceEntity> findApprovedTaskByParentTaskId(Long procInstanceId, Long parentTaskId) {
        QFilter proInst = new QFilter("processInstanceId", "=", procInstanceId);
        QFilter parent = new QFilter("parentTaskId", "=", parentTaskId);
        QFilter endtime = new QFilter("endTime", "is not null", null);
        QFilter[] fs = new QFilter[]{proInst, parent, endtime};
        return findByQueryFilters(fs);

    }

    /**
     * Lists tasks that have at least one delegated participant row, for all users, with the same
     * switch-over to the comment-only variant. DISTINCT together with c.fdelegateid gives one row
     * per task and delegate pair.
     */
    @Override
    public DynamicObjectCollection getDelegateTasks(int start, int limit, String filterSql, List<Object> paramsList,
                                                    String orderBy) {
        if (WfConfigurationUtil.isHiTaskSingleTableQuery() && WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete()) {
            return getDelegateTasksBySingleRelationQuery(start, limit, filterSql, paramsList, orderBy);
        }
        String lang = RequestContext.get().getLang().toString();
        String masterTableAlias = "a";
        String multiLangTableAlias = "b";
        String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hitaskinst", masterTableAlias,
                multiLangTableAlias,
                "fentityname", "entityname", "entityname");
        String startNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hitaskinst", masterTableAlias,
                multiLangTableAlias,
                "fstartname", "startname", "startname");
        String subjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hitaskinst", masterTableAlias,
                multiLangTableAlias,
                "fsubject", "subject", "subject");
        String nameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hitaskinst", masterTableAlias,
                multiLangTableAlias,
                "fname", "name", "name");
        String senderNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hitaskinst", masterTableAlias,
                multiLangTableAlias,
                "fsendername", "sendername", "sendername");

        StringBuilder sql = new StringBuilder();

        sql.append("select distinct top ").append(start + limit).append(" ");
        sql.append("a.fid id,a.fbillno billno,").append(entityNameSQL).append(",");
        sql.append(startNameSQL).append(",").append(subjectSQL).append(",").append("a.fhandlestate handlestate,");
        sql.append(nameSQL).append(",").append(senderNameSQL).append(",").append("a.fcreatedate createdate ")
                .append(", ").append("c.fdelegateid delegateid ");

        sql.append("from t_wf_hiparticipant c ");
        sql.append("inner join t_wf_hitaskinst a on c.ftaskid = a.fid and c.fdelegateid > 0 ");
        sql.append("inner join t_wf_hitaskinst_l b on a.fid = b.fid and b.flocaleid = ? ");
        // Only displayed, non-auto-executed tasks are listed, and 'mobile' end types are hidden.
        // The bound values are the language and then "byAuto", in the order of their ? marks.
        sql.append("where a.fisdisplay = '1' and a.fexecutiontype != ? and a.fendtype != 'mobile' ");

        List<Object> params = new ArrayList<Object>();
        params.add(lang);
        params.add("byAuto");

        // A space is appended after the filter so the order clause does not run into it.
        // paramsList is bound only when a filter is given.
        if (!WfUtils.isEmpty(filterSql)) {
            sql.append(filterSql).append(" ");
            params.addAll(paramsList);
        }

        if (WfUtils.isEmpty(orderBy)) {
            sql.append(" order by a.fcreatedate desc");
        } else {
            sql.append(" order by ").append(orderBy);
        }

        try (DataSet ds = DB.queryDataSet(createAlgoKey(), WfUtils.WFS, sql.toString(), params.toArray())) {
            return ORM.create().toPlainDynamicObjectCollection(ds,
                    Integer.valueOf(start), Integer.valueOf(limit));
        }
    }

    /**
     * Counts the tasks that getDelegateTasks lists, with the same switch-over. count(distinct
     * a.fid) counts each task once even when several delegates or pages of rows refer to it.
     */
    @Override
    public long getDelegateTasksDataCount(String filterSql, List<Object> paramsList) {
        if (WfConfigurationUtil.isHiTaskSingleTableQuery() && WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete()) {
            return getDelegateTasksDataCountBySingleRelationQuery(filterSql, paramsList);
        }
        StringBuilder sql = new StringBuilder();
        sql.append("select count(distinct a.fid) count ");
        sql.append("from t_wf_hiparticipant c ");
        sql.append("inner join t_wf_hitaskinst a on c.ftaskid = a.fid and c.fdelegateid > 0 ");
        sql.append("left join t_wf_hitaskinst_l b on b.fid = a.fid and b.flocaleid = ? ");
        sql.append("where a.fisdisplay = '1' and a.fexecutiontype != ? and a.fendtype != 'mobile' ");

        List<Object> params = new ArrayList<Object>();
        params.add(RequestContext.get().getLang().toString());
        params.add("byAuto");

        if (!WfUtils.isEmpty(filterSql)) {
            sql.append(filterSql).append(" ");
            params.addAll(paramsList);
        }
        long count = 0;
        try (DataSet ds = DB.queryDataSet(createAlgoKey(), WfUtils.WFS, sql.toString(), params.toArray())) {
            Iterator<Row> iter = ds.iterator();
            if (iter.hasNext()) {
                Row row = iter.next();
                count = row.getLong("count").longValue();
            }
        }
        return count;
    }

    /**
     * Comment-only variant of the handled-tasks list. Each row is a t_wf_hicomment record of the
     * user, and its id column is the comment's task id (a.ftaskid). Coordination rows are marked
     * handled, but their createdate is not replaced.
     */
    private DynamicObjectCollection getHandledTasksByAssigneeidAndSingleRelationQuery(String uid, String billType, String entityNumber,
                                                                                      int start, int limit,
                                                                                      String filterSql, String showType, List<Object> paramsList,
                                                                                      String orderBy) {
        String masterTableAlias = "a";
        String multiLangTableAlias = "b";
        String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment", masterTableAlias,
                multiLangTableAlias,
                "fentityname", "entityname", "entityname");
        String startNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment", masterTableAlias,
                multiLangTableAlias,
                "FSTARTNAME", "startname", "startname");
        String subjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment", masterTableAlias,
                multiLangTableAlias,
                "fcurrentsubject", "subject", "currentsubject");
        String nameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment", masterTableAlias,
                multiLangTableAlias,
                "factivityname", "name", "activityname");
        String senderNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment", masterTableAlias,
                multiLangTableAlias,
                "fsendername", "sendername", "sendername");
        String senderNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment", masterTableAlias,
                multiLangTableAlias,
                "fsendernameformat", "sendernameformat", "sendernameformat");
        String startNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment", masterTableAlias,
                multiLangTableAlias,
                "fstartnameformat", "startnameformat", "startnameformat");
        String presentAssigneeSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment", masterTableAlias,
                multiLangTableAlias,
                "fpresentassignee", "presentassignee", "presentassignee");
        String currentSubjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment", masterTableAlias,
                multiLangTableAlias,
                "fcurrentsubject", "currentsubject", "currentsubject");
        // Extension fields are resolved for entity wf_hitaskinst but aliased to a, so here they
        // are read from the comment table.
        JSONObject json = TaskExtendFieldUtil.getTaskBusinessSelectFields(getEntityName(), masterTableAlias);

        StringBuilder sql = new StringBuilder();
        // TOP start + limit limits the read; for example, start 0 and limit 50 read at most 50
        // rows.
        sql.append("SELECT top ").append(start + limit).append(" a.ftaskid id,")
                .append("a.fbillno billno,")
                .append("a.FSTARTERID initiatorId,")
                .append("a.FPROCESSINGPAGE processingpage,")
                .append("a.fprocessingmobilepage processingmobilepage,")
                .append("a.FBUSINESSKEY businesskey,")
                .append("a.FBUSINESSKEY url,")
                .append("a.FCATEGORY category,")
                .append("a.FHANDLESTATE handlestate,")
                .append("a.FCREATEDATE createdate,")
                .append("a.FBUSINESSKEY userImgUrl,")
                .append("a.FBUSINESSKEY openId,")
                .append("a.ftype d_type,")
                .append("a.FTIME ENDTIME,")
                .append(entityNameSQL).append(",")
                .append(senderNameFormatSQL).append(",")
                .append(startNameFormatSQL).append(",")
                .append(startNameSQL).append(",")
                .append(subjectSQL).append(",")
                .append(nameSQL).append(",")
                .append(senderNameSQL).append(",")
                .append(presentAssigneeSQL).append(",")
                .append(json.getString("taskBusinessFieldStr"))
                .append("a.fextendformat bizformat")
                .append(", ").append(currentSubjectSQL)
                .append(" FROM t_wf_hicomment a")
                .append(" LEFT JOIN t_wf_hicomment_l b on a.fid = b.fid and b.flocaleid = ? ")
                .append(" where a.FUSERID = ? and a.ftype in ('message','comment','coordinate', 'converted', 'event') ")
                .append("and a.FEXECUTIONTYPE in ('byHand','byExpireAuto','skip','jump','enterBoundary','frozen','abandon','cancel','addSignBefore','compensation') ")
                .append("and a.FISDISPLAY = '1'");

        List<Object> params = new ArrayList<Object>();
        params.add(RequestContext.get().getLang().toString());
        params.add(Long.valueOf(uid));

        // The end-type value is written into the SQL text. When showType is non-empty but neither
        // "mobile" nor "pc", endType stays empty and the clause becomes fendtype != ''. Example:
        // showType "pc" adds fendtype != 'mobile'.
        if (WfUtils.isNotEmpty(showType)) {
            String endType = "";
            if ("mobile".equals(showType)) {
                endType = "pc";
            } else if ("pc".equals(showType)) {
                endType = "mobile";
            }
            sql.append(" AND a.fendtype != '").append(endType).append("' ");
        }
        // Bill type, entity number and filter values are bound after language and user, in the
        // order their clauses are appended.
        if (WfUtils.isNotEmpty(billType)) {
            sql.append(" AND a.fbilltype = ? ");
            params.add(billType);
        }
        if (WfUtils.isNotEmpty(entityNumber)) {
            sql.append(" AND a.fentitynumber = ? ");
            params.add(entityNumber);
        }

        if (WfUtils.isNotEmpty(filterSql)) {
            sql.append(" ").append(filterSql).append(" ");
            params.addAll(paramsList);
        }

        // A caller orderBy comes first, and the comment time a.FTIME desc breaks ties.
        sql.append(" order by ");
        if (WfUtils.isNotEmpty(orderBy)) {
            sql.append(orderBy).append(",");
        }
        sql.append(" a.FTIME desc");

        try (DataSet ds = DB.queryDataSet("WfTaskCenter.wf_task.queryGridData", WfUtils.WFS, sql.toString(), params.toArray())) {
            DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(ds,
                    Integer.valueOf(start), Integer.valueOf(limit));

            boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
            for (DynamicObject d : ret) {
                if (isDisplaySetting && WfUtils.isNotEmpty(d.getString("startnameformat"))) {
                    d.set("startname", d.get("startnameformat"));
                }
                if (isDisplaySetting && WfUtils.isNotEmpty(d.getString("sendernameformat"))) {
                    d.set("sendername", d.get("sendernameformat"));
                }
                String category = d.getString("category");
                String pCaption = MessageServiceUtil.getPCCaption(d.getString("startname"),
                        d.getString("entityname"));
                String mCaption = MessageServiceUtil.getMBCaption(d.getString("entityname"));
                String url = MessageServiceUtil.buildWebPageForTaskUrl(d.getString("processingpage"), d.getString("processingmobilepage"),
                        d.getLong("id"), "handled", d.getString("businesskey"),
                        (WfUtils.isNotEmpty(category) && BpmnModelUtil.instanceofUserTaskOnly(category)), pCaption,
                        mCaption);
                d.set("url", url);
                if ("coordinate".equals(d.getString("d_type"))) {
                    d.set("HANDLESTATE", "handled");
                }
                // Extended-field values are copied into their target properties before any
                // formatting, as in the join-based path.
                if (!(json.getJSONObject("fieldRelateFormatField")).isEmpty()) {
                    for (Map.Entry<String, Object> property : json.getJSONObject("fieldRelateFormatField").entrySet()) {
                        d.set((String) property.getValue(), d.get(property.getKey()));
                    }
                }
                if (StringUtils.isNotBlank(d.getString("bizformat"))) {
                    TaskExtendFieldUtil.formatTaskBusinessFieldVlue(d, json.getJSONObject("fieldRelateFormatField"));
                }
            }
            return ret;
        }
    }

    /**
     * Comment-only count of handled tasks. Its type, execution-type and display filters match the
     * comment-only list, and 'mobile' end types are always excluded.
     */
    private long getHandledTasksCountByAssigneeidAndSingleRelationQuery(String uid, String billType, String entityNumber,
                                                                        String filterSql, List<Object> paramsList) {
        StringBuilder sql = new StringBuilder();
        sql.append("select count(1) count from t_wf_hicomment a ");
        sql.append("INNER JOIN t_wf_hicomment_l b ON a.FID = b.FID and b.flocaleid = ? ");
        sql.append("where a.fuserid=?");
        sql.append("and a.ftype in ('message','comment','coordinate', 'converted', 'event') ");
        sql.append("and a.fexecutiontype in ('byHand','byExpireAuto','skip','jump','enterBoundary','frozen','abandon','cancel','addSignBefore','compensation') ");
        sql.append("and a.fisdisplay = '1' and a.fendtype != 'mobile' ");

        List<Object> params = new ArrayList<Object>();
        params.add(RequestContext.get().getLang().toString());
        params.add(Long.valueOf(uid));

        // The entity number is bound before the bill type, matching the order in which their
        // clauses are appended.
        if (WfUtils.isNotEmpty(entityNumber)) {
            sql.append("and a.fentitynumber=? ");
            params.add(entityNumber);
        }
        if (WfUtils.isNotEmpty(billType)) {
            sql.append("and a.fbilltype=? ");
            params.add(billType);
        }

        if (WfUtils.isNotEmpty(filterSql)) {
            sql.append(filterSql);
            params.addAll(paramsList);
        }

        long count = 0;
        try (DataSet ds = DB.queryDataSet("WFTASK.hitasksCount", WfUtils.WFS, sql.toString(), params.toArray())) {
            Iterator<Row> iter = ds.iterator();
            if (iter.hasNext()) {
                Row row = iter.next();
                count = row.getLong("count");
            }
        }
        return count;
    }

    /**
     * Comment-only variant of the transfer list. Transfer log records of the user are joined to
     * comment rows by task id, so a task with several comments or transfers can yield several rows
     * before de-duplication.
     */
    private DynamicObjectCollection getTransferHandledTasksBySingleRelationQuery(String uid, int start, int limit,
                                                                               String filterSql,  List<Object> paramsList,
                                                                               String orderBy) {
        String lang = RequestContext.get().getLang().toString();
        String masterTableAlias = "a";
        String multiLangTableAlias = "b";
        String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment", masterTableAlias,
                multiLangTableAlias,
                "fentityname", "entityname", "entityname");
        String startNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment", masterTableAlias,
                multiLangTableAlias,
                "FSTARTNAME", "startname", "startname");
        String subjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment", masterTableAlias,
                multiLangTableAlias,
                "fcurrentsubject", "SUBJECT", "currentsubject");
        String nameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment", masterTableAlias,
                multiLangTableAlias,
                "FACTIVITYNAME", "NAME", "activityname");
        String senderNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment", masterTableAlias,
                multiLangTableAlias,
                "fassignee", "sendername", "assignee");
        String startNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment", masterTableAlias,
                multiLangTableAlias,
                "fstartnameformat", "startnameformat", "startnameformat");
        String presentAssigneeSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment", masterTableAlias,
                multiLangTableAlias,
                "fpresentassignee", "presentassignee", "presentassignee");
        String currentSubjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_taskhandlelog", "c",
                "e",
                "fcurrentsubject", "currentsubject", "currentsubject");

        List<Object> params = new ArrayList<Object>();
        Long userId = Long.parseLong(uid);
        StringBuilder sql = new StringBuilder();

        sql.append("select top ").append(start + limit).append(" ");

        // Here createdate is the transfer record's own time (c.fcreatedate). The per-task
        // de-duplication below therefore keeps the latest transfer.
        sql.append("a.ftaskid id, a.fbillno billno, a.fhandlestate handlestate, a.ftime endtime, c.ftype type, c.fcreatedate createdate, ");
        sql.append(entityNameSQL).append(", ").append(startNameSQL).append(", ");
        sql.append(startNameFormatSQL).append(", ").append(subjectSQL).append(", ").append(nameSQL).append(", ");
        sql.append(senderNameSQL).append(", ").append(presentAssigneeSQL).append(", ").append(currentSubjectSQL);
        sql.append(" ");

        sql.append("from t_wf_taskhandlelog c ");
        sql.append("inner join t_wf_taskhandlelog_l e on c.fownerid = ? and c.fisadminforward = '0' and c.ftype = 'transfer' and c.fid = e.fid and e.flocaleid = ? ");
        params.addAll(Arrays.asList(new Object[]{userId, lang}));
        sql.append("inner join t_wf_hicomment a on c.ftaskid = a.ftaskid ");
        sql.append("inner join t_wf_hicomment_l b on a.fid = b.fid and b.flocaleid = ? ");
        sql.append("where c.fownerid = ? and c.fisadminforward = '0' and c.ftype = 'transfer' ");
        params.addAll(Arrays.asList(new Object[]{lang, userId}));
        // The comment rows are not filtered on end time here, unlike the join-based path's
        // fendtime check on the task.
        sql.append("and a.fexecutiontype = 'byHand' and a.fendtype != 'mobile' ");

        if (WfUtils.isNotEmpty(filterSql)) {
            sql.append(filterSql);
            params.addAll(paramsList);
        }

        sql.append(" order by ");
        if (WfUtils.isNotEmpty(orderBy)) {
            sql.append(orderBy).append(", ");
        }
        // The caller's order comes first, then a.fid desc, where a is the comment row.
        sql.append("a.fid desc;");

        try (DataSet ds = DB.queryDataSet("WfTaskCenterCustom.queryGridData", WfUtils.WFS, sql.toString(),
                params.toArray())) {
            DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(ds, Integer.valueOf(start),
                    Integer.valueOf(limit));
            if (ret == null || ret.size() == 0) {
                return ret;
            }

            // keep only the latest transfer record per task
            DynamicObjectCollection col = new DynamicObjectCollection();
            Map<Long, Object> taskIndexes = new HashMap<Long, Object>();
            boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
            // Each task's first row is appended and its position remembered. A later row for the
            // same task with a strictly later createdate overwrites that slot in place, so
            // positions of other tasks never move. Example: rows for task 5 at t1 and then t3 > t1
            // keep the t3 row at the first row's position.
            for (int i = 0; i < ret.size(); ++i) {

                DynamicObject dyObject = ret.get(i);
                Long taskId = dyObject.getLong("id");
                Object indexTemp = taskIndexes.get(taskId);
                String startNameFormat = dyObject.getString("startnameformat");

                if (isDisplaySetting && WfUtils.isNotEmpty(startNameFormat)) {
                    dyObject.set("startname", startNameFormat);
                }

                if (indexTemp != null) {
                    Date dateOfCurrent = dyObject.getDate("createdate");
                    Integer index = Integer.valueOf(String.valueOf(taskIndexes.get(taskId)));

                    Date dateInMap = col.get(index).getDate("createdate");
                    if (dateOfCurrent.after(dateInMap)) {
                        col.set(index.intValue(), dyObject);
                    }
                } else {
                    col.add(dyObject);
                    taskIndexes.put(taskId, col.size() - 1);
                }
            }
            return col;
        }
    }

    /**
     * Comment-only count of transfer records. Owner, admin-forward flag and type sit in the join
     * condition, so the user id is the only value bound before the caller's filter values.
     */
    private int getTransferHandledTasksCountBySingleRelationQuery(String uid, String filterSql, List<Object> paramsList) {
        List<Object> params = new ArrayList<Object>();
        StringBuilder sql = new StringBuilder();
        sql.append("select count(1) count ");
        sql.append("from t_wf_taskhandlelog c ");
        sql.append("inner join t_wf_hicomment a on c.ftaskid = a.ftaskid and c.fownerid = ? and c.fisadminforward = '0' and c.ftype = 'transfer' ");
        sql.append("where a.fexecutiontype = 'byHand' and a.fendtype != 'mobile' ");
        params.add(Long.valueOf(uid));

        if (WfUtils.isNotEmpty(filterSql)) {
            sql.append(filterSql);
            params.addAll(paramsList);
        }

        int count = 0;
        try (DataSet ds = DB.queryDataSet("wf_toHandle_transfer_count", WfUtils.WFS, sql.toString(),
                params.toArray())) {
            Iterator<Row> iter = ds.iterator();
            if (iter.hasNext()) {
                Row row = iter.next();
                count = row.getInteger("count").intValue();
            }
        }
        return count;
    }

    /**
     * Comment-only variant of the folder list. Folder relations are joined to comment rows by task
     * id, and errors are logged with null returned, as in the join-based path.
     */
    private DynamicObjectCollection getHandledTaskByFolderIdAndSingleRelationQuery(Long folderId, int start, int limit,
                                                                                   String filterSql, List<Object> paramsList, String orderBy) {
        String lang = RequestContext.get().getLang().toString();
        String masterTableAlias = "a";
        String multiLangTableAlias = "b";
        String participantTableAlias = "c";
        String participantMultiLangTableAlias = "e";
        String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment", masterTableAlias,
                multiLangTableAlias,
                "fentityname", "entityname", "entityname");
        String startNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment", masterTableAlias,
                multiLangTableAlias,
                "FSTARTNAME", "startname", "startname");
        String subjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment", masterTableAlias,
                multiLangTableAlias,
                "fcurrentsubject", "SUBJECT", "currentsubject");
        String nameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment", masterTableAlias,
                multiLangTableAlias,
                "factivityname", "NAME", "activityname");
        String senderNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment", masterTableAlias,
                multiLangTableAlias,
                "fsendername", "sendername", "sendername");
        String senderNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment", masterTableAlias,
                multiLangTableAlias,
                "fsendernameformat", "sendernameformat", "sendernameformat");
        String startNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment", masterTableAlias,
                multiLangTableAlias,
                "fstartnameformat", "startnameformat", "startnameformat");
        String presentAssigneeSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment", masterTableAlias,
                multiLangTableAlias,
                "fpresentassignee", "presentassignee", "presentassignee");
        // The current subject still comes from the folder relation record (aliases c and e), while
        // every other column is read from the comment tables.
        String currentSubjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_ruletaskrelation", participantTableAlias,
                participantMultiLangTableAlias,
                "fcurrentsubject", "currentsubject", "currentsubject");

        List<Object> params = new ArrayList<Object>();
        StringBuilder sql = new StringBuilder();
        sql.append("select top ").append(start + limit).append(" ");
        sql.append("a.ftaskid id, a.fbillno billno, ").append(entityNameSQL).append(", ")
                .append(startNameSQL).append(", ").append(subjectSQL).append(", ").append(nameSQL).append(", ");
        sql.append("a.fhandlestate handlestate, ").append(senderNameSQL).append(", ")
                .append(senderNameFormatSQL).append(", ").append(startNameFormatSQL).append(", ");
        sql.append("a.fcreatedate createdate, ").append(presentAssigneeSQL).append(", ")
                .append(currentSubjectSQL).append(", ");
        sql.append("a.fendtime endtime ");
        sql.append("from t_wf_rtrelation c ");
        sql.append("left join t_wf_rtrelation_l e on c.fid = e.fid and e.flocaleid = ? and c.fruleid = ? ");
        // Bound in the order of the ? marks: language and folder in the relation language join,
        // then the comment language, then the folder in WHERE.
        params.addAll(Arrays.asList(new Object[]{lang, folderId}));
        sql.append("inner join t_wf_hicomment a on c.ftaskid = a.ftaskid ");
        sql.append("inner join t_wf_hicomment_l b on b.fid = a.fid and b.flocaleid = ? ");
        sql.append("where c.fruleid = ? ");
        params.add(lang);
        params.add(folderId);
        // The end-time condition of the join-based folder list is not repeated here. Assigned,
        // non-skipped and non-auto rows with a non-mobile end type are kept.
        sql.append("and a.fendtype != 'mobile' and a.fassigneeid > 0 ");
        sql.append("and a.fexecutiontype not in ('skip', 'byAuto') ");

        if (WfUtils.isNotEmpty(filterSql)) {
            sql.append(filterSql);
            params.addAll(paramsList);
        }
        if (WfUtils.isNotEmpty(orderBy)) {
            sql.append(" order by ").append(orderBy).append(";");
        } else {
            sql.append(" order by ").append("a.fid desc;");
        }

        try (DataSet ds = DB.queryDataSet("WfTaskCenterCustom.queryGridData", WfUtils.WFS, sql.toString(),
                params.toArray())) {
            DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(ds,
                    Integer.valueOf(start), Integer.valueOf(limit));
            boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
            // Only the name-format overrides are applied here. Subject already comes from the
            // comment's current subject in the select list.
            for (DynamicObject dynamicObject : ret) {
                if (dynamicObject != null && isDisplaySetting && WfUtils.isNotEmpty(dynamicObject.getString("startnameformat"))) {
                    dynamicObject.set("startname", dynamicObject.getString("startnameformat"));
                }
                if (dynamicObject != null && isDisplaySetting && WfUtils.isNotEmpty(dynamicObject.getString("sendernameformat"))) {
                    dynamicObject.set("sendername", dynamicObject.getString("sendernameformat"));
                }
            }
            return ret;
        } catch (Exception e) {
            logger.info(String.format("getHandledTaskByFolderId has error: %s", WfUtils.getExceptionStacktrace(e)));
        }
        return null;
    }

    /**
     * Comment-only folder count. The folder id is bound in the join and in WHERE, and the language
     * in between. A failure is logged and the method returns 0.
     */
    private long getHandledTaskCountByFolderIdAndSingleRelationQuery(long folderId, String filterSql, List<Object> paramsList) {
        String lang = RequestContext.get().getLang().toString();
        List<Object> params = new ArrayList<Object>();
        StringBuilder sql = new StringBuilder();
        sql.append("select count(1) count ");
        sql.append("from t_wf_rtrelation c ");
        sql.append("inner join t_wf_hicomment a on c.ftaskid = a.ftaskid and c.fruleid = ? ");
        sql.append("inner join t_wf_hicomment_l b on a.fid = b.fid and b.flocaleid = ? ");
        sql.append("where c.fruleid = ? ");
        params.addAll(Arrays.asList(new Object[]{folderId, lang, folderId}));
        sql.append("and a.fendtype != 'mobile' ");

        if (WfUtils.isNotEmpty(filterSql)) {
            sql.append(filterSql);
            params.addAll(paramsList);
        }
        long count = 0;
        try (DataSet ds = DB.queryDataSet("WfTaskCenterCustom.queryGridData", WfUtils.WFS, sql.toString(),
                params.toArray())) {
            Iterator<Row> iter = ds.iterator();
            if (iter.hasNext()) {
                Row row = iter.next();
                count = row.getLong("count");
            }
        } catch (Exception e) {
            logger.info(String.format("getHandledTaskCountByFolderId has error: %s", WfUtils.getExceptionStacktrace(e)));
        }
        return count;
    }
    /**
     * Comment-only variant of the delegate-handled list. Comment rows owned by the user with a
     * delegate set are listed, trustee is taken from the comment's assignee, and createdate from
     * the comment.
     */
    private DynamicObjectCollection getDelegateHandledTasksBySingleRelationQuery(String uid, int start, int limit, String filterSql,
                                                                                 List<Object> paramsList, String orderBy) {
        List<Object> params = new ArrayList<Object>();
        String lang = RequestContext.get().getLang().toString();
        String masterTableAlias = "a";
        String multiLangTableAlias = "b";
        String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment", masterTableAlias,
                multiLangTableAlias,
                "fentityname", "entityname", "entityname");
        String startNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment", masterTableAlias,
                multiLangTableAlias,
                "fstartname", "startname", "startname");
        String subjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment", masterTableAlias,
                multiLangTableAlias,
                "fcurrentsubject", "subject", "currentsubject");
        String nameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment", masterTableAlias,
                multiLangTableAlias,
                "factivityname", "name", "activityname");
        String senderNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment", masterTableAlias,
                multiLangTableAlias,
                "fsendername", "sendername", "sendername");
        String userNameFormatSql = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment", masterTableAlias,
                multiLangTableAlias,
                "fusernameformatter", "usernameformatter", "usernameformatter");
        String startNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment", masterTableAlias,
                multiLangTableAlias,
                "fstartnameformat", "startnameformat", "startnameformat");
        String senderNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment", masterTableAlias,
                multiLangTableAlias,
                "fsendernameformat", "sendernameformat", "sendernameformat");
        String presentAssigneeSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment", masterTableAlias,
                multiLangTableAlias,
                "fpresentassignee", "presentassignee", "presentassignee");

        StringBuilder sql = new StringBuilder();
        sql.append("select top ").append(start + limit)
                .append(" a.ftaskid id,a.fbillno billno,a.fhandlestate handlestate,");
        sql.append(entityNameSQL).append(",").append(startNameSQL).append(",").append(subjectSQL).append(",")
                .append(nameSQL).append(",");
        sql.append(senderNameSQL).append(",").append(userNameFormatSql).append(",").append(startNameFormatSQL)
                .append(",").append(senderNameFormatSQL).append(",").append(presentAssigneeSQL).append(",")
                .append("a.ftime endtime,a.fassignee trustee,a.fcreatedate createdate ");

        // Only the language and the owner are bound before the caller's filter values.
        sql.append("from t_wf_hicomment a ");
        sql.append("inner join t_wf_hicomment_l b on a.fid = b.fid and b.flocaleid = ? ");
        sql.append("where a.fownerid = ? ");
        params.add(lang);
        params.add(Long.valueOf(Long.parseLong(uid)));
        // Type list used by the delegate queries. The value 'sugesstion' is matched exactly as
        // written.
        sql.append("and a.ftype in ('message','comment','coordinate','converted','event','sugesstion') ");
        sql.append("and a.fexecutiontype = 'byHand' ");
        sql.append("and a.fdelegateid > 0 and a.fendtype != 'mobile' ");

        if (!WfUtils.isEmpty(filterSql)) {
            sql.append(filterSql);
            params.addAll(paramsList);
        }

        // With no caller order, the rows are sorted by comment time a.ftime, newest first.
        if (!WfUtils.isEmpty(orderBy)) {
            sql.append("order by ").append(orderBy);
        } else {
            sql.append("order by a.ftime desc");
        }

        try (DataSet ds = DB.queryDataSet(createAlgoKey(), WfUtils.WFS, sql.toString(), params.toArray())) {
            DynamicObjectCollection resultDynamicObjectCollection = ORM.create()
                    .toPlainDynamicObjectCollection(ds, Integer.valueOf(start), Integer.valueOf(limit));
            boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
            for (DynamicObject resultDynamicObject : resultDynamicObjectCollection) {
                if (resultDynamicObject != null && isDisplaySetting && WfUtils.isNotEmpty(resultDynamicObject.getString("startnameformat"))) {
                    resultDynamicObject.set("startname", resultDynamicObject.getString("startnameformat"));
                }
                // The same "false" string guard as the join-based path applies to the formatted
                // trustee and sender names.
                if (resultDynamicObject != null && isDisplaySetting && WfUtils.isNotEmpty(resultDynamicObject.getString("usernameformatter")) && !"false".equals(resultDynamicObject.getString("usernameformatter"))) {
                    resultDynamicObject.set("trustee", resultDynamicObject.getString("usernameformatter"));
                }
                if (resultDynamicObject != null && isDisplaySetting && WfUtils.isNotEmpty(resultDynamicObject.getString("sendernameformat")) && !"false".equals(resultDynamicObject.getString("sendernameformat"))) {
                    resultDynamicObject.set("sendername", resultDynamicObject.getString("sendernameformat"));
                }
            }
            return resultDynamicObjectCollection;
        }
    }

    /**
     * Comment-only delegate count. filterSql must not be null because of the contains check, and
     * the language is bound first only when the filter mentions alias b.
     */
    private int getDelegateHandledTasksDataCountBySingleRelationQuery(String userId, String filterSql, List<Object> paramsList) {
        List<Object> params = new ArrayList<Object>();
        StringBuilder sql = new StringBuilder();
        sql.append(" select count(1) count from t_wf_hicomment a");
        if (filterSql.contains("b.")) {
            sql.append(" inner join t_wf_hicomment_l b on a.fid = b.fid and b.flocaleid = ? ");
            params.add(RequestContext.get().getLang().toString());
        }
        sql.append(" where a.fownerid = ? and a.ftype in ('message','comment','coordinate','converted','event','sugesstion') ");
        // The user id is bound after the optional language, because the owner's ? appears in WHERE
        // after the optional join.
        sql.append("and a.fexecutiontype = 'byHand' and a.fuserid > 0 and a.fdelegateid > 0  and a.fendtype != 'mobile' ");
        params.add(Long.valueOf(Long.parseLong(userId)));
        if (!WfUtils.isEmpty(filterSql)) {
            sql.append(filterSql);
            params.addAll(paramsList);
        }
        int count = 0;
        try (DataSet ds = DB.queryDataSet(createAlgoKey(), WfUtils.WFS, sql.toString(), params.toArray())) {
            Iterator<Row> iter = ds.iterator();
            if (iter.hasNext()) {
                Row row = iter.next();
                count = row.getInteger("count").intValue();
            }
        }
        return count;
    }

    /**
     * Comment-only variant of the all-users delegate list. DISTINCT together with a.fdelegateid
     * collapses repeated comment rows of one task and delegate.
     */
    private DynamicObjectCollection getDelegateTasksBySingleRelationQuery(int start, int limit, String filterSql,
                                                                        List<Object> paramsList, String orderBy) {
        String lang = RequestContext.get().getLang().toString();
        String masterTableAlias = "a";
        String multiLangTableAlias = "b";
        String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment", masterTableAlias,
                multiLangTableAlias,
                "fentityname", "entityname", "entityname");
        String startNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment", masterTableAlias,
                multiLangTableAlias,
                "fstartname", "startname", "startname");
        String subjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment", masterTableAlias,
                multiLangTableAlias,
                "fcurrentsubject", "subject", "currentsubject");
        String nameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment", masterTableAlias,
                multiLangTableAlias,
                "factivityname", "name", "activityname");
        String senderNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment", masterTableAlias,
                multiLangTableAlias,
                "fsendername", "sendername", "sendername");

        StringBuilder sql = new StringBuilder();
        sql.append("select distinct top ").append(start + limit).append(" ");
        sql.append("a.ftaskid id,a.fbillno billno,").append(entityNameSQL).append(",");
        sql.append(startNameSQL).append(",").append(subjectSQL).append(",").append("a.fhandlestate handlestate,");
        sql.append(nameSQL).append(",").append(senderNameSQL).append(",").append("a.fcreatedate createdate ")
                .append(", ").append("a.fdelegateid delegateid ");

        sql.append("from t_wf_hicomment a ");
        sql.append("inner join t_wf_hicomment_l b on a.fid = b.fid and b.flocaleid = ? ");
        // Whitelists the same types and execution types as the comment-only handled list, plus the
        // display flag and the 'mobile' exclusion.
        sql.append("where a.fdelegateid > 0 ");
        sql.append("and a.ftype in ('message','comment','coordinate','converted','event','sugesstion') ");
        sql.append("and a.fexecutiontype in ('byHand','byExpireAuto','skip','jump','enterBoundary','frozen','abandon','cancel','addSignBefore','compensation') ");
        sql.append("and a.fisdisplay = '1' and a.fendtype != 'mobile' ");

        List<Object> params = new ArrayList<Object>();
        params.add(lang);

        if (!WfUtils.isEmpty(filterSql)) {
            sql.append(filterSql).append(" ");
            params.addAll(paramsList);
        }

        // Without a caller order, the newest comment creation time comes first.
        if (WfUtils.isEmpty(orderBy)) {
            sql.append(" order by a.fcreatedate desc");
        } else {
            sql.append(" order by ").append(orderBy);
        }

        try (DataSet ds = DB.queryDataSet(createAlgoKey(), WfUtils.WFS, sql.toString(), params.toArray())) {
            return ORM.create().toPlainDynamicObjectCollection(ds,
                    Integer.valueOf(start), Integer.valueOf(limit));
        }
    }

    /**
     * Counts the distinct comment ids behind the comment-only delegate list. The language is the
     * first bound value because of the language join, and the caller's values follow.
     */
    private long getDelegateTasksDataCountBySingleRelationQuery(String filterSql, List<Object> paramsList) {
        StringBuilder sql = new StringBuilder();
        sql.append("select count(distinct a.fid) count ");
        sql.append("from t_wf_hicomment a ");
        sql.append("left join t_wf_hicomment_l b on b.fid = a.fid and b.flocaleid = ? ");
        sql.append("where a.fdelegateid > 0 ");
        sql.append("and a.ftype in ('message','comment','coordinate','converted','event','sugesstion') ");
        sql.append("and a.fexecutiontype in ('byHand','byExpireAuto','skip','jump','enterBoundary','frozen','abandon','cancel','addSignBefore','compensation') ");
        sql.append("and a.fisdisplay = '1' and a.fendtype != 'mobile' ");

        List<Object> params = new ArrayList<Object>();
        params.add(RequestContext.get().getLang().toString());

        if (!WfUtils.isEmpty(filterSql)) {
            sql.append(filterSql).append(" ");
            params.addAll(paramsList);
        }
        long count = 0;
        try (DataSet ds = DB.queryDataSet(createAlgoKey(), WfUtils.WFS, sql.toString(), params.toArray())) {
            Iterator<Row> iter = ds.iterator();
            if (iter.hasNext()) {
                Row row = iter.next();
                count = row.getLong("count").longValue();
            }
        }
        return count;
    }
}
