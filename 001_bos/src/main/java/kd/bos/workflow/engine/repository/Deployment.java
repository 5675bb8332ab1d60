/*
 * Exposes only the id by which a deployment is identified.
 */
package kd.bos.workflow.engine.repository;

/**
 * One publication of process models: the process definitions made from them belong to it.
 */
public interface Deployment {

    Long getId();
}
