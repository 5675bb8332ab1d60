/*
 * Argument-error exception that extends WFException directly, so it has no engine type field. Its
 * four constructors pass straight to the matching WFException ones, and the message forms use the
 * engine-error code.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

public class WFIllegalArgumentException extends WFException {

    private static final long serialVersionUID = 1L;

    public WFIllegalArgumentException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }

    public WFIllegalArgumentException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }

    public WFIllegalArgumentException(String message) {
        super(message);
    }

    public WFIllegalArgumentException(String message, Throwable cause) {
        super(message, cause);
    }
}
