/*
 * Binds the node toolbox to NodeToolBoxEntityImpl and to the two fields a read selects: the row id
 * and the node template of each template entry row. Loading and saving are inherited unchanged
 * from AbstractEntityManager.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Reads and writes the node toolbox (one shared row, NodeToolBoxEntityConstants.DEFAULTID).
 */
public class NodeToolBoxEntityManagerImpl extends AbstractEntityManager<NodeToolBoxEntity> {

    public NodeToolBoxEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends NodeToolBoxEntity> getManagedEntityClass() {
        return NodeToolBoxEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        return "id,nodetemplateentryentity.nodetemplate";
    }
}
