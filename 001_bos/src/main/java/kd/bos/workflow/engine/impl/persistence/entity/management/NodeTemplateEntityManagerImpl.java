/*
 * Maps node templates to wf_nodetemplate through the base entity manager. It adds exist, which
 * counts matching ids and reports whether any were found.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Reads and writes the node templates.
 */
public class NodeTemplateEntityManagerImpl extends AbstractEntityManager<NodeTemplateEntity> implements NodeTemplateEntityManager {

    public NodeTemplateEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends NodeTemplateEntity> getManagedEntityClass() {
        return NodeTemplateEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_nodetemplate";
    }

    @Override
    public String getSelectFields() {
        return "id,number,name,groupid,enable,version,status,properties,processtype,stenciltype,entityid,developmenttype,cloudid,appid,systemnode,initialization,extend,creatorid,createtime,modifierid,modifytime";
    }

    @Override
    public boolean exist(QFilter[] filters) {
        // Returns true when at least one row matches. A count of zero, such as no template with
        // the filtered number, gives false.
        return countByFilter("id", filters, false) > 0;
    }
}
