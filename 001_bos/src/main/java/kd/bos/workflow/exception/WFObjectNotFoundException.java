/*
 * WFException for an object that was not found, optionally recording the object's Class. The
 * message constructors keep their own copy of the text, and getMessage prefers that copy.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

public class WFObjectNotFoundException extends WFException {

    private static final long serialVersionUID = 1L;

    public WFObjectNotFoundException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }

    public WFObjectNotFoundException(String message) {
        super(WFErrorCode.engineError(), message);
        // Kept so that getMessage returns the bare message rather than what the superclass builds
        // from the error code.
        this.message = message;
    }

    private Class<?> objectClass;

    public WFObjectNotFoundException(String message, Class<?> objectClass) {
        this(message);
        this.objectClass = objectClass;
    }

    public Class<?> getObjectClass() {
        return objectClass;
    }

    private String message;

    /**
     * Falls back to the superclass message for the cause constructor, which leaves message null.
     */
    public String getMessage() {
        return message != null ? message : super.getMessage();
    }
}
