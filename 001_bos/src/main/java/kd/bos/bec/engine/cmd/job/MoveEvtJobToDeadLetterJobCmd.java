/*
 * Moves a failed event job to the dead-letter store. execute has the event job manager build a
 * dead-letter entry from the job and its throwable, then deletes the original job and returns the
 * entry.
 */
package kd.bos.bec.engine.cmd.job;

import java.io.Serializable;

import kd.bos.bec.engine.persistence.job.EvtDeadLetterJobEntity;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 事件作业移动到死信作业表
 */
public class MoveEvtJobToDeadLetterJobCmd implements Command<EvtDeadLetterJobEntity>, Serializable {

    private static final long serialVersionUID = 1L;
	protected static Log log = LogFactory.getLog(MoveEvtJobToDeadLetterJobCmd.class);
	protected Throwable e;
	protected EvtJobEntity job;
	
    public MoveEvtJobToDeadLetterJobCmd(EvtJobEntity job, Throwable e) {
    	this.e = e;
    	this.job = job;
    }
    
    public EvtDeadLetterJobEntity execute(CommandContext commandContext) {
    	// The entry is built before the delete, while the job still exists in the job store.
    	EvtDeadLetterJobEntity evtJob = commandContext.getEvtJobManager().moveEvtJobToDeadLetterJob(job, e);
    	commandContext.getEvtJobEntityManager().delete(job);
    	return evtJob;
    }
}
