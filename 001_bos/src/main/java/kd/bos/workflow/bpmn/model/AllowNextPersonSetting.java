/*
 * Holds the settings for choosing next-node participants: whether reassigning is allowed, the
 * scene, a value for the scene's next node and the way of assigning. All of them are read-only
 * here.
 */
package kd.bos.workflow.bpmn.model;

public class AllowNextPersonSetting extends BaseElement {

    /**
     * A boxed Boolean, so it can be null when unset.
     */
    protected Boolean reAssignPerson;

    public Boolean getReAssignPerson() {
        return reAssignPerson;
    }

    protected String allowNextPersonScene;

    public String getAllowNextPersonScene() {
        return allowNextPersonScene;
    }

    protected String sceneNextNodeAssignValue;

    public String getSceneNextNodeAssignValue() {
        return sceneNextNodeAssignValue;
    }

    protected String allowNextPersonWayAssign;

    public String getAllowNextPersonWayAssign() {
        return allowNextPersonWayAssign;
    }
}
