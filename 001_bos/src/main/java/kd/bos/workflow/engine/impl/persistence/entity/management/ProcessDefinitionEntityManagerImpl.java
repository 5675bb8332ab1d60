/*
 * Stores and looks up workflow process definitions. Key, model, deployment and version lookups go
 * through the inherited query builder, and some of them pass a cached matcher with a filter map.
 * Raw SQL over t_wf_procdef and t_wf_processconfig lists the enabled definitions that a bill or
 * operation may start. Data sets of process definitions and participant models are joined in
 * memory for the participating-process list and its count. Shared helpers filter rows by a
 * comma-separated operation column (hasOperation) and rename aliased columns (exportRowToMap).
 * Every query closes its DataSet in a finally block or try-with-resources.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.model.ProcessDefinitionStartInfo;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.LatestProcDefByDeploymentIdMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.LatestProcDefByModelIdMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.ProcDefByModelIdAndVersionMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.repository.ProcessDefinition;

/**
 * Manages ProcessDefinitionEntity rows. The three matcher fields are created once per manager
 * instance and are each passed to the inherited getList beside a filter map whose keys mirror the
 * builder's filters.
 */
public class ProcessDefinitionEntityManagerImpl extends AbstractEntityManager<ProcessDefinitionEntity> implements ProcessDefinitionEntityManager {
	private static final String NUMBER = "number";
	private static final String VALUE = "value";
	private static final String PROCDEFID = "procdefid";
	private static final String AND = " and ";
	/**
	 * Fixed algo key used by the two start-info queries, where the other queries call
	 * createAlgoKey().
	 */
	private static final String ALGOKEY = "wf.engine.findLatestProcessDefinition";
	/**
	 * Serves both as the column name and as the stored value that marks a definition enabled, so
	 * filters read enable = 'enable'.
	 */
	private static final String ENABLE = "enable";
	/**
	 * A narrower field list than getSelectFields(): it leaves out category, deployment, graph,
	 * template, engine version and parent-process fields.
	 */
	public static final String SELECT_APIFIELDS = "id,businessId,key,entrabillname,resourceid,enable,entrabill,entrabillid,orgunitid," +
	            "creatorid,createdate,modifierid,modifydate,name,description,operation,version,type,modelId,versiondesc,versionstate," +
			    "publishname,applicationid,orgviewid";
	/**
	 * Paired with findLatestProcessDefinitionByModelId, whose filter map uses the key modelId. The
	 * next two fields pair with the model-and-version lookup (keys modelid and version) and the
	 * deployment lookup (key deploymentId).
	 */
	protected CachedEntityMatcher<ProcessDefinitionEntity> matcherByModelId = new LatestProcDefByModelIdMatcher();
	protected CachedEntityMatcher<ProcessDefinitionEntity> byMidAndVerMatcher = new ProcDefByModelIdAndVersionMatcher();
	protected CachedEntityMatcher<ProcessDefinitionEntity> matcherByDeploymentId = new LatestProcDefByDeploymentIdMatcher();;

	
	public ProcessDefinitionEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}
	
	//根据流程编码查询非测试状态的最新版本流程定义
	@Override
	public ProcessDefinitionEntity findLatestProcessDefinitionByKey(String processDefinitionKey) {
		// Admits every state except testing, disabled included. Sorting by version descending with
		// a limit of 1 picks the highest version.
		EntityQueryBuilder<ProcessDefinitionEntity> eb = createQueryBuilder().addFilter("key", processDefinitionKey)
				.addFilter("enable", "!=", "testing").orderBy("version desc").setLimit(1);
		return findOneByCondition(eb);
	}
	
	@Override
	public ProcessDefinitionEntity findLatestEnableProcessDefinitionByKey(String processDefinitionKey) {
		// Unlike the previous method, accepts only definitions whose enable value is exactly
		// "enable".
		EntityQueryBuilder<ProcessDefinitionEntity> eb = createQueryBuilder().addFilter("key", processDefinitionKey)
				.addFilter("enable", "=", ENABLE).orderBy("version desc").setLimit(1);
		return findOneByCondition(eb);
	}
	
	/**
	 * 根据单据ID得到该单据已启用且没有发起条件的审批流程
	 * @param entrabillId
	 * @return
	 */
	@Override
	public List<String> findOtherProcessEnableByEntrabillid(String entrabillId) {
		StringBuilder sql = new StringBuilder();
		// The LEFT JOIN gives a definition without a process config row a null startCondition, so
		// such definitions count as having no start condition and are returned.
		sql.append("SELECT a.FID as id,b.FSTARTCONDITION as startCondition FROM t_wf_procdef a"
				+ " LEFT JOIN t_wf_processconfig b ON b.fprocdefid = a.fid WHERE a.fentrabillid = ? AND a.FTYPE='AuditFlow' AND a.fenable = '")
				.append(ENABLE).append("'");
		DataSet ds = null;
		try{
			List<String> ret = new ArrayList<>();
			ds = DB.queryDataSet(createAlgoKey(), DBRoute.workflow, sql.toString(), new Object[]{entrabillId});
			Iterator<Row> iter = ds.iterator();
			while(iter.hasNext()){
				Row row = iter.next();
				String startCondition = row.getString("startCondition");
				// Only definitions without a start condition are collected; conditional ones are
				// skipped. With no matching rows the result is an empty list, never null.
				if(WfUtils.isEmpty(startCondition)){
					ret.add(row.getString("id"));		
				}
			}
			return ret;
			
		} finally {
			// The DataSet holds a result cursor, so it is closed even when iteration throws.
			if (ds != null)
				ds.close();
		}
	}
	
	@Override
	public List<String> findOtherProcessEnableByEntrabillidAndOrg(String entrabillId, String orgs) {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT a.FID as id,b.FSTARTCONDITION as startCondition FROM t_wf_procdef a"
				+ " LEFT JOIN t_wf_processconfig b ON b.fprocdefid = a.fid WHERE a.fentrabillid = ? AND a.FTYPE='AuditFlow' AND a.fenable = '")
				.append(ENABLE).append("'");
		
		List<Object> params = new ArrayList<>();
		params.add(entrabillId);
		if(WfUtils.isNotEmpty(orgs)){
			long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
			// The root check strips whitespace and quotes first. For example, "'1', '5'" becomes
			// the list [1, 5]; if the root org id is 1, no org condition is added and definitions
			// of every org match.
			if(!Arrays.asList(orgs.replaceAll("[\\s']", "").split(",")).contains(rootOrgId + "")){
				StringBuilder placeholders = new StringBuilder();
				// Each entry is trimmed, unquoted and bound as a Long parameter. For example, "
				// '200'" becomes "200", which adds one "?" and the value 200L. A non-numeric entry
				// makes Long.valueOf throw NumberFormatException, and empty entries are skipped.
				for(String org : orgs.split(",")){
					String orgId = org.trim();
					if(orgId.length() > 1 && orgId.startsWith("'") && orgId.endsWith("'")){
						orgId = orgId.substring(1, orgId.length() - 1).trim();
					}
					if(orgId.isEmpty()){
						continue;
					}
					if(placeholders.length() > 0){
						placeholders.append(',');
					}
					placeholders.append('?');
					params.add(Long.valueOf(orgId));
				}
				// The placeholder count always equals the number of org values added to params,
				// which keeps the binding order aligned with the SQL.
				sql.append(" AND a.FORGUNITID in (").append(placeholders).append(")");
			}
		}
		
		DataSet ds = null;
		try{
			List<String> ret = new ArrayList<>();
			ds = DB.queryDataSet(createAlgoKey(), DBRoute.workflow, sql.toString(), params.toArray());
			Iterator<Row> iter = ds.iterator();
			while(iter.hasNext()){
				Row row = iter.next();
				String startCondition = row.getString("startCondition");
				if(WfUtils.isEmpty(startCondition)){
					ret.add(row.getString("id"));		
				}
			}
			return ret;
			
		} finally {
			if (ds != null)
				ds.close();
		}
	}
	
	@Override
	public ProcessDefinitionEntity findLatestProcessDefinitionByModelId(Long modelId) {
        // The map repeats the builder filter under the same key so the matcher can compare cached
        // entities with the query.
        Map<String, Object> filters = new HashMap<>();
        filters.put("modelId", modelId);
        EntityQueryBuilder qb = createQueryBuilder().addFilter("modelId", modelId)
                .orderBy("version desc");
        // The rows are sorted by version descending, so element 0 is the latest. A null or empty
        // result yields null.
        List<ProcessDefinitionEntity> entities = getList(qb, matcherByModelId, filters, true);
        if (entities != null && !entities.isEmpty()) {
            return entities.get(0);
        }
        return null;
	}

    @Override
    public ProcessDefinitionEntity findLatestProcessDefinitionByDeploymentId(Long deploymentId) {
        Map<String, Object> filters = new HashMap<>();
        filters.put("deploymentId", deploymentId);
        EntityQueryBuilder qb = createQueryBuilder().addFilter("deploymentId", deploymentId)
                .orderBy("version desc");
        List<ProcessDefinitionEntity> entities = getList(qb, matcherByDeploymentId, filters, true);
        if (entities != null && !entities.isEmpty()) {
            return entities.get(0);
        }
        return null;
    }
	
	@Override
	public ProcessDefinitionEntity findProcDefByModelIdAndVersion(Long modelId, String version) {
		EntityQueryBuilder<ProcessDefinitionEntity> qb = createQueryBuilder().addFilter("modelid", modelId)
				.addFilter("version", version);
		Map<String, Object> params = new HashMap<String, Object>();
		// These map keys are lowercase modelid and version, unlike the modelId key used by the
		// latest-by-model lookup.
		params.put("modelid", modelId);
		params.put("version", version);
		List<ProcessDefinitionEntity> entities = getList(qb, byMidAndVerMatcher, params, true);
		if (entities != null && ! entities.isEmpty()) {
			return entities.get(0);			
		}
		return null;
	}
	
	@Override
	public void deleteProcessDefinitionsByDeploymentId(Long deploymentId) {
		QFilter filter =  new QFilter("deploymentid", "=", deploymentId);
		QFilter[] filters = {filter};
		// Deletes every definition row of the deployment through the inherited deleteByFilters.
		deleteByFilters(filters);
	}

	@Override
	public ProcessDefinitionEntity findProcessDefinitionByDeploymentAndKey(Long deploymentId, String processDefinitionKey) {
		QFilter deploymentIdf =  new QFilter("deploymentid", "=", deploymentId);
		QFilter keyf =  new QFilter("key", "=", processDefinitionKey);
		QFilter[] filters = {deploymentIdf, keyf};
		// A row must match both the deployment id and the key. The default field list is used,
		// with no ordering.
		return findOneByCondition(filters, getSelectFields(), null);
	}

	@Override
	public ProcessDefinition findProcessDefinitionByKeyAndVersion(String processDefinitionKey,
			String processDefinitionVersion) {
		QFilter versionf =  new QFilter("version", "=", processDefinitionVersion);
		QFilter keyf =  new QFilter("key", "=", processDefinitionKey);
		QFilter[] filters = {keyf, versionf};
		// The entity is returned through the ProcessDefinition interface.
		return (ProcessDefinitionEntity) findOneByCondition(filters, getSelectFields(), null);
	}


	@SuppressWarnings("deprecation")
	@Override
	public List<Map<String, Object>> findLatestProcessDefinitionByEntityType(String entityType, String operation) {
		// Stays empty, so the SQL never filters by operation; operation matching happens row by
		// row through hasOperation.
		String operationSql = "";
		
		String masterTableAlias = "a";
		String multiLangTableAlias = "c";
		String entityNumber = "wf_processdefinition";
		// The name and description columns come from WfMultiLangUtils, using alias a for
		// t_wf_procdef and alias c for the localized table joined below.
		String nameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "fname", "name","name");
		String descriptionSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber,
				masterTableAlias, multiLangTableAlias, "fdescription", "description", "description");

		StringBuilder sql = new StringBuilder();
		// version1 and enable1 are aliases that exportRowToMap renames back to version and enable.
		// The first "?" binds FLOCALEID to the request language, and the second binds the entity
		// number.
		sql.append("select b.FPROCDEFID id,a.fkey number,")
		.append(nameSQL).append(',').append(descriptionSQL)
		.append(",a.fversion version1,a.fenable enable1,b.fstartcondition startcondition,a.fcreatedate createdate,a.foperation operation from t_wf_processconfig b"
				+ " LEFT JOIN t_wf_procdef a ON a.fid = b.fprocdefid LEFT JOIN t_wf_procdef_l c ON a.fid = c.fid and FLOCALEID = ? ")
		.append(" where b.FENTITYNUMBER = ? and a.fenable='").append(ENABLE).append("' ").append(operationSql);
		// Newest creation first, then highest version, so the first row seen for a key is its
		// latest definition.
		sql.append(" order by a.fcreatedate desc,a.fversion desc");
			List<Map<String, Object>> ret = new ArrayList<>();
			List<String> tmp = new ArrayList<>();
			
			// Locale string of the current request, bound to the FLOCALEID parameter.
			String lang = RequestContext.get().getLang().toString();
			DataSet ds = null;
			try{
				ds = DB.queryDataSet(createAlgoKey(), DBRoute.workflow, sql.toString(), new Object[]{lang, entityType});
				Iterator<Row> iter = ds.iterator();
				while(iter.hasNext()){
					 Row row = iter.next();
					 Map<String, Object> one = exportRowToMap(row, ds.getRowMeta());
					 // Keeps one map per key. tmp records only keys that were actually added, so
					 // if the newest row of key K lacks the operation, an older row of K carrying
					 // it can still be added. For example, with operation "audit", K v2 "submit"
					 // is skipped and K v1 "submit,audit" is kept.
					 if(one != null && one.get(NUMBER) != null && !tmp.contains(one.get(NUMBER))){
						// 按操作过滤流程
						 String op = (String) one.get("operation");						
						 if(hasOperation(op, operation)){
							 ret.add(one);
							 tmp.add((String) one.get(NUMBER));		 
						 }
					 }
				}
				// Lowercases column names and converts id with getLong. A null RowMeta returns
				// null, which the caller tests before use.
				tmp = null;
				return ret;
			} finally {
				if (ds != null)
					ds.close();
			}
	}
	
	@Override
	protected Map<String, Object> exportRowToMap(Row row, RowMeta rowMeta){
		if(WfUtils.isNullObject(rowMeta)){
			return null;
		}
		Map<String, Object> ret = new HashMap<>();
		Field[] fields  = rowMeta.getFields();
		for(Field field : fields){
			if("id".equals(field.getName().toLowerCase())){
				ret.put(field.getName().toLowerCase(), row.getLong(field.getName()));
			}else if(("version1").equals(field.getName().toLowerCase())){
				ret.put("version", row.get(field.getName()));
			}else if(("enable1").equals(field.getName().toLowerCase())){
				ret.put(ENABLE, row.get(field.getName()));
			}else{
				ret.put(field.getName().toLowerCase(), row.get(field.getName()));
			}
		}
		return ret;
	}
	
	/**
	 * Exact match against comma-separated items with no trimming, so "submit, audit" does not
	 * match "audit". A null operations string always gives false, and so does a null operation.
	 */
	private boolean hasOperation(String operations, String operation){
		if(operations != null){
			String[] arr = operations.split(",");
			for(String item : arr){
				if(item.equals(operation)){
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public Class<? extends ProcessDefinitionEntity> getManagedEntityClass() {
		// Entity class that the inherited base uses to materialize rows of this manager.
		return ProcessDefinitionEntityImpl.class;
	}
	
	@Override
	public String getSelectFields(){
		return "id,businessId,key,entrabillname,category,deploymentId," +
				"resourceid,graphname,enable,entrabill,entrabillid," +
				"orgunitid,creatorid,createdate,modifierid,template," +
				"engineversion,modifydate,name,description,categoryid," +
				"categoryname,operation,version,graphicaldefined,parentprocid," +
				"type,modelId,versiondesc,versionstate,publishname," +
				"applicationid,orgviewid";
	}
	
	@Override
	public Long getDifficultFilterCount(QFilter[] filters) {
		String fields = "id";
		//处理单据名称查询和单据所属机构查询
		for(QFilter filter : filters){
			if("entrabillname".equals(filter.getProperty())){
				filter.setProperty("entrabillid.name");
				replaceNestFilter(filter);
				continue;
			}
			if("orgunitname".equals(filter.getProperty())){
				filter.setProperty("orgunitid.name");
				continue;
			}
			//将嵌套条件里的 entrabillname 替换成 entrabillid.name
			replaceNestFilter(filter);
		}
		ORM orm = ORM.create();
		List<QFilter> filterList = new ArrayList<>(Arrays.asList(filters));
		// Queries only the id column, because only the count is needed.
		DataSet pdDS = orm.queryDataSet(createAlgoKey(), "wf_processdefinition", fields, filterList.toArray(new QFilter[0]));
		try(DataSet ds = pdDS){
		    // try-with-resources closes the data set after counting.
		    int count = ds.count("id", true);
			return (long)count;
		}
	}

	/**
	 * 将查询条件中NEST filter里的单据名称条件替换为按单据ID的名称查询
	 * @param filter
	 */
	private void replaceNestFilter(QFilter filter) {
		// Only rewrites the property of the nests that getNests(true) returns; other properties
		// and values are left unchanged.
		List<QFilter.QFilterNest> tmp = filter.getNests(true);
		if(tmp != null && !tmp.isEmpty()){
			Iterator<QFilter.QFilterNest> iter = tmp.iterator();
			while(iter.hasNext()){
				QFilter.QFilterNest node = iter.next();
				if("entrabillname".equals(node.getFilter().getProperty())){
					node.getFilter().setProperty("entrabillid.name");
				}
			}
		}
	}

	@Override
	public List<ProcessDefinitionStartInfo> findLatestEnabledProcessDefinitions(String entityNumber, String operation, Long parentProcDefId) {
		Object[] params = null;
		List<ProcessDefinitionStartInfo> startInfos = new ArrayList<>();
		
		//获取已启用且设置允许发起流程的用户自定义流程 按创建时间和版本号倒序排列，这样如果多个流程，只适用最新的一个
		StringBuilder sql = new StringBuilder("select ");
		sql.append("a.fid id, a.fkey number, a.fversion procversion, b.foperation operation, a.forgunitid orgId, b.fstartcondition startcondition, b.fprocesstype processtype ");
		sql.append("from t_wf_processconfig b ");
		sql.append("left join t_wf_procdef a on a.fid = b.fprocdefid ");
		// A row must be enabled in t_wf_procdef and allowed to start (fallowstart = '1') in its
		// process config.
		sql.append("where b.fentitynumber = ? and a.fenable = 'enable' and b.fallowstart = '1' ");
		// With a parent process, the parent itself is excluded and only AuditFlow definitions
		// remain. The params order (entity, parent id, type) matches the order of the three "?"
		// marks.
		if(WfUtils.isNotEmpty(parentProcDefId)){ //有父流程时过滤掉父流程，只取审批流
			sql.append("and a.fid != ? and a.ftype=? ");
			params = new Object[]{entityNumber, parentProcDefId, ModelType.AuditFlow.name()};
		}else {
			params = new Object[]{entityNumber};
		}
		sql.append("order by a.fcreatedate desc, a.fversion desc;");
		
		try (DataSet ds = DB.queryDataSet(ALGOKEY, DBRoute.workflow, sql.toString(), params)) {
			Iterator<Row> iter = ds.iterator();
			while(iter.hasNext()){
				Row row = iter.next();
				Long id = row.getLong("id");
				String number = row.getString("number");
				String version = row.getString("procversion");
				String operations = row.getString("operation");
				String condition = row.getString("startcondition");
				String processType = row.getString("processtype");
				Long orgId = row.getLong("orgId");
				// Only rows whose operation list contains the requested operation become start
				// infos, which carry the org id.
				if(hasOperation(operations, operation)){
					startInfos.add(new ProcessDefinitionStartInfo(id, number, version, operations, condition,processType,orgId));
				}				
			}
		}
		return startInfos;
	}
	
	@Override
	public List<ProcessDefinitionStartInfo> findEnabledHadBatchNumberBizFlowProcDefinitions(String entityNumber, String operation) {
		List<ProcessDefinitionStartInfo> startInfos = new ArrayList<>();
		
		//获取已启用且设置允许发起流程的单据批处理业务流程 按创建时间和版本号倒序排列，这样如果多个流程，只适用最新的一个
		StringBuilder sql = new StringBuilder("select ");
		sql.append("a.fid id, a.fkey number, a.fversion procversion, b.foperation operation, a.forgunitid orgId, b.fstartcondition startcondition, b.fprocesstype processtype, b.fbatchnumber batchnumber ");
		sql.append("from t_wf_processconfig b ");
		sql.append("left join t_wf_procdef a on a.fid = b.fprocdefid ");
		sql.append("where b.fentitynumber = ? and a.fenable = 'enable' and b.fallowstart = '1' and b.fbatchnumber != '' and b.fprocesstype = ? ");
		sql.append("order by a.fcreatedate desc, a.fversion desc;");
		try (DataSet ds = DB.queryDataSet(ALGOKEY, DBRoute.workflow, sql.toString(), new Object[] {entityNumber,ModelType.BizFlow.name()})) {
			Iterator<Row> iter = ds.iterator();
			while(iter.hasNext()){
				Row row = iter.next();
				Long id = row.getLong("id");
				String number = row.getString("number");
				String version = row.getString("procversion");
				String operations = row.getString("operation");
				String condition = row.getString("startcondition");
				String processType = row.getString("processtype");
				String batchNumber = row.getString("batchnumber");
				if (hasOperation(operations, operation)) {
					startInfos.add(new ProcessDefinitionStartInfo(id, number, version, operations, condition,
							processType, batchNumber));
				}
			}
		}
		return startInfos;
	}
	
	/**
	 * 获取参与中的流程列表关联数据集
	 * @param start 开始行数
	 * @param limit 每页记录数
	 * @param qFilters 过滤条件列表
	 * @param orderBy 排序字段
	 */
	@Override
	public DynamicObjectCollection getProcessInParticipateListData(int start, int limit, List<QFilter> qFilters, String orderBy){
		//查询流程模型
		List<QFilter> procDefFilters = new ArrayList<>();
		//查询参与者模型
		List<QFilter> partModelFilters = new ArrayList<>();
		List<String> partModelFields = new ArrayList<>();
		partModelFields.add(VALUE);
		partModelFields.add("activityname");
		partModelFields.add("property");
		StringBuilder whereSb = new StringBuilder("type = 'person' and ");
		// 只查在用流程定义
		List<Long> inUseProcDefIds = getExecutionEntityManager().getInProcessProcessDefinitionIds();
		if (CollectionUtil.isNotEmpty(inUseProcDefIds)) {
			whereSb.append("processdefinitionid in (").append(getInUseProcDefIds(inUseProcDefIds)).append(") and ");
			procDefFilters.add(new QFilter("id", "in", inUseProcDefIds));
		}
		// Only the first three filters are split between the two queries. Later filters go only
		// into the post-join where text, through QFilter.toString().
		for(int i = 0,len = qFilters.size(); i < len; i++){
			QFilter filter = qFilters.get(i);
			// Filters on value, activityname or property go to the participant query; proctype
			// becomes a type "in" filter on definitions only and is left out of whereSb;
			// everything else goes to the definition query. Each routed filter except proctype is
			// also repeated in the where text.
			if(i < 3){
				if(partModelFields.contains(filter.getProperty())){
					partModelFilters.add(filter);
					getWhereCondition(whereSb, filter);
				}else if("proctype".equals(filter.getProperty())){
					// 此处为了避免与参与者模型表中字段type混淆，故拼装条件组时，单独进行处理
					procDefFilters.add(new QFilter("type", "in", filter.getValue()));
				}else {
					procDefFilters.add(filter);
					getWhereCondition(whereSb, filter);
				}
			}else{
				whereSb.append(' ').append(filter.toString()).append(" and ");
			}
		}
		//第一步查询流程模型
		String procDefFields = "id,key,name,type,enable,versionstate,version,publishname,createdate";
		QFilter[] filters1 = procDefFilters.toArray(new QFilter[procDefFilters.size()]);
		DataSet ds1 = QueryServiceHelper.queryDataSet(createAlgoKey(), "wf_processdefinition", procDefFields, filters1, null);
		//第二步查询参与者模型
		String partFields = "id,procdefid,schemeid.number as schemenumber,schemeid.name as schemename,type,value,activityname,property";
		QFilter[] filters2 = partModelFilters.toArray(new QFilter[partModelFilters.size()]);
		DataSet ds2 = QueryServiceHelper.queryDataSet(createAlgoKey(), "wf_participantmodel", partFields, filters2, null);
		//第三步关联两个关系
		String where = whereSb.toString();
		// "type = 'person' and " already exceeds 5 characters, so the trailing " and " is always
		// cut. For example, "type = 'person' and key = 'x' and " becomes "type = 'person' and key
		// = 'x'".
		if(!WfUtils.isEmpty(where) && where.length() > 5){
			where = whereSb.substring(0,whereSb.length()-5);
		}
		// Newest definitions first when the caller gives no ordering.
		if(WfUtils.isEmpty(orderBy)){
			orderBy = "createdate desc";
		}
		String[] procFields = procDefFields.split(",");
		// The definition id becomes processdefinitionid and its type becomes proctype, so id and
		// type in the where text and in the output refer to the participant model columns.
		procFields[0] = "id as processdefinitionid";
		procFields[3] = "type as proctype";
		String[] participantFields = partFields.split(",");
		// Positions 2 and 3 hold "schemeid.number as schemenumber" and "schemeid.name as
		// schemename"; after the query those columns already carry the alias names, so the join
		// selects them by alias.
		participantFields[2] = "schemenumber";
		participantFields[3] = "schemename";
		// Joins each definition to its participant models on definition id, then filters, sorts
		// and returns rows start to start + limit.
		DataSet ds3 = ds1.join(ds2, JoinType.LEFT)
			.on("id", "procdefid")
			.select(procFields, participantFields)
			.finish()
			.where(where)
			.orderBy(new String[] { orderBy }).limit(start, limit);
		try {
			// The plain collection is built before the three data sets are closed in finally.
			return ORM.create().toPlainDynamicObjectCollection(ds3);
		}finally {
			ds1.close();
			ds2.close();
			ds3.close();
		}
	}
	
    @Override
    public Long getProcdefCountByEntityNumber(String entityNumber) {
        // Counts the enabled definitions whose entrabill equals the entity number.
        logger.info(String.format("procdefIsexistsByEntityNumber: entityNumber:_%s_ in process", entityNumber));
        ORM orm = ORM.create();
        QFilter q1 = new QFilter("entrabill", "=", entityNumber);
        QFilter q2 = new QFilter(ENABLE, "=", ENABLE);
        DataSet ds = orm.queryDataSet(createAlgoKey(), "wf_processdefinition","id", new QFilter[] {q1,q2});
        try (DataSet vds = ds) {
            // ds and vds are the same object, so the try block closes the data set that is
            // counted.
            int count = ds.count("id", true);
            return (long)count;
        }
    }
	/**
	 * 拼装where条件
	 * @param whereSb 
	 * @param filter 过滤条件
	 */
	@SuppressWarnings("unchecked")
	private void getWhereCondition(StringBuilder whereSb, QFilter filter) {
		// Appends "property cp value and " to whereSb. For example, property value with "=" and
		// "alice" gives "value = 'alice' and ". A List or Object[] of ["a","b"] with "in" gives
		// "value in('a','b') and ". Any other non-empty value, such as 5, is appended unquoted.
		whereSb.append(filter.getProperty()).append(" ");
		whereSb.append(filter.getCP());
		
		Object qFilterValue = filter.getValue();
		if(qFilterValue instanceof String){
			if (!WfUtils.isEmptyString(filter.getValue())) {
				whereSb.append(" '").append(filter.getValue()).append("' and ");
			} else {
				whereSb.append(" and ");
			}
		}else if(qFilterValue instanceof List){
			List<Object> values = (List<Object>) filter.getValue();
			StringBuilder valueSb = new StringBuilder();
			for(Object value : values){
				if (!WfUtils.isEmptyString(value)) {
					valueSb.append("'").append(value).append("'").append(",");
				} else {
					whereSb.append(" and ");
				}
			}
			if(valueSb.length() > 1){
				whereSb.append("(").append(valueSb.substring(0, valueSb.length()-1)).append(")").append(" and ");
			}
		}else if(qFilterValue instanceof Object[]){
			Object[] values = (Object[]) filter.getValue();
			StringBuilder valueSb = new StringBuilder();
			for(Object value : values){
				if (!WfUtils.isEmptyString(value)) {
					valueSb.append("'").append(value).append("'").append(",");
				} else {
					whereSb.append(" and ");
				}
			}
			if(valueSb.length() > 1){
				whereSb.append("(").append(valueSb.substring(0, valueSb.length()-1)).append(")").append(" and ");
			}
		}else{
			if (!WfUtils.isEmptyString(qFilterValue)) {
				whereSb.append(" ").append(qFilterValue).append(" and ");
			} else {
				whereSb.append(" and ");
			}
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public Integer getProcessInParticipateListDataCount(List<QFilter> qFilters){
		List<QFilter> procdefModelFilters = new ArrayList<>();
		List<QFilter> partModelFilters = new ArrayList<>();
		StringBuilder whereSb = new StringBuilder("");
		whereSb.append("type = 'person' and ");
		List<String> partModelFields = new ArrayList<>();
		partModelFields.add(VALUE);
		partModelFields.add("activityname");
		partModelFields.add("property");
		// 只查在用流程定义
		List<Long> inUseProcDefIds = getExecutionEntityManager().getInProcessProcessDefinitionIds();
		// Same in-use restriction as the list query; an empty or null list leaves the count
		// unrestricted.
		if (CollectionUtil.isNotEmpty(inUseProcDefIds)) {
			whereSb.append("processdefinitionid in (").append(getInUseProcDefIds(inUseProcDefIds)).append(") and ");
			procdefModelFilters.add(new QFilter("id", "in", inUseProcDefIds));
		}
		for(int i = 0,len = qFilters.size();i<len;i++){
			QFilter filter = qFilters.get(i);
			if(i < 3){
				if(partModelFields.contains(filter.getProperty()) ){
					partModelFilters.add(filter);
					getWhereCondition(whereSb, filter);
				}else if("proctype".equals(filter.getProperty())){
					// 此处为了避免与参与者模型表中字段type混淆，故拼装条件组时，单独进行处理
					procdefModelFilters.add(new QFilter("type","in",filter.getValue()));
				}else {
					procdefModelFilters.add(filter);
					getWhereCondition(whereSb, filter);
				}
			}else {
				whereSb.append(' ').append(filter.toString()).append(" and ");
			}
		}
		//第一步查询流程模型
		String procdefModelfields = "id,key,name,type,enable,versionstate,version,publishname,createdate";
		QFilter[]  filters1 = procdefModelFilters.toArray(new QFilter[procdefModelFilters.size()]);
		DataSet ds1 = QueryServiceHelper.queryDataSet(createAlgoKey(), "wf_processdefinition", procdefModelfields, filters1, null);
		
		//第二步查询参与者模型
		String partfields = "id,procdefid,type,value,activityname,property";
		QFilter[] filters2 = partModelFilters.toArray(new QFilter[partModelFilters.size()]);
		DataSet ds2 = QueryServiceHelper.queryDataSet(createAlgoKey(), "wf_participantmodel", partfields, filters2, null);
		
	
		//第三步关联两个关系
		String where = whereSb.toString();
		// Trims the final " and " in the same way as the list method.
		if(!WfUtils.isEmpty(where) && where.length() > 5){
			where = whereSb.substring(0,whereSb.length()-5);
		}
		String[] fields1 = procdefModelfields.split(",");
        fields1[0] = "id as processdefinitionid";
        fields1[3] = "type as proctype";
		DataSet ds3 = ds1.join(ds2,JoinType.LEFT).on("id", "procdefid")
				.select(fields1,partfields.split(",")).finish()
				.where(where);
		try {
			// The three data sets are closed in finally after counting.
			return ds3.count("id", true);
		} finally {
			ds1.close();
			ds2.close();
			ds3.close();
		}
	}
	
	/**
	 * Joins ids with commas for the in (...) text. For example, [3, 7] gives "3,7". An empty list
	 * gives "", and callers only invoke it with a non-empty list.
	 */
	private String getInUseProcDefIds(List<Long> inUseProcDefIds) {
		StringBuilder inUseProcDefIdsSB = new StringBuilder();
		for (Long inUseProcDefId : inUseProcDefIds) {
			inUseProcDefIdsSB.append(inUseProcDefId).append(",");
		}
		if (inUseProcDefIdsSB.length() > 1) {
			return inUseProcDefIdsSB.substring(0, inUseProcDefIdsSB.length() - 1);
		}
		return inUseProcDefIdsSB.toString();
	}
	
	@Override
	public List<Long> getMountOperationProcdefIds(String entityNumber, String operation) {
		Object[] params = {entityNumber};
		List<Long> procdefIds = new ArrayList<>();	
		//获取单据已启用的业务流配置中挂载了指定操作的流程定义ID
		StringBuilder sql = new StringBuilder("select ");
		sql.append("a.fprocdefid procdefid, a.fid id, a.fentitynumber entitynumber, a.foperation operation ");
		sql.append("from t_wf_processconfig a ");
		sql.append("where a.fentitynumber = ? and a.fenable='1' and fprocesstype='BizFlow' ");
		try (DataSet ds = DB.queryDataSet(createAlgoKey(), DBRoute.workflow, sql.toString(), params)) {
			Iterator<Row> iter = ds.iterator();
			while(iter.hasNext()){
				Row row = iter.next();
				String operations = row.getString("operation");
				if(hasOperation(operations, operation)){
					procdefIds.add(row.getLong("procdefid"));
				}				
			}
		}
		return procdefIds;
	}
	@Override
    public Long getEnableProcessCount() {
        QFilter filter = new QFilter(ENABLE, "=", ENABLE);
        QFilter filter2 = new QFilter("key", "!=", "freeflowtpl");
        return this.countByFilter("id", new QFilter[] {filter, filter2}, true);
    }
	
	

	
}
