package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

public class WFBizOperationException extends WFEngineException {

    private static final long serialVersionUID = 1L;

    public WFBizOperationException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
        this.type = EXCEPTION_TYPE_BUSINESS;
    }

    public WFBizOperationException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
        this.type = EXCEPTION_TYPE_BUSINESS;
    }
}
