/*
 * Records which workflow roles a process definition or scheme refers to, as rows in
 * t_wf_basedatarefrecord. recordBaseDataRef clears the existing rows for a definition and scheme,
 * then hands each BaseDataRecord of the process model to a processor picked from a static map by
 * its type key. The participant, condition-rule and key-auditor paths build one parameter array
 * per role id and queue a batched insert on the command context's BaseDataRefRecordManager, while
 * the start-up condition sync inserts row by row. Every method needs a current CommandContext from
 * Context, and every public method except deleteBaseDataRefForStartUpCond catches any exception
 * and only logs its stack trace.
 */
package kd.bos.workflow.bpmn.model.basedata;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.db.BatchSQLInfo;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.basedata.BaseDataRefRecordManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;

/*
 * 管理基础资料引用数据
 */
public class BaseDataHelper {
	/**
	 * Only static members are used, so no instance is ever created.
	 */
	private BaseDataHelper() {
	}

    /**
     * Maps each base-data type key, as it appears in Process.getBaseData(), to its processor; it
     * is filled once in the static block and only read afterwards.
     */
    private static Map<String, IBaseDataProcessor> processorMap = new HashMap<String, IBaseDataProcessor>();

	private static Log log = LogFactory.getLog(BaseDataHelper.class);
	static {
		processorMap.put("participant", new ParticipantProcessor());
		processorMap.put("conditionRule", new ConditionRuleProcessor());
		processorMap.put("circulate", new CirculateProcessor());
		processorMap.put("autoCoordinate", new AutoCoordinateProcessor());
		processorMap.put("messageSend", new MessageSendProcessor());
		processorMap.put("participantRange", new ParticipantRangeProcessor());

		processorMap.put("expireOperation", new ExpireOperationProcessor());
		processorMap.put("keyAuditor", new KeyAuditProcessor());
	}

	/**
	 * 记录基础资料引用数据
	 * @param process
	 * @param procDefId
	 * @param schemeId
	 */
	public static void recordBaseDataRef(kd.bos.workflow.bpmn.model.Process process,Long procDefId,Long schemeId){
	    try {
	        CommandContext commandContext = Context.getCommandContext();
	        // Existing rows for this definition and scheme are removed first, so re-recording
	        // replaces them instead of adding duplicates.
	        commandContext.getBaseDataRefRecordManager().clearBaseDataRefRecord(procDefId,schemeId);
            Map<String, List<BaseDataRecord>> baseDataRecordsMap = process.getBaseData();
            for(Map.Entry<String, List<BaseDataRecord>> entry : baseDataRecordsMap.entrySet()){
                String baseDataType = entry.getKey();
                List<BaseDataRecord> baseDataRecords = entry.getValue();
                for(BaseDataRecord baseDataRecord : baseDataRecords){
                    // A type key with no entry yields null here, and the call below then throws;
                    // the exception is caught below and ends processing of the remaining records.
                    IBaseDataProcessor processor = processorMap.get(baseDataType);
                    processor.process(baseDataRecord, procDefId, schemeId);
                }
            }
        } catch (Exception e) {
            // Nothing is rethrown, so the caller carries on even when only part of the records
            // were processed.
            log.error(WfUtils.getExceptionStacktrace(e));
        }
	}

	/**
	 * 记录关键审议人
	 * @param ids
	 * @param baseDataRecord
	 * @param procDefId
	 * @param schemeId
	 */
	public static void recordKeyAudit(List<Long> ids, BaseDataRecord baseDataRecord, Long procDefId, Long schemeId) {
		try {
			CommandContext commandContext = Context.getCommandContext();
			String activityId = null;
			String property = null;
			// With no record, activityId and property stay null and are written as an empty string
			// and a single space by the parameter builder.
			if(baseDataRecord != null) {
				activityId = baseDataRecord.getFlowElement().getId();
				property = baseDataRecord.getKey();
			}
			final StringBuilder batchSql = new StringBuilder();
			batchSql.append("insert into t_wf_basedatarefrecord")
				.append(" (fid,fprocnum,fprocdefid,fschemeid,fvalue,ftype,factivityid,fproperty)")
				.append(" values")
				.append(" (?,?,?,?,?,?,?,?)");
			final List<Object[]> insertParamsList = new ArrayList<Object[]>(16);
			// The process number is looked up once per call and shared by every row.
			final String procNum = getProcNumByProcDefId(procDefId, commandContext);
			for(long roleId : ids) {
				genParamsForKeyAuditBatchInsert(roleId, insertParamsList, procDefId, schemeId, activityId, property, procNum);
			}
			// The batch is only queued on the manager here, not run.
			BatchSQLInfo batchSQLInfo = new BatchSQLInfo(batchSql.toString(), insertParamsList, 1000);
			commandContext.getBaseDataRefRecordManager().addBatchSQLInfo(batchSQLInfo);
		} catch(Exception e) {
			log.error(WfUtils.getExceptionStacktrace(e));
		}
	}

    /**
	 * 记录参与者基础资料引用数据
	 * @param participants
	 * @param baseDataRecord
	 * @param procDefId
	 * @param schemeId
	 */
	public static void recordParticipants(List<ParticipantModelEntityImpl> participants, BaseDataRecord baseDataRecord, Long procDefId, Long schemeId) {
		try {
			CommandContext commandContext = Context.getCommandContext();
			String activityId = null;
			String property = null;
			if(baseDataRecord != null) {
				activityId = baseDataRecord.getFlowElement().getId();
				property = baseDataRecord.getKey();
			}
			List<Long> roleIds = new ArrayList<Long>(16);
			// Only participants whose type is exactly "role" contribute; a null type is skipped,
			// and an empty result makes batchInsert queue nothing.
			for(ParticipantModelEntityImpl participant : participants) {
				if (participant.getType() != null && participant.getType().equals("role")) {
					long roleId = participant.getRoleId();
					roleIds.add(roleId);
				}
			}
			batchInsert(roleIds, commandContext, procDefId, schemeId, activityId, property);
		} catch(Exception e) {
			log.error(WfUtils.getExceptionStacktrace(e));
		}
	}

    /**
	 * 记录条件规则基础资料引用数据
	 * @param conditionalEntities
	 * @param baseDataRecord 
	 * @param procDefId
	 * @param schemeId
	 */
    public static void recordConditionRule(List<ConditionalEntity> conditionalEntities, BaseDataRecord baseDataRecord, Long procDefId, Long schemeId) {
		try {
			CommandContext commandContext = Context.getCommandContext();
			String activityId = null;
			String property = null;
			if(baseDataRecord != null) {
				activityId = baseDataRecord.getFlowElement().getId();
				property = baseDataRecord.getKey();
			}
			else {
				// Without a record the rule is treated as the process start-up condition, so the
				// row has no activity id.
				property = "startUpCondition";
			}
			List<Long> roleIds = getConditionRuleRoleIds(conditionalEntities);
			if(WfUtils.isEmptyForCollection(roleIds)) {
				return;
			}
			batchInsert(roleIds, commandContext, procDefId, schemeId, activityId, property);
		} catch (Exception e) {
			log.error(WfUtils.getExceptionStacktrace(e));
		}
	}


	/**
	 * Collects role ids from condition entries whose operation is "BXWF" or whose parameter number
	 * contains "mc_wfRole", parsing each entry's JSON value. Any exception, such as a null
	 * parameter number on a non-BXWF entry, discards the ids gathered so far and returns an empty
	 * list.
	 */
	public static List<Long> getConditionRuleRoleIds(List<ConditionalEntity> conditionalEntities) {
		List<Long> roleIds = new ArrayList<Long>(16);
		try{

			for (ConditionalEntity condEntity : conditionalEntities) {
				String operation = condEntity.getOperation();
				List<Long> roleId ;
				// The BXWF case ends with continue, so an entry that also matches the
				// parameter-number test is not counted twice.
				if("BXWF".equals(operation)){
					String value = condEntity.getValue();
					roleId = BaseDataHelper.getRoleId(value);
					if(!WfUtils.isNullObject(roleId))
						roleIds.addAll(roleId);
					continue;
				}
				String paramNum = condEntity.getParamnumber();
				if(paramNum.indexOf("mc_wfRole") != -1 ){
					String value = condEntity.getValue();
					roleId = BaseDataHelper.getRoleId(value);
					if(!WfUtils.isNullObject(roleId))
						roleIds.addAll(roleId);
				}
			}
		}catch(Exception e){
			log.error(WfUtils.getExceptionStacktrace(e));
			return Collections.emptyList();
		}
		return roleIds;
	}

	/**
	 * Expects a JSON array of objects with a string "value"; for example
	 * [{"value":"12"},{"value":"ab"}] gives [12], since unparsable or missing values are skipped.
	 * Any other JSON shape gives an empty list, and a non-string value throws ClassCastException
	 * to the caller.
	 */
	private static List<Long> getRoleId(String value) {
		List<Long> list = new ArrayList<Long>(16);
		Object obj = JSON.parse(value);
		String roleIdStr = null;
		if(obj instanceof JSONArray){
			JSONArray array = (JSONArray)obj;
			for( int i = 0; i<array.size();i++)
			{
				JSONObject valueObj =  array.getJSONObject(i) ;
				roleIdStr = (String) valueObj.get("value");
				try {
					list.add(Long.parseLong(roleIdStr));
				} catch (NumberFormatException e) {
				}
			}
		}
		return list;
	}


    /**
	 * 同步数据基础资料引用记录（启动条件或方案的启动条件）
     * @param conditionalRule
     * @param procDefId
     * @param schemeId
     */
    public static void recordBaseDataRefForStartUpCond(ConditionalRuleEntity conditionalRule, Long procDefId, Long schemeId) {
        try {
            CommandContext commandContext = Context.getCommandContext();
            // A missing definition leaves procNum null, and it is passed on as null.
            ProcessDefinitionEntity procEntity = commandContext.getProcessDefinitionEntityManager().findById(procDefId, "key");
			String procNum = null;
			if(procEntity != null) {
				procNum = procEntity.getKey();
			}
            BaseDataRefRecordManager manager = commandContext.getBaseDataRefRecordManager();
			// Clears the old workflowRole condition rows first, so removed roles disappear even
			// when the new rule has none.
			manager.clearSchemeCondRuleBaseDataRefRecord(procDefId, schemeId, "workflowRole");
			List<Long> roles = BaseDataHelper.getConditionRuleRoleIds(conditionalRule.getEntryentity());
            for (long role : roles) {
                // Rows get "schemaCondition" when WfUtils.isNotEmpty(schemeId) holds, otherwise
                // "startUpCondition"; each is inserted individually with no activity id.
                String property = WfUtils.isNotEmpty(schemeId) ? "schemaCondition" : "startUpCondition";
                manager.insertBaseDataRefRecord(procDefId, schemeId, "workflowRole", role, null, property, procNum);
            }
        } catch (Exception e) {
        	log.error(WfUtils.getExceptionStacktrace(e));
        }
    }

    /**
     * 删除启动条件或方案的启动条件对应的基础资料引用记录
     * @param procDefId
     * @param schemeId
     */
    public static void deleteBaseDataRefForStartUpCond(Long procDefId, Long schemeId) {
        // Unlike the other public methods, exceptions here propagate to the caller.
        CommandContext commandContext = Context.getCommandContext();
        BaseDataRefRecordManager manager = commandContext.getBaseDataRefRecordManager();
		manager.clearSchemeCondRuleBaseDataRefRecord(procDefId, schemeId, "workflowRole");
    }

    /**
     * 初始化
     * 自动记录流程启动规则里所引用的角色
     * @param procDefId
     */
    public static void recordProcStartUpCondForInit(long procDefId) {
        try {
        	CommandContext commandContext = Context.getCommandContext();
        	BaseDataRefRecordManager bDRRManager = commandContext.getBaseDataRefRecordManager();
        	ConditionalRuleEntityManager cRManager = commandContext.getConditionRuleEntityManager();
        	// Scheme id 0 stands for the process level here, matching the 0L passed to
        	// recordConditionRule below; clearing happens before the query so stale rows go even
        	// when no rule exists.
        	bDRRManager.clearSchemeCondRuleBaseDataRefRecord(procDefId, 0l, "workflowRole");
        	QFilter q1 = new QFilter("procdefid", "=", procDefId);
        	QFilter q2 = new QFilter("type", "=", "processStartUp");
        	List<ConditionalRuleEntity> conRuleEntities = cRManager.findByQueryFilters(new QFilter[] {q1,q2});
        	if(conRuleEntities.isEmpty()) {
        		return ;
        	}
        	// Only the first matching processStartUp rule is recorded.
        	ConditionalRuleEntity conRuleEntity = conRuleEntities.get(0);
        	recordConditionRule(conRuleEntity.getEntryentity(), null, procDefId, 0L);
        } catch (Exception e) {
        	log.error(WfUtils.getExceptionStacktrace(e));
        }
    }

    /**
     * 初始化
     * 自动记录方案启动规则里所引用的角色
     * @param procDefId
     * @param schemeId
     */
    public static void recordSchemeStartUpCondForInit(long procDefId, long schemeId) {
        try {
        	CommandContext commandContext = Context.getCommandContext();
        	BaseDataRefRecordManager bDRRManager = commandContext.getBaseDataRefRecordManager();
        	ConditionalRuleEntityManager cRManager = commandContext.getConditionRuleEntityManager();
        	DynamicConfigSchemeEntityManager dCSManager = commandContext.getDynamicConfigSchemeEntityManager();
			bDRRManager.clearSchemeCondRuleBaseDataRefRecord(procDefId, schemeId, "workflowRole");
        	// A missing scheme makes the next line throw, which is caught and logged.
        	DynamicConfigSchemeEntity dynaEntity = dCSManager.findById(schemeId);
			long conditionId = dynaEntity.getConditionId();
        	ConditionalRuleEntity conRuleEntity = cRManager.findById(conditionId);
        	if(conRuleEntity == null) {
        		return;
        	}
			recordConditionRule(conRuleEntity.getEntryentity(), null, procDefId, schemeId);
        } catch (Exception e) {
        	log.error(WfUtils.getExceptionStacktrace(e));
        }
    }

    /**
     * Builds the same insert as recordKeyAudit but with type "workflowRole"; an empty id list
     * queues nothing.
     */
    private static void batchInsert(List<Long> roleIds, CommandContext commandContext, Long procDefId, Long schemeId, String activityId, String property) {
		if(roleIds.isEmpty()) {
			return;
		}
		final StringBuilder batchSql = new StringBuilder();
		batchSql.append("insert into t_wf_basedatarefrecord")
			.append(" (fid,fprocnum,fprocdefid,fschemeid,fvalue,ftype,factivityid,fproperty)")
			.append(" values")
			.append(" (?,?,?,?,?,?,?,?)");
		final List<Object[]> insertParamsList = new ArrayList<Object[]>(16);
		final String procNum = getProcNumByProcDefId(procDefId, commandContext);
		for(long roleId : roleIds) {
			genParamsForBatchInsert(roleId, insertParamsList, procDefId, schemeId, activityId, property, procNum);
		}
		BatchSQLInfo batchSQLInfo = new BatchSQLInfo(batchSql.toString(), insertParamsList, 1000);
		commandContext.getBaseDataRefRecordManager().addBatchSQLInfo(batchSQLInfo);
    }

    /**
     * Each row gets a freshly generated id. Null inputs are replaced so no column gets null: ids
     * become 0, activityId becomes StringUtils.getEmpty(), property and procNum become a single
     * space. Array order must match the column list in the SQL.
     */
    private static void genParamsForBatchInsert(long roleId, List<Object[]> insertParamsList, Long procDefId,
			Long schemeId, String activityId, String property, final String procNum) {
		long id = ORM.create().genLongId("wf_basedatarefrecord");
		procDefId = procDefId == null ? 0 : procDefId;
		schemeId = schemeId == null ? 0 : schemeId;
		activityId = activityId == null ? StringUtils.getEmpty() : activityId;
		property = property == null ? " " : property;
		final String procnum = procNum == null ? " " : procNum;
		Object[] paramArr = new Object[]{id, procnum, procDefId, schemeId, roleId, "workflowRole", activityId, property};
		insertParamsList.add(paramArr);
	}

    /**
     * Same as genParamsForBatchInsert except the type column is "WorkflowKeyAuditor".
     */
    private static void genParamsForKeyAuditBatchInsert(long roleId, List<Object[]> insertParamsList, Long procDefId,
                                                   Long schemeId, String activityId, String property, final String procNum) {
        long id = ORM.create().genLongId("wf_basedatarefrecord");
        procDefId = procDefId == null ? 0 : procDefId;
        schemeId = schemeId == null ? 0 : schemeId;
        activityId = activityId == null ? StringUtils.getEmpty() : activityId;
        property = property == null ? " " : property;
        final String procnum = procNum == null ? " " : procNum;
        Object[] paramArr = new Object[]{id, procnum, procDefId, schemeId, roleId, "WorkflowKeyAuditor", activityId, property};
        insertParamsList.add(paramArr);
    }

	/**
	 * Returns the definition's key, or null when no definition has that id.
	 */
	private static String getProcNumByProcDefId(Long procDefId, CommandContext commandContext) {
		ProcessDefinitionEntity procEntity = commandContext.getProcessDefinitionEntityManager().findById(procDefId, "key");
		String procnum = null;
		if(procEntity != null) {
			procnum = procEntity.getKey();
		}
		return procnum;
	}

}
