/*
 * Holds one item of workflow validation data as a plain mutable bean. It carries a kind string in
 * type, the node title, bill identifier, name, operation and field, a bill summary, role, user,
 * control script and organization, a free-form general map and an attached ValidationInfo. Every
 * field starts null and each getter returns exactly what its setter last stored, with no checks or
 * defaults.
 */
package kd.bos.workflow.validation;

import java.util.Map;

/**
 * 校验数据
 */
public class ValidationData {


    /* 数据类型 */
    private String type;
    /* 节点标题 */
    private String title;
    /* 单据标识 */
    private String billNumber;
    /* 单据名称 */
    private String billName;
    /* 单据操作 */
    private String billOperation;
    /* 拓展插件 */
    private String extItf;
    /* 单摘要*/
    private String billSummary;
    /* 角色标识 */
    private String roleNumber;
    /* 人标识 */
    private String userId;
    /* 管控脚本 */
    private String ksScript;
    /* 组织标识 */
    private String org;
    /* 数据*/
    private Map<String, Object> generalMap;
    /* 单据字段 */
    private String billField;
    /* 校验对象 */
    private ValidationInfo validationInfo;

    public String getBillName() {
        return billName;
    }

    public void setBillName(String billName) {
        this.billName = billName;
    }

    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public ValidationInfo getValidationInfo() {
        return validationInfo;
    }

    /**
     * The ValidationInfo is kept by reference, so the caller and this bean share one object and
     * changes made through either show in both.
     */
    public void setValidationInfo(ValidationInfo validationInfo) {
        this.validationInfo = validationInfo;
    }

    public String getType() {
        return type;
    }

    /**
     * The kind is not checked: any string is stored, null included, whether or not it matches one
     * of the values in ValidationDataTypeConstant.
     */
    public void setType(String type) {
        this.type = type;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public String getBillOperation() {
        return billOperation;
    }

    public void setBillOperation(String billOperation) {
        this.billOperation = billOperation;
    }

    public String getExtItf() {
        return extItf;
    }

    public void setExtItf(String extItf) {
        this.extItf = extItf;
    }

    public String getBillSummary() {
        return billSummary;
    }

    public void setBillSummary(String billSummary) {
        this.billSummary = billSummary;
    }

    public String getRoleNumber() {
        return roleNumber;
    }

    public void setRoleNumber(String roleNumber) {
        this.roleNumber = roleNumber;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getKsScript() {
        return ksScript;
    }

    public void setKsScript(String ksScript) {
        this.ksScript = ksScript;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns the same map object that setGeneralMap received, not a copy, so callers that modify
     * it change this bean's data.
     */
    public Map<String, Object> getGeneralMap() {
        return generalMap;
    }

    /**
     * Stores the caller's map reference itself, so later changes the caller makes to that map show
     * through getGeneralMap.
     */
    public void setGeneralMap(Map<String, Object> generalMap) {
        this.generalMap = generalMap;
    }

    public String getBillField() {
        return billField;
    }

    public void setBillField(String billField) {
        this.billField = billField;
    }
}
