/*
 * Reads and maintains the workflow records that tie a process definition to a business entity
 * number, an operation and a node. Lookups by definition id go through the inherited
 * entity-manager query helpers. The checks by entity and operation, the grouped operation listing
 * and the paged management grid use raw SQL on the workflow database. existProcess reads a cache
 * first and writes the queried definition ids back into it. When a filter is given, the paged list
 * and its count both first resolve entity numbers from the form metadata tables, then bind them as
 * an IN list against enabled process definitions.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.ProcessDefinitionInfoMatcher;

public class ProcessDefinitionInfoEntityManagerImpl extends AbstractEntityManager<ProcessDefinitionInfoEntity> implements ProcessDefinitionInfoEntityManager {

    private static final String ENTITYNAME = "entityname";
    
	/**
	 * Passed with the definition id to findByQueryBuilder in findProcessDefinitionInfos so that
	 * lookup can go through the inherited cache-aware query path.
	 */
	protected ProcessDefinitionInfoMatcher processDefinitionInfoMatcher = new ProcessDefinitionInfoMatcher();
	public ProcessDefinitionInfoEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public void deleteProcessDefinitionInfo(Long processDefinitionId) {
        // Missing records are tolerated: when no row matches the definition id, nothing is deleted
        // and no error is raised.
        ProcessDefinitionInfoEntity processDefinitionInfo = findProcessDefinitionInfoByProcessDefinitionId(processDefinitionId);
        if (processDefinitionInfo != null) {
            delete(processDefinitionInfo);
        }
    }

    @Override
    public ProcessDefinitionInfoEntity findProcessDefinitionInfoByProcessDefinitionId(Long processDefinitionId) {
        QFilter filter = new QFilter("processDefinitionId", "=", processDefinitionId);
        QFilter[] filters = new QFilter[] { filter };
        return findOneByCondition(filters, getSelectFields(), null);
    }

    @Override
    public List<String> findProcessDefinitionInfos(Long procDefId) {
		EntityQueryBuilder<ProcessDefinitionInfoEntity> queryBuilder = createQueryBuilder().addFilter("processDefinitionId", procDefId);
		List<ProcessDefinitionInfoEntity> processDefinitionInfoEntities = findByQueryBuilder(queryBuilder,
				processDefinitionInfoMatcher, procDefId, true);
		List<String> processDefinitionInfos = new ArrayList<>(processDefinitionInfoEntities.size());
		for (ProcessDefinitionInfoEntity entity : processDefinitionInfoEntities) {
			// Each entity becomes one "entityNumber-operation" string, e.g. entity number "bill01"
			// with operation "submit" gives "bill01-submit".
			processDefinitionInfos.add(String.format("%s-%s", entity.getEntityNumber(), entity.getOperation()));
		}
		return processDefinitionInfos;
    }

    @Override
    public boolean existProcess(String entityNumber, String operation) {
    	// A null result means the pair is not cached yet, so only then does the database query
    	// below run.
    	Boolean ret = WfCacheHelper.cacheableOfProcessDefByEntityAndOperation(entityNumber, operation);
        if (ret != null) {
            return ret;
        }

        // 查询匹配条件：实体编码、操作、流程启用
		StringBuilder sb = new StringBuilder();
		// The join keeps only definitions whose enable flag is 'enable' and that have an info row
		// for this entity number and operation, so a disabled definition never counts as an
		// existing process.
		sb.append(
				" select a.fid from t_wf_procdef a,t_wf_procdefinfo b where a.fenable = '");
		sb.append("enable");
		sb.append('\'');
		sb.append(" and b.FENTITYNUMBER= ? and b.FOPERATION=? and a.FID = b.FPROCDEFID  ");
		List<String> ids = DB.query(DBRoute.workflow, sb.toString(),
				new Object[] { entityNumber, operation }, new ResultSetHandler<List<String>>() {
					@Override
					public List<String> handle(ResultSet rs) {
						List<String> ids = new ArrayList<>(0);
						try {
							while (rs.next()) {
								ids.add(rs.getString("fid"));
							}
							return ids;
						} catch (Exception exception) {
							// Any failure while reading rows is rethrown as a business exception
							// carrying only the original message.
							throw new KDBizException(exception.getMessage());
						}
					}
				});
		boolean exists = ids != null && ids.size() > 0;
        // The id list, empty included, is stored against the entity and operation pair so later
        // calls can be answered from the cache.
        WfCacheHelper.putProcessToCacheDefByEntityAndOperation(entityNumber, operation, ids);
		return exists;
    }

    @Override
    public Class<? extends ProcessDefinitionInfoEntity> getManagedEntityClass() {
        return ProcessDefinitionInfoEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        return "id,processDefinitionId,operation,actId,entityNumber,infoJsonId,entityName";
    }

    @Override
    public ProcessDefinitionInfoEntity findBillExceptionOperation(Long processDefId, String elemId, String operation) {
        QFilter filter1 = new QFilter("processDefinitionId", "=", processDefId);
        QFilter filter2 = new QFilter("actId", "=", elemId);
        QFilter filter3 = new QFilter("operation", "=", operation);
        QFilter[] filters = new QFilter[] { filter1, filter2, filter3 };
        List<ProcessDefinitionInfoEntity> ret = findByQueryFilters(filters);
        // Several rows may match the three filters; the first one returned is used, and null means
        // no matching record.
        if (ret != null && ret.size() > 0) {
            return ret.get(0);
        }
        return null;
    }

    @Override
    public List<String> findAllOperationsByDef(Long procDefId) {
        List<String> ret = new ArrayList<>(16);
        QFilter filter1 = new QFilter("processDefinitionId", "=", procDefId);
        QFilter[] filters = new QFilter[] { filter1 };
        // The entity number and operation fields are selected, so each entry reads as
        // "entityNumber-operation".
        List<ProcessDefinitionInfoEntity> ops = findByQueryFilters(filters, "entityNumber,operation", null);
        if (ops != null && !ops.isEmpty()) {
            for (ProcessDefinitionInfoEntity entity : ops) {
                ret.add(String.format("%s-%s", entity.getEntityNumber(), entity.getOperation()));
            }
        }
        return ret;
    }

    /**
     * 获取流程对应业务实体集合
     * @param start          分页参数：起始行位置
     * @param limit          分页参数：每页大小
     * @param filterSql      过滤参数：过滤条件SQL
     * @param paramsList     sql中，传入的参数
     */
    @Override
    public DynamicObjectCollection getProcessDefinitionInfosByPage(int start, int limit, String filterSql, List<Object> paramsList) {
        DynamicObjectCollection results;
        String sql = null;

        if (WfUtils.isEmpty(filterSql)) {
            // The 'ENTRYBILLNAME' and 1 ID columns are fixed values that only give the result its
            // entityname and id columns; both are overwritten per row below.
            sql = "SELECT DISTINCT FENTRABILL entitynumber, 'ENTRYBILLNAME' entityname, 1 ID FROM T_WF_PROCDEF WHERE FENABLE = 'enable';";

            // top(start + limit) fetches only as many rows as the requested page needs, and
            // toPlainDynamicObjectCollection then skips the first start rows, e.g. start 20 and
            // limit 10 read 30 rows and return rows 20 to 29.
            try (DataSet dataSet = DB.queryDataSet("WfManageCenter.wf_procdefinfo.queryGridData", DBRoute.workflow, sql, null).top(start + limit)) {
                results = ORM.create().toPlainDynamicObjectCollection(dataSet, start, limit);
                MainEntityType entityType = null;
                for (DynamicObject obj : results) {
                    String number = obj.getString("entitynumber");
                    try {
                        // A metadata lookup failure is logged and does not abort the page; the row
                        // then falls back to showing its entity number.
                        entityType = EntityMetadataCache.getDataEntityType(number);
                    } catch (Exception e) {
                        entityType = null;
                        logger.error(WfUtils.getExceptionStacktrace(e));
                    }
                    // 实体元数据不可用时以实体编码作为名称
                    if (entityType != null && entityType.getDisplayName() != null) {
                        obj.set(ENTITYNAME, entityType.getDisplayName().getLocaleValue());
                    } else {
                        obj.set(ENTITYNAME, number);
                    }
                    // The row id depends only on the entity number, so the same entity keeps the
                    // same id on every page and every call.
                    obj.set("id", number.hashCode());
                }
                return results;
            }
        } else {
            // The request language is bound first because the locale placeholder in the JOIN comes
            // before any placeholders inside the caller's filter.
            String lang = RequestContext.get().getLang().toString();
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT A.FNUMBER number, B.FNAME name FROM T_META_FORMDESIGN A ");
            sb.append("INNER JOIN T_META_FORMDESIGN_L B ON A.FID = B.FID AND B.FLOCALEID = ? ");
            // replaceFirst removes the first occurrence of the text AND from the filter, e.g. "
            // AND A.FNUMBER LIKE ?" becomes "  A.FNUMBER LIKE ?", which can then follow WHERE
            // directly.
            sb.append("WHERE ").append(filterSql.replaceFirst("AND", ""));
            List<Object> params = new ArrayList<>();
            params.add(lang);
            params.addAll(paramsList);
            List<Object> numbers = new ArrayList<>();
            // Entity numbers matching the filter are read from the metadata database first, since
            // the process definitions live on the separate workflow route and are queried
            // afterwards.
            try (DataSet ds = DB.queryDataSet("WfManageCenter.wf_procdefinfo.getEntityNumberAndName", DBRoute.meta, sb.toString(), params.toArray())) {
                for (Row row : ds) {
                    numbers.add(row.getString("number"));
                }
            }
            if (!numbers.isEmpty()) {
                // One placeholder per resolved number is generated and the numbers themselves are
                // bound as parameters, so no entity number is written into the SQL text.
                sql = "SELECT DISTINCT FENTRABILL entitynumber, 'ENTRYBILLNAME' entityname, 1 ID FROM T_WF_PROCDEF WHERE FENABLE = 'enable' AND FENTRABILL IN (" + getPlaceholders(numbers.size()) + ")";
                try (DataSet dataSet = DB.queryDataSet("WfManageCenter.wf_procdefinfo.queryGridData", DBRoute.workflow, sql, numbers.toArray()).top(start + limit)) {
                    results = ORM.create().toPlainDynamicObjectCollection(dataSet, start, limit);
                    for (DynamicObject obj : results) {
                        String number = obj.getString("entitynumber");
                        obj.set("entityname", EntityMetadataCache.getDataEntityType(number).getDisplayName().getLocaleValue());
                        obj.set("id", number.hashCode());
                    }
                    return results;
                }
            } else {
                // With no matching entity numbers, a query that can return no rows still gives a
                // result with the same columns, so the caller gets an empty page of the usual
                // shape.
                sql = "SELECT FENTRABILL entitynumber, 'ENTRYBILLNAME' entityname, 1 ID FROM T_WF_PROCDEF WHERE 1!=1;";

                try (DataSet dataSet = DB.queryDataSet("WfManageCenter.wf_procdefinfo.noGridData", DBRoute.workflow, sql).top(0)) {
                    results = ORM.create().toPlainDynamicObjectCollection(dataSet, start, limit);
                    return results;
                }
            }
        }
    }

    /**
     * 获取流程对应业务实体数量
     * @param filterSql      过滤参数：过滤条件SQL
     * @param paramsList     sql中，传入的参数
     */
    @Override
    public Long getProcessDefinitionInfosCount(String filterSql, List<Object> paramsList) {

        long count = 0L;
        String sql = null;

        // Without a filter, the count is the number of distinct entity numbers across enabled
        // definitions, the same set the unfiltered page query lists.
        if (WfUtils.isEmpty(filterSql)) {
            sql = "select count(DISTINCT FENTRABILL) count from t_wf_procdef where FENABLE = 'enable'";
            try (DataSet ds = DB.queryDataSet("wf_procdefinfo.ProcdefinfoCount", DBRoute.workflow, sql, null)) {
                Iterator<Row> iter = ds.iterator();
                if (iter.hasNext()) {
                    count = iter.next().getLong("count");
                }
            }
        } else {
            // Mirrors the filtered branch of getProcessDefinitionInfosByPage: resolve numbers from
            // the metadata tables with the language first, then count enabled definitions among
            // them.
            String lang = RequestContext.get().getLang().toString();
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT A.FNUMBER number FROM T_META_FORMDESIGN A ");
            sb.append("INNER JOIN T_META_FORMDESIGN_L B ON A.FID = B.FID AND B.FLOCALEID = ? ");
            sb.append("WHERE ").append(filterSql.replaceFirst("AND", ""));
            List<Object> params = new ArrayList<>();
            params.add(lang);
            params.addAll(paramsList);
            List<Object> numbers = new ArrayList<>();
            try (DataSet ds = DB.queryDataSet("wf_procdefinfo.getEntityNumber", DBRoute.meta, sb.toString(), params.toArray())) {
                Iterator<Row> iter = ds.iterator();
                while (iter.hasNext()) {
                    numbers.add(iter.next().getString("number"));
                }
            }

            // If the filter matches no entity numbers, no workflow query runs and the count stays
            // 0.
            if (!numbers.isEmpty()) {
                sql = "SELECT COUNT(DISTINCT FENTRABILL) COUNT FROM T_WF_PROCDEF WHERE FENABLE = 'enable' AND FENTRABILL IN (" + getPlaceholders(numbers.size()) + ")";
                try (DataSet ds = DB.queryDataSet("wf_procdefinfo.ProcdefinfoCount", DBRoute.workflow, sql, numbers.toArray())) {
                    Iterator<Row> iter = ds.iterator();
                    if (iter.hasNext()) {
                        count = iter.next().getLong("count");
                    }
                }
            }
        }
        return count;
    }
    
    @Override
    public Map<String, Set<String>> findAllOperations(Set<String> entityNumbers) {
    	// Entity numbers with no info rows are absent from the map rather than mapped to an empty
    	// set.
    	Map<String, Set<String>> entityOperMap = new HashMap<>(entityNumbers.size());
    	String sql = getFindAllOperationsSQL(entityNumbers);
    	// The placeholders are all identical, so only their count has to match the set; the values
    	// bind in the set's iteration order.
    	try (DataSet ds = DB.queryDataSet("wf_procdefinfo.findAllOperations", DBRoute.workflow, sql, entityNumbers.toArray())) {
			Iterator<Row> iter = ds.iterator();
			while (iter.hasNext()) {
				Row row = iter.next();
				String entityNumber = row.getString("FENTITYNUMBER");
				String operation = row.getString("FOPERATION");
				Set<String> operations = entityOperMap.get(entityNumber);
				if (operations == null) {
					// A set is created the first time an entity number is seen; the HashSet also
					// drops any repeated operation for that entity.
					operations = new HashSet<>();
					entityOperMap.put(entityNumber, operations);
				}
				operations.add(operation);
			}
		}
    	return entityOperMap;
    }
    
    /**
     * Builds a comma-separated list of question marks, e.g. size 3 gives "?,?,?" and size 0 gives
     * an empty string.
     */
    private static String getPlaceholders(int size) {
        StringBuilder placeholders = new StringBuilder();
        for (int index = 0; index < size; index++) {
            if (index > 0) {
                placeholders.append(',');
            }
            placeholders.append('?');
        }
        return placeholders.toString();
    }

    /**
     * Produces one placeholder per entity number, e.g. two numbers give "... WHERE FENTITYNUMBER
     * IN (?,?)".
     */
    private String getFindAllOperationsSQL(Set<String> entityNumbers) {
    	int size = entityNumbers.size();
    	StringBuilder sql = new StringBuilder("SELECT DISTINCT FENTITYNUMBER,FOPERATION FROM T_WF_PROCDEFINFO WHERE FENTITYNUMBER IN (");
    	for (int index = 0; index < size; index++) {
    		sql.append('?');
    		if (index < size - 1) {
    			sql.append(',');
    		}
    	}
    	sql.append(')');
    	return sql.toString();
    }

	@Override
	public Set<Long> findProcDefIdsByEntityAndOperation(String entityNumber, String operation) {
		Set<Long> procDefIds = new HashSet<>(16);
		// Unlike existProcess, this query does not join the definition table, so it returns
		// definition ids whatever their enable state.
		String sql = "SELECT DISTINCT FPROCDEFID FROM T_WF_PROCDEFINFO WHERE FENTITYNUMBER = ? AND FOPERATION = ?;";
		try (DataSet ds = DB.queryDataSet("wf_procdefinfo.findProcDefIdsByEntityAndOperation", DBRoute.workflow, sql, new Object[] { entityNumber, operation })) {
			Iterator<Row> iter = ds.iterator();
			while (iter.hasNext()) {
				procDefIds.add(iter.next().getLong("FPROCDEFID"));
			}
		}
		return procDefIds;
	}
}
