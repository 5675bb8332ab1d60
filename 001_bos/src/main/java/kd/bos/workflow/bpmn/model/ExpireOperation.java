/*
 * An operation number paired with its configuration string, both held as plain text.
 */
package kd.bos.workflow.bpmn.model;

public class ExpireOperation extends BaseElement {

    protected String operationNumber;

    public String getOperationNumber() {
        return operationNumber;
    }

    protected String config;

    public String getConfig() {
        return config;
    }

}
