/*
 * Immutable pair that IdempotentHelper.findIdempotentInfoByXid reads back. A failed run's row has
 * no result set, so only the state tells a success from a failure.
 */
package kd.bos.workflow.engine.idempotent;

/**
 * The stored outcome of one idempotent execution: its state ("successed" or "failed") and the
 * serialized result of a successful one.
 */
public class IdempotentInfo {

    private final String state;
    private final String result;

    public IdempotentInfo(String state, String result) {
        this.state = state;
        this.result = result;
    }

    public String getState() {
        return state;
    }

    public String getResult() {
        return result;
    }
}
