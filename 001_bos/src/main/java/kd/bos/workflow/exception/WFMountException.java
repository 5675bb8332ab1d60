/*
 * Engine exception tagged EXCEPTION_TYPE_MOUNT. Both constructors, with or without a cause, set
 * the type after the superclass call.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

public class WFMountException extends WFEngineException {

    private static final long serialVersionUID = 1L;

    public WFMountException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
        this.type = EXCEPTION_TYPE_MOUNT;
    }

    public WFMountException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
        this.type = EXCEPTION_TYPE_MOUNT;
    }
}
