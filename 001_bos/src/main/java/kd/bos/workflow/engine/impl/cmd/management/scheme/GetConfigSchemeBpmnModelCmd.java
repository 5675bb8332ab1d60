package kd.bos.workflow.engine.impl.cmd.management.scheme;

import java.io.Serializable;

import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * The BPMN model of a dynamic configuration scheme: its JSON (with the scheme's patch applied)
 * parsed into a model; null when the JSON cannot be read.
 */
public class GetConfigSchemeBpmnModelCmd implements Command<BpmnModel>, Serializable {

    private static final long serialVersionUID = 1L;

    private Long schemeId;

    public GetConfigSchemeBpmnModelCmd(Long schemeId) {
        this.schemeId = schemeId;
    }

    @Override
    public BpmnModel execute(CommandContext commandContext) {
        String bpmnJson = new GetConfigSchemeBpmnJsonStringCmd(schemeId, null).execute(commandContext);
        return bpmnJson == null ? null : ProcessDefinitionUtil.getBpmnModel(bpmnJson);
    }
}
