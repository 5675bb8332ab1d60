/*
 * Plain mutable bean that pairs one button's display settings (name, number, image url, display
 * type) with the name and number of the operation it runs. No field is checked or defaulted: each
 * getter returns what its setter last stored, or null before that. FreeFlowBtnModel keeps a list
 * of these beans.
 */
package kd.bos.workflow.design.demo;

/**
 * An extra button a free flow node shows on its approval page, and the bill operation it runs.
 */
public class FreeFlowBtnButtonInfo {

    private String btnName;
    private String btnNumber;
    private String btnImgUrl;
    private String displaytype;
    /**
     * The name and number of the operation are stored as given and are not matched against any
     * bill operation here.
     */
    private String operationName;
    private String operationNumber;

    public String getBtnName() {
        return btnName;
    }

    public void setBtnName(String btnName) {
        this.btnName = btnName;
    }

    public String getBtnNumber() {
        return btnNumber;
    }

    public void setBtnNumber(String btnNumber) {
        this.btnNumber = btnNumber;
    }

    public String getBtnImgUrl() {
        return btnImgUrl;
    }

    public void setBtnImgUrl(String btnImgUrl) {
        this.btnImgUrl = btnImgUrl;
    }

    public String getDisplaytype() {
        return displaytype;
    }

    public void setDisplaytype(String displaytype) {
        this.displaytype = displaytype;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public String getOperationNumber() {
        return operationNumber;
    }

    public void setOperationNumber(String operationNumber) {
        this.operationNumber = operationNumber;
    }
}
