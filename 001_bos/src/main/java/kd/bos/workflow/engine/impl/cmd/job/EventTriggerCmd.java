/*
 * Builds and runs a command that raises a numbered event with a JSON payload. The constructors
 * collect identifying fields from different engine entities, plus a caller map, into one map and
 * serialize it to json. Caller entries are added last, so they overwrite entity fields with the
 * same key. execute does nothing and returns null when the event does not exist or json is empty.
 * Otherwise it creates a dispatch job, inserts it, and registers a close listener that sends the
 * job over MQ once the command context closes.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.asyncexecutor.EvtJobManager;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 事件触发任务
 */
public class EventTriggerCmd extends GetEventTriggerCmd {

	public EventTriggerCmd(String eventNumber, String json) {
		// The json string is passed straight to the parent instead of being built from a map.
		super(eventNumber, json);
	}

	/**
	 * @param eventNumber
	 *            事件编码
	 * @param map
	 */
	public EventTriggerCmd(String eventNumber, Map<String, Object> map) {
		super();
		this.eventNumber = eventNumber;
		// A null or empty map sets no json here, so execute returns null unless json is set some
		// other way.
		if (map != null && !map.isEmpty()) {
			// 将参数集合转换成json串
			this.json = SerializationUtils.toJsonString(map);
		}
	}

	/**
	 * 
	 * @param eventNumber
	 *            事件编码
	 * @param executionEntity
	 *            AbstractJobEntity 处理中的实体
	 * @param map
	 *            业务自定义承载数据
	 */
	public EventTriggerCmd(String eventNumber, AbstractJobEntity executionEntity, Map<String, Object> map) {
		Map<String, Object> jsonMap = new HashMap<>(8);
		if (executionEntity != null) {
			jsonMap.put("processdefinitionId", executionEntity.getProcessDefinitionId());
			jsonMap.put("enNumber", executionEntity.getEntityNumber());
			jsonMap.put("businKey", executionEntity.getBusinessKey());
			jsonMap.put("processInstanceId", executionEntity.getProcessInstanceId());
			jsonMap.put("currentNodeId", executionEntity.getElementId());
			// Only this job-entity variant records currentNodeId and exceptionMessage.
			jsonMap.put("exceptionMessage", executionEntity.getExceptionMessage());
		}
		if (map != null && !map.isEmpty()) {
			// For example, a caller map holding "businKey" replaces the business key taken from
			// the entity.
			jsonMap.putAll(map);
		}
		this.eventNumber = eventNumber;
		// With a null entity and an empty map, json is not assigned.
		if (!jsonMap.isEmpty()) {
			// 将参数集合转换成json串
			this.json = SerializationUtils.toJsonString(jsonMap);
		}
	}

	/**
	 * 
	 * @param eventNumber
	 *            事件编码
	 * @param executionEntity
	 *            ExecutionEntity 处理中的实体
	 * @param map
	 *            业务自定义承载数据
	 */
	public EventTriggerCmd(String eventNumber, ExecutionEntity executionEntity, Map<String, Object> map) {
		Map<String, Object> jsonMap = new HashMap<>(8);
		if (executionEntity != null) {
			jsonMap.put("processdefinitionId", executionEntity.getProcessDefinitionId());
			jsonMap.put("enNumber", executionEntity.getEntityNumber());
			jsonMap.put("businKey", executionEntity.getBusinessKey());
			jsonMap.put("processInstanceId", executionEntity.getProcessInstanceId());
			// The execution and historic variants add billNo, which the job and delegate variants
			// do not.
			jsonMap.put("billNo", executionEntity.getBillNo());
		}
		if (map != null && !map.isEmpty()) {
			jsonMap.putAll(map);
		}
		this.eventNumber = eventNumber;
		if (!jsonMap.isEmpty()) {
			// 将参数集合转换成json串
			this.json = SerializationUtils.toJsonString(jsonMap);
		}
	}

	/**
	 * 
	 * @param eventNumber
	 *            事件编码
	 * @param executionEntity
	 *            HistoricProcessInstanceEntity 处理中的实体
	 * @param map
	 *            业务自定义承载数据
	 */
	public EventTriggerCmd(String eventNumber, HistoricProcessInstanceEntity executionEntity, Map<String, Object> map) {
		Map<String, Object> jsonMap = new HashMap<>(8);
		if (executionEntity != null) {
			jsonMap.put("processdefinitionId", executionEntity.getProcessDefinitionId());
			// The getter here is getEntitynumber, but the value is stored under the same
			// "enNumber" key as in the other variants.
			jsonMap.put("enNumber", executionEntity.getEntitynumber());
			jsonMap.put("businKey", executionEntity.getBusinessKey());
			jsonMap.put("processInstanceId", executionEntity.getProcessInstanceId());
			jsonMap.put("billNo", executionEntity.getBillNo());
		}
		if (map != null && !map.isEmpty()) {
			jsonMap.putAll(map);
		}
		this.eventNumber = eventNumber;
		if (!jsonMap.isEmpty()) {
			// 将参数集合转换成json串
			this.json = SerializationUtils.toJsonString(jsonMap);
		}
	}

	/**
	 * 
	 * @param eventNumber
	 *            事件编码
	 * @param executionEntity
	 *            DelegateExecution 处理中的实体
	 * @param map
	 *            业务自定义承载数据
	 */
	public EventTriggerCmd(String eventNumber, DelegateExecution executionEntity, Map<String, Object> map) {
		Map<String, Object> jsonMap = new HashMap<>(8);
		if (executionEntity != null) {
			jsonMap.put("processdefinitionId", executionEntity.getProcessDefinitionId());
			jsonMap.put("businKey", executionEntity.getBusinessKey());
			jsonMap.put("processInstanceId", executionEntity.getProcessInstanceId());
			// The delegate variant sets only the four identifying keys.
			jsonMap.put("enNumber", executionEntity.getEntityNumber());
		}
		if (map != null && !map.isEmpty()) {
			jsonMap.putAll(map);
		}
		this.eventNumber = eventNumber;
		if (!jsonMap.isEmpty()) {
			// 将参数集合转换成json串
			this.json = SerializationUtils.toJsonString(jsonMap);
		}
	}

	@Override
	public EvtJobEntity execute(final CommandContext commandContext) {
		// existEvent is inherited from GetEventTriggerCmd. The check keeps unknown events and
		// empty payloads from creating jobs.
		if (!existEvent(eventNumber) || WfUtils.isEmpty(this.json)) {
			return null;
		}
		EvtJobManager jobManager = commandContext.getEvtJobManager();

		final List<EvtJobEntity> jobs = new ArrayList<EvtJobEntity>();
		Map<String, Object> params = new HashMap<String, Object>();
		// The job is created as a "jsonEvent" carrying the event number and the serialized
		// payload.
		params.put("eventType", "jsonEvent");
		params.put("eventNumber", eventNumber);
		params.put("json", json);
		EvtJobEntity job = jobManager.createEventDispatchJob(params);
		jobs.add(job);
		// The job is inserted within this command's context before any message is sent.
		commandContext.getEvtJobEntityManager().insert(job);
		// Sending is deferred until the context closes, so the MQ message goes out only after the
		// command finishes. The listener captures the final jobs list.
		commandContext.addCloseListener(new DefaultCommandContextCloseListener("EventTriggerCmd") {
			@Override
			public void closed(CommandContext commandContext) {
				JobUtil.sendMqDirect(jobs);
			}
		});
		return job;
	}

}
