/*
 * Stores and queries historic workflow process instances in wf_hiprocinst. Entity-query helpers
 * find the newest instance for a business key. Hand-built SQL methods return paged lists of
 * finished instances and their counts, and join the multi-language table for the current request
 * locale. Deleting an instance also removes its variables, activities, tasks, identity links,
 * comments and child instances. Paged lists fetch the top (start + limit) rows, pass start and
 * limit to toPlainDynamicObjectCollection, and then fill display fields such as handling time in
 * hours. Each list method has a count method that applies the same caller filterSql and
 * parameters, and every DataSet opened here is closed in a finally block.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.history.HistoricProcessInstance;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public class HistoricProcessInstanceEntityManagerImpl
  extends AbstractEntityManager<HistoricProcessInstanceEntity>
  implements HistoricProcessInstanceEntityManager
{
    private static final String ENTRABILLNAME = "entrabillname";

    public HistoricProcessInstanceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration)
    {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends HistoricProcessInstanceEntity> getManagedEntityClass()
    {
        return HistoricProcessInstanceEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        // Property list handed to the EntityQueryBuilder in
        // findChildExecutionsByProcessInstanceId, naming the columns read into each entity there.
        return "id,processDefinitionId,processInstanceId,businessKey,endTime,durationInMillis,startUserId,deleteReason,billno,entitynumber,startActivityId,endActivityId,superProcessInstanceId,name,description,createDate,modifyDate,subject,activityname,entrabillname,mainOrgId,schemeId,testingPlanId,realDurationInMillis,endType,creatorid,modifierid,startName,biztraceno,billtype,businessId,processtype,biztraceno,orgviewid,starusernameformat";
    }

    @Override
    public HistoricProcessInstanceEntity create(ExecutionEntity processInstanceExecutionEntity)
    {
        // Builds the history record from the live process-instance execution; nothing is persisted
        // here.
        return new HistoricProcessInstanceEntityImpl(processInstanceExecutionEntity);
    }

    @Override
    public void deleteHistoricProcessInstanceByProcessDefinitionId(Long processDefinitionId)
    {
        // Does nothing when history is disabled. The ids are gathered into a list and the DataSet
        // is closed in the finally block before any delete runs, so each cascading delete starts
        // only after this query's cursor has been released.
        if (getHistoryManager().isHistoryEnabled()) {
            List<Long> historicProcessInstanceIds = new ArrayList();
            DataSet dataSet = null;
            try {
                QFilter filter = new QFilter("processDefinitionId", "=", processDefinitionId);
                QFilter[] filters = { filter };
                // Only the id column is read, filtered on the given process definition.
                dataSet = QueryServiceHelper.queryDataSet(createAlgoKey(), getEntityName(), "id", filters, null);
                if (dataSet != null) {
                    Iterator<Row> iter = dataSet.iterator();
                    while (iter.hasNext()) {
                        historicProcessInstanceIds.add((Long)iter.next().get("id"));
                    }
                }
            } finally {
                if (dataSet != null) {
                    dataSet.close();
                }

            }

            // Each id goes through delete(Long), so every instance also loses its dependent
            // history rows and its sub-process instances.
            for (Long historicProcessInstanceId : historicProcessInstanceIds)
                delete(historicProcessInstanceId);
        }
    }

    @Override
    public void delete(Long historicProcessInstanceId)
    {
        // Skipped entirely when history is disabled. The entity is loaded up front because
        // delete(entity, false) needs the object. Dependent rows are removed by process instance
        // id in this order: variables, activities, tasks, identity links, comments. The instance
        // row itself goes only after them.
        if (getHistoryManager().isHistoryEnabled()) {
            HistoricProcessInstanceEntity historicProcessInstance = (HistoricProcessInstanceEntity)findById(historicProcessInstanceId);

            getHistoricVariableInstanceEntityManager().deleteHistoricVariableInstanceByProcessInstanceId(historicProcessInstanceId);

            getHistoricActivityInstanceEntityManager().deleteHistoricActivityInstancesByProcessInstanceId(historicProcessInstanceId);

            getHistoricTaskInstanceEntityManager().deleteHistoricTaskInstancesByProcessInstanceId(historicProcessInstanceId);

            getHistoricIdentityLinkEntityManager().deleteHistoricIdentityLinksByProcInstance(historicProcessInstanceId);

            getCommentEntityManager().deleteCommentsByProcessInstanceId(historicProcessInstanceId);

            delete(historicProcessInstance, false);

            // sub processes started from this instance are removed recursively
            EntityQueryBuilder eb = createQueryBuilder().addFilter("superProcessInstanceId", historicProcessInstanceId);
            // Each child found through superProcessInstanceId is passed back into this method, so
            // grandchildren are removed the same way, one recursion level per nesting level.
            List<HistoricProcessInstanceEntity> selectList = findByQueryBuilder(eb);

            for (HistoricProcessInstanceEntity child : selectList)
                delete(child.getId());
        }
    }

    @Override
    public HistoricProcessInstance findLatestHistoricProcessInstanceByBusinessKey(String businessKey)
    {
        // Matches the business key, excludes end type "20", keeps only top-level instances
        // (superProcessInstanceId 0) and sorts by newest createDate. If two top-level instances
        // share the key, the one created later is returned. The method returns null when nothing
        // matches.
        EntityQueryBuilder eb = createQueryBuilder().addFilter("businessKey", businessKey).addFilter("endType", "!=", "20").addFilter("superProcessInstanceId", "=", Integer.valueOf(0)).orderBy("createDate desc ");
        List list = findByQueryBuilder(eb);
        return (list == null) || (list.isEmpty()) ? null : (HistoricProcessInstance)list.get(0);
    }

    @Override
    public HistoricProcessInstance findLatestHiprocinstByBusinessKeyAndEntityNumber(String businessKey, String entityNumber)
    {
        // Same rule as findLatestHistoricProcessInstanceByBusinessKey, with the entity number as
        // an extra filter, so equal business keys of different entities are told apart.
        EntityQueryBuilder eb = createQueryBuilder().addFilter("businessKey", businessKey).addFilter("entitynumber", entityNumber).addFilter("endType", "!=", "20").addFilter("superProcessInstanceId", "=", Integer.valueOf(0)).orderBy("createDate desc ");
        List list = findByQueryBuilder(eb);
        return (list == null) || (list.isEmpty()) ? null : (HistoricProcessInstance)list.get(0);
    }

    @Override
    public HistoricProcessInstance findLatestAuditHiprocinstByBusinessKeyAndEntityNumber(String businessKey, String entityNumber)
    {
        // Adds a third filter requiring processType to equal the AuditFlow model type name, so
        // workflows of other types for the same bill are ignored.
        EntityQueryBuilder eb = createQueryBuilder().addFilter("businessKey", businessKey).addFilter("entitynumber", entityNumber).addFilter("processType", ModelType.AuditFlow.name()).addFilter("endType", "!=", "20").addFilter("superProcessInstanceId", "=", Integer.valueOf(0)).orderBy("createDate desc ");
        List list = findByQueryBuilder(eb);
        return (list == null) || (list.isEmpty()) ? null : (HistoricProcessInstance)list.get(0);
    }

    @Override
    public List<HistoricProcessInstanceEntity> findLatestHistoricProcessInstanceByBusinessKeyWithSubPro(String businessKey, Boolean includeSubPro)
    {
        // includeSubPro is unboxed, so it must not be null. When it is true, the top-level filter
        // is dropped and every matching instance, sub processes included, comes back newest first.
        // When it is false, the result holds at most the single latest top-level instance.
        List list = new ArrayList();

        if (includeSubPro.booleanValue()) {
            EntityQueryBuilder eb = createQueryBuilder().addFilter("businessKey", businessKey).addFilter("endType", "!=", "20").orderBy("createDate desc ");
            list = findByQueryBuilder(eb);
        } else {
            HistoricProcessInstanceEntity historicProcessInstance = (HistoricProcessInstanceEntity)findLatestHistoricProcessInstanceByBusinessKey(businessKey);
            if (historicProcessInstance != null) {
                list.add(historicProcessInstance);
            }
        }

        // An empty result becomes null rather than an empty list, so callers must test for null.
        return (list == null) || (list.isEmpty()) ? null : list;
    }

    @Override
    public String getEntityName()
    {
        return "wf_hiprocinst";
    }

    @Override
    public DynamicObjectCollection getHiProinstanceByStartuserid(String uid, String billType, String entityNumber, int start, int limit, String filterSql, List<Object> paramsList, String orderBy)
    {
        // The request language becomes the first bound parameter and selects which rows of
        // t_wf_hiprocinst_l join in.
        String lang = RequestContext.get().getLang().toString();
        String masterTableAlias = "a";
        String multiLangTableAlias = "b";
        // Each helper call returns the select-list fragment for one multi-language column over
        // master alias a and joined alias b. That fragment is spliced into the statement below.
        String entraBillNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hiprocinst", masterTableAlias, multiLangTableAlias, "fentrabillname", "entrabillnameshow", "entrabillname");
        String subjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hiprocinst", masterTableAlias, multiLangTableAlias, "fsubject", "subjectshow", "subject");
        String nameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hiprocinst", masterTableAlias, multiLangTableAlias, "FNAME", "proandversion", "name");
        // Fetches start + limit rows: start 20 with limit 10 reads 30 rows, and the conversion
        // below keeps the page. Fstartactid is selected twice as placeholders for
        // totalhandleduration and handletime, which the loop overwrites. Rows are limited to the
        // caller as creator, with an end time set and end type other than '20'. Bill-type and
        // entity-number placeholders appear only for non-empty values. filterSql is appended as
        // given, and a caller orderBy is placed before the a.FENDTIME DESC tie-breaker.
        String sql = "SELECT top " + 

                (start + limit) + " a.FID id," + entraBillNameSQL + "," + subjectSQL + ",a.fbillno billno,a.FCreateDate createdate,a.fendtime endtime,a.fduration duration,a.frealduration realduration,a.Fstartactid totalhandleduration,a.Fstartactid handletime," + nameSQL + " FROM t_wf_hiprocinst a LEFT JOIN t_wf_hiprocinst_l b ON a.FID = b.FID " + " AND b.FLOCALEID = ? WHERE a.fcreatorid = ? AND a.fendtime Is NOT NULL " + (WfUtils.isEmpty(billType) ? "" : "AND a.fbilltype = ? ") + " AND a.fendtype <>'20' " + (WfUtils.isEmpty(entityNumber) ? "" : "AND a.FENTITYNUMBER = ? ") + (

                WfUtils.isNotEmpty(filterSql) ? filterSql : " ") + " ORDER BY " + (WfUtils.isEmpty(orderBy) ? "" : new StringBuilder(String.valueOf(orderBy)).append(",").toString()) + "a.FENDTIME DESC ";

        // Localized unit suffix appended to every hour figure written below.
        String hour = ResManager.loadKDString("小时", "HistoricProcessInstanceEntityManagerImpl_1", "bos-wf-engine", new Object[0]);

        List params = new ArrayList();

        // parameters follow the placeholder order of the statement
        params.addAll(Arrays.asList(new Object[] { lang, Long.valueOf(uid) }));

        // Values are added under the same emptiness tests that decide whether their placeholders
        // exist, so placeholders and values stay aligned. uid must parse as a long.
        if (WfUtils.isNotEmpty(billType)) {
            params.add(billType);
        }
        if (!WfUtils.isEmpty(entityNumber)) {
            params.add(entityNumber);
        }
        // Caller parameters go last because filterSql sits at the end of the WHERE clause.
        params.addAll(paramsList);

        // Read once per call. When it is on, handletime shows working-calendar duration instead of
        // elapsed duration.
        Boolean isOpenWorkCalendar = WfConfigurationUtil.getIsOpenWorkCalendar();
        // Runs on the WfUtils.WFS route. The statement key names the query for the data layer.
        DataSet ds = DB.queryDataSet("WfTaskCenter.t_wf_hiprocinst.queryGridData", WfUtils.WFS, sql, params.toArray());
        // This try, catch and finally closes the DataSet on every path. If closing fails after an
        // earlier error, the close error is attached as suppressed so the original error still
        // propagates.
        Throwable primaryError = null; try {
            DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(ds, start, limit);

            for (DynamicObject object : ret) {
                Long duration = object.getLong("duration");
                // totalhandleduration always comes from elapsed duration, whatever the calendar
                // setting.
                double totalHour = WfUtils.timeMillisConvertToDoubleHour(duration);
                object.set("totalhandleduration", Double.valueOf(totalHour).toString() + hour);
                // With the work calendar on, handletime uses realduration. Otherwise it repeats
                // the elapsed duration, so both columns show the same value.
                if (isOpenWorkCalendar.booleanValue()) {
                    Long realDuration = object.getLong("realduration");

                    double realHour = WfUtils.timeMillisConvertToDoubleHour(realDuration);
                    object.set("handletime", Double.valueOf(realHour).toString() + hour);
                } else {
                    double realHour = WfUtils.timeMillisConvertToDoubleHour(duration);
                    object.set("handletime", Double.valueOf(realHour).toString() + hour);
                }
            }
            return ret;
        }
        catch (Throwable thrown)
        {
            primaryError = thrown; throw thrown;
        } finally {
            if (ds != null) if (primaryError != null) try { ds.close(); } catch (Throwable closeError) { primaryError.addSuppressed(closeError); } else ds.close(); 
        }
    }

    @Override
    public long getHiProinstanceCountByStartuserid(String uid, String billType, String entityNumber, String filterSql, List<Object> paramsList)
    {
        return innerGetCount(billType, entityNumber, filterSql, paramsList, uid);
    }

    @Override
    public DynamicObjectCollection getHiProinstances(String billType, String entityNumber, int start, int limit, String filterSql, List<Object> paramsList, String orderBy, boolean isAuditFlow)
    {
        // Same paging scheme as getHiProinstanceByStartuserid, but with no creator filter, so
        // instances of all users are listed. It can optionally be limited to audit flows.
        String lang = RequestContext.get().getLang().toString();
        String masterTableAlias = "a";
        String multiLangTableAlias = "b";

        String entraBillNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hiprocinst", masterTableAlias, multiLangTableAlias, "fentrabillname", "entrabillnameshow", "entrabillname");
        // Both the plain start name and its formatted variant are selected. The loop picks one of
        // them per row.
        String startNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hiprocinst", masterTableAlias, multiLangTableAlias, "fstartname", "startname", "startname");

        String startNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hiprocinst", masterTableAlias, multiLangTableAlias, "fstarusernameformat", "starusernameformat", "starusernameformat");

        String subjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hiprocinst", masterTableAlias, multiLangTableAlias, "fsubject", "subjectshow", "subject");
        String nameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hiprocinst", masterTableAlias, multiLangTableAlias, "fname", "proandversion", "name");
        // Top start + limit rows; the page is cut by toPlainDynamicObjectCollection below.
        StringBuilder sql = new StringBuilder("select top ").append(start + limit);
        sql.append(" a.FID id, a.fprocesstype processtype,");
        sql.append(entraBillNameSQL);
        sql.append(',').append(startNameSQL).append(',').append(startNameFormatSQL).append(',').append(subjectSQL);
        sql.append(",a.fcreatedate createdate,a.FEndTime endtime, a.fbusinessid businessid,");
        // Fstartactid is a placeholder for handletime, filled from a duration in the loop.
        sql.append(" a.frealduration realduration,a.fduration duration,a.Fstartactid handletime,");
        sql.append(nameSQL).append(" from t_wf_hiprocinst a ");
        sql.append(" left join t_wf_hiprocinst_l b on a.fid = b.fid and b.flocaleid = ? ");
        sql.append(" where a.fendtype<>'20' ");
        sql.append(" AND a.fendtime is not null ");

        // The audit-flow value is written into the SQL as a literal, so no parameter is added for
        // it.
        if (isAuditFlow) {
            sql.append(" and a.fprocesstype = '").append(ModelType.AuditFlow.name()).append("'");
        }
        sql.append(WfUtils.isEmpty(billType) ? "" : " and a.fbilltype = ? ").
          append(WfUtils.isEmpty(entityNumber) ? "" : " and a.fentitynumber = ? ").
          append(WfUtils.isNotEmpty(filterSql) ? filterSql : " ");
        // A caller orderBy replaces the end-time ordering entirely here. In
        // getHiProinstanceByStartuserid it is put in front of that ordering instead.
        if ((orderBy == null) || (orderBy.equals(""))) {
            sql.append(" order by a.fendtime desc ");
        } else {
            sql.append(" order by ").append(orderBy);
        }
        // Bound values follow placeholder order: language for the join, then optional bill type
        // and entity number, then the caller's filterSql parameters.
        List params = new ArrayList();
        params.add(lang);
        if (WfUtils.isNotEmpty(billType)) {
            params.add(billType);
        }
        if (WfUtils.isNotEmpty(entityNumber)) {
            params.add(entityNumber);
        }
        params.addAll(paramsList);

        String hour = ResManager.loadKDString("小时", "HistoricProcessInstanceEntityManagerImpl_1", "bos-wf-engine", new Object[0]);
        Boolean isOpenWorkCalendar = WfConfigurationUtil.getIsOpenWorkCalendar();
        DataSet ds = DB.queryDataSet("WfTaskCenter.t_wf_hiprocinst.queryGridData", WfUtils.WFS, sql.toString(), params.toArray());
        Throwable primaryError = null; try {
            DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(ds, start, limit);
            // Read once per call. It decides whether the formatted start name overrides startname.
            boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
            for (DynamicObject dynamicObject : ret) {
                // milliseconds to hours, rounded to two decimals
                if (isOpenWorkCalendar.booleanValue()) {
                    Long realduration = dynamicObject.getLong("realduration");
                    if (realduration != null) {
                        Double dura = Double.valueOf(realduration.longValue());
                        // Worked example: realduration 5400000 ms gives 1.5 hours, times 100 is
                        // 150, which rounds to 150 and divides back to 1.5. A value of 1000000 ms
                        // gives 27.78, which rounds to 28, so 0.28. A null duration leaves the
                        // placeholder value in handletime.
                        String handletime = Math.round(dura.doubleValue() / 3600000.0D * 100.0D) / 100.0D + hour;
                        dynamicObject.set("handletime", handletime);
                    }
                }
                else {
                    Long duration = dynamicObject.getLong("duration");
                    if (duration != null) {
                        Double dura = Double.valueOf(duration.longValue());
                        String handletime = Math.round(dura.doubleValue() / 3600000.0D * 100.0D) / 100.0D + hour;
                        dynamicObject.set("handletime", handletime);
                    }
                }
                // Used only when the display setting is on and the row has a non-empty formatted
                // name. Otherwise the localized startname stays.
                if ((dynamicObject != null) && (isDisplaySetting) && (WfUtils.isNotEmpty(dynamicObject.getString("starusernameformat")))) {
                    dynamicObject.set("startname", dynamicObject.getString("starusernameformat"));
                }
            }

            return ret;
        }
        catch (Throwable thrown)
        {
            primaryError = thrown; throw thrown;
        } finally {
            if (ds != null) if (primaryError != null) try { ds.close(); } catch (Throwable closeError) { primaryError.addSuppressed(closeError); } else ds.close(); 
        }
    }

    @Override
    public DynamicObjectCollection getViewBillsData(String billType, String processInstanceId, int start, int limit, String filterSql, List<Object> paramsList, String orderBy)
    {
        // processInstanceId must parse as a long. The number of circulate relations bound to it
        // decides how rows are matched below.
        Long procInstId = Long.valueOf(processInstanceId);
        long count = getCirculateRelationEntityManager().countByFilter("id", new QFilter[] { new QFilter("procinstid", "=", procInstId) }, false);
        StringBuilder sql = new StringBuilder("select top ").append(start + limit);
        // Existing columns are reused under display aliases. entrabillnameshow and subjectshow are
        // overwritten later, and startname keeps the bill number.
        sql.append(" a.fid id,a.fbusinesskey businesskey, a.fentitynumber entitynumber,a.factid entrabillnameshow,a.fbillno startname,a.fstatus subjectshow,");
        sql.append("a.fcreatedate createdate,a.fmodifydate modifydate");
        sql.append(" FROM t_wf_circulaterelation a");
        // without relations bound to the instance, match by business trace number and business key
        List params = new ArrayList();
        if (count < 1L) {
            // Only biztraceno and businessKey are loaded, the two values bound to the placeholders
            // that follow.
            HistoricProcessInstanceEntity procInst = (HistoricProcessInstanceEntity)findById(procInstId, String.format("%s,%s", new Object[] { "biztraceno", "businessKey" }));
            sql.append(" WHERE FBIZTRACENO = ? AND FBUSINESSKEY = ? ");
            params.add(procInst.getBizTraceNo());
            params.add(procInst.getBusinessKey());
        }
        else {
            // procInstId is a Long, so it is concatenated as a number and takes no placeholder.
            sql.append(" WHERE FPROCINSTID = ").append(procInstId);
        }

        sql.append(WfUtils.isNotEmpty(filterSql) ? filterSql : " ");
        if ((orderBy == null) || (orderBy.equals(""))) {
            sql.append(" order by a.fmodifydate ");
        } else {
            sql.append(" order by ").append(orderBy);
        }
        // The fallback branch's two values precede the caller parameters, matching placeholder
        // order, and the instance id branch adds none.
        params.addAll(paramsList);

        // Queries circulate relations on the workflow route. As with the other lists, the top
        // start + limit rows are read and then paged.
        DataSet ds = DB.queryDataSet("WfTaskCenter.t_wf_circulaterelation.queryGridData", DBRoute.workflow, sql.toString(), params.toArray());
        Throwable primaryError = null; try {
            DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(ds, start, limit);
            // result begins as a cleared clone of ret. It is an empty collection of the same kind
            // that receives only the kept rows.
            DynamicObjectCollection result = (DynamicObjectCollection)ret.clone();
            result.clear();
            StringBuilder businessKeysStr = new StringBuilder();
            List<Object> businessKeys = new ArrayList<>();
            // Builds one placeholder per row, for example three rows give "(?,?,?)". Zero rows
            // give "()", whose length is 2, so the block below is skipped and an empty result is
            // returned.
            businessKeysStr.append('(');
            for (int i = 0; i < ret.size(); i++) {
                DynamicObject dynamicObject = ret.get(i);
                String businessKey = dynamicObject.getString("businesskey");
                businessKeysStr.append('?');
                businessKeys.add(businessKey);
                if (i < ret.size() - 1) {
                    businessKeysStr.append(',');
                }
            }
            businessKeysStr.append(')');

            if (businessKeysStr.length() > 2) {
                Map billStateInfos = new HashMap();

                // Looks up execution rows whose fisscope is '0' for every listed business key,
                // binding the keys collected above.
                String execSql = String.format("select a.fid id,a.fbusinesskey businesskey, fisactive isactive, fentrabillname entrabillname from t_wf_execution a WHERE fisscope='0' and fbusinesskey in %s;", new Object[] { businessKeysStr.toString() });
                try {
                    // A failure anywhere in this lookup is caught at the outer catch and only
                    // logged. The bills are still listed, with names taken from metadata and the
                    // finished label.
                    DataSet markDs = DB.queryDataSet("WfTaskCenter.wf_taskmark.queryGridData", DBRoute.workflow, execSql, businessKeys.toArray());
                    Throwable markError = null; try {
                        Iterator<Row> iter = markDs.iterator();
                        while (iter.hasNext()) {
                            Row row = iter.next();

                            String businessKey = row.getString("businesskey");

                            // a bill counts as active if any of its executions is active
                            Map billStateInfo = (Map)billStateInfos.get(businessKey);
                            if (billStateInfo == null) {
                                billStateInfo = new HashMap();
                                // The first row for a key stores its active flag and entry bill
                                // name. Later rows can only switch the flag to true, never back to
                                // false, and never replace the name.
                                billStateInfo.put("isactive", Boolean.valueOf(row.getBoolean("isactive")));
                                billStateInfo.put("entrabillname", row.get("entrabillname"));
                                billStateInfos.put(businessKey, billStateInfo);
                            }
                            else if (row.getBoolean("isactive")) {
                                billStateInfo.put("isactive", Boolean.valueOf(row.getBoolean("isactive")));
                                billStateInfos.put(businessKey, billStateInfo);
                            }
                        }
                    }
                    catch (Throwable markThrown)
                    {
                        markError = markThrown; throw markThrown;
                    } finally {
                        if (markDs != null) if (markError != null) try { markDs.close(); } catch (Throwable markCloseError) { markError.addSuppressed(markCloseError); } else markDs.close();
                    }
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
                List bills = new ArrayList();

                // Keeps only the first row for each business key in query order. For example, rows
                // for K1, K1, K2 give two results, so a page can hold fewer than limit rows.
                for (DynamicObject dynamicObject : ret) {
                    String businessKey = dynamicObject.getString("businesskey");
                    if (!bills.contains(businessKey)) {
                        bills.add(businessKey);
                        String entraBillName = null;
                        Map billStateInfo = (Map)billStateInfos.get(businessKey);
                        if (billStateInfo != null) {
                            entraBillName = (String)billStateInfo.get("entrabillname");
                        }
                        // When no execution supplied a name, the entity's display name from the
                        // metadata cache is used instead, looked up by the row's entity number.
                        if (WfUtils.isEmpty(entraBillName)) {
                            String entityNumber = dynamicObject.getString("entitynumber");
                            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
                            entraBillName = entityType.getDisplayName().getLocaleValue();
                        }

                        dynamicObject.set("entrabillnameshow", entraBillName);
                        // The running label is shown only when the lookup found the bill active.
                        // Otherwise, including when the lookup failed or found no rows, the
                        // finished label is shown.
                        if ((billStateInfo != null) && (((Boolean)billStateInfo.get("isactive")).booleanValue()))
                            dynamicObject.set("subjectshow", WFMultiLangConstants.getRuningName().getLocaleValue());
                        else {
                            dynamicObject.set("subjectshow", WFMultiLangConstants.getOveredName().getLocaleValue());
                        }

                        result.add(dynamicObject);
                    }
                }
            }
            return result;
        }
        catch (Throwable thrown)
        {
            primaryError = thrown; throw thrown;
        } finally {
            if (ds != null) if (primaryError != null) try { ds.close(); } catch (Throwable closeError) { primaryError.addSuppressed(closeError); } else ds.close(); 
        }
    }

    @Override
    public long getViewBillsCount(String processInstanceId, String filterSql, List<Object> paramsList)
    {
        String sql = null;
        List params = new ArrayList();
        Long procInstId = Long.valueOf(processInstanceId);
        // Chooses between matching by instance id and matching by trace number plus business key,
        // using the same test as getViewBillsData.
        long cirRelCount = getCirculateRelationEntityManager().countByFilter("id", new QFilter[] { new QFilter("procinstid", "=", procInstId) }, false);
        StringBuilder sqlTpl = new StringBuilder("select fid id,fbusinesskey businesskey, fentitynumber entitynumber from t_wf_circulaterelation WHERE ");
        if (cirRelCount < 1L) {
            HistoricProcessInstanceEntity procInst = (HistoricProcessInstanceEntity)findById(procInstId, String.format("%s,%s", new Object[] { "biztraceno", "businessKey" }));
            sqlTpl.append(" FBIZTRACENO = ? AND FBUSINESSKEY = ? ");
            params.add(procInst.getBizTraceNo());
            params.add(procInst.getBusinessKey());
        }
        else {
            sqlTpl.append(String.format(" FPROCINSTID = %s ", new Object[] { procInstId }));
        }

        // When filterSql is present, the current language is bound after the branch values and
        // before the caller parameters.
        if (WfUtils.isNotEmpty(filterSql)) {
            sqlTpl.append(filterSql);
            params.add(RequestContext.get().getLang().toString());
        }

        sql = sqlTpl.toString();
        params.addAll(paramsList);
        long count = 0L;
        // Rows are counted once per business key and entity number pair.
        List billIdAndNames = new ArrayList();

        DataSet ds = DB.queryDataSet("WFTASK.t_wf_circulaterelation", DBRoute.workflow, sql, params.toArray());
        Throwable primaryError = null; try {
            Iterator<Row> iter = ds.iterator();
            // count distinct bills, keyed by business key and entity number
            while (iter.hasNext()) {
                Row row = iter.next();
                String businessKey = row.getString("businesskey");
                String entityNumber = row.getString("entitynumber");
                // Example key "K1_E1": two relations of bill K1 under entity E1 count once, while
                // K1 under entities E1 and E2 counts twice.
                String billIdAndName = String.format("%s_%s", new Object[] { businessKey, entityNumber });
                if (!billIdAndNames.contains(billIdAndName)) {
                    billIdAndNames.add(billIdAndName);
                    count += 1L;
                }
            }
        }
        catch (Throwable thrown)
        {
            primaryError = thrown; throw thrown;
        } finally {
            if (ds != null) if (primaryError != null) try { ds.close(); } catch (Throwable closeError) { primaryError.addSuppressed(closeError); } else ds.close();
        }
        return count;
    }

    @Override
    public long getHiProinstanceCount(String billType, String entityNumber, String filterSql, List<Object> paramsList)
    {
        // Counts all finished instances without the audit-flow restriction.
        return getHiProinstanceCount(billType, entityNumber, filterSql, paramsList, false);
    }

    @Override
    public long getHiProinstanceCount(String billType, String entityNumber, String filterSql, List<Object> paramsList, boolean isAuditFlow)
    {
        return innerGetCount(billType, entityNumber, filterSql, paramsList, null, isAuditFlow);
    }

    private long innerGetCount(String billType, String entityNumber, String filterSql, List<Object> paramsList, String uid)
    {
        // Used for the per-starter count: a non-empty uid adds a creator filter.
        return innerGetCount(billType, entityNumber, filterSql, paramsList, uid, false);
    }

    private long innerGetCount(String billType, String entityNumber, String filterSql, List<Object> paramsList, String uid, boolean isAuditFlow)
    {
        String sql = null;
        String entityFilter = "";
        String billFilter = "";
        List params = new ArrayList();
        // Parameters are added in placeholder order, bill type before entity number. The language
        // value is inserted ahead of them later only when a join is needed.
        if (WfUtils.isNotEmpty(billType)) {
            billFilter = " and a.fbilltype=?";
            params.add(billType);
        }
        if (WfUtils.isNotEmpty(entityNumber)) {
            entityFilter = " and a.fentitynumber=?";
            params.add(entityNumber);
        }

        String userFilter = "";
        if (WfUtils.isNotEmpty(uid)) {
            // The uid is concatenated as a number after Long.valueOf, so a non-numeric uid throws
            // NumberFormatException before any query runs.
            userFilter = " and a.fcreatorid=" + Long.valueOf(uid);
        }

        // Without filterSql there is no multi-language join and no language parameter. With
        // filterSql, the join is added and the language goes to index 0, matching its placeholder
        // in the join ahead of the WHERE clause.
        if (WfUtils.isEmpty(filterSql)) {
            StringBuilder sqlTpl = new StringBuilder("select count(1) count from t_wf_hiprocinst a WHERE a.fendtype<>'20' %s %s %s");
            if (isAuditFlow) {
                sqlTpl.append(" AND a.fprocesstype = 'AuditFlow'");
            }
            sqlTpl.append(" AND a.fendtime is not null ");
            // The three %s slots take the user, bill and entity filters. Empty filters leave only
            // blanks.
            sql = String.format(sqlTpl.toString(), new Object[] { userFilter, billFilter, entityFilter });
        } else {
            StringBuilder sb = new StringBuilder("select count(1) count from t_wf_hiprocinst a");
            sb.append(" left join t_wf_hiprocinst_l b on a.fid = b.fid and b.flocaleid = ? ");
            sb.append(" WHERE a.fendtype<>'20' %s %s %s %s");
            if (isAuditFlow) {
                sb.append(" AND a.fprocesstype = 'AuditFlow'");
            }
            sb.append(" AND a.fendtime is not null ");
            // filterSql is passed as a format argument, not as part of the pattern, so percent
            // signs inside it are copied literally.
            sql = String.format(sb.toString(), new Object[] { userFilter, billFilter, entityFilter, filterSql });
            params.add(0, RequestContext.get().getLang().toString());
        }
        params.addAll(paramsList);
        long count = 0L;

        DataSet ds = DB.queryDataSet("WFTASK.hiproinstCount", WfUtils.WFS, sql, params.toArray());
        Throwable primaryError = null; try {
            Iterator<Row> iter = ds.iterator();
            // count(1) returns a single row. The count stays 0 if no row comes back.
            if (iter.hasNext())
                count = iter.next().getLong("count");
        }
        catch (Throwable thrown)
        {
            primaryError = thrown; throw thrown;
        } finally {
            if (ds != null) if (primaryError != null) try { ds.close(); } catch (Throwable closeError) { primaryError.addSuppressed(closeError); } else ds.close();
        }
        return count;
    }

    @Override
    public List<HistoricProcessInstanceEntity> findChildExecutionsByProcessInstanceId(Long processInstanceId)
    {
        // Finds only direct children, one level deep, newest first, using an explicitly built
        // EntityQueryBuilder with this manager's fields and class.
        QFilter q1 = new QFilter("superProcessInstanceId", "=", processInstanceId);
        QFilter[] qFilters = { q1 };

        EntityQueryBuilder eb = new EntityQueryBuilder(getEntityName(), qFilters, getSelectFields(), getManagedEntityClass()).orderBy("createDate desc ");
        return findByQueryBuilder(eb);
    }

    @Override
    public List<Map<String, Object>> getEntityByUser(Long uid)
    {
        String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hiprocinst", "a", "b", "FENTRABILLNAME", "entityname", "entrabillname");

        // Distinct bills finished by the given creator, with end type "20" excluded through a
        // bound parameter rather than a literal.
        String sql = "select distinct " + entityNameSQL + ",a.FENTITYNUMBER entitynumber, a.fbilltype billtype, a.fbusinesskey businesskey from t_wf_hiprocinst a LEFT JOIN t_wf_hiprocinst_l b ON a.FID = b.FID AND b.FLOCALEID = ?  WHERE a.fcreatorid =? AND a.FENDTIME is not NULL AND a.FENDTYPE <> ? ";

        // Values in placeholder order: language for the join, creator id, then the excluded end
        // type.
        Object[] params = { RequestContext.get().getLang().toString(), uid, "20" };

        return WfUtils.getEntityProperties(sql, params);
    }

    @Override
    public List<HistoricProcessInstanceEntity> findNotEndProcessesByBusinesskey(String businesskey)
    {
        // Unfinished instances, those with no end time, for the key, newest first. There is no
        // superProcessInstanceId filter, so running sub processes are included.
        EntityQueryBuilder eb = createQueryBuilder().addFilter("businessKey", businesskey).addFilter("endTime", "is null", null).orderBy("createDate desc ");

        return findByQueryBuilder(eb);
    }

    @Override
    public boolean exist(QFilter[] filters) {
        // Tests for any wf_hiprocinst row matching all the given filters, without loading
        // entities.
        return QueryServiceHelper.exists(getEntityName(), filters);
    }
}
