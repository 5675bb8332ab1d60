package kd.bos.workflow.engine.impl.persistence.entity.cases;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Ties testing-plan rows to TestingPlanEntityImpl and lists the columns a query loads, with
 * querying and saving left to AbstractEntityManager.
 */
public class TestingPlanEntityManagerImpl extends AbstractEntityManager<TestingPlanEntity> {

    public TestingPlanEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends TestingPlanEntity> getManagedEntityClass() {
        return TestingPlanEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        // Matches the properties TestingPlanEntityImpl reads and writes, so a column added to the
        // entity belongs here too.
        return "id,autotest,state,endtime,errorinfo,newschemeid,businesskey";
    }
}
