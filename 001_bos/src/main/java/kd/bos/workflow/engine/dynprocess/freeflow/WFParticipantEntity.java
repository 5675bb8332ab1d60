package kd.bos.workflow.engine.dynprocess.freeflow;

import java.io.Serializable;

public class WFParticipantEntity implements Serializable {

    private static final long serialVersionUID = 1L;
    private String type;
    private String value;
    private String roleId;
    private String businessOrgField;
    private String personRelation;
    private String referencePerson;
    private String reportType;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getBusinessOrgField() {
        return businessOrgField;
    }

    public void setBusinessOrgField(String businessOrgField) {
        this.businessOrgField = businessOrgField;
    }

    public String getPersonRelation() {
        return personRelation;
    }

    public void setPersonRelation(String personRelation) {
        this.personRelation = personRelation;
    }

    public String getReferencePerson() {
        return referencePerson;
    }

    public void setReferencePerson(String referencePerson) {
        this.referencePerson = referencePerson;
    }

    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }
}
