/*
 * Each constant carries a string code read through getCode; RETRY's code is "retry".
 */
package kd.bos.workflow.engine.impl.jobexecutor;

/**
 * What is done with a job that failed: by default it is tried again.
 */
public enum RetryType {
    RETRY("retry");

    private final String code;

    RetryType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
