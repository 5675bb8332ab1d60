/*
 * Exposes one read-only value of a relation type, its parse-class string.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A kind of bill relation; its parse class names the app and class that resolve the related bills.
 */
public interface BillRelationTypeEntity extends Entity {

    String getParseClass();
}
