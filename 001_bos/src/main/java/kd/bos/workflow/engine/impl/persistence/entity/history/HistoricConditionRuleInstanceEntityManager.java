/*
 * Declares how history rows of condition rule evaluations are removed, either as all rows of one
 * process instance or as the rows tied to a given job entity.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface HistoricConditionRuleInstanceEntityManager extends EntityManager<HistoricConditionRuleInstanceEntity> {

    void deleteHisCondRuleInstByProcInstId(Long procInstId);

    void deleteHistoricConditionRuleInstanceByJob(final JobEntity timerEntity);
}
