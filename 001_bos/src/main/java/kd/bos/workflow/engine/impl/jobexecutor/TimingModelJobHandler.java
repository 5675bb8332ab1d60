/*
 * Runs a timing operation on a node from an async job. It first confirms the execution exists and
 * still sits on the job's node. It then reads the timing type from the configuration JSON and gets
 * the matching processor from TimingFactory. That processor runs through TimingModelUtil with the
 * command context, execution and element id.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.timing.ITimingProcessor;
import kd.bos.workflow.engine.timing.TimingFactory;
import kd.bos.workflow.engine.timing.TimingModelUtil;

/**
 * 定时模块处理器
 *
 */
public class TimingModelJobHandler extends AbstractJobHandler {

	public static final String TYPE = "async-timing";

	private final Log log = LogFactory.getLog(getClass());

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
		if (!executionExist(execution, job)) {
			return;
		}

		String elementId = job.getElementId();
		String currentActivityId = execution.getCurrentActivityId();
		// A mismatch, checked case-sensitively, means the execution has moved, for example by a
		// jump. The job logs and records the message and does nothing more.
		if (!elementId.equals(currentActivityId)) {
			String msg = String.format(ResManager.loadKDString("当前节点为 %1$s，与 Job中节点 %2$s 不一致，可能被跳转，不做任何处理。",
					"TimingModelJobHandler_1", "bos-wf-engine", new Object[0]), execution.getCurrentActivityId(), elementId);
			log.info(msg);
			job.setExceptionMessage(msg);
			return;
		}

		Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(configuration, Map.class);
		String timingType = (String) map.get("timingType");

		ITimingProcessor timingProcessor = TimingFactory.getTimingOperateProcessor(timingType);
		// A timing type with no processor only logs an error with the configuration. The job then
		// finishes without throwing.
		if (timingProcessor != null) {
			TimingModelUtil.execute(timingProcessor, commandContext, execution, elementId);
		} else {
			log.error("The processor is null! Configuration: " + configuration);
		}
	}
}
