/*
 * Declares read and write access to a to-do group's name and rule, and read access to its group
 * number.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A group of to-do tasks: tasks whose group rule gives the same text share it, and a task carries
 * its id as its group number.
 */
public interface TaskToDoGroupEntity extends Entity {

    ILocaleString getName();

    void setName(ILocaleString name);

    String getRule();

    void setRule(String rule);

    Long getGroupNumber();
}
