/*
 * Holds a node's bill page settings. These are the operations for submit, reject and save, page
 * parameters, the PC and mobile form keys, flags for field changes and data signing, and page
 * attribute configs for PC and mobile. Only the two form keys have setters in this class. The
 * other fields come through BaseElement.setValues or subclasses, and the lists stay null until
 * set.
 */
package kd.bos.workflow.bpmn.model;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.management.BillPageAttributeConfigEntity;

public class BillSetting extends BaseElement {

    protected String operationWhenSubmit;

    public String getOperationWhenSubmit() {
        return operationWhenSubmit;
    }

    protected String operationWhenReject;

    public String getOperationWhenReject() {
        return operationWhenReject;
    }

    protected List<PageParameter> pageParameter;

    public List<PageParameter> getPageParameter() {
        return pageParameter;
    }

    protected String formKey;

    public String getFormKey() {
        return formKey;
    }

    public void setFormKey(String formKey) {
        this.formKey = formKey;
    }

    protected String mobilFormKey;

    public String getMobilFormKey() {
        return mobilFormKey;
    }

    public void setMobilFormKey(String mobilFormKey) {
        this.mobilFormKey = mobilFormKey;
    }

    protected String operationWhenSave;

    public String getOperationWhenSave() {
        return operationWhenSave;
    }

    protected boolean fieldModified;

    public boolean isFieldModified() {
        return fieldModified;
    }

    protected boolean dataSignedVerify;

    public boolean isDataSignedVerify() {
        return dataSignedVerify;
    }

    protected boolean dataSignedAdd;

    public boolean isDataSignedAdd() {
        return dataSignedAdd;
    }

    /**
     * The PC and mobile configs are separate lists, so one can be set while the other stays null.
     */
    protected List<BillPageAttributeConfigEntity> pageAttrConfig;

    public List<BillPageAttributeConfigEntity> getPageAttrConfig() {
        return pageAttrConfig;
    }

    protected List<BillPageAttributeConfigEntity> mobilePageAttrConfig;

    public List<BillPageAttributeConfigEntity> getMobilePageAttrConfig() {
        return mobilePageAttrConfig;
    }

}
