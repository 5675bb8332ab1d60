/*
 * Declares the fields of one stored version of a conditional rule. These are the process
 * definition and rule it belongs to, localized show text and description, expression, plugin,
 * version string, a valid-to-invalid time span, and audit data.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A recorded version of a conditional rule.
 */
public interface HistoricConditionalRuleEntity extends Entity {

    Long getProcDefId();

    void setProcDefId(Long procDefId);

    Long getConditionalRuleId();

    void setConditionalRuleId(Long conditionalRuleId);

    ILocaleString getShowText();

    void setShowText(ILocaleString showText);

    ILocaleString getDescription();

    void setDescription(ILocaleString description);

    /**
     * The manager's setInvalidTime, given a rule id and a version, sets this end of the span.
     */
    Date getValidTime();

    void setValidTime(Date validTime);

    Date getInvalidTime();

    void setInvalidTime(Date invalidTime);

    String getExpression();

    void setExpression(String expression);

    String getPlugin();

    void setPlugin(String plugin);

    String getVersion();

    void setVersion(String version);

    Long getModifierId();

    void setModifierId(Long modifierId);

    Date getModifyDate();

    void setModifyDate(Date modifyDate);

    Date getCreateDate();

    void setCreateDate(Date createDate);
}
