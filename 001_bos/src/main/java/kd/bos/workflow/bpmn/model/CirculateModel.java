/*
 * Pairs the circulateWhenMatch flag with one Circulate, which stays null until set.
 */
package kd.bos.workflow.bpmn.model;

public class CirculateModel extends BaseElement {

    protected boolean circulateWhenMatch;

    public boolean isCirculateWhenMatch() {
        return circulateWhenMatch;
    }

    protected Circulate circulate;

    public Circulate getCirculate() {
        return circulate;
    }

}
