/*
 * Extends UserTask with a close config, the source entity number and a call activity. It derives
 * the close event's parameters from the close config.
 */
package kd.bos.workflow.bpmn.model;

import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public class BillTask extends UserTask {

    protected BillCloseConfig billCloseConfig;

    public BillCloseConfig getBillCloseConfig() {
        return billCloseConfig;
    }

    /** The entity of the source bill the bill node is made from. */
    protected String sourceEntityNumber;

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    protected CallActivity callActivity;

    public CallActivity getCallActivity() {
        return callActivity;
    }

    /** The parameters of the event that closes the bill's wait. */
    public ObjectNode getEventParamsJson(ExecutionEntity execution) {
        // Each step gives null when its link (the config, the wait actions or the close event) is
        // missing, so no step dereferences a null. When any link is absent,
        // EventSupportTask.toEventParamsJson receives null.
        WaitActions waitActions = billCloseConfig == null ? null : billCloseConfig.getWaitActions();
        WaitCloseEvent closeEvent = waitActions == null ? null : waitActions.getCloseEvent();
        return EventSupportTask.toEventParamsJson(closeEvent == null ? null : closeEvent.getEventParams());
    }
}
