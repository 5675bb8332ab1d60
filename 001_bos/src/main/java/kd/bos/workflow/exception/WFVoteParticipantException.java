/*
 * Engine exception given EXCEPTION_TYPE_BUSINESS, the same type as WFBizException. It can be
 * constructed only with a cause.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

public class WFVoteParticipantException extends WFEngineException {

    private static final long serialVersionUID = 1L;

    public WFVoteParticipantException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
        this.type = EXCEPTION_TYPE_BUSINESS;
    }
}
