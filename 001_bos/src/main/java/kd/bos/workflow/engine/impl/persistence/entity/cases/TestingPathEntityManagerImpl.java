/*
 * Ties testing-path rows to TestingPathEntityImpl and names the columns to load. Querying and
 * saving are left to AbstractEntityManager.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cases;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class TestingPathEntityManagerImpl extends AbstractEntityManager<TestingPathEntity> {

    public TestingPathEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends TestingPathEntity> getManagedEntityClass() {
        return TestingPathEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        // id plus the eight properties the TestingPathEntityImpl getters read; keep this list in
        // step with those getters.
        return "id,planid,nodeid,activitytype,actinstid,sourceid,variables,modifyexp,assigneeid";
    }
}
