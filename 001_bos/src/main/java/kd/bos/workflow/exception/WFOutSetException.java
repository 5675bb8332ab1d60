/*
 * Engine exception tagged EXCEPTION_TYPE_OUTSET. Both constructors, with or without a cause,
 * assign the type after the superclass call.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

public class WFOutSetException extends WFEngineException {

    private static final long serialVersionUID = 1L;

    public WFOutSetException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
        this.type = EXCEPTION_TYPE_OUTSET;
    }

    public WFOutSetException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
        this.type = EXCEPTION_TYPE_OUTSET;
    }
}
