/*
 * Declares operations on stored conditional rule versions, all keyed by rule id. It can close one
 * version by setting its invalid time, list every version, or delete them all.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;
import java.util.List;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface HistoricConditionalRuleEntityManager extends EntityManager<HistoricConditionalRuleEntity> {

    void setInvalidTime(Long condRuleId, String version, Date invalidTime);

    List<HistoricConditionalRuleEntity> getHistoricCondRulesByCondRuleId(Long condRuleId);

    void deleteHistoricCondRulesByCondRuleId(Long condRuleId);
}
