/*
 * Maps the stored state text of a job to a constant and back. of scans all six constants in
 * declaration order.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

/**
 * States of a job record; the number is the value kept in the state field.
 */
public enum JobStateEnum {

    CREATED("created", "created"),
    /**
     * The constant is PREEXECUTING, but its stored number is "received", so code that matches on
     * the text must use "received".
     */
    PREEXECUTING("received", "received"),
    EXECUTING("executing", "executing"),
    COMPLETED("completed", "completed"),
    ERRORED("errored", "errored"),
    UNKNOWN("unknown", "unknown");

    private final String number;
    private final String name;

    JobStateEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /**
     * The state with this number (case ignored), or null when there is none.
     */
    public static JobStateEnum of(String number) {
        for (JobStateEnum state : values()) {
            // equalsIgnoreCase is false for a null argument, so of(null) falls through to null;
            // "EXECUTING" matches EXECUTING.
            if (state.number.equalsIgnoreCase(number)) {
                return state;
            }
        }
        return null;
    }
}
