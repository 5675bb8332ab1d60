/*
 * Declares read-only access to a task mark's name, value and number; no setters are offered.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A mark a task can carry (its level): the shown name and the priority value it gives the task.
 */
public interface TaskMarkEntity extends Entity {

    ILocaleString getName();

    String getValue();

    String getNumber();
}
