/*
 * Binds feedback persistence to FeedbackEntityImpl and to the comma-separated property list that
 * getSelectFields returns, starting with id. Everything else comes from AbstractEntityManager,
 * built with the engine configuration.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class FeedbackEntityManagerImpl extends AbstractEntityManager<FeedbackEntity> implements FeedbackEntityManager {

    public FeedbackEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends FeedbackEntity> getManagedEntityClass() {
        return FeedbackEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        return "id,businesskey,processinstanceid,taskid,feedbackmsg,creatorid,createdate";
    }
}
