/*
 * Unchecked exception carrying an error number next to its message, so process code can throw it
 * without declaring it.
 */
package kd.bos.workflow.engine.delegate;

/**
 * A business error raised inside a process, identified by its error number, which a boundary error
 * event of the node can catch.
 */
public class BpmnError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Final and set only in the constructor; a null number is not rejected.
     */
    private final String errorNumber;

    public BpmnError(String errorNumber, String message) {
        super(message);
        this.errorNumber = errorNumber;
    }

    public String getErrorNumber() {
        return errorNumber;
    }
}
