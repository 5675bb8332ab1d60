/*
 * Holds the fixed id of the one shared toolbox row; the class cannot be instantiated.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

/**
 * The designer's node toolbox (wf_nodetoolbox) is one row shared by every model; this is its id.
 */
public class NodeToolBoxEntityConstants {

    public static final Long DEFAULTID = 1L;

    private NodeToolBoxEntityConstants() {
    }
}
