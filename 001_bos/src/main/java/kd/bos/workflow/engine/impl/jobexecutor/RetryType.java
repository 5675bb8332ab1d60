package kd.bos.workflow.engine.impl.jobexecutor;

/** What happens to a job that failed with a given error: it is retried. */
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
