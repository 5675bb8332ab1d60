/*
 * Only passes the shared parameters to CommonNodeProcessor and overrides no behaviour of its own.
 */
package kd.bos.workflow.engine.impl.flowchart;

/** The approval records of a shared-service approval node; picked as for an ordinary node. */
public class SSCApproveNodeProcessor extends CommonNodeProcessor {

    public SSCApproveNodeProcessor(SharedParameters parameters) {
        super(parameters);
    }
}
