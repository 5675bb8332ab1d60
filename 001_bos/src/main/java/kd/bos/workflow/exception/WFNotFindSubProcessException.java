/*
 * Engine exception tagged EXCEPTION_TYPE_NOTFINDSUBPROCESS, a different type from
 * WFSubProcessException's EXCEPTION_TYPE_SUBPROCESS, so handlers can tell the two apart by type.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

public class WFNotFindSubProcessException extends WFEngineException {

    private static final long serialVersionUID = 1L;

    public WFNotFindSubProcessException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
        this.type = EXCEPTION_TYPE_NOTFINDSUBPROCESS;
    }

    public WFNotFindSubProcessException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
        this.type = EXCEPTION_TYPE_NOTFINDSUBPROCESS;
    }
}
