/*
 * Immutable pair of an entity number and an operation number, set once by the constructor and only
 * read back through the getters.
 */
package kd.bos.workflow.engine.impl.bpmn.deployer;

/**
 * An operation of a bill that a deployed process listens to: the bill's entity number (empty for
 * the process's own entity) and the operation's number.
 */
public class ProcessOperation {

    private final String entityNumber;
    private final String op;

    public ProcessOperation(String entityNumber, String op) {
        this.entityNumber = entityNumber;
        this.op = op;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getOp() {
        return op;
    }
}
