/*
 * Keeps per-process records of which user activity instance is current, and each row stays open
 * until its endTime is set. Each finder builds a QFilter on the process instance, one more key and
 * an open-row condition. It passes that filter to getList together with a matcher and the same key
 * values, then checks endTime again on what comes back. makeEnd closes the rows found for one
 * activity instance through batchUpdate, and recoverLastNodeMapper reopens closed rows for one.
 * The delete methods remove rows by process instance or by last node activity instance.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.HiUserActInstCuActInstidAndProinstIdEndMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.HiUserActInstCuActidAndProinstIdEndMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.HiUserActInstCurrentExecutionIdMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.HiUserActInstProInstIdAndJoinFlagMatcher;

public class HiUserActInstEntityManagerImpl extends AbstractEntityManager<HiUserActInstEntity>
		implements HiUserActInstEntityManager {

	/**
	 * Each matcher serves one finder: this one findByActivityAndProinstId, matcher
	 * findByActivityIdAndProinstId, joinFlagMatcher findeByProInstIdAndJoinFlag and
	 * currentExecutionIdMatcher findByCurrentExecutionId.
	 */
	protected HiUserActInstCuActInstidAndProinstIdEndMatcher Instmatcher = new HiUserActInstCuActInstidAndProinstIdEndMatcher();
	protected HiUserActInstCuActidAndProinstIdEndMatcher matcher = new HiUserActInstCuActidAndProinstIdEndMatcher();
	protected HiUserActInstProInstIdAndJoinFlagMatcher joinFlagMatcher = new HiUserActInstProInstIdAndJoinFlagMatcher();
	private HiUserActInstCurrentExecutionIdMatcher currentExecutionIdMatcher = new HiUserActInstCurrentExecutionIdMatcher();

	public HiUserActInstEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends HiUserActInstEntity> getManagedEntityClass() {
		// Concrete entity type reported to the base manager.
		return HiUserActInstEntityImpl.class;
	}

	@Override
	public String getSelectFields() {
		return "modifydate,createdate,currentactid,lastusernodeactid,businesskey,proinstid,pathjson,lastnodecid,currentactinstid,lastnodeactinstid,endtime,executionid,taskid,lastnodename,currentnodename,currentExecutionId,joinFlag,endType";
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<HiUserActInstEntity> findByActivityAndProinstId(Long actInstId, Long proinstId) {
		// Only open rows (endTime null) of one activity instance within one process instance are
		// queried.
		QFilter f = new QFilter("proInstId", "=", proinstId)
				.and(new QFilter("currentActInstId", "=", actInstId))
				.and(new QFilter("endTime", "is null", null));
		EntityQueryBuilder<HiUserActInstEntity> eb = createQueryBuilder().addFilters(f);
		// The map keys repeat two of the filter fields and go to getList with Instmatcher; the
		// endTime condition has no entry in the map.
		Map<String, Object> map = new HashMap<>();
		map.put("currentActInstId", actInstId);
		map.put("proInstId", proinstId);
		List<HiUserActInstEntity> entitys = this.getList(eb, Instmatcher, map, true);
		if (entitys == null || entitys.isEmpty())
			return Collections.emptyList();
		else
		{
			// Only the first entity's endTime is checked: if it is null the whole list is returned
			// as it came back, otherwise an empty list, so later entries are not checked one by
			// one.
			if (entitys.get(0).getEndTime() == null)
				return entitys;
			else
				return Collections.emptyList();
		}
	}

	@Override
	public void batchUpdate(List<HiUserActInstEntity> mappers) {
		// Updates one entity at a time in list order; a null list throws NullPointerException when
		// iterated.
		for (final HiUserActInstEntity e : mappers)
			this.update(e);
	}

	@Override
	public void makeEnd(Long proinstId, Long activityInstId) {
		// Example: for process 100 and activity instance 7, every open row with currentActInstId 7
		// gets WfUtils.now() as its endTime and is written back; an empty result skips
		// batchUpdate.
		List<HiUserActInstEntity> entitys = findByActivityAndProinstId(activityInstId, proinstId);
		if (!entitys.isEmpty()) {
			for (HiUserActInstEntity e : entitys)
				e.setEndTime(WfUtils.now());
			this.batchUpdate(entitys);
		}
	}

	@Override
	public void deleteByProinstId(Long processInstanceId) {
		// Deletes every row of the process instance, open or closed.
		QFilter f = new QFilter("proInstId", "=", processInstanceId);
		deleteByFilters(f);
	}

	@Override
	public void deleteByLastActInstIdAndProinstId(Long processInstanceId, Long actInstId, String LastNodeActId) {
		// Deletes only open rows whose last node activity instance is actInstId within the process
		// instance.
		QFilter f = new QFilter("proInstId", "=", processInstanceId)
				.and(new QFilter("lastNodeActInstId", "=", actInstId))
				.and(new QFilter("endTime", "is null", null));
		deleteByFilters(f);
	}

	@Override
	public void recoverLastNodeMapper(Long processInstanceId, Long actInstId) {
		// The reverse of makeEnd: it selects closed rows whose current activity instance is
		// actInstId and clears their endTime with one update per row, reading through
		// findByQueryBuilder without a matcher.
		QFilter f = new QFilter("proInstId", "=", processInstanceId)
				.and(new QFilter("currentActInstId", "=", actInstId))
				.and(new QFilter("endTime", "is not null", null));
		List<HiUserActInstEntity> mappers = findByQueryBuilder(createEntityQueryBuilder(f));
		if (mappers != null && !mappers.isEmpty()) {
			for (HiUserActInstEntity n : mappers) {
				n.setEndTime(null);
				this.update(n);
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<HiUserActInstEntity> findByActivityIdAndProinstId(String actid, Long proinstId) {
		// Filters on the activity id string rather than the activity instance id used by
		// findByActivityAndProinstId.
		QFilter f = new QFilter("proInstId", "=", proinstId)
				.and(new QFilter("currentActId", "=", actid))
				.and(new QFilter("endTime", "is null", null));
		EntityQueryBuilder<HiUserActInstEntity> eb = createQueryBuilder().addFilters(f);
		Map<String, Object> map = new HashMap<>();
		map.put("currentActId", actid);
		map.put("proInstId", proinstId);
		List<HiUserActInstEntity> entitys = this.getList(eb, matcher, map, true);
		if (entitys == null || entitys.isEmpty())
			return Collections.emptyList();
		else{
			// Unlike findByActivityAndProinstId, each returned entity is checked, so open rows are
			// kept even when closed ones are mixed in.
			List<HiUserActInstEntity> returnData = new ArrayList<>();
			for(HiUserActInstEntity i : entitys){
				if(i.getEndTime() == null)
					returnData.add(i);
			}
			return returnData;
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<HiUserActInstEntity> findeByProInstIdAndJoinFlag(Long proInstId,String joinFlag){
		QFilter f = new QFilter("proInstId", "=", proInstId)
				.and(new QFilter("joinFlag","=",joinFlag))
				.and(new QFilter("endTime", "is null", null));
		EntityQueryBuilder<HiUserActInstEntity> eb = createQueryBuilder().addFilters(f);
		Map<String, Object> map = new HashMap<>();
		map.put("joinFlag", joinFlag);
		map.put("proInstId", proInstId);
		List<HiUserActInstEntity> entitys = this.getList(eb, joinFlagMatcher , map, true);
		if (entitys == null || entitys.isEmpty()) 
			return Collections.emptyList();
		else
		{
			// As in findByActivityIdAndProinstId, each row is filtered on endTime, so closed rows
			// returned by getList are dropped individually.
			List<HiUserActInstEntity> returnData = new ArrayList<>();
			for(HiUserActInstEntity i : entitys){
				if(i.getEndTime() == null)
					returnData.add(i);
			}
			return returnData;
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<HiUserActInstEntity> findByCurrentExecutionId(Long currentExecutionId){
		// A single-key filter on the execution id plus the open-row condition.
		EntityQueryBuilder<HiUserActInstEntity> eb = createQueryBuilder()
				.addFilters(new QFilter("currentExecutionId", "=", currentExecutionId)
				.and(new QFilter("endTime", "is null", null)));
		// The execution id itself, not a map, is passed as the matcher argument.
		List<HiUserActInstEntity> entitys = this.getList(eb,currentExecutionIdMatcher , currentExecutionId, true);
		if (entitys == null || entitys.isEmpty())
			return Collections.emptyList();
		else{
			// The same per-row endTime check as the other finders.
			List<HiUserActInstEntity> returnData = new ArrayList<>();
			for(HiUserActInstEntity i : entitys){
				if(i.getEndTime() == null)
					returnData.add(i);
			}
			return returnData;
		}
	}

}
