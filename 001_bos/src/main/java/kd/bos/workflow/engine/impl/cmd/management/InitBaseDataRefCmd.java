/*
 * Loads the BPMN model of the scheme and, when it has a main process, records that process's base
 * data references for the definition and the scheme. The two start-up condition records are
 * written in every case, even without a model.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.basedata.BaseDataHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * Builds the base data reference records of a process definition and one of its schemes afresh:
 * those of the scheme's model, of the process start-up condition and of the scheme's condition.
 */
public class InitBaseDataRefCmd implements Command<Void> {

    private final Long procDefId;
    private final Long schemeId;

    public InitBaseDataRefCmd(Long procDefId, Long schemeId) {
        this.procDefId = procDefId;
        this.schemeId = schemeId;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        BpmnModel model = ProcessDefinitionUtil.getBpmnModelBySchemeId(schemeId);
        // A scheme with no model, or a model with no main process, skips only the model
        // references.
        if (model != null && model.getMainProcess() != null) {
            BaseDataHelper.recordBaseDataRef(model.getMainProcess(), procDefId, schemeId);
        }
        // Process conditions are recorded by definition alone, scheme conditions by definition and
        // scheme.
        BaseDataHelper.recordProcStartUpCondForInit(procDefId);
        BaseDataHelper.recordSchemeStartUpCondForInit(procDefId, schemeId);
        return null;
    }
}
