package kd.bos.workflow.bpmn.model.deploy;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcBinder;

import java.util.List;

public class DeployModel {

    private List<DynamicObject> models;

    public List<DynamicObject> getModels() {
        return models;
    }

    private List<DynamicObject> resources;

    public List<DynamicObject> getResources() {
        return resources;
    }

    private List<DynamicObject> billSubject;

    public List<DynamicObject> getBillSubject() {
        return billSubject;
    }

    private String categories;

    public String getCategories() {
        return categories;
    }

    private String roles;

    public String getRoles() {
        return roles;
    }

    private String orgType;

    public String getOrgType() {
        return orgType;
    }

    private String keyAuditor;

    public String getKeyAuditor() {
        return keyAuditor;
    }

    private String mobileFormConfig;

    public String getMobileFormConfig() {
        return mobileFormConfig;
    }

    private String mobileBillSummaryCfg;

    public String getMobileBillSummaryCfg() {
        return mobileBillSummaryCfg;
    }

    private String commonAuditComment;

    public String getCommonAuditComment() {
        return commonAuditComment;
    }

    private String auditCommentGroup;

    public String getAuditCommentGroup() {
        return auditCommentGroup;
    }

    private String expressionExtension;

    public String getExpressionExtension() {
        return expressionExtension;
    }

    /** The binder a deploy file is read and written with. */
    public static DcBinder getDCBinder() {
        return new DcBinder(DeployModel.class);
    }
}
