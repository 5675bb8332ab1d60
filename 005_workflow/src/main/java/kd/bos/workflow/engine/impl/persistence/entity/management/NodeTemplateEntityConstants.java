/*
 * Holds the fixed id of the preset system node group of the node template library; the class
 * cannot be instantiated.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

/**
 * Fixed values of the node template library.
 */
public class NodeTemplateEntityConstants {

    /** Id of the preset group of system nodes (the same group NodeTemplateLibraryUtil names). */
    public static final Long SYSTEMNODEID = 1392695779386227712L;

    private NodeTemplateEntityConstants() {
    }
}
