/*
 * Backs the toolbox with an inherited dynamicObject. It returns whatever
 * getDynamicObjectCollection yields for nodetemplateentryentity, with no wrapping, sorting or null
 * check of its own.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class NodeToolBoxEntityImpl extends AbstractEntity implements NodeToolBoxEntity {

    public NodeToolBoxEntityImpl() {
    }

    public NodeToolBoxEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    @SimplePropertyAttribute(name = "nodetemplateentryentity")
    public DynamicObjectCollection getNodeTemplateEntry() {
        return dynamicObject.getDynamicObjectCollection("nodetemplateentryentity");
    }
}
