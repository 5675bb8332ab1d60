/*
 * An extended button: the operation it runs, given by number, plus the button's name and number,
 * display type and image URL. All of these are strings that start null.
 */
package kd.bos.workflow.bpmn.model;

public class ExtendBtn extends BaseElement {

    protected String operationNumber;

    public String getOperationNumber() {
        return operationNumber;
    }

    protected String operationName;

    protected String btnName;

    public String getBtnName() {
        return btnName;
    }

    protected String btnNumber;

    public String getBtnNumber() {
        return btnNumber;
    }

    protected String displayType;

    public String getDisplayType() {
        return displayType;
    }

    protected String btnImgUrl;

    public String getBtnImgUrl() {
        return btnImgUrl;
    }

}
