/*
 * Reads and deletes process-info records and their activity detail rows for batch setting of audit
 * workflows. Process-info lookups go through the query-builder and filter methods inherited from
 * AbstractEntityManager. The pending-definition and detail lookups instead run raw SQL on the
 * workflow route and map each Row by hand. findToBeInitializedProcDefIds lists definitions still
 * waiting for a process-info record, and isInitialized tests a single definition. The two delete
 * methods clear records by definition id or by scheme id.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.management.batchsetting.BatchSettingUtil;

public class ProcessInfoEntityManagerImpl extends AbstractEntityManager<ProcessInfoEntity>
		implements ProcessInfoEntityManager {

	// 查询指定字段
	private String fields = String.format("%s,%s,%s,%s",
			"procdefid", "schemeid", "resourceid", "schemetype");
	/**
	 * Detail-entry columns, prefixed with the details entry name, appended to the default select
	 * list and to the scheme-id lookup so those loads carry activity rows.
	 */
	private String entryFields = "details.activityid,details.activityname,details.activitynumber,details.activitytype,details.activitytypename,details.activityentityid";

	public ProcessInfoEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends ProcessInfoEntity> getManagedEntityClass() {
		return ProcessInfoEntityImpl.class;
	}

	@Override
	public String getSelectFields() {
		// Default column list for inherited lookups: the header columns plus all the detail
		// columns.
		return "procdefid,schemeid,schemetype,orgid,resourceid,processtype,entityid," + this.entryFields;
	}

	@Override
	public List<Long> findToBeInitializedProcDefIds(boolean includeOngoing) {
		List<Long> procDefIds = new ArrayList<>(32);
		// First set: enabled AuditFlow definitions that have no row in T_WF_PROCESSINFO yet.
		String sql = "SELECT DISTINCT FID FROM T_WF_PROCDEF WHERE FENABLE = 'enable' AND FTYPE = 'AuditFlow' AND FID NOT IN (SELECT FPROCDEFID FROM T_WF_PROCESSINFO);";
		try (DataSet ds = DB.queryDataSet("wf.engine.batchsetting.findToBeInitialized", DBRoute.workflow, sql)) {
			Iterator<Row> iter = ds.iterator();
			Row row;
			while (iter.hasNext()) {
				row = iter.next();
				procDefIds.add(row.getLong("FID"));
			}
		}
		// With includeOngoing, disabled AuditFlow definitions that still have rows in
		// T_WF_EXECUTION are appended too, whether or not they already have process info; DISTINCT
		// removes repeats only within each query.
		if (includeOngoing) {
			sql = "SELECT DISTINCT P.FID PFID FROM T_WF_PROCDEF P INNER JOIN T_WF_EXECUTION E ON E.FPROCDEFID = P.FID WHERE P.FENABLE = 'disable' AND P.FTYPE = 'AuditFlow';";
			try (DataSet dsFrozen = DB.queryDataSet("wf.engine.batchsetting.findToBeInitializedIncludeOngoing",
					DBRoute.workflow, sql)) {
				Iterator<Row> iter = dsFrozen.iterator();
				Row row;
				while (iter.hasNext()) {
					row = iter.next();
					procDefIds.add(row.getLong("PFID"));
				}
			}
		}
		// 排除特定的流程定义
		procDefIds.remove(886006942529487872L);
		// The long literal passed to remove is boxed to Long, so remove(Object) is chosen and
		// drops the first equal id, not the element at that index.
		return procDefIds;
	}

	@Override
	public List<ProcessInfoEntity> findProcessInfoEntities(List<Long> ids) {
		// Splits ids into runs of 200 so each IN filter stays bounded; e.g. 450 ids give count 2
		// and remainder 50, querying [0,200), [200,400) and then [400,450). An empty list runs no
		// query and returns an empty list; a null list throws on size().
		int size = ids.size(), batchSize = 200;
		List<ProcessInfoEntity> entities = new ArrayList<>(size);
		int count = size / batchSize, remainder = size % batchSize, index = 0;
		List<Long> temp = null;
		for (int i = 0; i < count; i++) {
			temp = ids.subList(index, index + batchSize);
			entities.addAll(findProcessInfos(temp));
			index += batchSize;
		}

		if (remainder > 0) {
			temp = ids.subList(index, index + remainder);
			entities.addAll(findProcessInfos(temp));
		}

		return entities;
	}

	private List<ProcessInfoEntity> findProcessInfos(List<Long> infoIds) {
		EntityQueryBuilder<ProcessInfoEntity> queryBuilder = createQueryBuilder();
		// Filters on the process-info id, not the definition id, and loads only the columns in
		// fields.
		queryBuilder.addFilter("id", "in", infoIds);
		queryBuilder.setSelectFields(this.fields);
		return this.findByQueryBuilder(queryBuilder);
	}

	@Override
	public ProcessInfoEntity findProcessInfoWithDetailsBySchemeId(Long schemeId) {
		QFilter[] filters = { new QFilter("schemeid", "=", schemeId) };
		List<ProcessInfoEntity> processInfos = this.findByQueryFilters(filters,
				String.format("id,orgid,%s", entryFields), null);
		// Several records can share a scheme id; only the first one returned is used, and no match
		// yields null.
		if (processInfos != null && !processInfos.isEmpty()) {
			return processInfos.get(0);
		} else {
			return null;
		}
	}

	@Override
	public List<ProcessInfoDetailEntity> findFilteredProcessInfoDetailEntities(List<Long> detailIds) {
		List<ProcessInfoDetailEntity> entities = new ArrayList<>(detailIds.size());
		String inCondition = BatchSettingUtil.getInCondition(detailIds);
		// Filters detail rows by their own entry id (FENTRYID) and reports FID, the parent
		// process-info id, with each activity id; the IN text from BatchSettingUtil is inserted
		// into the SQL by String.format.
		String sql = String.format("SELECT FID,FACTIVITYID FROM T_WF_PROCESSINFODETAIL WHERE FENTRYID IN %s ;",
				inCondition);
		try (DataSet ds = DB.queryDataSet("wf.engine.batchsetting.findFilteredActivityIds", DBRoute.workflow, sql)) {
			Iterator<Row> iter = ds.iterator();
			Row row;
			ProcessInfoDetailEntity entity = null;
			while (iter.hasNext()) {
				row = iter.next();
				entity = new ProcessInfoDetailEntityImpl();
				entity.setProcessInfoId(row.getLong("FID"));
				entity.setActivityId(row.getString("FACTIVITYID"));
				entities.add(entity);
			}
		}
		return entities;
	}

	@Override
	public Map<Long, List<ProcessInfoDetailEntity>> findCustomSchemeActivities(List<Long> customSchemeInfoIds) {
		Map<Long, List<ProcessInfoDetailEntity>> activitiesMap = new HashMap<>(customSchemeInfoIds.size());
		String inCondition = BatchSettingUtil.getInCondition(customSchemeInfoIds);
		List<ProcessInfoDetailEntity> activities = null;
		// Here the filter is on FID, so every detail row of each given process info is returned.
		String sql = String.format("SELECT FID,FACTIVITYID,FACTIVITYTYPE FROM T_WF_PROCESSINFODETAIL WHERE FID IN %s ;",
				inCondition);
		try (DataSet ds = DB.queryDataSet("wf.engine.batchsetting.findCustomSchemeActivityIds", DBRoute.workflow, sql)) {
			Iterator<Row> iter = ds.iterator();
			Row row;
			ProcessInfoDetailEntity entity;
			Long fid;
			while (iter.hasNext()) {
				row = iter.next();
				fid = row.getLong("FID");
				// Groups rows by parent id; an id with no detail rows gets no key, so callers get
				// null from the map rather than an empty list.
				activities = activitiesMap.get(fid);
				if (activities == null) {
					activities = new ArrayList<>(32);
					activitiesMap.put(fid, activities);
				}

				entity = new ProcessInfoDetailEntityImpl();
				entity.setProcessInfoId(fid);
				entity.setActivityId(row.getString("FACTIVITYID"));
				entity.setActivityType(row.getString("FACTIVITYTYPE"));

				activities.add(entity);
			}
		}
		return activitiesMap;
	}

	@Override
	public void deleteProcessInfoByProcDefId(Long procDefId) {
		// A null id is a no-op rather than a delete filtered on null.
		if (procDefId == null) {
			return;
		}
		QFilter[] filters = { new QFilter("procdefid", "=", procDefId) };
		this.deleteByFilters(filters);
	}

	@Override
	public void deleteProcessInfoBySchemeId(Long schemeId) {
		if (schemeId == null) {
			return;
		}
		QFilter[] filters = { new QFilter("schemeid", "=", schemeId) };
		this.deleteByFilters(filters);
	}

	@Override
	public boolean isInitialized(Long procDefId) {
		// Null counts as initialized; otherwise at least one process-info row for the definition
		// means initialized.
		if (procDefId == null) {
			return true;
		}
		QFilter[] filters = { new QFilter("procdefid", "=", procDefId) };
		long count = this.countByFilter("id", filters, false);
		return count > 0;
	}
}
