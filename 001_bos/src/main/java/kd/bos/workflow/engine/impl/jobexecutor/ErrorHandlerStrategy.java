/*
 * Plain bean with a no-argument constructor and setters, plus a four-argument constructor for
 * building one in code.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

/**
 * How a failed job is handled for one error code: the retry type (a RetryType code), how many
 * times it is tried and the wait between tries (-1 for the engine's defaults). The configured
 * strategies are read from a JSON list, hence the bean form.
 */
public class ErrorHandlerStrategy {

    private String errorCode;
    private String retryType;
    /**
     * retries and retryInterval are ints, so a strategy read from JSON without them holds 0 rather
     * than null.
     */
    private int retries;
    private int retryInterval;

    public ErrorHandlerStrategy() {
    }

    public ErrorHandlerStrategy(String errorCode, String retryType, int retries, int retryInterval) {
        this.errorCode = errorCode;
        this.retryType = retryType;
        this.retries = retries;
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

    public int getRetries() {
        return retries;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public int getRetryInterval() {
        return retryInterval;
    }

    public void setRetryInterval(int retryInterval) {
        this.retryInterval = retryInterval;
    }

    /**
     * Not taken by the four-argument constructor, so a strategy built that way holds 0 here until
     * setRetryTimes is called.
     */
    private int retryTimes;

    public int getRetryTimes() {
        return retryTimes;
    }

    public void setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
    }

}
