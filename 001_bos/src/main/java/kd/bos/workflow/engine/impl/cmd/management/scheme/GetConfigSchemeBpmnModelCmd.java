/*
 * Wraps ProcessDefinitionUtil.getBpmnModelBySchemeId in a command, so callers reach a scheme's
 * shaped model through the command executor.
 */
package kd.bos.workflow.engine.impl.cmd.management.scheme;

import java.io.Serializable;

import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * The process model as one dynamic configuration scheme shapes it.
 */
public class GetConfigSchemeBpmnModelCmd implements Command<BpmnModel>, Serializable {

    private static final long serialVersionUID = 1L;

    private Long schemeId;

    public GetConfigSchemeBpmnModelCmd(Long schemeId) {
        this.schemeId = schemeId;
    }

    @Override
    public BpmnModel execute(CommandContext commandContext) {
        // There is no lookup or check here; whatever the utility returns for the id, unknown ids
        // included, is what the caller gets.
        return ProcessDefinitionUtil.getBpmnModelBySchemeId(schemeId);
    }
}
