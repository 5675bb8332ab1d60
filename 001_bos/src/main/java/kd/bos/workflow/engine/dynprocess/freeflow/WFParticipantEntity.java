/*
 * Holds one participant rule as seven strings, all null until set. Only type says which of the
 * others apply, and this class never clears the ones that do not. Every value, roleId included, is
 * kept as text, so a reader converts ids itself.
 */
package kd.bos.workflow.engine.dynprocess.freeflow;
import java.io.Serializable;

/**
 * One participant rule of a task: its type (person, role, relation, plugin...) and the values that type reads.
 */
public class WFParticipantEntity {

    private String type;
    private String value;
    /**
     * referencePerson, personRelation and reportType are set independently. Nothing here makes
     * them all present or all absent together.
     */
    private String referencePerson;
    private String personRelation;
    private String reportType;
    private String roleId;
    private String businessOrgField;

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

    public String getReferencePerson() {
        return referencePerson;
    }

    public void setReferencePerson(String referencePerson) {
        this.referencePerson = referencePerson;
    }

    public String getPersonRelation() {
        return personRelation;
    }

    public void setPersonRelation(String personRelation) {
        this.personRelation = personRelation;
    }

    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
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

    private static final long serialVersionUID = 1L;

}
