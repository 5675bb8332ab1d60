/*
 * Engine exception tagged EXCEPTION_TYPE_MESSAGESERVICE. It is built either around a cause or from
 * a bare message, which is passed as the single argument of WFErrorCode.engineError().
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

public class WFMessageServiceException extends WFEngineException {

    private static final long serialVersionUID = 1L;

    public WFMessageServiceException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
        this.type = EXCEPTION_TYPE_MESSAGESERVICE;
    }

    public WFMessageServiceException(String message) {
        super(WFErrorCode.engineError(), new Object[] { message });
        this.type = EXCEPTION_TYPE_MESSAGESERVICE;
    }
}
