/*
 * Number and value of a node's custom parameter. FlowElement.getCustomPropValue returns the value
 * of the first parameter whose number matches.
 */
package kd.bos.workflow.bpmn.model;

public class CustomParam extends BaseElement {

    protected String number;

    public String getNumber() {
        return number;
    }

    protected String value;

    public String getValue() {
        return value;
    }

    @Override
    public CustomParam clone() {
        CustomParam clone = new CustomParam();
        clone.setValues(this);
        return clone;
    }

}
