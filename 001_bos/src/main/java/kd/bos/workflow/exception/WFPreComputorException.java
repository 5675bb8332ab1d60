/*
 * Engine exception that sets no type of its own. Both constructors pass the error code, arguments
 * and optional cause straight to WFEngineException.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

public class WFPreComputorException extends WFEngineException {

    private static final long serialVersionUID = 1L;

    public WFPreComputorException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }

    public WFPreComputorException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }
}
