package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class WFException extends KDException {

    private static final long serialVersionUID = 1L;

    public WFException(String message) {
        this((Throwable) null, WFErrorCode.engineError(), message);
    }

    public WFException(String message, Throwable cause) {
        this(cause, WFErrorCode.engineError(), message);
    }

    public WFException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }

    public WFException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }
}
