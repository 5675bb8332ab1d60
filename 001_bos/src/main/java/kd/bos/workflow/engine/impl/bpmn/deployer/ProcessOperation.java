package kd.bos.workflow.engine.impl.bpmn.deployer;

/**
 * An operation of a bill that starts or drives a process: the operation number and the entity it
 * belongs to (empty for the process's own entity).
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
