/*
 * Delivers a wait event from a job to the runtime service. The configuration is restored into a
 * map. With no subscription id, the event is raised asynchronously by its event number, with a
 * payload built from the configuration. Otherwise the subscription is notified directly, through
 * the wait-actions path when the type is "waitactions" and the plain wait-event path for any other
 * type.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 *
 * 手工事件
 *
 */
public class WaitEventJobHandler extends AbstractJobHandler {

	public static final String TYPE = "wait-event";

	@Override
	public String getType() {
		return TYPE;
	}


	@Override
	public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {

		log.info(String.format("execute WaitEventJobHandler... %s %s %s", job.getId(), configuration, execution != null ? execution.getId() : "null"));
		Long subscriptionId = null;
		String eventType = null;
		try {
			Map<String, Object> config = restoreContext(configuration);
			subscriptionId = (Long) config.get("subscriptionId");
			eventType = (String) config.get("type");
			RuntimeService runtimeService = Context.getCommandContext().getProcessEngineConfiguration().getRuntimeService();
			// 消息节点执行以订阅ID为判断依据，不走触发点比对
			if (WfUtils.isEmpty(subscriptionId)) {
				// The payload first gets entityNumber and businessKey, then every configuration
				// entry, so the configuration's values win for any shared key.
				Map<String, Object> payload = new HashMap<String, Object>();
				payload.put("entityNumber", (String) config.get("entityNumber"));
				payload.put("businessKey", (String) config.get("businessKey"));
				payload.putAll(config);

				runtimeService.waitEventReceivedAsync((String) config.get("eventNumber"), null, payload);
			} else {
				if ("waitactions".equals(eventType)) {
					runtimeService.waitActionsEventReceived(subscriptionId, config);
				} else {
					runtimeService.waitEventReceived(subscriptionId, config);
				}
			}
		} catch (Exception e) {
			throw e;
		}
	}

}
