/*
 * Declares the accessors of a participant model stored as an Entity. The fields form groups: a
 * role with an org unit, a reference person with a person relation, a reference org with an org
 * relation, a report type, and business-org and dimension fields. The condition can be a rule
 * object, an expression text or a default flag, and a display value sits beside the raw value.
 * Collaboration parameters are written as one String but read back as a list of
 * CollaborationParam.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * How the participants of a node are found: by role, person, org relation, report line or condition.
 */
public interface ParticipantModelEntity extends Entity {

    String getType();

    void setType(String type);

    String getValue();

    void setValue(String value);

    String getShowValue();

    void setShowValue(String showValue);

    Long getRoleId();

    void setRoleId(Long roleId);

    Long getOrgUnitId();

    void setOrgUnitId(Long orgUnitId);

    String getReportType();

    void setReportType(String reportType);

    String getReferencePerson();

    void setReferencePerson(String referencePerson);

    String getPersonRelation();

    void setPersonRelation(String personRelation);

    String getReferenceOrg();

    void setReferenceOrg(String referenceOrg);

    String getOrgRelation();

    void setOrgRelation(String orgRelation);

    String getBusinessOrgField();

    void setBusinessOrgField(String businessOrgField);

    String getDimensionField();

    void setDimensionField(String dimensionField);

    Boolean getDefaultCondition();

    void setDefaultCondition(Boolean defaultCondition);

    ConditionalRuleEntity getCondrule();

    void setCondrule(ConditionalRuleEntity condrule);

    String getConditionExpression();

    void setConditionExpression(String conditionExpression);

    List<CollaborationParam> getCollaborationParams();

    void setCollaborationParams(String collaborationParams);
}
