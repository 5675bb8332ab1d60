/*
 * Read-only access to the single toolbox record's ordered template entry rows, returned as the raw
 * collection.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * The designer's node toolbox: its entry rows name the node templates the toolbox offers, in order.
 */
public interface NodeToolBoxEntity extends Entity {

    DynamicObjectCollection getNodeTemplateEntry();
}
