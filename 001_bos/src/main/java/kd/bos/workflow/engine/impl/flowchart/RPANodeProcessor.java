/*
 * Only forwards the shared parameters to CommonNodeProcessor and keeps its record selection
 * unchanged.
 */
package kd.bos.workflow.engine.impl.flowchart;

/** The approval records of a robot (RPA) node: the records the robot process wrote; picked as for an ordinary node. */
public class RPANodeProcessor extends CommonNodeProcessor {

    public RPANodeProcessor(SharedParameters parameters) {
        super(parameters);
    }
}
