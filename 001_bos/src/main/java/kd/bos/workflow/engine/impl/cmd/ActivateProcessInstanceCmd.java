/*
 * Applies the active state through the base command and afterwards closes this instance's open
 * manual-suspension duration rows with a direct SQL update.
 */
package kd.bos.workflow.engine.impl.cmd;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.management.SuspensionState;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DurationDetailEntityManagerImpl;

/**
 * Activates a suspended process instance, its manual suspensions (SuspendProcessInstanceCmd) ending now.
 */
public class ActivateProcessInstanceCmd extends AbstractSetProcessInstanceStateCmd {

    public ActivateProcessInstanceCmd(Long processInstanceId) {
        super(processInstanceId);
    }

    @Override
    protected SuspensionState getNewState() {
        return ManagementConstants.ACTIVE;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        super.execute(commandContext);
        // Runs only after super.execute returns, so a null or unknown id has already thrown; it
        // also runs when the instance was already active. The fundosuspendtime is null condition
        // leaves rows closed earlier untouched. The engine clock is the same time source the
        // suspension used for starttime.
        DB.execute(DBRoute.workflow, "update t_wf_durationdetail set fundosuspendtime = ? where fprocessinstanceid = ? and ftype = ? and fundosuspendtime is null",
                new Object[] {commandContext.getProcessEngineConfiguration().getClock().getCurrentTime(), processInstanceId, DurationDetailEntityManagerImpl.MANUALSUSPEND});
        return null;
    }
}
