/*
 * Identifies one operation by its number, for the list in WaitActions.
 */
package kd.bos.workflow.bpmn.model;

public class WaitCloseOperation extends BaseElement {

    protected String number;

    public String getNumber() {
        return number;
    }

}
