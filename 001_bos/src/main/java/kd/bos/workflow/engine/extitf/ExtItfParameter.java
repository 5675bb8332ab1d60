/*
 * Plain holder for the event name and entity number passed to an external interface, with no
 * checks on either value.
 */
package kd.bos.workflow.engine.extitf;

public class ExtItfParameter {

    private String event;

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    private String entityNumber;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }
}
