package kd.bos.workflow.exception;

public class WFIllegalArgumentException extends WFException {

    private static final long serialVersionUID = 1L;

    public WFIllegalArgumentException(String message) {
        super(message);
    }

    public WFIllegalArgumentException(String message, Throwable cause) {
        super(message, cause);
    }
}
