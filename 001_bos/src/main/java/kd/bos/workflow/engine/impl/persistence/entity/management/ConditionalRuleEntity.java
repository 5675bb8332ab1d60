/*
 * Declares a stored condition rule as get/set pairs over one record, located by process definition
 * id and element id. Entry rows go in as a raw DynamicObjectCollection but come back as
 * ConditionalEntity views, so the setter and getter use different types.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import java.util.List;

/**
 * A condition a process checks, as an expression or a plugin, with its entry rows.
 */
public interface ConditionalRuleEntity extends Entity {

    String getType();

    void setType(String type);

    String getExpression();

    void setExpression(String expression);

    String getPlugin();

    void setPlugin(String plugin);

    String getConditionRule();

    void setConditionRule(String conditionRule);

    List<ConditionalEntity> getEntryentity();

    void setEntryentity(DynamicObjectCollection entryentity);

    Long getProcdefid();

    void setProcdefid(Long procdefid);

    String getElementid();

    void setElementid(String elementid);

    ILocaleString getShowtext();

    void setShowtext(ILocaleString showtext);
}
