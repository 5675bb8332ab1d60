package kd.bos.workflow.engine.impl.asyncexecutor;

import java.io.Serializable;

/**
 * How a job runs against other jobs of the same business: the business lock key they share, and
 * what a job does when another one holds the lock (wait for it, or give up and be discarded).
 */
public class RepeatJobModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /** What a job does when its business lock is held by another job. */
    public enum JobLockedStrategy {
        WAIT,
        DISCARD
    }

    private String lockKey;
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
}
