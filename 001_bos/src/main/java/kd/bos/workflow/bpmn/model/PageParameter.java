/*
 * A page parameter as a number and a value, both kept as strings and null until set.
 */
package kd.bos.workflow.bpmn.model;

public class PageParameter extends BaseElement {

    protected String parameterValue;

    public String getParameterValue() {
        return parameterValue;
    }

    protected String parameterNumber;

    public String getParameterNumber() {
        return parameterNumber;
    }

}
