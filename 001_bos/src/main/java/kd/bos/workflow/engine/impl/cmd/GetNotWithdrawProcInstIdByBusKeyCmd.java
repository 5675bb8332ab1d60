/*
 * Returns whatever ExecutionEntityManager.inProcess gives for the business key, with no further
 * lookup or filtering; GetProcInstIdByBusinessKeyCMD calls the same method before falling back to
 * history.
 */
package kd.bos.workflow.engine.impl.cmd;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * The running process instance of the business object, the one a withdraw can still reach (null
 * when none runs).
 */
public class GetNotWithdrawProcInstIdByBusKeyCmd implements Command<Long> {

    private final String businessKey;

    public GetNotWithdrawProcInstIdByBusKeyCmd(String businessKey) {
        this.businessKey = businessKey;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        return commandContext.getExecutionEntityManager().inProcess(businessKey);
    }
}
