package kd.bos.workflow.engine.impl.persistence.entity.management;

/**
 * Names of the designer's node tool box (wf_nodetoolbox): one shared row holds the node templates
 * shown in the designer.
 */
public class NodeToolBoxEntityConstants {

    /** Id of the shared tool box row. */
    public static final Long DEFAULTID = 1L;

    private NodeToolBoxEntityConstants() {
    }
}
