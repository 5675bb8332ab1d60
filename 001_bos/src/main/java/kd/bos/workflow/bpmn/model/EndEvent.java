/*
 * End event whose clone is a new EndEvent filled through setValues.
 */
package kd.bos.workflow.bpmn.model;

import java.util.List;

public class EndEvent extends Event {

    @Override
    public EndEvent clone() {
        EndEvent clone = new EndEvent();
        clone.setValues(this);
        return clone;
    }

}
