/*
 * Engine exception that leaves type unassigned. Its two constructors forward the error code,
 * arguments and optional cause directly to WFEngineException.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

public class WfJobException extends WFEngineException {

    private static final long serialVersionUID = 1L;

    public WfJobException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }

    public WfJobException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }
}
