package kd.bos.workflow.engine.impl.cmd;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.management.SuspensionState;

/**
 * Suspends a process instance (for a reason of a type, when given).
 */
public class SuspendProcessInstanceCmd extends AbstractSetProcessInstanceStateCmd {
    private static final Log logger = LogFactory.getLog(SuspendProcessInstanceCmd.class);

    private final ILocaleString suspendReason;
    private final String suspendType;

    public SuspendProcessInstanceCmd(Long processInstanceId) {
        this(processInstanceId, null, null);
    }

    public SuspendProcessInstanceCmd(Long processInstanceId, ILocaleString suspendReason, String suspendType) {
        super(processInstanceId);
        this.suspendReason = suspendReason;
        this.suspendType = suspendType;
    }

    @Override
    protected SuspensionState getNewState() {
        return ManagementConstants.SUSPENDED;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        logger.info(String.format("suspend process instance %s, type %s, reason %s", processInstanceId, suspendType,
                suspendReason == null ? null : suspendReason.getLocaleValue()));
        return super.execute(commandContext);
    }
}
