/*
 * Two Boolean settings that may be null, so a caller that unboxes them must check for null first.
 */
package kd.bos.workflow.bpmn.model;

public class ParticipantStrategy extends BaseElement {

    protected Boolean singleParticipant;

    public Boolean isSingleParticipant() {
        return singleParticipant;
    }

    protected Boolean emptyParticipant;

    public Boolean isEmptyParticipant() {
        return emptyParticipant;
    }

}
