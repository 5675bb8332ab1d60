/*
 * Read-only view of the running process handed to workflow plugins. It offers only getters and
 * variable lookups, so plugins cannot change the process through this interface. Variables can be
 * read by exact name or ignoring case.
 */
package kd.bos.workflow.api;

import java.util.Map;

import kd.bos.workflow.api.constants.WFTaskResultEnum;

/**
 * The running process as plugins (participant, condition and operation plugins) see it: where it
 * stands, its business object, its variables and the task being handled.
 */
public interface AgentExecution {
    Long getId();

    Long getProcessInstanceId();

    Long getProcessDefinitionId();

    String getBusinessKey();

    String getEntityNumber();

    String getEventName();

    WorkflowElement getCurrentFlowElement();

    AgentTask getCurrentTask();

    Long getCurrentTaskId();

    /** The result of the task being handled (decision number, name, type, opinion). */
    Object getCurrentTaskResult(WFTaskResultEnum resultKey);

    /** The parameters the process designer set for the plugin being called. */
    Map<String, Object> getCurrentWFPluginParams();

    Object getVariable(String variableName);

    Object getVariableIgnoreCase(String variableName);

    boolean hasVariableIgnoreCase(String variableName);
}
