/*
 * Workflow plugin whose forward and withdraw hooks only write one info log line each. Both read
 * the same three values from the execution: entity number, business key and the id of the current
 * flow element.
 */
package kd.bos.workflow.design.demo;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

/**
 * The class service of the free-flow page's automatic node (FreeFlowPlugin): it logs the bill and
 * the node it runs for, and changes nothing.
 */
public class FreeFlowExtItf implements IWorkflowPlugin {

    /**
     * The logger is named after the runtime class, so a subclass logs under its own name.
     */
    private Log log = LogFactory.getLog(this.getClass());

    @Override
    public void forward(AgentExecution execution) {
        log.info(String.format("FreeFlowExtItf forward: bill [%s %s], node [%s]", execution.getEntityNumber(),
                execution.getBusinessKey(), execution.getCurrentFlowElement().getId()));
    }

    @Override
    public void withdraw(AgentExecution execution) {
        log.info(String.format("FreeFlowExtItf withdraw: bill [%s %s], node [%s]", execution.getEntityNumber(),
                execution.getBusinessKey(), execution.getCurrentFlowElement().getId()));
    }
}
