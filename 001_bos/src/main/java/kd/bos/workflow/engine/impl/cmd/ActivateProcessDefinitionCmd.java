/*
 * Runs the shared definition state change with the active state. Then, for every definition it
 * returned, it registers a close listener that calls
 * NodeLifecycleUtil.executeLifecycleActivateListener with that definition's id once the command
 * context closes. The listener logs any exception's stack trace instead of throwing it, so an
 * error there does not propagate out of the close. The hooks supply the active state, the
 * enable-process operation log name, no delayed job handler type and an ActivateProcessInstanceCmd
 * for each process instance.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.Date;
import java.util.List;

import kd.bos.workflow.domain.model.NodeLifecycleUtil;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.SuspensionState;
import kd.bos.workflow.engine.runtime.ProcessInstance;

/**
 * Activates (enables) a process definition: the counterpart of SuspendProcessDefinitionCmd.
 */
public class ActivateProcessDefinitionCmd extends AbstractSetProcessDefinitionStateCmd {

    public ActivateProcessDefinitionCmd(Long processDefinitionId, String processDefinitionKey, Date activationDate) {
        super(processDefinitionId, processDefinitionKey, activationDate);
    }

    @Override
    public List<ProcessDefinitionEntity> execute(CommandContext commandContext) {
        List<ProcessDefinitionEntity> result = super.execute(commandContext);
        for (ProcessDefinitionEntity processDefinition : result) {
            // The id is copied to a local so the anonymous listener captures a fixed value for
            // this definition rather than reading the entity later.
            Long definitionId = processDefinition.getId();
            commandContext.addCloseListener(new DefaultCommandContextCloseListener("lifecycleListener") {
                @Override
                public void closed(CommandContext commandContext) {
                    try {
                        NodeLifecycleUtil.executeLifecycleActivateListener(definitionId);
                    } catch (Exception e) {
                        logger.error(WfUtils.getExceptionStacktrace(e));
                    }
                }
            });
        }
        return result;
    }

    @Override
    protected SuspensionState getProcessDefinitionSuspensionState() {
        return ManagementConstants.ACTIVE;
    }

    @Override
    protected String getOperationLogName() {
        return WFMultiLangConstants.getEnableProcessName();
    }

    @Override
    protected String getDelayedExecutionJobHandlerType() {
        return null;
    }

    @Override
    protected AbstractSetProcessInstanceStateCmd getProcessInstanceChangeStateCmd(ProcessInstance processInstance) {
        // Each instance is activated through ActivateProcessInstanceCmd, so its open
        // manual-suspension duration rows are closed as well.
        return new ActivateProcessInstanceCmd(processInstance.getId());
    }
}
