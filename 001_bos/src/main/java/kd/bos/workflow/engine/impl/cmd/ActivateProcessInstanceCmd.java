package kd.bos.workflow.engine.impl.cmd;

import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.management.SuspensionState;

/**
 * Activates a suspended process instance.
 */
public class ActivateProcessInstanceCmd extends AbstractSetProcessInstanceStateCmd {

    public ActivateProcessInstanceCmd(Long processInstanceId) {
        super(processInstanceId);
    }

    @Override
    protected SuspensionState getNewState() {
        return ManagementConstants.ACTIVE;
    }
}
