/*
 * Holds a job's lock key and its locked-job strategy as plain get and set properties with no
 * checks, so a null key or strategy is stored as given.
 */
package kd.bos.workflow.engine.impl.asyncexecutor;
import java.io.Serializable;

/**
 * The repeat settings of a job: the business lock key that jobs of the same business share, and
 * what a job does when another one holds that lock (wait for it, or give up and count as done).
 */
public class RepeatJobModel {

    public enum JobLockedStrategy {
        WAIT, DISCARD
    }

    private String lockKey;
    /**
     * Defaults to WAIT, so a model whose strategy is never set waits for the lock.
     */
    private JobLockedStrategy repeatJobStrategy = JobLockedStrategy.WAIT;

    public String getLockKey() {
        return lockKey;
    }

    public void setLockKey(String lockKey) {
        this.lockKey = lockKey;
    }

    public JobLockedStrategy getRepeatJobStrategy() {
        return repeatJobStrategy;
    }

    public void setRepeatJobStrategy(JobLockedStrategy repeatJobStrategy) {
        this.repeatJobStrategy = repeatJobStrategy;
    }

    private static final long serialVersionUID = 1L;

}
