/*
 * Engine exception tagged EXCEPTION_TYPE_CIRCULATEPARSER. Its only constructor takes a cause along
 * with the error code and arguments.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

public class WFCirculateParserException extends WFEngineException {

    private static final long serialVersionUID = 1L;

    public WFCirculateParserException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
        this.type = EXCEPTION_TYPE_CIRCULATEPARSER;
    }
}
