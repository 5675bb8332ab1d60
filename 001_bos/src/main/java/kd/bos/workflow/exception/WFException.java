package kd.bos.workflow.exception;

import kd.bos.exception.KDException;

import kd.bos.exception.ErrorCode;

public class WFException extends KDException {

    private static final long serialVersionUID = 1L;

    public WFException(String message) {
        super(WFErrorCode.engineError(), message);
    }

    public WFException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }

    public WFException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }

    public WFException(String message, Throwable cause) {
        this(cause, WFErrorCode.engineError(), message);
    }

}
