/*
 * Manages feedback history rows through the generic manager, supplying only the entity class to
 * create and the fields to read.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class HistoricFeedbackEntityManagerImpl extends AbstractEntityManager<HistoricFeedbackEntity> implements HistoricFeedbackEntityManager {

    public HistoricFeedbackEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends HistoricFeedbackEntity> getManagedEntityClass() {
        return HistoricFeedbackEntityImpl.class;
    }

    /**
     * Reads only the id, the process instance id and the task id of each row.
     */
    @Override
    public String getSelectFields() {
        return "id,processinstanceid,taskid";
    }
}
