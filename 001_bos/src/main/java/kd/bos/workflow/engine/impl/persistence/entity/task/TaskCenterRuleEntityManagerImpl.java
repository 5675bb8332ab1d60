/*
 * Manages a user's personal task-center rules in wf_taskattributerule; each rule may link to a
 * conditional rule through conditionalruleid. Insert, update and delete keep that link in step by
 * saving, updating or removing the conditional rule through the engine's conditional rule manager.
 * Each save tags the conditional rule with the taskCenter type. The read methods attach the linked
 * conditional rule to each loaded entity as its model. matchAutoTransferRule reads, by direct SQL,
 * the enabled rules carrying a Transfer operation for a set of users, then evaluates each user's
 * expression against a task.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.ResultSetHandler;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityImpl;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

/**
 * @Description:个人待办设置操作类
 *
 */
public class TaskCenterRuleEntityManagerImpl extends AbstractEntityManager<TaskCenterRuleEntity> implements
		TaskCenterRuleEntityManager {

	public TaskCenterRuleEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends TaskCenterRuleEntity> getManagedEntityClass() {
		return TaskCenterRuleEntityImpl.class;
	}

	@Override
	public String getSelectFields() {
		return "name,number,conditionalruleid,userid,activitstate,expression,type,entryentity.operationkey,entryentity.operateparams,modifydate,createdate";
	}

	@Override
	public String getEntityName() {
		return "wf_taskattributerule";
	}
	
	@Override
	public void insert(TaskCenterRuleEntity entity) {
		// The conditional rule is saved first because its generated id must be on the rule before
		// the rule row is written.
		ConditionalRuleEntity conditionalRuleEntity = entity.getConditionalRuleModel();
		if (conditionalRuleEntity != null) {
			conditionalRuleEntity.setType(ConditionalRuleType.taskCenter.toString());
			processEngineConfiguration.getConditionalRuleEntityManager().insert(conditionalRuleEntity, true);
			entity.setConditionalruleid(conditionalRuleEntity.getId());
		}
		super.insert(entity);
	}
	
	@Override
	public TaskCenterRuleEntity findById(Long entityId) {
		TaskCenterRuleEntity entity = super.findById(entityId);
		if (entity == null) {
			return null;
		}
		Long conditionalRuleId = entity.getConditionalruleid();
		ConditionalRuleEntity conditionalRule = null;
		// With no stored link the entity still gets a new empty conditional rule, so findById
		// never returns a null model. The list readers below leave the model unset in that case.
		if (WfUtils.isNotEmpty(conditionalRuleId)) {
			conditionalRule = processEngineConfiguration.getConditionalRuleEntityManager().findById(conditionalRuleId);
		} else {
			conditionalRule = new ConditionalRuleEntityImpl();
		}
		entity.setConditionalRuleModel(conditionalRule);
		return entity;
	}
	
	@Override
	public TaskCenterRuleEntity update(TaskCenterRuleEntity entity, boolean fireUpdateEvent) { 
		ConditionalRuleEntity conditionalRuleEntity = entity.getConditionalRuleModel();
		Long conditionalRuleId = entity.getConditionalruleid();
		if (WfUtils.isEmpty(conditionalRuleId) && conditionalRuleEntity != null) {
			conditionalRuleEntity.setType(ConditionalRuleType.taskCenter.toString());
			processEngineConfiguration.getConditionalRuleEntityManager().insert(conditionalRuleEntity, fireUpdateEvent);
			entity.setConditionalruleid(conditionalRuleEntity.getId());
		}
		if (WfUtils.isNotEmpty(conditionalRuleId)) {
			if (conditionalRuleEntity != null) {
				conditionalRuleEntity.setType(ConditionalRuleType.taskCenter.toString());
				processEngineConfiguration.getConditionalRuleEntityManager().update(conditionalRuleEntity,
						fireUpdateEvent);
			} else {
				processEngineConfiguration.getConditionalRuleEntityManager().delete(conditionalRuleId);
				entity.setConditionalruleid(null);
			}
		}
		return super.update(entity, fireUpdateEvent);
	}
	
	@Override
	public void delete(TaskCenterRuleEntity entity, boolean fireDeleteEvent) {
		// The linked conditional rule is deleted before the rule itself, using whatever id the
		// entity holds.
		processEngineConfiguration.getConditionalRuleEntityManager().delete(entity.getConditionalruleid());
		super.delete(entity, fireDeleteEvent);
	}
	
	@Override
	public List<TaskCenterRuleEntity> getTaskCenterRulesByUserId(Long userId) {
		EntityQueryBuilder<TaskCenterRuleEntity> eb = createQueryBuilder().addFilter("userid", "=", userId);
		List<TaskCenterRuleEntity> taskCenterRuleEntitys = findByQueryBuilder(eb);
		for (TaskCenterRuleEntity entity : taskCenterRuleEntitys) {
			Long conditionalRuleId = entity.getConditionalruleid();
			// Only positive ids are loaded; a rule without a link keeps whatever model it had,
			// unlike in findById.
			if (conditionalRuleId != null && conditionalRuleId > 0) {
				ConditionalRuleEntity conditionalRuleModel = processEngineConfiguration
						.getConditionalRuleEntityManager().findById(conditionalRuleId);
				entity.setConditionalRuleModel(conditionalRuleModel);
			}
		}
		return taskCenterRuleEntitys;
	}
	
	@Override
	public List<TaskCenterRuleEntity> getNoFolderTaskCenterRulesByUserId(Long userId){
		// Same as getTaskCenterRulesByUserId, but skips rules whose type is folder.
		EntityQueryBuilder<TaskCenterRuleEntity> eb = createQueryBuilder().addFilter("userid", "=", userId).addFilter("type", "!=", "folder");
		List<TaskCenterRuleEntity> taskCenterRuleEntitys = findByQueryBuilder(eb);
		for (TaskCenterRuleEntity entity : taskCenterRuleEntitys) {
			Long conditionalRuleId = entity.getConditionalruleid();
			if (conditionalRuleId != null && conditionalRuleId > 0) {
				ConditionalRuleEntity conditionalRuleModel = processEngineConfiguration
						.getConditionalRuleEntityManager().findById(conditionalRuleId);
				entity.setConditionalRuleModel(conditionalRuleModel);
			}
		}
		return taskCenterRuleEntitys;
	}

	@Override
	public Map<Long,Boolean> matchAutoTransferRule(final TaskEntity task, List<Long> userIds){
		// Returns an empty map when the user list is null or empty, when the task is null, or when
		// no user has a matching rule.
		if( userIds !=null && !userIds.isEmpty() && task!=null) {
			String ids = WfUtils.listToString(userIds, ",");
			// The user ids, joined by listToString with a comma, are placed in the IN clause; the
			// state "enable" and operation key "Transfer" are bound as the two parameters.
			String sql = String.format(
					"select fexpression,fuserid " + "from t_wf_taskattributerule a,t_wf_taskoperationmeta b "
							+ "where a.fid=b.fid " + "and a.fuserid in (%s) " + "and factivitstate = ? "
							+ "and b.foperationkey = ?",
					ids);

			final Map<Long, String> expressions = (Map<Long, String>) DB.query(WfUtils.WFS, sql,
					new Object[] { "enable", "Transfer" },
					new ResultSetHandler<Map<Long, String>>() {
						@Override
						public Map<Long, String> handle(ResultSet rs) throws Exception {
							Map<Long, String> expressions = new HashMap<Long, String>();
							while (rs.next())  {
								Long id = rs.getLong("fuserid");
								// Only the first expression read for a user is kept, so a user
								// with several transfer rules is judged by one of them. The query
								// has no ORDER BY, so which one is not fixed.
								if (expressions.get(id) == null) {
									String exp = rs.getString("fexpression");
									expressions.put(id, exp);
								}
							}
							return expressions;
						}
					});

			if (expressions != null && !expressions.isEmpty()) {
				// Users with no enabled transfer rule are left out of the result rather than
				// mapped to false. Example: users 11 and 12, with a rule only for 11, give a map
				// holding 11 alone, true or false by its expression.
				final Map<Long, Boolean> ret = new HashMap<Long, Boolean>(userIds.size());
				Iterator<Map.Entry<Long, String>> iter = expressions.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<Long, String> entry = iter.next();
					// The condition key combines the task id and the user id, so each task and
					// user pair gets its own key.
					String key = ConditionUtil.getConInstKey(task.getId() + "_" + entry.getKey(), "taskAutoRule");
					boolean pass = false;
					try {
						pass = ConditionUtil.hasTrueCondition(entry.getValue(),task, key);						
					} catch (Exception e) {
						logger.info(String.format("error occur for rule[%s],exception is [%s]",entry.getValue(), e.getMessage()));
					}
					ret.put(entry.getKey(), pass);
				}
				return ret;
			}
		}
		return Collections.<Long, Boolean>emptyMap();		
	}
	
}
