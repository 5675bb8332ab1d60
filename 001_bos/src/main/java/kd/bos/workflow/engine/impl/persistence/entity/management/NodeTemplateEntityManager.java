/*
 * Node-template persistence plus an existence check over arbitrary filters.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface NodeTemplateEntityManager extends EntityManager<NodeTemplateEntity> {

    boolean exist(QFilter[] filters);
}
