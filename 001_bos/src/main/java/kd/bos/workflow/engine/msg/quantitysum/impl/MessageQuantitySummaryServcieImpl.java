/*
 * Keeps per-user counters of workflow items (messages, items to apply, applied, custom folders, to
 * handle, handled, delegated, transferred), split by data type and bill type, and pushes the sum
 * of to-handle and message counts to each user's avatar badge. The gather methods turn a workflow
 * event into signed deltas, one QuantitySummaryInfo per affected user, mostly taking the amount
 * from the QuantitySummary argument. dealConcurrentQuantitySummary applies those deltas in a fixed
 * order: first the per-user JSON cache, then the msg_quantitysum table in its own transaction,
 * then the badge. Reads try the cache, then the table, and finally rebuild the counts from
 * business data, which replaces the user's table rows; a configuration flag can instead send reads
 * straight to business data. That flag, the badge opt-out list and the trace user list are read
 * from wf_confcenter rows.
 */
package kd.bos.workflow.engine.msg.quantitysum.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.parameter.ParameterService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.model.QuantitySummaryInfo;
import kd.bos.message.utils.MessageQuantitySummaryCacheUtils;
import kd.bos.message.utils.MessageUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.ServiceImpl;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.concurrent.ConcurrentDataService;
import kd.bos.workflow.engine.impl.concurrent.impl.ConcurrentDataServiceImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryCorrectUtils;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryServcie;
import kd.bos.workflow.engine.msg.quantitysum.QuantitySummary;

public class MessageQuantitySummaryServcieImpl extends ServiceImpl
		implements MessageQuantitySummaryServcie {
	
	private Log logger = LogFactory.getLog(MessageQuantitySummaryServcieImpl.class);
	
	/**
	 * Column filtered on in wf_confcenter configuration lookups, and also the key under which
	 * pushUserAvatarBadge names the target control.
	 */
	private static final String KEY = "key";
	
	/**
	 * DATA, USERID and HASHCODE are the fields of a per-user cache entry, shaped {userId,
	 * data:{dataType:{billType:count}}, hashCode}.
	 */
	private static final String DATA = "data";
	
	/**
	 * Column holding the configured value in wf_confcenter rows.
	 */
	private static final String VALUE = "value";
	
	private static final String USERID = "userId";
	
	/**
	 * The hash is recomputed from the serialized data object every time counts change, both in the
	 * cache update and in db2CacheConverter.
	 */
	private static final String HASHCODE = "hashCode";
	
	/**
	 * Columns loaded by getQuantitySummaryDataFromQst; updateQuantitySummaryDB uses its own list
	 * with updatedate added, because it writes that column back.
	 */
	private static final String QUANTITYSUMMARYFIELDS = "id,userid,datatype,billtype,quantitysum";
	
	/**
	 * Keys of the map returned by the three-argument getMsgQuantitySummary: a Boolean telling
	 * whether the counts were just rebuilt from business data, and the list of counts.
	 */
	private static final String ISCORRECTFROMBIZDB = "isCorrectFormBizDB";
	
	private static final String QUANTITYSUMMARYINFOS = "quantitySummaryInfos";
	
	/**
	 * Data types for which getMsgQuantitySummary(userId, dataType) returns every count unfiltered;
	 * the badge path asks with USERAVATAEBADGE and sums the to-handle and message entries itself.
	 */
	public static final String USERAVATAEBADGE = "userAvatarBadge";
	
	public static final String MAINPAGECARD = "mainPageCard";
	
	private ConcurrentDataService concurrentDataService = null;
	
	public MessageQuantitySummaryServcieImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
		if (this.concurrentDataService == null) {
			this.concurrentDataService = new ConcurrentDataServiceImpl();
		}
	}
	
	/**
	 * Emits one "msg" delta per user id, in the given order, each carrying qs.getValue(). A
	 * repeated id yields repeated entries, which the cache and table updates add up. userIds must
	 * not be null, because its size is read to size the list.
	 */
	@Override
	public List<QuantitySummaryInfo> gatherQuantitySummaryOfMessage(List<Long> userIds,
			String billType, QuantitySummary qs) {
		List<QuantitySummaryInfo> quantitySummaryInfos = new ArrayList<>(userIds.size());
		for (Long userId : userIds) {
			quantitySummaryInfos.add(wrapQuantitySummary(userId, "msg", billType, qs));
		}
		return quantitySummaryInfos;
	}

	@Override
	public List<QuantitySummaryInfo> gatherQuantitySummaryOfToApply(ExecutionEntity executionEntity, QuantitySummary qs) {
		List<QuantitySummaryInfo> quantitySummaryInfos = new ArrayList<>();
		// Only the root execution of a top-level process instance counts. It must be a scope and
		// have no super execution, so executions of called sub-processes produce an empty list.
		// The creator is the user charged.
		boolean isScope = executionEntity.isScope() && WfUtils.isEmpty(executionEntity.getSuperExecutionId());
		if (isScope) {
			Long userId = executionEntity.getCreatorId();
			String billType = executionEntity.getBillType();
			quantitySummaryInfos.add(wrapQuantitySummary(userId, "toapply", billType, qs));
		}
		return quantitySummaryInfos;
	}
	
	@Override
	public List<QuantitySummaryInfo> gatherQuantitySummaryOfApplyed(ExecutionEntity executionEntity,
			String deleteReason, QuantitySummary qs) {
		List<QuantitySummaryInfo> quantitySummaryInfos = new ArrayList<>();
		boolean isScope = executionEntity.isScope() && WfUtils.isEmpty(executionEntity.getSuperExecutionId());
		if (isScope) {
			Long userId = executionEntity.getCreatorId();
			String billType = executionEntity.getBillType();
			// An instance ended by withdrawal leaves the creator's applied count unchanged. Any
			// other reason, including null, adds the delta. The comparison ignores case.
			if (deleteReason == null || !"process instance withdraw".equalsIgnoreCase(deleteReason)) {
				quantitySummaryInfos.add(wrapQuantitySummary(userId, "applyed", billType, qs));
			}
		}
		return quantitySummaryInfos;
	}
	
	@Override
	public List<QuantitySummaryInfo> gatherQuantitySummaryOfCustomFile(TaskEntity taskEntity, QuantitySummary qs,
			List<Long> userIds) {
		List<QuantitySummaryInfo> quantitySummaryInfos = new ArrayList<>();
		// Tasks whose end type is mobile produce no folder counts.
		if ("mobile".equals(taskEntity.getEndType())) return quantitySummaryInfos;
		if (userIds == null) {
			// Without explicit users, the receivers come from the task's identity links that are
			// displayed, belong to a task (task id above zero) and are not part of a composite
			// task (composite task id zero).
			userIds = new ArrayList<>(taskEntity.getIdentityLinks().size());
			for (IdentityLinkEntity identityLinkEntity : taskEntity.getIdentityLinks()) {
				if (identityLinkEntity != null && identityLinkEntity.isDisplay() && identityLinkEntity.getTaskId() > 0
				 && identityLinkEntity.getCompositeTaskId() == 0) {
					userIds.add(identityLinkEntity.getUserId());
				}
			}
		}
		if (userIds.isEmpty()) return quantitySummaryInfos;
		RuleTaskRelationEntityManager ruleTaskRelationEntityManager = Context.getCommandContext().getRuleTaskRelationEntityManager();
		// Looks up the folder rule relations this task has for those users. Each relation becomes
		// one "custom" delta through the single-relation overload, so a user matched by two folder
		// rules is counted in both.
		List<RuleTaskRelationEntity> entitys = ruleTaskRelationEntityManager.getRelationEntitysByTaskIdAndType(taskEntity.getId(), "folder", userIds);
		if (entitys != null && !entitys.isEmpty()) {
			for (RuleTaskRelationEntity ruleTaskRelationEntity : entitys) {
				quantitySummaryInfos.addAll(gatherQuantitySummaryOfCustomFile(ruleTaskRelationEntity, qs));
			}
		}
		return quantitySummaryInfos;
	}

	@Override
	public List<QuantitySummaryInfo> gatherQuantitySummaryOfCustomFile(RuleTaskRelationEntity ruleTaskRelationEntity,
			QuantitySummary qs) {
		List<QuantitySummaryInfo> quantitySummaryInfos = new ArrayList<>();
		String ruleType = ruleTaskRelationEntity.getRuletype();
		// Only relations of the folder rule type count, compared ignoring case. The rule id, as a
		// string, fills the bill type slot, so custom counts are kept per folder rule rather than
		// per bill type.
		if (ruleType != null && "folder".equalsIgnoreCase(ruleType)) {
			Long userId = ruleTaskRelationEntity.getUserid();
			String ruleId = String.valueOf(ruleTaskRelationEntity.getRuleid());
			quantitySummaryInfos.add(wrapQuantitySummary(userId, "custom", ruleId, qs));
			logger.info(String.format("msgqs_gather_folder, ruleId[%s], userId[%s]", 
					ruleTaskRelationEntity.getRuleid(), ruleTaskRelationEntity.getUserid()));
		}
		return quantitySummaryInfos;
	}
	
	@Override
	public List<QuantitySummaryInfo> gatherQuantitySummaryOfTohandle(TaskEntity taskEntity, QuantitySummary qs,
			List<Long> targetUserIds) {
		List<QuantitySummaryInfo> quantitySummaryInfos = new ArrayList<>();
		// A task of this category with no parent task is left out of the to-handle count; tasks of
		// that category that have a parent are still counted.
		if ("YunzhijiaTask".equalsIgnoreCase(taskEntity.getCategory()) && taskEntity.getParentTaskId() == null) {
			return quantitySummaryInfos;
		}
		// Explicit target users replace the identity-link lookup entirely, and none of the skip
		// rules below are checked for them.
		if (targetUserIds != null) {
			for (Long userId : targetUserIds) {
				quantitySummaryInfos.add(wrapQuantitySummary(userId, "tohandle", taskEntity.getBillType(), qs));
			}
		} else {
			// Skipping the first user task, or a "task skip" while the repeater-model variable is
			// set, produces no delta.
			if (taskEntity.getTransientVariable("deleteReason") != null) {
				String deleteReason = (String) taskEntity.getTransientVariable("deleteReason");
				Object isRepeaterModel = taskEntity.getTransientVariable("isRepeaterModel");
				if ("first_usertask_skip".equals(deleteReason)
						|| ("task skip".equals(deleteReason) && isRepeaterModel != null)) {
					return quantitySummaryInfos;
				}
			}
			String executionType = taskEntity.getExecutionType();
			// Tasks completed automatically, either directly or on expiry, produce no to-handle
			// delta.
			if ("byAuto".equals(executionType) || "byExpireAuto".equals(executionType)) {
				return quantitySummaryInfos;
			} else {
				List<IdentityLinkEntity> identityLinkEntities = taskEntity.getIdentityLinks();
				if (identityLinkEntities != null && !identityLinkEntities.isEmpty()) {
					for (IdentityLinkEntity identityLinkEntity : identityLinkEntities) {
						// Each displayed identity link gives one delta to its user; hidden links
						// are not counted.
						if (identityLinkEntity.isDisplay()) {
							quantitySummaryInfos.add(wrapQuantitySummary(identityLinkEntity.getUserId(), "tohandle", taskEntity.getBillType(), qs));	
						}
					}
				}
			}
		}
		return quantitySummaryInfos;
	}
	
	@Override
	public List<QuantitySummaryInfo> gatherQuantitySummaryOfHandle(TaskEntity taskEntity, QuantitySummary qs,
			List<Long> targetUserIds) {
		List<QuantitySummaryInfo> quantitySummaryInfos = new ArrayList<>();
		if ("YunzhijiaTask".equalsIgnoreCase(taskEntity.getCategory()) && taskEntity.getParentTaskId() == null) {
			return quantitySummaryInfos;
		}
		// Explicit target users each get a delta and skip the checks below. Otherwise only the
		// assignee is counted, and only when the task has one.
		if (targetUserIds != null) {
			for (Long userId : targetUserIds) {
				quantitySummaryInfos.add(wrapQuantitySummary(userId, "handled", taskEntity.getBillType(), qs));
			}
		} else {
			if (taskEntity.getAssigneeId() != null){
				String executionType = taskEntity.getExecutionType();
				if ("byAuto".equals(executionType) || "byExpireAuto".equals(executionType)) {
					return quantitySummaryInfos;
				}
				// 同一处理人在合并任务中的参与记录一并计入已处理数量
				QFilter filter0 = new QFilter("processInstanceId", "=", taskEntity.getProcessInstanceId());
				QFilter filter1 = new QFilter("userId", "=", taskEntity.getAssigneeId());
				QFilter filter3 = new QFilter("compositetaskid", "=", taskEntity.getId());
				QFilter[] filters = new QFilter[] {filter0, filter1, filter3};
				IdentityLinkEntityManager identityLinkEntityManager = Context.getCommandContext().getIdentityLinkEntityManager();
				List<IdentityLinkEntity> identityLinkEntities = identityLinkEntityManager.findByQueryFilters(filters);
				if (identityLinkEntities != null && !identityLinkEntities.isEmpty()) {
					// When the assignee also has identity links whose composite task id is this
					// task, the count becomes the number of those links plus one for the task
					// itself. This is a fixed value that ignores qs: two links give 3. Without
					// such links the assignee gets the usual qs delta.
					int size = identityLinkEntities.size() + 1;
					quantitySummaryInfos.add(new QuantitySummaryInfo(taskEntity.getAssigneeId(),
							"handled", taskEntity.getBillType(), size));
				} else {
					quantitySummaryInfos.add(wrapQuantitySummary(taskEntity.getAssigneeId(), "handled", taskEntity.getBillType(), qs));
				}
			}
		}
		return quantitySummaryInfos;
	}
	
	@Override
	public List<QuantitySummaryInfo> gatherQuantitySummaryOfDelegate(TaskEntity taskEntity, QuantitySummary qs,
			List<Long> targetUserIds) {
		List<QuantitySummaryInfo> quantitySummaryInfos = new ArrayList<>();
		// Delegation counts use "delegate" as both the data type and the bill type. Explicit
		// target users skip the link scan.
		if (targetUserIds != null) {
			for (Long userId : targetUserIds) {
				quantitySummaryInfos.add(wrapQuantitySummary(userId, "delegate", "delegate", qs));
			}
		} else {
			List<IdentityLinkEntity> identityLinkEntities = taskEntity.getIdentityLinks();
			if (identityLinkEntities != null && !identityLinkEntities.isEmpty()) {
				for (IdentityLinkEntity identityLinkEntity : identityLinkEntities) {
					// A link counts only when it has both an owner and a delegate, and the delta
					// goes to the owner rather than the delegate.
					Long ownerId = identityLinkEntity.getOwnerId();
					Long delegateId = identityLinkEntity.getDelegateId();
					if (WfUtils.isNotEmpty(ownerId) && WfUtils.isNotEmpty(delegateId)) {
						quantitySummaryInfos.add(wrapQuantitySummary(identityLinkEntity.getOwnerId(), "delegate", "delegate", qs));
					}
				}
			}
		}
		return quantitySummaryInfos;
	}
	
	@Override
	public List<QuantitySummaryInfo> gatherQuantitySummaryOfTransfer(TaskEntity taskEntity, QuantitySummary qs,
			List<Long> targetUserIds) {
		List<QuantitySummaryInfo> quantitySummaryInfos = new ArrayList<>();
		if (targetUserIds != null) {
			for (Long userId : targetUserIds) {
				quantitySummaryInfos.add(wrapQuantitySummary(userId, "transfer", "transfer", qs));
			}
		} else {
			// Without explicit users, the task's transfer handle logs are read. Each log not
			// forwarded by an administrator charges its owner one delta.
			List<TaskHandleLogEntity> handleLogs = Context.getCommandContext().getTaskHandleLogEntityManager()
					.findEntitiesByTaskIdAndType(taskEntity.getId(), "transfer");
			if (handleLogs != null && !handleLogs.isEmpty()) {	
				for (TaskHandleLogEntity handleLog : handleLogs) {
					if (handleLog.getIsadminforward()) continue;
					quantitySummaryInfos.add(wrapQuantitySummary(handleLog.getOwnerId(), "transfer", "transfer", qs));
				}
			}
		}
		return quantitySummaryInfos;
	}
	
	/**
	 * Every gathered entry except the merged handled count takes its amount from qs.getValue(), so
	 * the sign of qs decides whether counts rise or fall.
	 */
	private QuantitySummaryInfo wrapQuantitySummary(Long userId, String dataType, String billType, QuantitySummary qs) {
		return new QuantitySummaryInfo(userId, dataType, billType, qs.getValue());
	}
	
	private void printQuantitySummaryTraceLog(List<QuantitySummaryInfo> quantitySummaryInfos) {
		List<Long> traceUserIds = getQuantitySummaryTraceUserIds();
		if (!traceUserIds.isEmpty()) {
			Map<Long, List<QuantitySummaryInfo>> qsInfosMapping = new HashMap<>();
			for (QuantitySummaryInfo qs : quantitySummaryInfos) {
				Long userId = qs.getUserId();
				if (!traceUserIds.contains(userId)) continue;
				if (qsInfosMapping.containsKey(userId)) {
					qsInfosMapping.get(userId).add(qs);
				} else {
					List<QuantitySummaryInfo> qsInfos = new ArrayList<>();
					qsInfos.add(qs);
					qsInfosMapping.put(userId, qsInfos);
				}
			}
			if (!qsInfosMapping.isEmpty()) {
				Exception logException = new Exception("message qs trace log");
				String stack = WfUtils.getExceptionStacktrace(logException);
				String traceId = RequestContext.get().getTraceId();
				Set<Map.Entry<Long, List<QuantitySummaryInfo>>> entrySet = qsInfosMapping.entrySet();
				for (Map.Entry<Long, List<QuantitySummaryInfo>> entry : entrySet) {
					Long traceUserId = entry.getKey();
					List<QuantitySummaryInfo> value = entry.getValue();
					String v = "";
					if (value != null && !value.isEmpty()) {
						v = value.toString();
					}
					logger.info(String.format("msgqs_traceLog_%s, traceId [%s], qsValue: [%s], stack: [%s] ", 
							traceUserId, traceId, v, stack));
				}
			}
		}
	}
	
	@Override
	public void updateQuantitySummary(List<QuantitySummaryInfo> quantitySummaryInfos) {
		// Null or empty input does nothing. Any failure below is logged and swallowed, so a
		// counter error never reaches the caller.
		if (quantitySummaryInfos == null || quantitySummaryInfos.isEmpty()) {
			return;
		}
		logger.info(String.format("MessageQuantitySummaryServcieImpl_updateqs: %s", quantitySummaryInfos.toString()));
		try {
			dealConcurrentQuantitySummary(quantitySummaryInfos);
		} catch (Exception e) {
			logger.info("MessageQuantitySummaryUtils updateUserAvatarError andMessageIs:" + MessageUtils.getExceptionStacktrace(e));
		}
	}
	
	@Override
	public void dealConcurrentQuantitySummary(List<QuantitySummaryInfo> quantitySummaryInfos) {
		// The cache step runs first because it returns the users whose counts it had to rebuild
		// from business data. That rebuild has already written full counts to the table.
		List<Long> correctedUserIds = null;
		// 1.增量更新缓存
		try {
			correctedUserIds = updateQuantitySummaryCache(quantitySummaryInfos);
		} catch(Exception e) {
			logger.info("MessageQuantitySummaryUtils updateQSError andMessageIs:" + MessageUtils.getExceptionStacktrace(e));
		}
		// 2.更新数据库
		List<QuantitySummaryInfo> needUpdateQsDBInfos = new ArrayList<>();
		// Deltas for rebuilt users are dropped here so they are not added on top of counts that
		// already include them. If the cache step failed, correctedUserIds stays null and every
		// delta goes to the table.
		if (correctedUserIds != null && !correctedUserIds.isEmpty()) {
			for (QuantitySummaryInfo quantitySummaryInfo : quantitySummaryInfos) {
				if (correctedUserIds.contains(quantitySummaryInfo.getUserId())) {
					logger.info(String.format("MessageQuantitySummaryUtils hasCorrectFormBizDB[%s]", quantitySummaryInfo.getUserId()));
					continue;
				}
				needUpdateQsDBInfos.add(quantitySummaryInfo);
			}
		} else {
			needUpdateQsDBInfos.addAll(quantitySummaryInfos);
		}
		if (!needUpdateQsDBInfos.isEmpty()) {
			updateQuantitySummaryDB(needUpdateQsDBInfos);
		}
		// 修改消息头像
		try {
			// The badge is refreshed last, from the full input list, whatever happened in the
			// cache and table steps; its errors are only logged.
			updateUserAvatarBadge(quantitySummaryInfos);
		} catch (Exception e) {
			logger.info("MessageQuantitySummaryUtils updateUserAvatarError andMessageIs:" + MessageUtils.getExceptionStacktrace(e));
		}
	}
	
	@SuppressWarnings("unchecked")
	private List<Long> updateQuantitySummaryCache(List<QuantitySummaryInfo> quantitySummaryInfos) {
		Set<Long> userIds = new HashSet<>(quantitySummaryInfos.size());
		quantitySummaryInfos.forEach(quantitySummaryInfo -> userIds.add(quantitySummaryInfo.getUserId()));
		List<Long> correctedUserIds = new ArrayList<>(userIds.size());
		Map<Long, JSONObject> quantitySummaryCacheDatas = new HashMap<>(userIds.size());
		for (Long userId : userIds) {
			// With updateCache false, the read never takes the business-data-only path. It goes
			// cache, table, then rebuild, and the rebuild writes the table but not the cache.
			Map<String, Object> qsInfos = getMsgQuantitySummary(userId, false);
			boolean isCorrectFormBizDB = (boolean) qsInfos.get(ISCORRECTFROMBIZDB);
			if (isCorrectFormBizDB) {
				// 已从业务数据全量纠正的用户，不再做增量更新
				correctedUserIds.add(userId);
			}
			List<QuantitySummaryInfo> oneUserQuantitySummaryInfos = 
					(List<QuantitySummaryInfo>) qsInfos.get(QUANTITYSUMMARYINFOS);
			// All entries here belong to one user, so the converter yields at most one JSON
			// object, which is read at index 0 below.
			JSONArray oneUserQuantitySummaryCacheDatas = db2CacheConverter(oneUserQuantitySummaryInfos);
			// A user with no rows at all gets an empty entry, so the deltas below start from it.
			if (oneUserQuantitySummaryCacheDatas.isEmpty()) {
				// A rebuilt user with no counts gets no entry, so nothing is pushed to the cache
				// for them. The delta loop below returns for such users before it would need the
				// entry.
				if (isCorrectFormBizDB) continue;
				JSONObject emptyQsCache = new JSONObject();
				emptyQsCache.put(USERID, userId);
				emptyQsCache.put(DATA, new JSONObject());
				oneUserQuantitySummaryCacheDatas.add(emptyQsCache);
			}
			JSONObject onUserQsCacheData = oneUserQuantitySummaryCacheDatas.getJSONObject(0);
			// Keyed by the entry's own userId, which equals the loop user because both come from
			// the same counts.
			quantitySummaryCacheDatas.put(onUserQsCacheData.getLong(USERID), onUserQsCacheData);
		}
		// Deltas are applied in input order, so repeated entries for the same user, data type and
		// bill type accumulate.
		quantitySummaryInfos.forEach(quantitySummaryInfo -> {
			Long userId = quantitySummaryInfo.getUserId();
			if (correctedUserIds.contains(userId)) {
				logger.info(String.format("MessageQuantitySummaryServcieImpl_updateqs after saveBizDB and correct from BizDB, userId[%s]", userId));
				return;
			}
			JSONObject qsCache = quantitySummaryCacheDatas.get(userId);
			String dataType = quantitySummaryInfo.getDataType();
			String billType = quantitySummaryInfo.getBillType();
			// Adds the delta to any existing count, or starts from the delta. A cached tohandle
			// count of 3 for a bill type with delta -1 becomes 2; a bill type not yet cached with
			// delta 1 becomes 1. Nothing here stops a result from going below zero;
			// getQuantitySummaryCount clamps such totals when they are read.
			int diffCount = quantitySummaryInfo.getQuantitysum();
			JSONObject dataCache = qsCache.getJSONObject(DATA);
			JSONObject dataTypeCache = new JSONObject();
			if (!dataCache.isEmpty() && dataCache.containsKey(dataType)) {
				dataTypeCache = dataCache.getJSONObject(dataType);
			}	
			int newQuantitySum = 0;
			if (!dataTypeCache.isEmpty() && dataTypeCache.containsKey(billType)) {
				newQuantitySum = dataTypeCache.getIntValue(billType) + diffCount;
			} else {
				newQuantitySum = diffCount;
			}
			dataTypeCache.put(billType, newQuantitySum);
			// Putting the data-type map back attaches it when it was newly created above.
			dataCache.put(dataType, dataTypeCache);
			String data = qsCache.getString(DATA);
			// The hash is recomputed from the serialized data so it matches the updated counts.
			qsCache.put(HASHCODE, data.hashCode());
		});
		logger.info(String.format("MessageQuantitySummaryServcieImpl_updateqsCache, %s", quantitySummaryCacheDatas));
		// Every user with an entry is pushed, including rebuilt users, whose entries carry the
		// business-data counts with no deltas applied.
		MessageQuantitySummaryCacheUtils.pushQuantitySummaryCache(quantitySummaryCacheDatas);
		return correctedUserIds;
	}

	/**
	 * Two-argument form: no data-type restriction.
	 */
	public Map<String, Object> getMsgQuantitySummary(Long userId, Boolean updateCache) {
		return getMsgQuantitySummary(userId, updateCache, null);
	}
	
	/**
	 * Returns a map with the counts under QUANTITYSUMMARYINFOS and, under ISCORRECTFROMBIZDB,
	 * whether they were just rebuilt from business data.
	 */
	public Map<String, Object> getMsgQuantitySummary(Long userId, Boolean updateCache, String dataType) {
		Map<String, Object> result = new HashMap<>();
		boolean isCorrectFormBizDB = Boolean.FALSE;
		List<QuantitySummaryInfo> quantitySummaryInfos = null;
		// When the caller allows cache updates and the disable flag is on (its default, see
		// diableUseQuantitySummary), counts are computed from business data on every call, and
		// nothing here writes them to the table or the cache. A non-empty data type narrows that
		// computation.
		if (updateCache && diableUseQuantitySummary()) {
			if (WfUtils.isNotEmpty(dataType)) {
				quantitySummaryInfos = new ArrayList<>();
				MessageQuantitySummaryCorrectUtils.getMessageQuantitySummary(userId, dataType, quantitySummaryInfos);
			} else {
				quantitySummaryInfos = this.correctQuantitySummaryFromBizData(userId);
			}
			isCorrectFormBizDB = Boolean.TRUE;
			logger.info(String.format("MessageQuantitySummaryServcieImpl_getqs_%s, %s", userId, quantitySummaryInfos.toString()));
		} else {
			// Otherwise the cache entry wins. A miss falls back to the table, and table rows are
			// pushed to the cache only when updateCache is true.
			JSONObject qsCacheData = MessageQuantitySummaryCacheUtils.getQuantitySummaryCacheData(userId);
			// A cached entry with empty data yields an empty list without falling back to the
			// table.
			if (qsCacheData != null) {
				JSONArray qsCacheDatas = new JSONArray();
				qsCacheDatas.add(qsCacheData);
				quantitySummaryInfos = cache2DBConverter(qsCacheDatas);
			} else {
				// 从消息数量统计表里查
				QFilter[] filters = new QFilter[]{ new QFilter("userid", "=", userId)};
				quantitySummaryInfos = getQuantitySummaryDataFromQst(filters);
				if (!quantitySummaryInfos.isEmpty()) {
					if (updateCache) {
						JSONArray qsCacheDatas = db2CacheConverter(quantitySummaryInfos);
						MessageQuantitySummaryCacheUtils.pushQuantitySummaryCache(qsCacheDatas);
					}
				} else {	// 全量更新
					// The table has no rows either, so counts are rebuilt from business data. The
					// rebuild replaces the user's table rows and, when updateCache is true, the
					// cache entry.
					quantitySummaryInfos = correctQuantitySummaryFromBizData(userId, updateCache);
					isCorrectFormBizDB = Boolean.TRUE;
				}
			}
			String traceId = RequestContext.get().getTraceId();
			logger.info(String.format("msgqs_traceLog_%s, traceId: %s, qsValue: %s, isCorrectFormBizDB: %s",
					userId, traceId, quantitySummaryInfos.toString(), isCorrectFormBizDB));	
		}
		result.put(ISCORRECTFROMBIZDB, isCorrectFormBizDB);
		result.put(QUANTITYSUMMARYINFOS, quantitySummaryInfos);
		return result;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<QuantitySummaryInfo> getMsgQuantitySummary(Long userId) {
		// The public read always allows cache updates, so on a cache miss the loaded or rebuilt
		// counts are stored.
		Map<String, Object> qsInfos = getMsgQuantitySummary(userId, true);
		return (List<QuantitySummaryInfo>) qsInfos.get(QUANTITYSUMMARYINFOS);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<QuantitySummaryInfo> getMsgQuantitySummary(Long userId, String dataType) {
		Map<String, Object> qsMapInfos = getMsgQuantitySummary(userId, true, dataType);
		List<QuantitySummaryInfo> qsInfos = (List<QuantitySummaryInfo>) qsMapInfos.get(QUANTITYSUMMARYINFOS);
		// The two special data types return every count. Any other data type keeps only entries
		// whose data type matches, ignoring case.
		if (USERAVATAEBADGE.equals(dataType) || MAINPAGECARD.equals(dataType)) {
			return qsInfos;
		} else {
			List<QuantitySummaryInfo>  quantitySummaryInfos = new ArrayList<>();
			qsInfos.forEach(quantitySummaryInfo -> {
				if (dataType.equalsIgnoreCase(quantitySummaryInfo.getDataType())) {
					quantitySummaryInfos.add(quantitySummaryInfo);
				}
			});
			return quantitySummaryInfos;
		}
	}
	
	@Override
	public int getQuantitySummaryCount(List<QuantitySummaryInfo> quantitySummaryInfos, String dataType, String billType) {
		// Sums the entries of the data type, restricted to one bill type when billType is
		// non-empty, and clamps a negative total to zero: entries of 3 and -5 give -2, returned as
		// 0. The list must not be null.
		int count = 0;
		if (quantitySummaryInfos.isEmpty()) return count;
		for (QuantitySummaryInfo quantitySummaryInfo : quantitySummaryInfos) {
			if (dataType.equals(quantitySummaryInfo.getDataType())) {
				if (MessageUtils.isNotEmpty(billType)) {
					if (billType.equals(quantitySummaryInfo.getBillType())) {
						count += quantitySummaryInfo.getQuantitysum();
					}
				} else {
					count += quantitySummaryInfo.getQuantitysum();
				}
			}
		}
		count = count < 0 ? 0 : count;
		return count;
	}
	
	
	private List<QuantitySummaryInfo> getQuantitySummaryDataFromQst(QFilter[] filters) {
		// Each row matching the filters becomes one entry; no rows gives an empty list.
		DynamicObject[] quantitySummarys = BusinessDataServiceHelper.load("msg_quantitysum", QUANTITYSUMMARYFIELDS, filters);
        List<QuantitySummaryInfo> quantitySummaryInfos = new ArrayList<>();
        if (quantitySummarys != null && quantitySummarys.length > 0) {
            for (DynamicObject qs : quantitySummarys) {
                Long userId = qs.getLong("userid");
                String dataType = qs.getString("datatype");
                String billType = qs.getString("billtype");
                int quantitySum = qs.getInt("quantitysum");
                QuantitySummaryInfo quantitySummaryInfo = new QuantitySummaryInfo(userId, dataType, billType, quantitySum);
                quantitySummaryInfos.add(quantitySummaryInfo);
            }
        }
        return quantitySummaryInfos;
	}
	
	@Override
	public void updateQuantitySummaryDB(List<QuantitySummaryInfo> quantitySummaryInfos) {
		// The public form treats each entry as a delta to add to the stored count.
		updateQuantitySummaryDB(quantitySummaryInfos, Boolean.TRUE);
	}

	/**
	 * With isDiffQuantity true, each entry is added to its matching row or inserted as a new row.
	 * With false, the users' rows are deleted and the entries are inserted as absolute counts. The
	 * work runs in a new transaction, apart from the caller's. A failure marks it for rollback and
	 * is logged, not thrown.
	 */
	private void updateQuantitySummaryDB(List<QuantitySummaryInfo> quantitySummaryInfos, boolean isDiffQuantity) {
		if (quantitySummaryInfos.isEmpty()) return;
		Set<Long> userIds = new HashSet<>();
		quantitySummaryInfos.forEach(quantitySummaryInfo -> userIds.add(quantitySummaryInfo.getUserId()));
		TXHandle txHandle = TX.requiresNew();
		try {
			 List<DynamicObject> updateQsDynamicObjects = new ArrayList<>(quantitySummaryInfos.size());
			 if (isDiffQuantity) {
				 QFilter[] filters = new QFilter[]{ new QFilter("userid", "in", userIds)};
				 String selectFields = "id,userid,datatype,billtype,quantitysum,updatedate";
				 DynamicObject[] qsCollection = BusinessDataServiceHelper.load("msg_quantitysum", selectFields, filters);
				 // No rows exist for any of these users, so every entry becomes a new row with its
				 // delta as the count.
				 if (qsCollection == null || qsCollection.length == 0) {
					 quantitySummaryInfos.forEach(quantitySummaryInfo -> updateQsDynamicObjects.add(packQuantitySumObject(quantitySummaryInfo)));
				 } else {
					for (QuantitySummaryInfo qsInfo : quantitySummaryInfos) {
						boolean isExitInDB = Boolean.FALSE;
						for (DynamicObject qsDynamicObject : qsCollection) {
							Long userId = qsDynamicObject.getLong("userid");
				            String dataType = qsDynamicObject.getString("datatype");
				            String billType = qsDynamicObject.getString("billtype");
				            // The first row with the same user and data type matches when its bill
				            // type equals the entry's, or is "transfer" or "delegate". Example: a
				            // tohandle row for bill A holding 4, plus an entry of -1 for bill A,
				            // saves 3.
				            if (userId.equals(qsInfo.getUserId()) && dataType.equals(qsInfo.getDataType()) 
				            		&& (billType.equals(qsInfo.getBillType()) || billType.equals("transfer")
				            				|| billType.equals("delegate"))) {
				            	isExitInDB = Boolean.TRUE;
				            	int newCount = qsDynamicObject.getInt("quantitysum") + qsInfo.getQuantitysum();
					            qsDynamicObject.set("quantitysum", newCount);
					            qsDynamicObject.set("updatedate", new Date());
					            updateQsDynamicObjects.add(qsDynamicObject);
					            break;
				            }
						}
						// Entries with no matching row are inserted as new rows.
						if (!isExitInDB) {
							updateQsDynamicObjects.add(packQuantitySumObject(qsInfo));
						}
					}
				 }
			 } else {
				 // 先去掉旧的数据
				QFilter[] filters = new QFilter[]{ new QFilter("userid", "in", userIds)}; 
				// Deleting every row of these users first means a data type or bill type missing
				// from the new list ends up with no row at all.
				DeleteServiceHelper.delete("msg_quantitysum", filters);
				 // 再加上新的数据 
				quantitySummaryInfos.forEach(quantitySummaryInfo -> 
					updateQsDynamicObjects.add(packQuantitySumObject(quantitySummaryInfo))
				);
			 }
			// Updated rows and new rows are saved together in one call inside the transaction.
			if (!updateQsDynamicObjects.isEmpty()) {
		        DynamicObject[] qm = new DynamicObject[updateQsDynamicObjects.size()];
		        SaveServiceHelper.save(updateQsDynamicObjects.toArray(qm));
			}
		} catch (Exception e) {
			txHandle.markRollback();
			logger.error("MessageQuantitySummaryUtils UpdateDBQSError, andMessageIs:" + MessageUtils.getExceptionStacktrace(e));
		} finally {
			// Runs on every path, so the transaction opened by requiresNew is always ended.
			txHandle.close();
		}
	}
	
	/**
	 * Builds an unsaved msg_quantitysum row from one entry, stamped with the current time.
	 */
	private DynamicObject packQuantitySumObject(QuantitySummaryInfo quantitySummaryInfo) {
		DynamicObject qs = BusinessDataServiceHelper
                .newDynamicObject("msg_quantitysum");
            qs.set("userid", quantitySummaryInfo.getUserId());
            qs.set("datatype", quantitySummaryInfo.getDataType());
            qs.set("billtype", quantitySummaryInfo.getBillType());
            qs.set("quantitysum", quantitySummaryInfo.getQuantitysum());
            qs.set("updatedate", new Date());
            return qs;
	}
	
	@Override
	public void correctQuantitySummaryFromBizData(List<Long> userIds) {
		if (userIds == null || userIds.isEmpty()) {
			return;
		} else {
			Set<Long> uIds = new HashSet<>(userIds.size());
			for (Long userId : userIds) {
				uIds.add(userId);
				correctQuantitySummaryFromBizData(userId, Boolean.TRUE);
			}
			updateUserAvatarBadge(uIds);
		}
	}
	
	// updateCache-是否需要更新缓存
	private List<QuantitySummaryInfo> correctQuantitySummaryFromBizData(Long userId, boolean updateCache) {
		// An empty rebuild leaves both the table and the cache untouched, so any existing rows for
		// the user stay as they were.
		List<QuantitySummaryInfo> quantitySummaryInfos = correctQuantitySummaryFromBizData(userId);
		if (!quantitySummaryInfos.isEmpty()) {
			// 1.更新数据库
			updateQuantitySummaryDB(quantitySummaryInfos, Boolean.FALSE);
			// 2.更新缓存
			if (updateCache) {
				JSONArray quantitySummaryCacheDatas =  db2CacheConverter(quantitySummaryInfos);
				MessageQuantitySummaryCacheUtils.pushQuantitySummaryCache(quantitySummaryCacheDatas);	
			}
		}
		return quantitySummaryInfos;
	}
	
    private List<QuantitySummaryInfo> correctQuantitySummaryFromBizData(Long userId) {
    	List<QuantitySummaryInfo> quantitySummaryInfos = new ArrayList<>();
    	// Fills the list from business data through the correct utility; this method writes
    	// nothing.
    	MessageQuantitySummaryCorrectUtils.getMessageQuantitySummary(userId, quantitySummaryInfos);
    	return quantitySummaryInfos;
    }
	
	/**
     * 数据库结构转换成缓存结构
     * <p/>
     * quantitySummary: 获取的数据库待办数量：[{userid:xxx, datatype:xxx, billtype:xxx, quantitysum:xxx}]
     */
    private JSONArray db2CacheConverter(List<QuantitySummaryInfo> quantitySummaryInfos) {
    	JSONArray quantitySummaryCacheDatas = new JSONArray();
    	if (quantitySummaryInfos != null && !quantitySummaryInfos.isEmpty()) {
    		for (QuantitySummaryInfo quantitySummaryInfo : quantitySummaryInfos) {
    			Long userId = quantitySummaryInfo.getUserId();
    			String dataType = quantitySummaryInfo.getDataType();
    			String billType = quantitySummaryInfo.getBillType();
    			int quantitySum = quantitySummaryInfo.getQuantitysum();
    			boolean isUserNotExit = Boolean.TRUE;
    			// Groups entries by user, one JSON entry each, found by a linear scan. A later
    			// entry with the same data type and bill type overwrites the earlier count instead
    			// of adding to it. Example: (7, tohandle, A, 2) and (7, msg, B, 5) become
    			// {userId:7, data:{tohandle:{A:2}, msg:{B:5}}, hashCode}.
    			for (int i = 0; i < quantitySummaryCacheDatas.size(); i++) {
    				JSONObject qsCache = quantitySummaryCacheDatas.getJSONObject(i);
    				if (qsCache.getLong(USERID).equals(userId)) {
    					isUserNotExit = Boolean.FALSE;
    					JSONObject dataCache = qsCache.getJSONObject(DATA);
    					if (dataCache.containsKey(dataType)) {
        					JSONObject dataTypeCache = dataCache.getJSONObject(dataType);
        					dataTypeCache.put(billType, quantitySum);
        				} else {
        					JSONObject dataTypeCache = new JSONObject();
        					dataTypeCache.put(billType, quantitySum);
        					dataCache.put(dataType, dataTypeCache);
        				}
    					// The hash is refreshed after every change so it matches the data.
    					qsCache.put(HASHCODE, qsCache.getString(DATA).hashCode());
    				}
    			}
    			if (isUserNotExit) {
    				JSONObject qsCache = new JSONObject();
    				qsCache.put(USERID, userId);
    				JSONObject dataCache = new JSONObject();
    				JSONObject dataTypeCacheData = new JSONObject();
    				dataTypeCacheData.put(billType, quantitySum);
    				dataCache.put(dataType, dataTypeCacheData);
    				qsCache.put(DATA, dataCache);
    				qsCache.put(HASHCODE, qsCache.getString(DATA).hashCode());
    				quantitySummaryCacheDatas.add(qsCache);
    			}
    		}
    	}
        return quantitySummaryCacheDatas;
	}
    
    /**
     * 缓存结构转换成数据库结构
     * <p/>
     * quantitySummaryCacheDatas: 获取的缓存待办数量：[{userId:xxx, data:{datatype:{billtype:quantitysum}}, hashCode:xxx}]
     */
    private List<QuantitySummaryInfo> cache2DBConverter(JSONArray quantitySummaryCacheDatas) {
    	List<QuantitySummaryInfo> quantitySummaryInfos = new ArrayList<>(quantitySummaryCacheDatas.size());
    	if (quantitySummaryCacheDatas != null && !quantitySummaryCacheDatas.isEmpty()) {
    		for (int i  = 0; i < quantitySummaryCacheDatas.size(); i++) {
    			JSONObject qsCache = quantitySummaryCacheDatas.getJSONObject(i);
    			JSONObject dataCache = qsCache.getJSONObject(DATA);
    			Long userId = qsCache.getLong(USERID);
    			// Each bill-type leaf becomes one entry. An entry with no data, or a data type
    			// with an empty map, adds nothing, so a user present in the cache can still yield
    			// an empty list.
    			if (dataCache != null && !dataCache.isEmpty()) {
    				Set<Map.Entry<String, Object>> dataSets = dataCache.entrySet();
    				for (Map.Entry<String, Object> dataEntry : dataSets) {
    					String dataType = dataEntry.getKey();
    					JSONObject dataTypeCache = dataCache.getJSONObject(dataType);
    					if (dataTypeCache != null && !dataTypeCache.isEmpty()) {
    						Set<Map.Entry<String, Object>> dataTypeSets = dataTypeCache.entrySet();
    						for (Map.Entry<String, Object> dataTypeEntry : dataTypeSets) {
    							String billType = dataTypeEntry.getKey();
    							int quantitySum = dataTypeCache.getIntValue(billType);
    							QuantitySummaryInfo qsInfo = new QuantitySummaryInfo(userId, dataType, billType, quantitySum);
    							quantitySummaryInfos.add(qsInfo);
    						}
    					}
    				}
    			}
    		}
    	}
        return quantitySummaryInfos;
	}
    
    /**
     * Only to-handle and message entries affect the badge; a call with neither pushes nothing.
     * Entries are grouped by user, and the users then pass through the configured disable filter.
     */
    private void updateUserAvatarBadge(List<QuantitySummaryInfo> quantitySummaryInfos) {
    	Map<Long, List<QuantitySummaryInfo>> userQsImmapping = new HashMap<>();
    	quantitySummaryInfos.forEach(quantitySummaryInfo -> {
    		String dataType = quantitySummaryInfo.getDataType();
    		Long userId = quantitySummaryInfo.getUserId();
    		if ("tohandle".equals(dataType)
    				|| "msg".equals(dataType)) {
    			if (userQsImmapping.containsKey(userId)) {
    				userQsImmapping.get(userId).add(quantitySummaryInfo);
    			} else {
    				List<QuantitySummaryInfo> qs = new ArrayList<>();
    				qs.add(quantitySummaryInfo);
    				userQsImmapping.put(userId, qs);
    			}
    		}
		});
    	if (userQsImmapping.isEmpty()) {
    		return;
    	}
    	Set<Long> userIds = filterUserAvtarBadge(userQsImmapping.keySet());
    	if (userIds == null || userIds.isEmpty()) {
    		logger.info("disableUserAvatarBadge by handle");
    		return;
    	}
    	CommandContext commandContext = Context.getCommandContext();
    	// With no command context, or one whose isClosed attribute is set, the push runs at once.
    	// Otherwise the listener below defers it until the context closes, capturing the filtered
    	// users and the grouped entries.
    	if (commandContext == null || commandContext.getAttribute("isClosed") != null) {
    		updateUserAvatarBadge(userIds, userQsImmapping);
    	} else {
			// 命令上下文关闭后再推送头像角标
			commandContext.addCloseListener(new DefaultCommandContextCloseListener("message-qs") {
				@Override
				public void closed(CommandContext commandContext) {
					MessageQuantitySummaryServcieImpl.this.updateUserAvatarBadge(userIds, userQsImmapping);
				}
			});
    	}
    }
    
    /**
     * Null, or more than 1000 users, skips the push entirely. Each user's total is read through
     * getMsgQuantitySummary, so it reflects the stored counts rather than only the deltas passed
     * in.
     */
    private void updateUserAvatarBadge(Set<Long> userIds, Map<Long, List<QuantitySummaryInfo>> userQsImmapping) {
    	if (userIds == null || userIds.size() > 1000) {
    		return;
    	}
    	boolean isUseNewPortal = ParameterService.isSupportNewPortal();
		for (Long userId : userIds) {
			long count = 0;
			List<QuantitySummaryInfo> quantitySummaryInfos = getMsgQuantitySummary(userId, MessageQuantitySummaryServcieImpl.USERAVATAEBADGE);
			for (QuantitySummaryInfo quantitySummaryInfo : quantitySummaryInfos) {
				String dataType = quantitySummaryInfo.getDataType();
				if ("tohandle".equals(dataType)
						|| "msg".equals(dataType)) {
					count += quantitySummaryInfo.getQuantitysum();
				}
			}
			// Negative totals are never pushed. Totals above 100 are skipped only on the delta
			// path, where the map is non-null, so a refresh through the public overload still
			// pushes them.
			if (count < 0 || (userQsImmapping != null && count > 100)) {
				logger.info(String.format("user of [%s] count is [%s], stop push", userId, count));
				continue;
			}
			pushUserAvatarBadge(userId, count, isUseNewPortal);
		}
    }
    
    @Override
    public void updateUserAvatarBadge(Set<Long> userIds) {
    	updateUserAvatarBadge(userIds, null);
    }
    
    @SuppressWarnings("unchecked")
	private void pushUserAvatarBadge(Long userId, long count, boolean isUseNewPortal) {
    	// Badge offsets widen with the number of digits. Below 10 they are -5 on the old portal
    	// and -3 on the new one; 10 to 99 use -12 and -9; 100 and above use -16 for both. Example:
    	// count 42 on the old portal sends offset [-6, -12].
    	int rightSize = -5;
		int bellRightSize = -3;
		if (count >= 10 && count < 100) {
			rightSize = -12;
			bellRightSize = -9;
		} else if (count >= 100) {
			rightSize = -16;
			bellRightSize = -16;
		}
		Map<String, Object> p2 = new HashMap<>();
		p2.put("dot", false);
		// This offset is replaced further down, once the portal type has picked the final value.
		p2.put("offset", new Integer[]{-6, -12});
		p2.put("overflowCount", 99);
		p2.put("showZero", false);
		List<Object> l = new ArrayList<>(); l.add(p2);
		// The payload is one call description: key names the target control, methodname the method
		// to call, and args holds one badge map with the dot off, overflow at 99 and zero hidden.
		Map<String, Object> p1 = new HashMap<>(); p1.put("args", l);
		String sign;
		if (isUseNewPortal) {
			sign = "taskandmsg";
		} else {
			sign = "usericon";
		}
		p1.put(KEY, sign);
		p1.put("methodname", "setBadgeInfo");
		List<Object> param = new ArrayList<>();
		param.add(p1);
		// pp2 is the same map as p2, reached back through param; count and the final offset are
		// written onto it.
		Map<String, Object> pp2 = ((List<Map<String, Object>>) ((Map<String, Object>) param.get(0)).get("args")).get(0);
		pp2.put("count", count);
		Integer[] offset;
		if (isUseNewPortal) {
			offset = new Integer[]{0, bellRightSize};
		} else {
			offset = new Integer[]{-6, rightSize};
		}
		pp2.put("offset", offset);
		List<String> userArray = new ArrayList<>();
		userArray.add(String.valueOf(userId));
		// Sent as an InvokeControlMethod websocket action to this single user only.
		PushServiceHelper.sendWebSocketAction("InvokeControlMethod", param, userArray);
    }
    
	/**
	 * Reads msg.disableUserAvatarBadge. "true" (any case) empties the set, while "false", a blank
	 * value or no row keeps it. Any other value is a comma-separated list of user ids to exclude:
	 * "1001,1002" with users {1001, 1003} leaves {1003}.
	 */
	private Set<Long> filterUserAvtarBadge(Set<Long> userIds) {
    	Set<Long> userIdsAfterFilter = userIds;
    	try {
    		logger.info(String.format("disableUserAvatarBadge userId original [%s]", userIds.toString()));
    		QFilter qs = new QFilter(KEY, "=", "msg.disableUserAvatarBadge");
    		DynamicObject ret = BusinessDataServiceHelper.loadSingleFromCache("wf_confcenter", VALUE, new QFilter[]{qs});
    		if (ret != null) {
    			String value = ret.getString(VALUE);
    			if (WfUtils.isNotEmpty(value)) {
    				if ("true".equalsIgnoreCase(value)) {
    					// 全关闭消息头像
    					userIdsAfterFilter = new HashSet<>();
    				} else if ("false".equalsIgnoreCase(value)) {
    					// 与没配置的处理逻辑一样，全开启消息头像
    					userIdsAfterFilter = userIds;
    				} else {
    					// The set is emptied before parsing. An entry Long.valueOf cannot parse,
    					// including one with spaces because entries are not trimmed, throws into
    					// the catch below and leaves the result empty, so no badge is pushed in
    					// that call.
    					userIdsAfterFilter = new HashSet<>();
    					List<Long> uids = new ArrayList<>(value.split(",").length);
    					for (String uid : value.split(",")) {
    						uids.add(Long.valueOf(uid));
    					}
    					for (Long userId : userIds) {
    						if (!uids.contains(userId)) {
    							userIdsAfterFilter.add(userId);
    						}
    					}
    				}
    			}
    		}
    	} catch (Exception e) {
    		logger.info("disableUserAvatarBadge function has exception:" + WfUtils.getExceptionStacktrace(e));
    	}
    	logger.info(String.format("disableUserAvatarBadge userId afterfilter [%s]", userIdsAfterFilter != null ? userIdsAfterFilter.toString() : ""));
    	return userIdsAfterFilter;
    }
	
	private boolean diableUseQuantitySummary() {
		// Defaults to true, so reads that allow cache updates bypass the stored counts unless a
		// configuration row exists and says false. A failed lookup also leaves it true.
		boolean disableUseQuantitySummary = Boolean.TRUE;
		try {
    		QFilter qs = new QFilter(KEY, "=", "msg.disableUseQuantitySummary");
    		DynamicObject ret = BusinessDataServiceHelper.loadSingleFromCache("wf_confcenter", VALUE, new QFilter[]{qs});
    		if (ret != null) {
    			disableUseQuantitySummary = ret.getBoolean(VALUE);
    		}
    	} catch (Exception e) {
    		logger.info("diableUseQuantitySummary function has exception:" + WfUtils.getExceptionStacktrace(e));
    	}
		return disableUseQuantitySummary;
	}
	
	private List<Long> getQuantitySummaryTraceUserIds() {
		// Parses msg.quantitySummaryTraceUserIds as trimmed, comma-separated ids. A bad entry
		// stops parsing but keeps the ids read before it; no row gives an empty list.
		List<Long> traceUserIds = new ArrayList<>(); // 追踪日志打印的
		try {
    		QFilter qs = new QFilter(KEY, "=", "msg.quantitySummaryTraceUserIds");
    		DynamicObject ret = BusinessDataServiceHelper.loadSingleFromCache("wf_confcenter", VALUE, new QFilter[]{qs});
    		if (ret != null) {
    			String uIds = ret.getString(VALUE);
    			if (WfUtils.isNotEmpty(uIds)) {
    				for (String s : uIds.split(",")) {
    					traceUserIds.add(Long.valueOf(s.trim()));
    				}
    			}
    		}
    	} catch (Exception e) {
    		logger.info("update qsInfos function has exception:" + WfUtils.getExceptionStacktrace(e));
    	}
		return traceUserIds;
	}

}
