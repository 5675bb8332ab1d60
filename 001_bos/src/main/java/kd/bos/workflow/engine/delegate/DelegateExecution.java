/*
 * Read access to an execution's ids, bill data, current node, task and start user. Setters cover
 * its active flag and the current event name, listener, and plugin with its parameters. Variables
 * come through the inherited VariableScope.
 */
package kd.bos.workflow.engine.delegate;

import java.util.Map;

import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.bpmn.model.ActivitiListener;
import kd.bos.workflow.bpmn.model.FlowElement;

/**
 * The execution as behaviours, listeners and plugins see it: where a process instance (or one of
 * its branches) stands, with its variables.
 */
public interface DelegateExecution extends VariableScope, AgentExecution {

    Long getId();

    Long getProcessInstanceId();

    Long getProcessDefinitionId();

    String getBusinessKey();

    String getEntityNumber();

    String getActivityId();

    String getCurrentActivityId();

    FlowElement getCurrentFlowElement();

    Long getCurrentActInstId();

    Long getCurrentTaskId();

    Long getStartUserId();

    String getBillNo();

    /**
     * Returns the enclosing execution. The non-local variable forms of VariableScope look upward
     * through this chain.
     */
    DelegateExecution getParent();

    boolean isSuspended();

    DelegateTask getCurrentTask();

    boolean isMultiInstanceRoot();

    void setActive(boolean isActive);

    void setEventName(String eventName);

    void setCurrentActivitiListener(ActivitiListener currentListener);

    void setCurrentWFPlugin(String currentWFPlugin);

    void setCurrentWFPluginParams(Map<String, Object> currentWFPluginParams);
}
