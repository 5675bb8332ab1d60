/*
 * Holds engine-wide constants; the private constructor keeps the class from being instantiated.
 */
package kd.bos.workflow.engine;

/**
 * Constants of the engine: ADMIN is the id of the system administrator, in whose name the engine
 * acts where no user asked for the work (automatic coordination, suspends).
 */
public class WfConstanst {

    public static final Long ADMIN = 1L;

    private WfConstanst() {
    }
}
