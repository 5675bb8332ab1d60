/*
 * Tries to start the latest enabled process for a process number once per business object. It
 * derives a signal name from the process type, the process number and the entity type of the first
 * object. For each object it writes the business key, entity number, initiator, matching scheme id
 * and process type into one shared variables map. It then asks the runtime service to deliver the
 * signal asynchronously with the definition's version. It logs and returns without doing anything
 * when there are no objects or no enabled definition.
 */
package kd.bos.workflow.engine.impl.cmd.startup;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.WfTracerHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

/**
 *
 * @Description: 按流程编号尝试触发流程
 */
public class TryTriggerProcessByProcNumberCmd implements Command<Void> {
	private String procNumber;
	private DynamicObject[] objs;
	private Map<String, Object> variables;

	private Log log = LogFactory.getLog(this.getClass());

	public TryTriggerProcessByProcNumberCmd(String procNumber, DynamicObject[] objs, Map<String, Object> variables) {
		this.procNumber = procNumber;
		this.objs = objs;
		// A null map becomes an empty one; a supplied map is used as is and gets written to by
		// execute.
		this.variables = (variables == null ? new HashMap<String, Object>(8) : variables);
	}

	public Void execute(CommandContext commandContext) {
		if (objs == null || objs.length == 0){
			log.info("dynammicObjects is null or empty.");
			return null;
		}
		ProcessDefinitionEntity processDefinition = commandContext.getProcessDefinitionEntityManager()
					.findLatestEnableProcessDefinitionByKey(procNumber);
		if (processDefinition == null) {
			log.info(String.format("Cannot find the latest enabled process: %s", procNumber));
			return null;
		}

		String version = processDefinition.getVersion();
		String processType = processDefinition.getType();
		// The entity type of objs[0] is used for every object in the batch.
		String entityNumber = objs[0].getDataEntityType().getName();
		String signalName = BizFlowUtil.getSignalEvent(processType, procNumber,
				entityNumber);
		TraceSpan tracer = Tracer.create("BIZTOWORKFLOW",
				WfTracerHelper.wrapTagValue("TryTriggerProcessByProcNumber", procNumber));
		Throwable e = null;
		try {
			for (int i = 0; i < objs.length; i++) {
				DynamicObject obj = objs[i];
				// The primary key becomes the business key as text; a null key becomes the string
				// "null".
				String businessKey = String.valueOf(obj.getPkValue());
				BusinessModelVariableScope bizScope = new BusinessModelVariableScope(businessKey, entityNumber);
				// The scheme is chosen per object, because the filter evaluates that object's
				// business data.
				Long schemeId = BpmnModelUtil.filterSchemeByProcdefId(commandContext, processDefinition.getId(), bizScope);
				// The same map is overwritten and sent again on each pass, so each request carries
				// the current object's values.
				variables.put("_businessKey_", businessKey);
				variables.put("_entityNumber_", entityNumber);
				variables.put("_initiator_", getInitiatorId());
				variables.put("SCHEMEID", schemeId);
				variables.put("processType", processType);
				commandContext.getProcessEngineConfiguration().getRuntimeService().signalEventReceivedAsync(signalName,
						version, variables);
			}
		} catch (Throwable e1) {
			e = e1;
			throw e1;
		} finally {
			if (tracer != null) {
				if (null == e) {
					tracer.close();
				} else {
					try {
						tracer.close();
					} catch (Throwable ex) {
						e.addSuppressed(ex);
					}
				}
			}
		}
		return null;
	}

	private String getInitiatorId() {
		// A non-empty initiator already in the map wins; otherwise the current request user is
		// used. Since execute stores the result under the same key, every later object reuses the
		// initiator resolved for the first one.
		String initiator = (String) variables.get("_initiator_");
		if (WfUtils.isNotEmpty(initiator)) {
			return initiator;
		}
		return RequestContext.get().getUserId();
	}
}
