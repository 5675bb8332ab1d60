/*
 * Settings for when something fires: an event with its type and name, an optional condition, a
 * timing type, a duration kept as text and a calendar unit kept as an int.
 */
package kd.bos.workflow.bpmn.model;

import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityImpl;

public class TimingModel extends BaseElement {

    protected String event;

    public String getEvent() {
        return event;
    }

    protected String eventType;

    protected String eventName;

    protected ConditionalRuleEntity condition;

    public ConditionalRuleEntity getCondition() {
        return condition;
    }

    protected String type;

    public String getType() {
        return type;
    }

    /**
     * This duration is a String, unlike the int duration in TimeControl, so the code that reads it
     * decides its format.
     */
    protected String duration;

    public String getDuration() {
        return duration;
    }

    /**
     * This field is a primitive int, so it reads 0 when unset.
     */
    protected int calendarUnit;

    public int getCalendarUnit() {
        return calendarUnit;
    }

}
