/*
 * Two form keys, one for the PC and one for mobile, each null until set and independent of the
 * other. The accessors keep the field spelling mobilFormKey.
 */
package kd.bos.workflow.engine.dynprocess.freeflow;
import java.io.Serializable;

/**
 * The bill forms a task is handled on, on the PC and on mobile.
 */
public class WFBillSetting {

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

    private static final long serialVersionUID = 1L;

}
