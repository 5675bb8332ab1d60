/*
 * Engine exception that assigns no type. Its two constructors forward the error code, arguments
 * and optional cause directly to the superclass.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

public class WFTaskException extends WFEngineException {

    private static final long serialVersionUID = 1L;

    public WFTaskException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }

    public WFTaskException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }
}
