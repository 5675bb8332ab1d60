/*
 * Root workflow exception built on KDException. Callers pass either an ErrorCode with format
 * arguments or a plain message. The message forms fall back to an engine-error code built locally,
 * and the message fills its %s.
 */
package kd.bos.workflow.exception;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;

import kd.bos.exception.ErrorCode;

public class WFException extends KDException {

    private static final long serialVersionUID = 1L;

    public WFException(String message) {
        super(engineError(), message);
    }

    public WFException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }

    public WFException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }

    public WFException(String message, Throwable cause) {
        // Goes through the cause constructor so that the message becomes the single format
        // argument of the engine-error code while the cause is kept.
        this(cause, engineError(), message);
    }

    /**
     * The code of WFErrorCode.engineError(), made here so that the base exception does not need
     * WFErrorCode (which reads the engine's configuration).
     */
    private static ErrorCode engineError() {
        return new ErrorCode("bos.wf.engineError",
                ResManager.loadKDString("工作流运行错误，原因： %s", "WFErrorCode_103", "bos-wf-engine"));
    }
}
