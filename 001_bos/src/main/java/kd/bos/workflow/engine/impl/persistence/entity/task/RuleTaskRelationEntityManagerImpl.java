/*
 * Stores and looks up the links between workflow tasks and rules in the wf_ruletaskrelation
 * entity, keyed by task, rule type, user, rule and mark ids. Each lookup builds a query with field
 * filters. It passes the same values to getList as a map keyed by field name, along with a
 * cached-entity matcher: the by-task-and-type matcher for reads and the by-field matcher for the
 * duplicate check in insert. Insert writes a relation only when no relation with the same five
 * keys exists, and first copies the subject and process instance from the owning task. Every
 * delete method loads the matching rows and removes them one at a time.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.RuleTaskRelationsByFieldTypeMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.RuleTaskRelationsByTaskIdAndTypeMatcher;

/**
 * @Description:待办规则关系操作类
 *
 */
public class RuleTaskRelationEntityManagerImpl extends
		AbstractEntityManager<RuleTaskRelationEntity> implements RuleTaskRelationEntityManager {

	/**
	 * Matcher passed to getList by the lookup on task id, rule type and user ids.
	 */
	protected CachedEntityMatcher<RuleTaskRelationEntity> cachedEntityMatcher = new RuleTaskRelationsByTaskIdAndTypeMatcher();
	
	/**
	 * Matcher passed to getList by the five-key lookup that insert uses to find an existing
	 * relation.
	 */
	protected CachedEntityMatcher<RuleTaskRelationEntity> insertCachedEntityMatcher = new RuleTaskRelationsByFieldTypeMatcher();
	
	public RuleTaskRelationEntityManagerImpl(
			ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends RuleTaskRelationEntity> getManagedEntityClass() {
		return RuleTaskRelationEntityImpl.class;
	}

	@Override
	public String getSelectFields() {
		// Query field list; currentsubject and processinstanceid are the two values insert may
		// copy from the task.
		return "taskid,ruleid,ruletype,markid,userid,priority,currentsubject,processinstanceid";
	}

	@Override
	public String getEntityName() {
		return "wf_ruletaskrelation";
	}

	@Override
	public RuleTaskRelationEntity getRelationEntityByTaskIdAndType(Long taskId, String type, Long userId){
		List<Long> userIds = new ArrayList<Long>();
		userIds.add(userId);
		List<RuleTaskRelationEntity> entitys = getRelationEntitysByTaskIdAndType(taskId, type, userIds);
		if(entitys !=null && entitys.size()>0){
			return entitys.get(0);
		}
		return null;
	}
	@Override
	public List<RuleTaskRelationEntity> getRelationEntitysByTaskIdAndType(Long taskId, String type, List<Long> userIds) {
		// userid is filtered with "in", so a relation must belong to one of the given users; the
		// map carries the list itself under the same key.
		EntityQueryBuilder<RuleTaskRelationEntity> eb = createQueryBuilder().addFilter("taskid", "=", taskId)
				.addFilter("ruletype", "=", type).addFilter("userid", "in", userIds);

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("taskid", taskId);
		map.put("ruletype", type);
		map.put("userid", userIds);
		return getList(eb, cachedEntityMatcher, map, true);
	}
	
	@Override
	public List<RuleTaskRelationEntity> getRelationEntityByParams(String type, Long taskId, Long markid, Long userid, Long ruleid) {
		// All five filters are equality tests, so a match must agree on task, user, rule, type and
		// mark id.
		EntityQueryBuilder<RuleTaskRelationEntity> eb = createQueryBuilder().addFilter("taskid", "=", taskId)
				.addFilter("userid", "=", userid).addFilter("ruleid", "=", ruleid).addFilter("ruletype", "=", type)
				.addFilter("markid", "=", markid);

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("taskid", taskId);
		map.put("ruletype", type);
		map.put("markid", markid);
		map.put("userid", userid);
		map.put("ruleid", ruleid);

		return getList(eb, insertCachedEntityMatcher, map, true);
	}

	@Override
	public void insert(RuleTaskRelationEntity entity) {
		// Duplicate check: if a relation with the same type, task, mark, user and rule ids exists,
		// nothing is written. Example: a second insert of task 100, type X, user 7, rule 3, mark 5
		// finds the first row and is skipped.
		List<RuleTaskRelationEntity> entitys = getRelationEntityByParams(entity.getRuletype(), entity.getTaskid(), entity.getMarkid(), entity.getUserid(), entity.getRuleid());
		if (entitys == null || entitys.isEmpty()) {
			// The task is loaded only when the relation names one. Subject and process instance id
			// are filled only if still empty, so values already set by the caller win.
			if (WfUtils.isNotEmpty(entity.getTaskid())) {
				TaskEntity task = getTaskEntityManager().findById(entity.getTaskid());
				if (task != null && WfUtils.isEmpty(entity.getCurrentSubject())) {
					entity.setCurrentSubject(task.getSubject());
				}
				if (task != null && WfUtils.isEmpty(entity.getProcinstId())) {
					entity.setProcinstId(task.getProcessInstanceId());
				}
			}
			super.insert(entity);
		}
	}
	
	@Override
	public void deleteEntitiesByTaskIdAndType(Long taskId, String type){
		QFilter[] qFilters = {new QFilter("taskid", "=", taskId), new QFilter("ruletype", "=", type)};
		innerDelete(qFilters);
	}
	
	@Override
	public void deleteEntitiesByTaskIdAndUid(Long taskId, List<Long> uids){
		QFilter[] qFilters = {new QFilter("taskid", "=", taskId), new QFilter("userid", "in", uids)};
		innerDelete(qFilters);
	}

	@Override
	public void deleteEntitiesByTaskIdAndTypeAndUserId(Long taskId, String type, String userId) {
		// Long.valueOf throws NumberFormatException when userId is not a decimal number, before
		// any row is deleted.
		QFilter[] qFilters = {new QFilter("taskid", "=", taskId), new QFilter("ruletype", "=", type),new QFilter("userid", "=", Long.valueOf(userId))};
		innerDelete(qFilters);
	}

	@Override
	public void deleteEntitiesByTaskIdAndUserId(Long taskId, String userId) {
		QFilter[] qFilters = {new QFilter("taskid", "=", taskId), new QFilter("userid", "=", Long.valueOf(userId))};
		innerDelete(qFilters);
	}

	/**
	 * Loads the rows matching all filters and deletes each through the inherited per-entity
	 * delete; a null or empty result deletes nothing.
	 */
	private void innerDelete(QFilter[] qFilters){
		List<RuleTaskRelationEntity> ruleTaskRelationEntities = findByQueryFilters(qFilters);
		if(ruleTaskRelationEntities!=null && !ruleTaskRelationEntities.isEmpty()) {
			for (RuleTaskRelationEntity ruleTaskRelationEntity : ruleTaskRelationEntities) {
				super.delete(ruleTaskRelationEntity);
			}
		}
	}
}
