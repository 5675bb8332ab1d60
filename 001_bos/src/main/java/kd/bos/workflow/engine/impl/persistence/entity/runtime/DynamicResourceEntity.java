/*
 * Declares the stored form of a run-time change made to a process instance. It offers getters for
 * id and name, and setters for name, type, activity, activity instance, process instance, process
 * definition and localized content. Other reads come from the interfaces it extends.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.IDynamicResourceItem;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A dynamic change of a running process instance as stored.
 */
public interface DynamicResourceEntity extends IDynamicResourceItem, Entity {

    @Override
    Long getId();

    String getName();

    void setName(String name);

    void setType(String type);

    void setActivityId(String activityId);

    void setActivityInstanceId(Long activityInstanceId);

    void setProcessInstanceId(Long processInstanceId);

    void setProcessDefineId(Long processDefineId);

    void setContent(ILocaleString content);
}
