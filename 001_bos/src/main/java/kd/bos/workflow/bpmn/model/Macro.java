/*
 * A named macro with a data type; both are strings that start null.
 */
package kd.bos.workflow.bpmn.model;

public class Macro extends BaseElement {

    protected String dataType;

    public String getDataType() {
        return dataType;
    }

    protected String name;

    public String getName() {
        return name;
    }

}
