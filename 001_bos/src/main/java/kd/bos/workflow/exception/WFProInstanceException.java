/*
 * Engine exception with no type assignment. It forwards an error code and arguments, optionally
 * with a cause, unchanged to WFEngineException.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

public class WFProInstanceException extends WFEngineException {

    private static final long serialVersionUID = 1L;

    public WFProInstanceException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }

    public WFProInstanceException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }
}
