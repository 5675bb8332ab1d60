/*
 * Engine exception tagged EXCEPTION_TYPE_CONDITIONPARSE. It is built from an error code with
 * message arguments, with or without a wrapped cause, and both paths set the type.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

public class WFConditionParseException extends WFEngineException {

    private static final long serialVersionUID = 1L;

    public WFConditionParseException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
        this.type = EXCEPTION_TYPE_CONDITIONPARSE;
    }

    public WFConditionParseException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
        this.type = EXCEPTION_TYPE_CONDITIONPARSE;
    }
}
