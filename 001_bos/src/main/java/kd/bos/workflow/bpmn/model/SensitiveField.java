/*
 * Holds a node's sensitive field setting as one raw data string.
 */
package kd.bos.workflow.bpmn.model;

public class SensitiveField extends BaseElement {

    protected String sensitiveFieldData;

    public String getSensitiveFieldData() {
        return sensitiveFieldData;
    }

}
