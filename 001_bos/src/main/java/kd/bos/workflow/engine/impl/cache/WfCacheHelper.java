/*
 * Wraps one distributed sessionless cache in the "workflow" region with static helpers that let
 * workflow engine code share plain values, sets, maps and lists across nodes. Most keys come from
 * getWholeKey, which puts the current account id and ".wf." ahead of the caller's parts, so the
 * same parts give separate entries per account; the dynamic model config, app-id and auto-recover
 * keys are built another way. Many areas pair a put, a check and a remove on one key to act as
 * markers or locks for jobs and requests, some written with a time-out argument. The
 * process-definition lookups store a "-1" marker when nothing matched, so a known "none" differs
 * from a key never filled, and updateProcessDefWhenStateChange drops the entity-and-operation
 * entries so the next read reloads them.
 */
package kd.bos.workflow.engine.impl.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.message.MessageServiceHelper;
import kd.bos.workflow.bpmn.converter.util.ModelConfigUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.deployer.ProcessOperation;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * All members are static; apart from constants, the only state is the lazily created cache and the
 * logger.
 */
public class WfCacheHelper {

	public final static String WORKFLOWDISTRICT = "workflow";
	
	public final static String PROCESSDEF = "PRODEF";
	
	public final static String PROCESSINSTANCE = "PROINST";
	
	/**
	 * Stored as the only set member when a lookup found no ids, so the key exists and readers can
	 * tell a cached "none" from a key never filled, whose set comes back empty.
	 */
	public final static String EMPTYVALUE = "-1";
	
	/**
	 * Created on the first getDisCache call and reused by the helpers below.
	 */
	private static DistributeSessionlessCache disCache = null;

	private static final String ISVMODELCONFIG = "ISVModelConfig";

	private static final String DELETEDBUSINESSKEYS = "deletedBusinessKeys";
	
	private static final String DELETEDTASKIDS = "deletedTaskIds";
	
	private static final String HADADDTARGETACTINSTID = "hadAddTargetActInstId";
	
	private static final String TESTINGPLAN = "testingplan";
	
	private static final String SCHEMEMULTILANGDATAS = "SchemeMultiLangDatas";
	
	private static final String DYNAMICPROCESS = "dynamicProcessVal";

	private static final String MULTIINSTVARIABLE = "multiInstVariable";

	private static final String HADADDYUNZHIJIATASKPARENTID = "hadAddYunzhijiaTaskParentId";

	/**
	 * Passed as the time-out argument for job locks, target activity-instance marks and
	 * handled-request marks.
	 */
	private static final int LOCKMINITUE = 120;

	public final static String MSGCHANNEL = "msgChannel";

	public static final String V_OPERATION = "operation";

	public static final String SCANDBOFJOB = "scanDBOfJob";

	public static final String CURRENTEXECUTEJOB = "CURRENTEXECUTEJOB";

	public static final String CURRENTEXECUTEROOTJOB = "CURRENTEXECUTEROOTJOB";
	
	public static final String APPIDOFJOB = "appIdOfJob";

	public static final String EXECUTINGREPAIRTASK = "EXECUTINGREPAIRTASK";

	/**
	 * Also used as the time-out for the bill-exception task entries, not only the administrator
	 * entries.
	 */
	private static final int WFADMINTIMEOUT=60*60*8;//8hours
	
	private static final String WFADMINISTRATORUSERIDS = "wfAdministratorUserIds";
	
	private static Log logger = LogFactory.getLog(WfCacheHelper.class);
	
	private static final String USERNAME = "USERNAME";

	private static final String WFJOBRECORDTABLE = "WFJOBRECORDTABLE";

	private static final String BILLEXCEPTIONCREATETASK = "BECT";

	private static final String BLOCKSTATE = "BSTATE";

	private static final String BLOCKQUEUE = "BQUEUE";
	
	private static final String ADDRESSPK = "addressPks";

	private static final String TESTJOBANDMQ = "testJobAndMQ";

	private static final String NODETEMPLATE = "nodeTemplate";

	private static final String AUTORECOVERSYSERRORPROCSSIGNPREFIX = "wf.autorecover";

	public static final String CURRENTJOBGYENTITY = "CURRENTJOBGYENTITY";

	public static final String EXTEXPRESSIONPROPS = "extExpressionProps";

	private static final String HANDLEDREQUEST = "handledRequest";


	/**
	 * Builds the cache for the "workflow" region with a DistributeCacheHAPolicy on the first call
	 * and returns that same instance on later calls.
	 */
	private static DistributeSessionlessCache getDisCache() {
		if (disCache == null) {
			disCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(WORKFLOWDISTRICT, new DistributeCacheHAPolicy());
		}
		return disCache;
	}
	
	public static String getAccountId(){
		return CacheKeyUtil.getAcctId();
	}
	
	/**
	 * The account id followed by ".wf." forms the prefix, and WfUtils.strAppend receives that
	 * prefix, the "." separator and the parts. Two callers meet on one entry only when they pass
	 * the same parts in the same order.
	 */
	public static String getWholeKey(String... args) {
		StringBuilder sb = new StringBuilder();
		sb.append(getAccountId()).append(".wf.");
		return WfUtils.strAppend(sb.toString(), ".", args);
	}
	
	/**
	 * 如果缓存中存在，判断当前流程是否需要缓存(不存在为null)
	 * @param entityNumber
	 * @param operation
	 * @return 
	 */
	public static Boolean cacheableOfProcessDefByEntityAndOperation(String entityNumber,
			String operation) {
		String key = getWholeKey(entityNumber,operation);
		// The code relies on getSetValues returning an array, which is empty when nothing is
		// stored under the key.
		String[] ret = getDisCache().getSetValues(key);
		// Three outcomes: no members means the key was never filled (null, so the caller must
		// load), a set holding "-1" means no process (false), anything else means process ids are
		// cached (true).
		if(ret.length == 0){
			return null;
		}
		return !WfUtils.inArray(ret, WfCacheHelper.EMPTYVALUE);
	}

	public static void putProcessToCacheDefByEntityAndOperation(String entityNumber,
			String operation, List<String> ids) {
		String key = getWholeKey(entityNumber,operation);
		// A null or empty list becomes the single "-1" marker, so the cache answers "none" rather
		// than "not yet loaded"; an empty list passed in gets the marker added to it in place.
		if(ids == null){
			ids = new ArrayList<>();
		}
		if(ids.isEmpty()){
			ids.add(WfCacheHelper.EMPTYVALUE);
		}
		// Removing first turns the write into a replacement, since addToSet alone would merge with
		// ids left by an earlier call.
		getDisCache().remove(key);
		getDisCache().addToSet(key, ids.toArray(new String[0]));
	}

	public static void updateProcessDefWhenStateChange(CommandContext commandContext,
			String entityNumber, List<ProcessOperation> operations) {
		// Maps each entity number to the operations whose entries must be dropped; the given
		// entity is seeded with an empty set, so its database operations are still merged in when
		// operations is null or empty.
		Map<String,Set<String>> entityOperMap = new HashMap<>(16);
		entityOperMap.put(entityNumber, new HashSet<String>());
		Set<String> opers = null;
		if(operations != null && !operations.isEmpty()){
			for(ProcessOperation operation:operations){
				// An operation without its own entity number is charged to the method's entity.
				String number = WfUtils.isNotEmpty(operation.getEntityNumber())?operation.getEntityNumber():entityNumber;
				opers = entityOperMap.get(number);
				if(opers == null){
					opers = new HashSet<>();
					entityOperMap.put(number, opers);
				}
				opers.add(operation.getOp());
			}
		}
		// Adds the operations stored in the database for every collected entity, so entries for
		// operations outside the argument list are cleared too. Example: entity A with operations
		// (no entity, submit) and (B, audit), and A having save in the database, yields keys built
		// from (A, submit), (A, save) and (B, audit).
		Map<String,Set<String>> dbEntityOperMap = commandContext.getProcessDefinitionInfoEntityManager().findAllOperations(entityOperMap.keySet());
		for(Map.Entry<String, Set<String>> entry:entityOperMap.entrySet()){
			opers = dbEntityOperMap.get(entry.getKey());
			if(opers == null || opers.isEmpty()){
				continue;
			}
			entry.getValue().addAll(opers);
		}
		for(Map.Entry<String, Set<String>> entry:entityOperMap.entrySet()){
			String entity = entry.getKey();
			opers = entry.getValue();
			// Entities left with no operations produce no keys; the others are removed in one call
			// per entity, with keys built as putProcessToCacheDefByEntityAndOperation builds them.
			if(opers != null && !opers.isEmpty()){
				int index = 0;
				int size = opers.size();
				String[] keys = new String[size];
				for(String oper:opers){
					keys[index++] = getWholeKey(entity,oper);
				}
				getDisCache().remove(keys);
			}
		}

	}
	
	public static void removeCacheByKeys(String[] keys){
		getDisCache().remove(keys);
	}
	
	public static void updateProcessDefAllowNextParticipantWhenStart(Boolean state,Long processDefId,
			String entityNumber, String operation) {
		// Same key literal as isAllowNextParticipantWhenStart. Loading from the database first
		// when the key is absent keeps the set complete, so the single add or remove below works
		// on the full list rather than a set holding one id.
		String key = getWholeKey("isallownextparticipant",entityNumber,operation);
		if(!getDisCache().contains(key)){
			initProcessDefAllowNextParticipantWhenStart(entityNumber, operation, key);
		}
		// state is unboxed here, so a null Boolean throws NullPointerException. Enabling drops the
		// "-1" marker before adding the id; disabling removes only this id, which can leave the
		// set with no members and no marker.
		if(state){
			getDisCache().removeSetValues(key, new String[]{WfCacheHelper.EMPTYVALUE});
			getDisCache().addToSet(key, new String[]{String.valueOf(processDefId)});
		}else{
			getDisCache().removeSetValues(key, new String[]{String.valueOf(processDefId)});
		}
	}
	
	/**
	 * Queries wf_processconfig for rows with isallownextperson '1' that match the entity and
	 * operation, replaces the cached set with their procdefid values, or with the single "-1"
	 * marker when none match, and returns the array it wrote.
	 */
	private static String[] initProcessDefAllowNextParticipantWhenStart(String entityNumber, String operation, String key){
		QFilter allowNextPersonFilter = new QFilter("isallownextperson", "=", '1');
		QFilter entityFilter = new QFilter("entitynumber", "=", entityNumber);
		// The operation column holds a comma-separated list, so the operation may match as the
		// whole value, the last item, a middle item or the first item. For a column
		// "save,submit,audit" and operation "submit", only "%,submit,%" matches.
		QFilter operationFilter = new QFilter("operation", "=", operation).or(
				"operation", "like", "%,"+operation).or(
						"operation", "like", "%,"+operation+",%").or(
								"operation", "like", operation+",%");
		
		QFilter[] filters = new QFilter[] { allowNextPersonFilter, entityFilter, operationFilter };
		
		DynamicObject[] procs = BusinessDataServiceHelper.load("wf_processconfig", "procdefid", filters); 
		List<String> procDefIds = new ArrayList<>();
		// Cleared before writing so ids from an earlier load do not survive alongside the new
		// ones.
		getDisCache().remove(key);
		if(procs != null && procs.length > 0){
			Long procdefId = null;
			for(DynamicObject proc:procs){
				procdefId = (Long)proc.getLong("procdefid");
				procDefIds.add(procdefId.toString());
			}
		}else{
			procDefIds.add(WfCacheHelper.EMPTYVALUE);
		}
		String[] ret = procDefIds.toArray(new String[procDefIds.size()]);
		getDisCache().addToSet(key, ret);
		return ret;
	}
	
	public static boolean isAllowNextParticipantWhenStart(String entityNumber, String operation){
		String key = getWholeKey("isallownextparticipant",entityNumber,operation);
		boolean ret = false;
		String[] processDefIds = null;
		if(!getDisCache().contains(key)){
			processDefIds = initProcessDefAllowNextParticipantWhenStart(entityNumber, operation, key);
		}else{
			processDefIds = getDisCache().getSetValues(key);
		}
		// True when the set has more than one member, or one member other than "-1". Example:
		// {"-1"} gives false, {"1001"} gives true, and an empty array gives false.
		if(processDefIds!=null 
				&& (processDefIds.length>1
						||(processDefIds.length==1
								&&!WfCacheHelper.EMPTYVALUE.equals(processDefIds[0])))){
			ret = true;
		}
		return ret;
	}

	/**
	 * Route keys collect in one account-wide set, so duplicates collapse; String.valueOf turns a
	 * null argument into the text "null".
	 */
	public static void putJobSourceOfDBRouteKey(String dbRouteKey) {
		String key = getWholeKey(SCANDBOFJOB);
		getDisCache().addToSet(key,new String[]{String.valueOf(dbRouteKey)});
		
	}
	
	public static String[] getJobSourceOfDBRouteKey() {
		String key = getWholeKey(SCANDBOFJOB);
		return getDisCache().getSetValues(key);
	}

	public static void removeJobSourceOfDBRouteKey(String dbRouteKey) {
		String key = getWholeKey(SCANDBOFJOB);
		getDisCache().removeSetValues(key,new String[]{dbRouteKey});
	}
	
	/**
	 * Event job route keys live in their own set, scanDBOfEventJob, apart from the job route keys
	 * above.
	 */
	public static void putEventJobSourceOfDbRouteKey(String dbRouteKey){
		String key=getWholeKey("scanDBOfEventJob");
		getDisCache().addToSet(key,new String[]{String.valueOf(dbRouteKey)});
	}
	
	/**
	 * Membership test against the event set; a null array counts as absent.
	 */
	public static boolean existEvtJobRecordTable(String dbRouteKey){
		String[] catchDbKey=getEventJobSourceOfDBRouteKey();
		if(catchDbKey==null) return false;
		return Arrays.asList(catchDbKey).contains(dbRouteKey);
	}
	
	public static String[] getEventJobSourceOfDBRouteKey(){
		String key=getWholeKey("scanDBOfEventJob");
		return getDisCache().getSetValues(key);
	}
	
	public static void removeEventJobSourceOfDBRouteKey(String dbkey){
		String key=getWholeKey("scanDBOfEventJob");
		getDisCache().removeSetValues(key, new String[]{dbkey});
	}

	/**
	 * Adds all given keys to one shared set in a single call; they can later be removed one id at
	 * a time or in batches.
	 */
	public static void setWithdrawDeleteBizJobIds(String[] businesskeys){
		String key = getWholeKey("withdrawDeleteBizJobIds");
		getDisCache().addToSet(key,businesskeys);
	}
	
	public static String[] getWithdrawDeleteBizJobIds(){
		String key = getWholeKey("withdrawDeleteBizJobIds");
		return getDisCache().getSetValues(key);
	}

	public static void removerWithdrawDeleteBizJobIds(String jobId) {
		String key = getWholeKey("withdrawDeleteBizJobIds");
		getDisCache().removeSetValues(key,new String[]{jobId});
	}

	public static void removerWithdrawDeleteBizJobIds(String[] jobIds) {
		String key = getWholeKey("withdrawDeleteBizJobIds");
		getDisCache().removeSetValues(key,jobIds);
	}

	/**
	 * 锁作业 - 作业执行前判断是否有另外作业在执行 - 每次只允许对一个单据进行作业执行
	 * @param id
	 */
	public static void putCurrentExecuteJobState(Long id, String businessKey, String entityNumber) {
		// One set per business key holds the ids of jobs marked as executing; the key is built
		// from the business key alone, so isCurrentExecuting(businessKey) sees any of them.
		String key = getWholeKey(CURRENTEXECUTEJOB,businessKey);
		getDisCache().addToSet(key,new String[]{String.valueOf(id)});
	}
	
	public static void removeCurrentExecuteJobState(Long id, String businessKey) {
		String key = getWholeKey(CURRENTEXECUTEJOB,businessKey);
		getDisCache().removeSetValues(key,new String[]{String.valueOf(id)});
	}
	
	public static boolean isCurrentExecuting(Long id,String businessKey){
		String key = getWholeKey(CURRENTEXECUTEJOB,businessKey);
		String[] ids = getDisCache().getSetValues(key);
		// True only when this exact job id is in the set for the business key.
		return WfUtils.inArray(ids, String.valueOf(id));
	}
	
	/**
	 * 锁作业 - 作业执行前判断是否有另外作业在执行 - 每次只允许执行单个作业
	 * @param rootid
	 */
	public static void putCurrentExecuteRootJob(Long rootid) {
		String rootIdStr=String.valueOf(rootid);
		// Each root job gets its own key, and its set holds only its own id, so the id's presence
		// is the lock.
		String key = getWholeKey(CURRENTEXECUTEROOTJOB,rootIdStr);
		// The third argument, 600, is passed as the set's time-out, unlike the per-business-key
		// set in putCurrentExecuteJobState, which is written without one.
		getDisCache().addToSet(key,new String[]{rootIdStr},600);
	}
	
	public static void removeCurrentExecuteRootJob(Long rootid) {
		String rootIdStr=String.valueOf(rootid);
		String key = getWholeKey(CURRENTEXECUTEROOTJOB,rootIdStr);
		getDisCache().removeSetValues(key,new String[]{rootIdStr});
	}
	
	public static boolean isCurrentExecutingJob(Long rootid){
		String rootIdStr=String.valueOf(rootid);
		String key= getWholeKey(CURRENTEXECUTEROOTJOB,rootIdStr);
		String[] ids=getDisCache().getSetValues(key);
		return WfUtils.inArray(ids,rootIdStr);
	}

	public static void putExecutingBusinesskeysByEntityNumber(String businessKey, String entityNumber){
		String entityKey = getWholeKey(CURRENTJOBGYENTITY, entityNumber);
		// Integer.MAX_VALUE as the time-out keeps the entity's set of business keys until
		// removeExecutingJobGYEntityOfCurrentBusiness takes them out; each change is logged with
		// the key.
		getDisCache().addToSet(entityKey,new String[] {businessKey},Integer.MAX_VALUE);
		logger.info(String.format("CURRENTJOBGYENTITY[%s]add，key[%s]", businessKey, entityKey));
	}

	public static String[] getExecutingBusinesskeysByEntityNumber(String entityNumber){
		String entityKey = getWholeKey(CURRENTJOBGYENTITY, entityNumber);
		return getDisCache().getSetValues(entityKey);
	}

	/**
	 * Drops the whole set for the business key, so every job id marked by
	 * putCurrentExecuteJobState is cleared at once.
	 */
	public static void removeExecutingJobOfCurrentBusiness(String businessKey, String entityNumber) {
		String key = getWholeKey(CURRENTEXECUTEJOB,businessKey);
		getDisCache().remove(key);
	}
	
	public static void removeExecutingJobGYEntityOfCurrentBusiness(String businessKey, String entityNumber) {
		String entityKey = getWholeKey(CURRENTJOBGYENTITY, entityNumber);
		getDisCache().removeSetValues(entityKey,new String[]{businessKey});
		logger.info(String.format("CURRENTJOBGYENTITY[%s]delete，key[%s]", businessKey, entityKey));
	}

	public static boolean isCurrentExecuting(String businessKey){
		String key = getWholeKey(CURRENTEXECUTEJOB,businessKey);
		String[] ids = getDisCache().getSetValues(key);
		// Any member means some job is marked for this business key; null or no members means
		// none.
		return ids!=null&&ids.length>0;
	}

	public static  void putAllExtExpressionProps(Map<String,String> props){
		String key = getWholeKey(EXTEXPRESSIONPROPS);
		// Stores the whole map under one key, which later reads fetch back whole with getAll.
		getDisCache().put(key, props);
	}

	public static  void removeAllExtExpressionProps(){
		String key = getWholeKey(EXTEXPRESSIONPROPS);
		getDisCache().remove(key);
	}

	public static String getExtExpressionPropByNumber(String number){
		String key = getWholeKey(EXTEXPRESSIONPROPS);
		// Fetches the whole map to read one entry; the code expects getAll to return a map even
		// when nothing is stored.
		Map<String,String> props=getDisCache().getAll(key);
		return props.get(number);
	}

	public static Map<String,String> getExtExpressionProps(){
		String key = getWholeKey(EXTEXPRESSIONPROPS);
		return getDisCache().getAll(key);
	}
	/**
	 * 获取方案多语数据
	 * @param schemeId
	 * @return
	 */
	public static String getSchemeMultiLangDatas(Long schemeId) {
		String wholeKey = getWholeKey(SCHEMEMULTILANGDATAS,String.valueOf(schemeId));
		return (String) getDisCache().get(wholeKey);
	}
	
	/**
	 * 缓存方案多语数据
	 * @param schemeId
	 * @param multiLangDatas
	 */
	public static void putSchemeMultiLangDatas(Long schemeId, String multiLangDatas) {
		String wholeKey = getWholeKey(SCHEMEMULTILANGDATAS,String.valueOf(schemeId));
		getDisCache().put(wholeKey, multiLangDatas);
	}
	
	/**
	 * 删除方案多语数据
	 * @param schemeId
	 */
	public static void removeSchemeMultiLangDatas(Long schemeId) {
		String wholeKey = getWholeKey(SCHEMEMULTILANGDATAS,String.valueOf(schemeId));
		getDisCache().remove(wholeKey);
	}

	public static String getDynModelConfig(String appConfigKey, String stencilType) {
		// appConfigKey is used as given, without getWholeKey, so the caller must supply the full
		// key.
		Map<String, String> config = getDisCache().getAll(appConfigKey);
		return config.get(stencilType);
	}

	public static void putDynModelConfig(String appConfigKey, String stencilType, String updateTime) {
		// Read, change, write back: the whole map is fetched, the stencil type's time is set, and
		// the map is put again.
		Map<String, String> config = getDisCache().getAll(appConfigKey);
		config.put(stencilType, updateTime);
		getDisCache().put(appConfigKey, config);
		
	}

	public static String getISVModelConfig(String isv) {
		String isvConfigKey = getWholeKey(ISVMODELCONFIG);
		Map<String, String> config = getDisCache().getAll(isvConfigKey);
		return config.get(isv);
	}

	public static void putISVModelConfig(String isv, String modelConfig) {
		String isvConfigKey = getWholeKey(ISVMODELCONFIG);
		// Same read-change-write pattern as putDynModelConfig, but on the account-scoped ISV key.
		Map<String, String> config = getDisCache().getAll(isvConfigKey);
		config.put(isv, modelConfig);
		getDisCache().put(isvConfigKey, config);
	}

	/**
	 * 删除缓存
	 * @param isv
	 */
	public static void removeISVModelConfig(String isv) {
		String isvConfigKey = getWholeKey(ISVMODELCONFIG);
		// Uses the two-argument remove, passing the isv along with the key, unlike the other
		// removals here, which pass only the key.
		getDisCache().remove(isvConfigKey, isv);
	}

	public static String getAppIdByEntityNumber(String entityNumber) {
		// The key comes from ModelConfigUtil rather than getWholeKey. On a miss the app id is
		// looked up by form number through BizAppServiceHelp and stored, so later calls are served
		// from the cache.
		String key = ModelConfigUtil.getEntityNumberKey(entityNumber);
		String appId = (String) getDisCache().get(key);
		if (appId == null) {
			appId = BizAppServiceHelp.getAppIdByFormNum(entityNumber);
			getDisCache().put(key, appId);
		}
		return appId;
	}

	public static void addDeletedBusinessKeys(String businessKey) {
		String key = getWholeKey(DELETEDBUSINESSKEYS);
		// Integer.MAX_VALUE time-out, so the set of deleted business keys persists until
		// removeDeletedBusinessKeys takes keys out.
		getDisCache().addToSet(key, new String[]{businessKey}, Integer.MAX_VALUE);
	}

	public static void removeDeletedBusinessKeys(String[] businessKeys) {
		String key = getWholeKey(DELETEDBUSINESSKEYS);
		getDisCache().removeSetValues(key,businessKeys );
	}

	public static String[] getDeletedBusinessKeys() {
		String key = getWholeKey(DELETEDBUSINESSKEYS);
		return getDisCache().getSetValues(key);
	}

	public static void addDeletedTaskIds(String proInstId, String[] taskIds) {
		// One set of deleted task ids per process instance.
		String key = getWholeKey(DELETEDTASKIDS, proInstId);
		getDisCache().addToSet(key, taskIds);
	}

	public static void removeDeletedTaskIds(String proInstId, String[] taskIds) {
		String key = getWholeKey(DELETEDTASKIDS, proInstId);
		getDisCache().removeSetValues(key, taskIds);
	}

	public static String[] getDeletedTaskIds(String proInstId) {
		String key = getWholeKey(DELETEDTASKIDS, proInstId);
		return getDisCache().getSetValues(key);
	}

	public static void putMultiInstVariable(Long procInstId, String activityId, String key,
			String value) {
		// Key combines process instance, activity and variable name, so each multi-instance
		// variable is its own plain entry.
		String wholeKey = getWholeKey(MULTIINSTVARIABLE, String.valueOf(procInstId), activityId, key);
		getDisCache().put(wholeKey, value);
	}

	public static String getMultiInstVariable(Long procInstId, String activityId, String key) {
		String wholeKey = getWholeKey(MULTIINSTVARIABLE, String.valueOf(procInstId), activityId, key);
		return (String) getDisCache().get(wholeKey);
	}
	
	public static void removeMultiInstVariable(Long procInstId, String activityId, String key) {
		String wholeKey = getWholeKey(MULTIINSTVARIABLE, String.valueOf(procInstId), activityId, key);
		getDisCache().remove(wholeKey);
	}

	/**
	 * 标记流程实例是否为动态实例
	 * @param procInstId
	 * @param val
	 */
	public static void markProcessInstanceIsDynamic(Long procInstId, Map<String, String> val) {
		String wholeKey = getWholeKey(DYNAMICPROCESS, String.valueOf(procInstId));
		getDisCache().put(wholeKey, val);
	}

	public static Map<String, String> getCachedDynamicProcessInstance(Long procInstId) {
		String wholeKey = getWholeKey(DYNAMICPROCESS, String.valueOf(procInstId));
		return getDisCache().getAll(wholeKey);
	}

	public static void removeCachedDynamicProcessInstance(Long procInstId) {
		String wholeKey = getWholeKey(DYNAMICPROCESS,String.valueOf(procInstId));
		getDisCache().remove(wholeKey);
	}

	public static Long getCachedSchemeId(Long processInstanceId) {
		// The "scheme" entry wins; otherwise the scheme id is the text after the first '#' in
		// "procinstance". Example: "x#2048" gives 2048. Text ending in '#' or non-digits after it
		// makes Long.valueOf throw NumberFormatException, and a missing map or missing entries
		// give null.
		Long schemeId = null;
		Map<String, String> cacheVal = getCachedDynamicProcessInstance(processInstanceId);
		if (cacheVal != null) {
			if (cacheVal.get("scheme") != null) {
				schemeId = Long.valueOf(cacheVal.get("scheme"));
			} else {
				if (cacheVal.get("procinstance") != null) {
					String procInstance = cacheVal.get("procinstance");
					if (procInstance != null && procInstance.contains("#") && procInstance.length() > 1) {
						schemeId = Long.valueOf(procInstance.substring(procInstance.indexOf('#') + 1));
					}
				}
			}
		}
		return schemeId;
	}

	/**
	 * Adds to a set, so repeated values collapse and earlier values stay until
	 * removeTestingPlanData drops the whole key.
	 */
	public static void putTestingPlanData(String key, String[] values) {
		String wholeKey = getWholeKey(TESTINGPLAN, key);
		getDisCache().addToSet(wholeKey, values);
	}

	public static String[] getTestingPlanData(String key) {
		String wholeKey = getWholeKey(TESTINGPLAN, key);
		return getDisCache().getSetValues(wholeKey);
	}

	public static void removeTestingPlanData(String key) {
		String wholeKey = getWholeKey(TESTINGPLAN, key);
		getDisCache().remove(wholeKey);
	}

	/**
	 * 获取消息中心标记并判断本地是否需要更新
	 * @param accountId
	 * @param tag
	 * @return
	 */
	public static boolean isOlderMsgConfig(String accountId,String tag) {
		String currentTag = MessageServiceHelper.getHashTag(accountId);
		// A null tag always counts as older; otherwise any difference from the message service's
		// current hash tag counts as older, including a null current tag.
		return tag == null ? true : !tag.equals(currentTag);
	}

	/**
	 * 获取消息中心标记
	 * @return
	 */
	public static String getMsgConfig() {
		return MessageServiceHelper.getHashTag(WfCacheHelper.getAccountId());
	}

	public static void putMsgConfig(String accountId, String tag) {
		// The given account id becomes a key part after the current account's prefix; a tag that
		// WfUtils.isNotEmpty rejects is not written, so any earlier tag stays.
		String key = getWholeKey(accountId,"msgConfig");
		if(WfUtils.isNotEmpty(tag)){
			getDisCache().put(key, tag);
		}
	}

	public static String getDefaultNotifyType(String type) {
		String key = getWholeKey(MSGCHANNEL, type);
		return (String) getDisCache().get(key);
	}

	public static void putDefaultNotifyType(String type, String val) {
		String key = getWholeKey(MSGCHANNEL, type);
		getDisCache().put(key, val);
	}

	public static void removeDefaultNotifyType(String type) {
		String key = getWholeKey(MSGCHANNEL, type);
		getDisCache().remove(key);
	}

	public static void removeAllSet(String targetKey){
		String wholeKey = getWholeKey(targetKey);
		getDisCache().remove(wholeKey);
	}

	public static void removeSetOfSome(String targetKey, String[] some){
		String wholeKey = getWholeKey(targetKey);
		getDisCache().removeSetValues(wholeKey, some);
	}

	public static Object getCacheValue(String targetKey, int kind){
		String wholeKey = getWholeKey(targetKey);
		Object tmp = null;
		// kind selects the read: 0 a plain value, 1 the members of a set, any other number the
		// whole map. The result becomes JSON text only when WfUtils.isNotEmptyString accepts it;
		// otherwise the raw object, possibly null, is returned.
		if (kind == 0) {
			tmp = getDisCache().get(wholeKey);
		} else if (kind == 1) {
			tmp = getDisCache().getSetValues(wholeKey);
		} else {
			tmp = getDisCache().getAll(wholeKey);
		}
		if(WfUtils.isNotEmptyString(tmp)){
			tmp = SerializationUtils.toJsonString(tmp);
		}
		return tmp;
	}

	public static void putJobLock(String type, String executionId) {
		// The lock is the execution id stored under a key of type and execution id with the
		// LOCKMINITUE time-out; hasJobLock tests for any value, and removeJobLock ends the lock
		// early.
		String key = getWholeKey(type, executionId);
		getDisCache().put(key, executionId, LOCKMINITUE);
	}

	public static boolean hasJobLock(String type, String executionId) {
		String key = getWholeKey(type, executionId);
		return getDisCache().get(key) != null;
	}

	public static void removeJobLock(String type, String executionId) {
		String key = getWholeKey(type, executionId);
		getDisCache().remove(key);
	}

	public static boolean isSettedTargetActInstId(Long processInstanceId, Long srcActInstId) {
		// Marks that a target activity instance was already added for this source in this process
		// instance; the target id is stored, but the check tests only presence.
		String key = getWholeKey(HADADDTARGETACTINSTID, String.valueOf(processInstanceId), String.valueOf(srcActInstId));
		return getDisCache().get(key) != null;
	}

	public static void setTargetActInstId(Long processInstanceId, Long srcActInstId, Long targetActInstId) {
		String key = getWholeKey(HADADDTARGETACTINSTID, String.valueOf(processInstanceId), String.valueOf(srcActInstId));
		getDisCache().put(key, String.valueOf(targetActInstId), LOCKMINITUE);
	}

	public static void removeTargetActInstId(Long processInstanceId, Long srcActInstId) {
		String key = getWholeKey(HADADDTARGETACTINSTID, String.valueOf(processInstanceId), String.valueOf(srcActInstId));
		getDisCache().remove(key);
	}

	public static boolean isSettedYunzhijiaTaskParentId(Long parentTaskId) {
		String key = getWholeKey(HADADDYUNZHIJIATASKPARENTID, String.valueOf(parentTaskId));
		return getDisCache().get(key) != null;
	}

	public static void setYunzhijiaTaskParentId(Long parentTaskId) {
		// Written without a time-out argument, unlike the target activity-instance mark.
		String key = getWholeKey(HADADDYUNZHIJIATASKPARENTID, String.valueOf(parentTaskId));
		getDisCache().put(key, String.valueOf(parentTaskId));
	}

	public static boolean isHandledRequest(String scene, String value) {
		// Marks a value as handled within a scene so a repeat can be detected; the mark goes away
		// after the LOCKMINITUE time-out or through removeHandledRequest.
		String key = getWholeKey(HANDLEDREQUEST, scene, value);
		return getDisCache().get(key) != null;
	}

	public static void setHandledRequest(String scene, String value) {
		String key = getWholeKey(HANDLEDREQUEST, scene, value);
		getDisCache().put(key, "true", LOCKMINITUE);
	}

	public static void removeHandledRequest(String scene, String value) {
		String key = getWholeKey(HANDLEDREQUEST, scene, value);
		getDisCache().remove(key);
	}

	public static ILocaleString getUserName(String userId) {
		String key = getWholeKey(USERNAME, userId);
		// Names are stored as JSON text of a locale string; an empty value reads as null,
		// otherwise it is parsed back into a LocaleString.
		String value = (String) getDisCache().get(key);
		if(WfUtils.isNotEmpty(value)){
			return (ILocaleString) SerializationUtils.fromJsonString(value, LocaleString.class);
		}
		return null;
	}

	public static void putUserName(String userId, ILocaleString localString) {
		// A null name is not cached, so getUserName keeps returning null for that user.
		if(localString != null){
			String key = getWholeKey(USERNAME, userId);
			getDisCache().put(key, SerializationUtils.toJsonString(localString));
		}
	}

	public static void clearUserName(String userId) {
		String key = getWholeKey(USERNAME, userId);
		getDisCache().remove(key);
	}

	public static String getCacheValue(String cacheKey){
		String key = getWholeKey(cacheKey);
		Object value = getDisCache().get(key);
		// Returns JSON text, or the empty string when the value is null, is rejected by
		// isNotEmptyString, or fails to serialize; serialization errors are logged rather than
		// thrown.
		try {
			if(null != value && WfUtils.isNotEmptyString(value)){
				return SerializationUtils.toJsonString(value);
			}
		} catch (Exception e) {
			logger.error(WfUtils.getExceptionStacktrace(e));
			return "";
		}

		return "";
	}

	public static boolean existWfJobRecordTable(String dbRouteKey){
		String key=getWholeKey(WFJOBRECORDTABLE, dbRouteKey);
		String value = (String) getDisCache().get(key);
		// putWfJobRecordTable stores the text of the Boolean; a missing entry, and a null Boolean
		// stored as "null", both read as false.
		return WfUtils.isNotEmpty(value) && Boolean.parseBoolean(value);
	}
	
	public static void putWfJobRecordTable(String dbRouteKey, Boolean exist) {
		String key = getWholeKey(WFJOBRECORDTABLE, dbRouteKey);
		getDisCache().put(key,String.valueOf(exist));
	}

	public static void putWfAdminUserIdsCache(String value){
		String key = getWholeKey(WFADMINISTRATORUSERIDS);
		// The administrator user id list expires after WFADMINTIMEOUT and must then be rebuilt by
		// the caller.
		getDisCache().put(key,value,WFADMINTIMEOUT);
	}
	
	public static String getWfAdminUserIdsCache(){
		String key = getWholeKey(WFADMINISTRATORUSERIDS);
		return (String) getDisCache().get(key);
	}
	
	public static void removeWfAdminUserIdsCache(){
		String key = getWholeKey(WFADMINISTRATORUSERIDS);
		getDisCache().remove(key);
	}
	
	public static void putWfAdminCache(String cacheKey,String userId,String value){
		// Key is cacheKey followed by the user id, so one cache key name holds a separate value
		// per user.
		String key = getWholeKey(cacheKey,userId);
		getDisCache().put(key,value,WFADMINTIMEOUT);
	}
	
	public static String getWfAdminCache(String cacheKey,String userId){
		String key = getWholeKey(cacheKey,userId);
		return (String) getDisCache().get(key);
	}
	
	public static void removeWfAdminCache(String cacheKey,String userId){
		String key = getWholeKey(cacheKey,userId);
		getDisCache().remove(key);
	}
	
	public static void putBillExceptionCreateTaskCache(String businesskey,String taskId){
		String key = getWholeKey(BILLEXCEPTIONCREATETASK,businesskey);
		// Maps a business key to the task id created for it, kept for WFADMINTIMEOUT.
		getDisCache().put(key,taskId,WFADMINTIMEOUT);
	}
	
	public static void removeBillExceptionCreateTaskCache(String businesskey){
		String key = getWholeKey(BILLEXCEPTIONCREATETASK,businesskey);
		getDisCache().remove(key);
	}
	
	public static String getBillExceptionCreateTaskCache(String businesskey){
		String key = getWholeKey(BILLEXCEPTIONCREATETASK,businesskey);
		return (String) getDisCache().get(key);
	}

	public static String getRepairTaskCache() {
		String wholeKey = getWholeKey(EXECUTINGREPAIRTASK);
		return (String) getDisCache().get(wholeKey);
	}
	
	/**
	 * 标记修复任务正在执行
	 */
	public static void putRepairTaskCache() {
		String wholeKey = getWholeKey(EXECUTINGREPAIRTASK);
		// The value is the key text itself, so any non-null read from getRepairTaskCache means the
		// mark is set.
		getDisCache().put(wholeKey, wholeKey);
	}
	
	/**
	 * 清除修复任务执行标记
	 */
	public static void removeRepairTaskCache() {
		String wholeKey = getWholeKey(EXECUTINGREPAIRTASK);
		getDisCache().remove(wholeKey);
	}

	/**
	 * 判断阻塞状态是否存在
	 * @param stateKey
	 * @return
	 */
	public static boolean exsitBlockState(String stateKey) {
		String key = getWholeKey(BLOCKSTATE,stateKey);
		// Tests only that the key exists; the stored state text is not compared.
		return getDisCache().contains(key);
	}

	/**
	 * 创建分布式kv
	 * @param stateKey
	 * @param state
	 */
	public static void setBlockState(String stateKey, String state) {
		String key = getWholeKey(BLOCKSTATE,stateKey);
		getDisCache().put(key,state);
	}

	/**
	 * 清除
	 * @param stateKey
	 */
	public static void removeBlockState(String stateKey) {
		String key = getWholeKey(BLOCKSTATE,stateKey);
		getDisCache().remove(key);
	}

	public static String getBlockedItem(String blockQueueKey) {
		String key = getWholeKey(BLOCKQUEUE,blockQueueKey);
		// Reads the element at index 0, then removes index 0 in a second call; returns null when
		// the list is empty.
		int len = getDisCache().getListLength(key);
		if(len > 0){
			String item = getDisCache().getListObject(key, 0);
			getDisCache().removeListObject(key, 0);
			return item;
		}
		return null;
	}

	public static void setBlockedItem(String blockQueueKey, String data) {
		String key = getWholeKey(BLOCKQUEUE,blockQueueKey);
		// Each call adds one element to the list that getBlockedItem and getBlockQueueValus read.
		getDisCache().addList(key, new String[]{data});
	}

	public static void removeBlockQueue(String blockQueueKey) {
		String key = getWholeKey(BLOCKQUEUE,blockQueueKey);
		getDisCache().remove(key);
	}

	public static int getBlockQueueLength(String blockQueueKey) {
		String key = getWholeKey(BLOCKQUEUE,blockQueueKey);
		return getDisCache().getListLength(key);
	}
	
	public static List<String> getBlockQueueValus(String blockQueueKey) {
		String key = getWholeKey(BLOCKQUEUE,blockQueueKey);
		String[] queue = getDisCache().getList(key);
		// Null or no elements gives an immutable empty list; otherwise a fixed-size list backed by
		// the returned array.
		if(queue == null || queue.length < 1){
			return Collections.emptyList();
		}
		return Arrays.asList(queue);
	}

	public static String getModelConfigFormatter(String configType, String formatterKey) {
		// configType is the first key part, so each config type has its own set of formatter keys.
		String key = getWholeKey(configType,formatterKey);
		return (String) getDisCache().get(key);
	}

	public static void putModelConfigFormatter(String configType, String formatterKey, String formmaterValue) {
		String key = getWholeKey(configType,formatterKey);
		getDisCache().put(key, formmaterValue);
	}
	
	public static void putAddressPks(String entityNumber, List<String> pks) {
		String key=getWholeKey(ADDRESSPK,entityNumber);
		// pks must not be null; the values join the entity's set with the Integer.MAX_VALUE
		// time-out and leave one at a time through removeAddressPks.
		getDisCache().addToSet(key, pks.toArray(new String[0]), Integer.MAX_VALUE);
	}

	
	public static String[] getAddressPks(String entityNumber) {
		String key = getWholeKey(ADDRESSPK,entityNumber);
		return getDisCache().getSetValues(key);
	}
	
	public static void removeAddressPks(String entityNumber, String pk) {
		String key=getWholeKey(ADDRESSPK,entityNumber);
		getDisCache().removeSetValues(key, new String[]{pk});
	}

	public static void putCurrentMQDealResult() {
		String key = getWholeKey(TESTJOBANDMQ);
		// Stores a fixed string as a flag; getCurrentMQDealResult returns it, or null when unset
		// or removed.
		getDisCache().put(key,"ture");
	}

	public static String getCurrentMQDealResult() {
		String key = getWholeKey(TESTJOBANDMQ);
		return (String) getDisCache().get(key);
	}
	
	public static void removeMQDealResult() {
		String key = getWholeKey(TESTJOBANDMQ);
		getDisCache().remove(key);
	}
	
	public static void putJobSourceOfAppId(String appId) {
		String key = getWholeKey(APPIDOFJOB);
		// Both overloads add to the same appIdOfJob set, so duplicate app ids collapse.
		getDisCache().addToSet(key,new String[]{appId});
	}
	
	public static void putJobSourceOfAppId(String[] appIds) {
		String key = getWholeKey(APPIDOFJOB);
		getDisCache().addToSet(key,appIds);
	}
	
	public static String[] getJobSourceOfAppId() {
		String key = getWholeKey(APPIDOFJOB);
		return getDisCache().getSetValues(key);
	}

	public static void removeJobSourceOfAppId(String appId) {
		String key = getWholeKey(APPIDOFJOB);
		getDisCache().removeSetValues(key,new String[]{appId});
	}

	public static void putAutoRecoverSysErrorProcsSign(){
		// Key is the "wf.autorecover" prefix joined with the request context's account id rather
		// than getWholeKey, so its form differs from the other keys; all three sign methods build
		// it the same way and need RequestContext.get() to return a context.
		String key = WfUtils.strAppend(AUTORECOVERSYSERRORPROCSSIGNPREFIX, ".", RequestContext.get().getAccountId());
		getDisCache().put(key, "repair");
	}

	public static void removeAutoRecoverSysErrorProcsSign(){
		String key = WfUtils.strAppend(AUTORECOVERSYSERRORPROCSSIGNPREFIX, ".", RequestContext.get().getAccountId());
		getDisCache().remove(key);
	}

	/**
	 * 获取自动恢复异常流程的标记
	 * @return
	 */
	public static String getAutoRecoverSysErrorProcsSign(){
		String key = WfUtils.strAppend(AUTORECOVERSYSERRORPROCSSIGNPREFIX, ".", RequestContext.get().getAccountId());
		return (String)getDisCache().get(key);
	}

	public static void putStencilConfigTime(String nodeTemplateNumber, String time){
		// Stores, per node template number, the configuration update time that
		// getStencilConfigTime reads back; removeStencilConfigTime clears it.
		String key = getWholeKey(NODETEMPLATE,nodeTemplateNumber);
		getDisCache().put(key, time);
	}

	public static void removeStencilConfigTime(String nodeTemplateNumber){
		String key = getWholeKey(NODETEMPLATE,nodeTemplateNumber);
		getDisCache().remove(key);
	}

	/**
	 * 获取更新模板的时间
	 * @param nodeTemplateNumber
	 * @return
	 */
	public static String getStencilConfigTime(String nodeTemplateNumber){
		String key = getWholeKey(NODETEMPLATE,nodeTemplateNumber);
		return (String)getDisCache().get(key);
	}

}
