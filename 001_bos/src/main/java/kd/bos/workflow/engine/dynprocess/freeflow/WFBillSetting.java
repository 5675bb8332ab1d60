package kd.bos.workflow.engine.dynprocess.freeflow;

import java.io.Serializable;

public class WFBillSetting implements Serializable {

    private static final long serialVersionUID = 1L;
    private String formKey;
    private String mobilFormKey;

    public String getFormKey() {
        return formKey;
    }

    public void setFormKey(String formKey) {
        this.formKey = formKey;
    }

    public String getMobilFormKey() {
        return mobilFormKey;
    }

    public void setMobilFormKey(String mobilFormKey) {
        this.mobilFormKey = mobilFormKey;
    }
}
