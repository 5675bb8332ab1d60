/*
 * Workflow engine exception for addressing failures. Unlike most of its siblings, it never assigns
 * type, so it keeps whatever value WFEngineException gives.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

public class AddressingProcessException extends WFEngineException {

    private static final long serialVersionUID = 1L;

    public AddressingProcessException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }

    public AddressingProcessException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }
}
