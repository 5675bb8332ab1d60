/*
 * Read-only view of a deployed definition: its identity, key and version, bound entity and
 * operation, type, source resource and model, and suspension.
 */
package kd.bos.workflow.engine.repository;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * A deployed version of a process, as the services hand it out.
 */
public interface ProcessDefinition {

    Long getId();

    String getKey();

    ILocaleString getName();

    String getVersion();

    String getEntityNumber();

    String getOperation();

    String getType();

    Long getResourceId();

    Long getModelId();

    boolean isSuspended();
}
