/*
 * Delegation event on a task: the task entity, one properties object per delegation relation, and
 * a trigger scene string.
 */
package kd.bos.workflow.engine.delegate.event;

import java.util.List;

import kd.bos.workflow.engine.delegate.DelegateTaskEventProperties;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

public interface DelegateTaskEvent extends ActivitiEvent {

    TaskEntity getTaskEntity();

    List<DelegateTaskEventProperties> getDelegateTaskEventProperties();

    String getTriggerScene();
}
