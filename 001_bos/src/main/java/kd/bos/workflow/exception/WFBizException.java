/*
 * Engine exception tagged EXCEPTION_TYPE_BUSINESS. WFBizOperationException and
 * WFVoteParticipantException use the same type, so type alone cannot tell these three apart.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

public class WFBizException extends WFEngineException {

    private static final long serialVersionUID = 1L;

    public WFBizException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
        this.type = EXCEPTION_TYPE_BUSINESS;
    }

    public WFBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
        this.type = EXCEPTION_TYPE_BUSINESS;
    }
}
