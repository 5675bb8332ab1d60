/*
 * Persists and removes engine jobs. Saving wraps the job in a SaveEntityCmd, which joins the
 * command context already active on the thread if there is one. Deletion picks an entity manager
 * by the job's runtime type.
 */
package kd.bos.workflow.engine.runtime;

import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.entity.SaveEntityCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

public class ExecuteJobManager {

    protected static Log logger = LogFactory.getLog(ExecuteJobManager.class);

    protected ProcessEngineConfigurationImpl processEngineConfiguration;

    public ExecuteJobManager(ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.processEngineConfiguration = processEngineConfiguration;
    }

    /**
     * If a command context is active, the command runs directly inside it. Otherwise the
     * configuration's command executor is asked to run it.
     */
    public void saveOrUpdate(ExecuteJob job) {
        if (Context.getCommandContext() != null) {
            new SaveEntityCmd<>(job).execute(Context.getCommandContext());
        } else {
            processEngineConfiguration.getCommandExecutor().execute(new SaveEntityCmd<>(job));
        }
    }

    public void delete(ExecuteJob job) {
        // EvtJobEntity is tested before JobEntity, so an object that is both goes to the event-job
        // manager. A null job or any other type is only logged at info level, and nothing is
        // deleted.
        if (job instanceof EvtJobEntity) {
            processEngineConfiguration.getEvtJobEntityManager().delete((EvtJobEntity)job);
        } else if (job instanceof JobEntity) {
            processEngineConfiguration.getJobEntityManager().delete((JobEntity)job);
        } else {
            logger.info(String.format("delete job[%s] error ! ", job == null ? null : String.format("%s-%s", job.getId(), job.getClass())));
        }
    }
}
