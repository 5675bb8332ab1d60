/*
 * Task whose list of CompensateOperation entries starts null.
 */
package kd.bos.workflow.bpmn.model;

import java.util.List;

public class CompensateTask extends Task {

    protected List<CompensateOperation> operations;

    public List<CompensateOperation> getOperations() {
        return operations;
    }

}
