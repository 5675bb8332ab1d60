/*
 * Engine exception tagged EXCEPTION_TYPE_CONFIGURATION. Its single constructor takes a cause
 * together with the error code and arguments.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

public class WFConfigurationException extends WFEngineException {

    private static final long serialVersionUID = 1L;

    public WFConfigurationException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
        this.type = EXCEPTION_TYPE_CONFIGURATION;
    }
}
