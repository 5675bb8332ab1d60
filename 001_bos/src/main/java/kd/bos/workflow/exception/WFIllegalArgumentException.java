package kd.bos.workflow.exception;

/**
 * An argument the engine cannot work with.
 */
public class WFIllegalArgumentException extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;

    public WFIllegalArgumentException(String message) {
        super(message);
    }

    public WFIllegalArgumentException(String message, Throwable cause) {
        super(message, cause);
    }
}
