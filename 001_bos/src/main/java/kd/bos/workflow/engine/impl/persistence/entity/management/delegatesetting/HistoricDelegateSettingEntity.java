/*
 * Accessors for a stored copy of a delegation record, with the same fields as
 * DelegateSettingEntity in the same types, plus getDelegateId. It extends Entity, not
 * DelegateSettingEntity, so a historic record cannot be passed where a delegate setting is
 * expected.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting;

import java.util.Date;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A recorded state of a delegate setting.
 */
public interface HistoricDelegateSettingEntity extends Entity {

    /**
     * The id of the delegate setting that this copy records, the only field the live setting type
     * lacks.
     */
    Long getDelegateId();

    void setDelegateId(Long delegateId);

    Long getAssignorId();

    void setAssignorId(Long assignorId);

    Long getTrusteeId();

    void setTrusteeId(Long trusteeId);

    String getScope();

    void setScope(String scope);

    Long getProcessDefinitionId();

    void setProcessDefinitionId(Long processDefinitionId);

    String getDelegateNodeId();

    void setDelegateNodeId(String delegateNodeId);

    ILocaleString getDelegateNodeName();

    void setDelegateNodeName(ILocaleString delegateNodeName);

    String getEntraBillId();

    void setEntraBillId(String entraBillId);

    String getDelegateRule();

    void setDelegateRule(String delegateRule);

    String getDelegateExpression();

    void setDelegateExpression(String delegateExpression);

    ILocaleString getDeleRuleShowText();

    void setDeleRuleShowText(ILocaleString deleRuleShowText);

    /**
     * The flags are primitive booleans here too, matching the live setting, so copying them needs
     * no null handling.
     */
    boolean isSendMsgToAssignor();

    void setSendMsgToAssignor(boolean sendMsgToAssignor);

    boolean isReceiveTodoTask();

    void setReceiveTodoTask(boolean receiveTodoTask);

    boolean isDelegateTodo();

    void setDelegateTodo(boolean delegateTodo);

    String getStatus();

    void setStatus(String status);

    Date getCreateDate();

    void setCreateDate(Date createDate);

    Long getCreatorId();

    void setCreatorId(Long creatorId);

    Date getModifyDate();

    void setModifyDate(Date modifyDate);

    Long getModifierId();

    void setModifierId(Long modifierId);

    /**
     * Start and end times are kept as Date values, as on the live setting.
     */
    Date getStartTime();

    void setStartTime(Date startTime);

    Date getEndTime();

    void setEndTime(Date endTime);
}
