/*
 * A success flag and a message, set once in the constructor; no setters exist, so the result is
 * only read after it is built.
 */
package kd.bos.workflow.engine.impl.cmd.job;

/**
 * The outcome of a batch run (such as running test cases): whether all went well and what to tell
 * the user.
 */
public class HandleResult {

    private boolean success;
    private String message;

    public HandleResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
