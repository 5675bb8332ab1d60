/*
 * Adds nothing of its own; all behaviour comes from CommonNodeProcessor, given the shared
 * parameters.
 */
package kd.bos.workflow.engine.impl.flowchart;

/** The approval records of a joint approval node: each participant's decision is one record of the round; picked as for an ordinary node. */
public class YunzhijiaNodeProcessor extends CommonNodeProcessor {

    public YunzhijiaNodeProcessor(SharedParameters parameters) {
        super(parameters);
    }
}
