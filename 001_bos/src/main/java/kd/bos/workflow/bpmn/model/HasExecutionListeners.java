/*
 * Gives access to execution listeners; FlowElement and Process implement it.
 */
package kd.bos.workflow.bpmn.model;

import java.util.List;

public interface HasExecutionListeners {






    List<ActivitiListener> getExecutionListeners();
}
