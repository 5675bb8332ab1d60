/*
 * One compensation back setting: whether to retry, the node to go back to, and an error code.
 */
package kd.bos.workflow.bpmn.model;

public class CompensateBackSet extends BaseElement {

    protected boolean retry;

    public boolean isRetry() {
        return retry;
    }

    protected String backNode;

    public String getBackNode() {
        return backNode;
    }

    protected String errorCode;

    public String getErrorCode() {
        return errorCode;
    }

}
