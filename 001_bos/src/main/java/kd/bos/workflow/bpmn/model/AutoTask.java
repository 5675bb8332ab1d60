/*
 * Extends Task with an entity id, the node's external service interfaces and a selected executor.
 */
package kd.bos.workflow.bpmn.model;

import java.util.List;

public class AutoTask extends Task {

    protected String entityId;

    /** The node's external services, each the JSON of one external interface. */
    protected List<String> extItf;

    /** The executor its panel picks, the JSON text of the selection. */
    protected String serviceExecutor;

    public String getEntityId() {
        return entityId;
    }

    public List<String> getExtItf() {
        return extItf;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    /**
     * Stores the caller's list as given, so later changes to it show here. serviceExecutor has no
     * accessor in this class.
     */
    public void setExtItf(List<String> extItf) {
        this.extItf = extItf;
    }

}
