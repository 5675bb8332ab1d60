/*
 * Engine exception tagged EXCEPTION_TYPE_JOINTAUDITRESULT. It can be raised from an error code,
 * from a cause, or from a bare message, and every constructor sets the type.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

public class WFJointAuditResultException extends WFEngineException {

    private static final long serialVersionUID = 1L;

    public WFJointAuditResultException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
        this.type = EXCEPTION_TYPE_JOINTAUDITRESULT;
    }

    public WFJointAuditResultException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
        this.type = EXCEPTION_TYPE_JOINTAUDITRESULT;
    }

    public WFJointAuditResultException(String message) {
        // The bare message becomes the only format argument of WFErrorCode.engineError(), so its
        // text appears inside that code's message.
        super(WFErrorCode.engineError(), new Object[] { message });
        this.type = EXCEPTION_TYPE_JOINTAUDITRESULT;
    }
}
