package kd.bos.workflow.engine.impl.bpmn.deployer;

/**
 * An operation of a bill that starts a deployed process; the bill is the process's own one when
 * no entity number is given.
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
