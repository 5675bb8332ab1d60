/*
 * A named variable with a default value, both held as text.
 */
package kd.bos.workflow.bpmn.model;

public class Variable extends BaseElement {

    protected String name;

    public String getName() {
        return name;
    }

    protected String defaultValue;

    public String getDefaultValue() {
        return defaultValue;
    }

}
