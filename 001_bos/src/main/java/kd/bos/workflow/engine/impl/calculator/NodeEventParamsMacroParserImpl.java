/*
 * Resolves a macro naming a process node into that node's event parameters as JSON. The node id is
 * the macro with "EventParams" removed, and it is looked up in the BPMN model of the execution's
 * process definition and instance. For wait and bill tasks, the node's configured parameters are
 * overlaid with runtime values from the execution's "eventParams" variable. Other event-supporting
 * tasks return their own JSON unchanged. An element of any other type yields null.
 */
package kd.bos.workflow.engine.impl.calculator;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.EventSupportTask;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.WaitTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 节点可设置的参数宏
 */
public class NodeEventParamsMacroParserImpl extends DefaultMacroParserImpl implements MacroParser {

	private Log log = LogFactory.getLog(getClass());

	public NodeEventParamsMacroParserImpl(String macro) {
		super(macro);
	}

	@Override
	public Object parseMacro(ExecutionEntity execution) {
		// replace strips every occurrence, so "Task1EventParams" becomes the node id "Task1".
		String activityid = macro.replace("EventParams", "");

		WorkflowService service = ServiceFactory.getService(WorkflowService.class);
		BpmnModel bpmnModel = service.getRepositoryService().getBpmnModel(execution.getProcessDefinitionId(),
				execution.getProcessInstanceId());
		FlowElement element = bpmnModel.getFlowElement(activityid);

		if (element instanceof WaitTask) {
			return getWaitTaskEventParamsJson(execution, (WaitTask) element);
		} else if (element instanceof BillTask) {
			return getBillTaskEventParamsJson(execution, (BillTask) element);
		} else if (element instanceof EventSupportTask) {
			return ((EventSupportTask) element).getEventParamsJson(execution);
		}

		return null;
	}

	private ObjectNode getWaitTaskEventParamsJson(ExecutionEntity execution, WaitTask element) {
		ObjectNode evtParams = element.getEventParamsJson(execution);
		return this.getTaskEventParamsJson(execution, evtParams);
	}

	private ObjectNode getBillTaskEventParamsJson(ExecutionEntity execution, BillTask billTask) {
		ObjectNode evtParams = billTask.getEventParamsJson(execution);
		return this.getTaskEventParamsJson(execution, evtParams);
	}

	private ObjectNode getTaskEventParamsJson(ExecutionEntity execution, ObjectNode evtParams) {
		// The transient copy wins; the persisted process variable is read only when no transient
		// value is set.
		ObjectNode params = (ObjectNode) execution.getTransientVariable("eventParams");
		if (params == null) {
			Object varEvtParams = execution.getVariable("eventParams");
			if (varEvtParams instanceof Map) {
				try {
					// The Map is serialized with fastjson and parsed back by Jackson to get an
					// ObjectNode; on failure the error is only logged, params stays null and the
					// configured values are returned unmerged.
					params = (ObjectNode) new ObjectMapper().readTree(JSON.toJSONString(varEvtParams));
				} catch (Exception e) {
					log.error(String.format("Get EventParams from Execution Variables failed. %s",
							WfUtils.getExceptionStacktrace(e)));
				}
			}
		}

		if (evtParams.isEmpty() || params == null || params.isEmpty()) {
			return evtParams;
		}

		// Only keys already configured on the node are overwritten, in place on evtParams; extra
		// runtime keys are ignored, e.g. evtParams {a:1,b:2} with params {b:5,c:9} gives
		// {a:1,b:5}.
		Iterator<String> iterator = evtParams.fieldNames();
		while (iterator.hasNext()) {
			String key = iterator.next();
			JsonNode value = params.get(key);
			if (value != null) {
				evtParams.set(key, value);
			}
		}

		return evtParams;
	}

}
