/*
 * Starts a process by firing an event subscription from a job. The payload is restored from the
 * job configuration, and the start is refused when the business key already has a running
 * instance. For business flows a trace number is then set. Finally the subscription whose id the
 * payload carries is looked up and fired with the payload. How duplicates are found depends on the
 * process type: audit flows look for any running process on the key, while other types look only
 * for one of the same definition.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;

public class StartProcessEventJobHandler extends AbstractJobHandler {

	public static final String TYPE = "start-process-event";

	private Log log = LogFactory.getLog(StartProcessEventJobHandler.class);

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {

		log.debug("execute start process job ,id is [ " + job.getId() + "]");

		Map<String, Object> payload = restoreContext(configuration);

		// 判断是否有重复启动(只判断在process中是否存在,不判断在某个activity中存在)
		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcDefId(job.getProcessDefinitionId());
		// If no model is found, the duplicate check is skipped and the start goes ahead.
		if (bpmnModel != null){
			String processType = bpmnModel.getMainProcess().getProcessType();
			boolean auditFlow = ModelType.AuditFlow.name().equals(processType);

			String businessKey = job.getBusinessKey();
			Long processInstanceId = null;
			if (auditFlow) {
				processInstanceId = commandContext.getExecutionEntityManager().inProcess(businessKey);
			} else {
				processInstanceId = commandContext.getExecutionEntityManager().inSameProcess(businessKey, job.getProcessDefinitionId());
			}
			// Any non-empty instance id returned by the lookup counts as an existing run.
			boolean inProcess = WfUtils.isNotEmpty(processInstanceId);
			// A job that creates a sub-process may start even when the business key already has a
			// running instance.
			if ("createSubProcess".equals(payload.get("jobAction"))){
				inProcess = false;
			}
			// A duplicate is only logged and recorded on the job as its exception message; no
			// event is fired.
			if (inProcess) {
				log.info(String.format("the processInstance[%s] of businesskey[%s] is exist!", processInstanceId, businessKey));
				job.setExceptionMessage(String.format("the processInstance[%s] of businesskey[%s] is exist!", processInstanceId, businessKey));
				return;
			}
		}

		String entityNumber = (String) payload.get("_entityNumber_");
		String businessKey = (String) payload.get("_businessKey_");

		// 业务流程发起的流程设置跟踪编号
		BizFlowUtil.setBizTraceNo(commandContext, entityNumber, businessKey, payload, job, BizFlowUtil.isBizFlow(bpmnModel));

		Long subscriptId = (Long) WfUtils.pop(payload, "_CONFIGURATIONID_");
		EventSubscriptionEntityManager eventSubscriptionEntityManager = commandContext.getEventSubscriptionEntityManager();
		log.info(String.format("eventSubscriptionEntityManager job[%s],subscriptid[%s]", job.getId(), subscriptId));
		// A missing subscription is logged and then fails the job with a cannot-find-signal error
		// that names the subscription id.
		EventSubscriptionEntity eventSubscriptionEntity = eventSubscriptionEntityManager.findById(subscriptId);
		if (eventSubscriptionEntity != null) {

			// 触发事件
			eventSubscriptionEntityManager.eventReceived(eventSubscriptionEntity, payload, false);

		} else {
			log.info(String.format("execute in " + this.getClass().getName() + ",eventSubscriptionEntity is null,job[%s]", job.getId()));
			throw new WFEngineException(null, WFErrorCode.cannotFindSignal(), subscriptId);
		}
	}

}
