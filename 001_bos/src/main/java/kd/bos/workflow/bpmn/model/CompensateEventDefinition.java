/*
 * Compensation event definition. Holding one makes a boundary event count as compensation in
 * Process.getCompensateNodeAttachedNodes.
 */
package kd.bos.workflow.bpmn.model;

import java.util.List;

public class CompensateEventDefinition extends EventDefinition {

    protected List<CompensateBackSet> backSet;

    public List<CompensateBackSet> getBackSet() {
        return backSet;
    }

}
