/*
 * One operation of a compensation task, carrying only an error code.
 */
package kd.bos.workflow.bpmn.model;

public class CompensateOperation extends BaseElement {

    protected String errorCode;

    public String getErrorCode() {
        return errorCode;
    }

}
