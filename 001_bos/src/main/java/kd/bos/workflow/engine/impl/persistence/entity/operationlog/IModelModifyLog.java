/*
 * Lets the model change log find the resource that a changed model belongs to.
 */
package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

/**
 * An entity whose model changes are logged: it names the resource the logged model belongs to.
 */
public interface IModelModifyLog {

    Long getResourceId();
}
