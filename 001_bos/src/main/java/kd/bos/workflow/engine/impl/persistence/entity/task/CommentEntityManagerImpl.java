/*
 * Stores workflow comments in the wf_hicomment entity and fills in derived fields on insert.
 * Before writing, insert takes the node name, decision result name, bizIdentifyKey and
 * back-to-back vote from the instance's BPMN model, and copies business data from the live task.
 * After writing, it dispatches ENTITY_CREATED and ENTITY_INITIALIZED events. Most reads and writes
 * first call checkHistoryEnabled, which throws WFEngineException when history is off. Deleting by
 * task goes through delete(CommentEntity) one comment at a time, so each deletion fires
 * ENTITY_DELETED; deleting by process instance removes rows by filter in one call.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.CommentsByTaskIdMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.feature.taskfield.util.TaskExtendFieldUtil;

/**
 * @see CommentEntity
 */
public class CommentEntityManagerImpl extends AbstractEntityManager<CommentEntity>
		implements CommentEntityManager {

	/**
	 * Floor for step numbers: calculateStep never returns less than STARTSTEP + 1, which is 10.
	 */
	public static final int STARTSTEP = 9;
	/**
	 * Used only by findCommentsByTaskId, which passes it to getList together with a map holding
	 * the taskId and type parameters.
	 */
	protected CachedEntityMatcher<CommentEntity> commentsByTaskIdMatcher = new CommentsByTaskIdMatcher();
	/**
	 * Shared order clause, so the three time-sorted finders return the newest comment first.
	 */
	private String QUERYTIMEDESC = "time desc";

	public CommentEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends CommentEntity> getManagedEntityClass() {
		return CommentEntityImpl.class;
	}

	@Override
	public CommentEntity create() {
		return new CommentEntityImpl();
	}

	@Override
	public CommentEntity create(DynamicObject dynamicObject) {
		return new CommentEntityImpl(dynamicObject);
	}

	@Override
	public String getEntityName() {
		return "wf_hicomment";
	}

	@Override
	public String getSelectFields() {
		// The fixed field list ends with a comma, so the extended business fields configured for
		// wf_hicomment are appended straight after it.
		String extBusinessFieldBy = TaskExtendFieldUtil.getExtBusinessFieldByEntityNumber(getEntityName());
		return "id,type,userId,taskId,processInstanceId,activityId,message,resultNumber,resultName,time,assignee,decisionType,groupId,backToBack,activityName,subactivityname,entityNumber,businessKey,ownerId,bizidentifykey,step,usernameformatter,terminalway,assignorname,ispublic,coordinviteopinion,subprocessinstanceid,currentsubject,billno,entityname,sendernameformat,starterid,presentassignee,processingpage,processingmobilepage,handlestate,category,sendername,createdate,executiontype,display,endtype,billtype,delegateid,startname,startnameformat,biz_date,biz_number,bizformat,biz_str1,biz_str2,"
				+ extBusinessFieldBy;

	}

	@Override
	public void insert(final CommentEntity commentEntity) {
		// Fails before any lookup or write when history is disabled.
		checkHistoryEnabled();
		final ILocaleString activityName = commentEntity.getNodeName();
		// The model is consulted only when the comment has no node name, so a comment that arrives
		// with a name also keeps its own result name, bizIdentifyKey and back-to-back flag.
		if (WfUtils.isEmpty(activityName)) {
			CommandContext commandContext = Context.getCommandContext();
			Long proinstId = commentEntity.getProcessInstanceId();
			HistoricProcessInstanceEntity processInstanceEntity = commandContext
					.getHistoricProcessInstanceEntityManager().findById(proinstId);
			// If the historic instance is not found, all model-based filling is skipped.
			if (processInstanceEntity != null) {
				Long processDefinitionId = processInstanceEntity.getProcessDefinitionId();
				BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(processDefinitionId, proinstId);
				// The second argument also searches nested elements. The lookup assumes the
				// instance has a model. A null element skips the name lookup below.
				FlowElement element = bpmnModel.getMainProcess().getFlowElement(commentEntity.getActivityId(), true);
				// 需要设置决策项国际化字段
				if (element instanceof UserTask) {
					String bizIdentifyKey = ((UserTask) element).getBizIdentifyKey();
					if (WfUtils.isNotEmpty(bizIdentifyKey)) {
						commentEntity.setBizIdentifyKey(bizIdentifyKey);
					}
					String resultNumber = commentEntity.getResultNumber();
					String resultName = commentEntity.getResultName();
					// Only a missing result name is filled, and only when a result number is
					// given.
					if (WfUtils.isEmpty(resultName) && resultNumber != null) {
						List<DecisionOption> decisionOptions = element.getDecisionOptions();
						// Options are matched on number with case ignored, and the first match
						// wins; for example, result number "AGREE" matches an option numbered
						// "agree".
						for (DecisionOption decision : decisionOptions) {
							if (resultNumber.equalsIgnoreCase(decision.getNumber())) {
								// The localized name is read through a key built from the element
								// id and the decision id.
								String designMultiKey = BpmnModelUtil.getDecisionNameMultiKey(element.getId(),
										decision.getId());
								ILocaleString decisionName = BpmnModelUtil.getMultiLangFieldValue(proinstId,
										designMultiKey, decision.getName());
								commentEntity.setResultName(decisionName);
								break;
							}
						}
					}
				}
				// The activity name is set for any element found, not only for user tasks.
				if (element != null) {
					String multiKey = BpmnModelUtil.getActivityNameMultiKey(commentEntity.getActivityId());
					commentEntity.setActivityName(
							BpmnModelUtil.getMultiLangFieldValue(proinstId, multiKey, element.getName()));
				}
				if (element instanceof YunzhijiaTask) {
					YunzhijiaTask yunzhijiaTask = (YunzhijiaTask) element;
					commentEntity.setBackToBack(yunzhijiaTask.getBackToBackVote());
				}
			}
		}
		// Runs whether or not the model branch ran: business key and entity number are always
		// overwritten from the task, while the subject is copied only when the comment has none.
		if (WfUtils.isNotEmpty(commentEntity.getTaskId())) {
			TaskEntity entity = getTaskEntityManager().findById(commentEntity.getTaskId());
			if (entity != null) {
				commentEntity.setBusinessKey(entity.getBusinessKey());
				commentEntity.setEntityNumber(entity.getEntityNumber());
				if (WfUtils.isEmpty(commentEntity.getCurrentSubject())) {
					commentEntity.setCurrentSubject(entity.getSubject());
				}
			}

		}
		
		// 写入
		insert(commentEntity, false);

		Comment comment = commentEntity;
		// The process instance id serves as both the execution id and the instance id of the
		// events; the definition id comes from the runtime execution and stays null once that
		// execution no longer exists.
		if (getEventDispatcher().isEnabled()) {
			Long processDefinitionId = null;
			Long processInstanceId = comment.getProcessInstanceId();
			if (comment.getProcessInstanceId() != null) {
				ExecutionEntity process = getExecutionEntityManager()
						.findById(comment.getProcessInstanceId());
				if (process != null) {
					processDefinitionId = process.getProcessDefinitionId();
				}
			}

			getEventDispatcher().dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.ENTITY_CREATED,
					commentEntity, processInstanceId, processInstanceId, processDefinitionId));
			getEventDispatcher().dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.ENTITY_INITIALIZED,
					commentEntity, processInstanceId, processInstanceId, processDefinitionId));
		}
	}

	@Override
	public List<CommentEntity> findCommentsByTaskId(Long taskId) {
		checkHistoryEnabled();
		
		// Only comments whose type is "comment" are returned; other types recorded against the
		// same task are excluded.
		EntityQueryBuilder<CommentEntity> eb = createQueryBuilder()
				.addFilter("taskId",taskId)
				.addFilter("type", "comment");
		
		Map<String, Object> parameters = new HashMap<String, Object>(2);
		parameters.put("taskId",taskId);
		parameters.put("type", "comment");
		return getList(eb, commentsByTaskIdMatcher, parameters, true);
	}

	@Override
	public List<CommentEntity> findCommentsByTaskIdAndType(final Long taskId, final String type) {
		checkHistoryEnabled();
		// Same task filter as findCommentsByTaskId, but with a caller-chosen type, no cache
		// matcher and newest first.
		EntityQueryBuilder<CommentEntity> eb = createQueryBuilder()
				.addFilter("taskId",taskId)
				.addFilter("type",type)
				.orderBy(QUERYTIMEDESC);
		return findByQueryBuilder(eb);
	}

	@Override
	public void deleteCommentsByTaskId(final Long taskId) {
		checkHistoryEnabled();
		// Because the list comes from findCommentsByTaskId, only comments of type "comment" are
		// removed, and each removal emits its own ENTITY_DELETED event.
		final List<CommentEntity> comments = findCommentsByTaskId(taskId);
		for (Comment comment : comments) {
			delete((CommentEntity) comment);
		}
	}

	@Override
	public void deleteCommentsByProcessInstanceId(final Long processInstanceId) {
		checkHistoryEnabled();
		// A bulk delete by filter that bypasses delete(CommentEntity), so this class dispatches no
		// deletion events here.
		QFilter q = new QFilter("processInstanceId", "=", processInstanceId);
		QFilter[] qFilters = {q};
		deleteByFilters(qFilters);
	}

	@Override
	public List<CommentEntity> findCommentsByProcessInstanceId(final Long processInstanceId) {
		checkHistoryEnabled();
		EntityQueryBuilder<CommentEntity> eb = createQueryBuilder()
				.addFilter("processInstanceId",processInstanceId)
				.orderBy(QUERYTIMEDESC);
		return findByQueryBuilder(eb);
	}

	@Override
	public CommentEntity findComment(final Long commentId) {
		// Unlike the other finders, this one does not check whether history is enabled.
		return findById(commentId);
	}

	@Override
	public void delete(final CommentEntity commentEntity) {
		checkHistoryEnabled();
		// The row is removed first; the definition-id lookup and the ENTITY_DELETED event follow,
		// under the same rules as in insert.
		delete(commentEntity, false);
		Comment comment = commentEntity;
		if (getEventDispatcher().isEnabled()) {
			Long processDefinitionId = null;
			Long processInstanceId = comment.getProcessInstanceId();
			if (comment.getProcessInstanceId() != null) {
				ExecutionEntity process = getExecutionEntityManager()
						.findById(comment.getProcessInstanceId());
				if (process != null) {
					processDefinitionId = process.getProcessDefinitionId();
				}
			}

			getEventDispatcher()
					.dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.ENTITY_DELETED,
							commentEntity, processInstanceId, processInstanceId, processDefinitionId));
		}
	}

	/**
	 * Guard shared by the reads and writes above; comments require the history manager to report
	 * history as enabled.
	 */
	protected void checkHistoryEnabled() {
		if (!getHistoryManager().isHistoryEnabled()) {
			throw new WFEngineException("In order to use comments, history should be enabled");
		}
	}

	@Override
	public List<CommentEntity> findCommentsByProcessInstanceIdAndActivityId(final Long processInstanceId,
			final String activityId) {
		checkHistoryEnabled();
		// Both the instance and the activity must match, and the results are returned newest
		// first.
		EntityQueryBuilder<CommentEntity> eb = createQueryBuilder()
				.addFilter("processInstanceId",processInstanceId)
				.addFilter("activityId", activityId)
				.orderBy(QUERYTIMEDESC);
		
		return findByQueryBuilder(eb);
	}

	@Override
	public int calculateStep(Long processInstanceId) {
		int step = STARTSTEP;
		// Sorting descending makes the first row the highest step recorded so far for the
		// instance.
		final String sql = "SELECT fstep FROM t_wf_hicomment WHERE fprocinstid = ? ORDER BY fstep DESC";
		final Object[] params = {processInstanceId};
		try (DataSet ds = DB.queryDataSet("wf.calculateStep", DBRoute.workflow, sql, params)) {
			Iterator<Row> iter = ds.iterator();
			if (iter.hasNext()) {
				Row row = iter.next();
				// The first row is raised to at least STARTSTEP: a maximum of 15 gives 16, while a
				// maximum of 5 gives max(9, 5) = 9 and then 10.
				step = Math.max(step, row.getInteger("fstep"));
			}

		}
		// With no rows the step stays at 9, so the first step of an instance is 10.
		step++;
		return step;
	}

    @Override
    public boolean exist(QFilter[] filters) {
        // True when at least one comment id matches all of the filters.
        return countByFilter("id", filters, false) > 0;
    }
}
