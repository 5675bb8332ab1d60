package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

/**
 * Engine exception tagged with the configuration type: a setting the process needs is missing or
 * wrong.
 */
public class WFConfigurationException extends WFEngineException {

    private static final long serialVersionUID = 1L;

    public WFConfigurationException(Throwable th, ErrorCode errorCode, Object... objects) {
        super(th, errorCode, objects);
        this.type = EXCEPTION_TYPE_CONFIGURATION;
    }
}
