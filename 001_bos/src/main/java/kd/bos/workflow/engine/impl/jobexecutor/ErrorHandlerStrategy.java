package kd.bos.workflow.engine.impl.jobexecutor;

/**
 * How a failed job is handled for one error code (configured as a JSON list): the retry type, how
 * many times it is retried and how many seconds apart (-1: the job's own setting).
 */
public class ErrorHandlerStrategy {

    private String errorCode;
    private String retryType;
    private int retryTimes;
    private int retryInterval;

    public ErrorHandlerStrategy() {
    }

    public ErrorHandlerStrategy(String errorCode, String retryType, int retryTimes, int retryInterval) {
        this.errorCode = errorCode;
        this.retryType = retryType;
        this.retryTimes = retryTimes;
        this.retryInterval = retryInterval;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getRetryType() {
        return retryType;
    }

    public void setRetryType(String retryType) {
        this.retryType = retryType;
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    public void setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
    }

    public int getRetryInterval() {
        return retryInterval;
    }

    public void setRetryInterval(int retryInterval) {
        this.retryInterval = retryInterval;
    }
}
