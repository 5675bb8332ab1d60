/*
 * Read-only. DeploymentManager merges each item's getContent locale value into a model according
 * to getType, and treats the type "terminateEvent" apart.
 */
package kd.bos.workflow.engine.impl.persistence;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * A dynamic change of a running process (added sign, free flow, ...): its type, where it applies
 * and its content (the changed model as JSON, per language).
 */
public interface IDynamicResourceItem {

    Long getId();

    String getType();

    String getActivityId();

    Long getActivityInstanceId();

    Long getProcessInstanceId();

    Long getProcessDefineId();

    ILocaleString getContent();
}
