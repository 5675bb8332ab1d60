/*
 * Adds error code, stack message and error type to the shared job fields; error type has a getter
 * only.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;


/**
 * A job that failed for good.
 */
public interface DeadLetterJobEntity extends AbstractJobEntity {

    void setExceptionStackMessage(String exceptionStackMessage);

    String getErrorCode();

    void setErrorCode(String errorCode);

    String getExceptionStackMessage();

    String getErrorType();

}
