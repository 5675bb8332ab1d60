/*
 * Creates a group entity through the to-do group manager, sets its rule and name, inserts it and
 * returns its group number; the command is Serializable, so its two fields travel with it.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskToDoGroupEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskToDoGroupEntityManager;

/**
 * Creates a to-do group for a group rule and gives back its id, the group number its tasks carry.
 */
public class AddTaskGroupCmd implements Command<Long>, Serializable {

    private static final long serialVersionUID = 1L;

    private final String groupRule;
    private final ILocaleString groupName;

    public AddTaskGroupCmd(String groupRule, ILocaleString groupName) {
        this.groupRule = groupRule;
        this.groupName = groupName;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        TaskToDoGroupEntityManager groupManager = commandContext.getTaskToDoGroupEntityManager();
        TaskToDoGroupEntity group = groupManager.create();
        group.setRule(groupRule);
        group.setName(groupName);
        groupManager.insert(group);
        // The number is read from the entity after the insert, so whatever value it holds once
        // stored is what the caller gets.
        return group.getGroupNumber();
    }
}
