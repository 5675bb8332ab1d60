/*
 * Immutable result of BatchSettingUtil.requireBatchSettingMutexLock: on success the user fields
 * name the caller, on failure the current holder, whose name showRequireFailedTip displays.
 */
package kd.bos.workflow.engine.management.batchsetting;

/**
 * Outcome of asking for a workflow mutex: whether it was got and, when not, who holds it.
 */
public class MutexResult {

    private final boolean success;
    private final Long userId;
    private final String userName;

    public MutexResult(boolean success, Long userId, String userName) {
        this.success = success;
        this.userId = userId;
        this.userName = userName;
    }

    public boolean isSuccess() {
        return success;
    }

    public Long getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }
}
