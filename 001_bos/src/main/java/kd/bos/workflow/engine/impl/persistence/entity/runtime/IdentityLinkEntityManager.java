/*
 * Declares the store for participant links that tie users to tasks and process instances. It
 * covers lookups by task, task and type, user, or delegation owner. It also covers a create-once
 * involvement of a user in a process instance, and deletion by task, by process instance or one
 * link at a time.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

public interface IdentityLinkEntityManager extends EntityManager<IdentityLinkEntity> {

    List<IdentityLinkEntity> findIdentityLinksByTaskId(Long taskId);

    /**
     * fields limits the columns read; the implementation's default is its full comma-separated
     * select list.
     */
    List<IdentityLinkEntity> findIdentityLinksByTaskId(Long taskId, String fields);

    /**
     * Returns the links of every task in the array together in one list.
     */
    List<IdentityLinkEntity> findIdentityLinksByTaskIds(Long[] taskIds);

    /**
     * Links of a task of one type; an empty user id (null or 0) takes every user.
     */
    List<IdentityLinkEntity> findIdentityLinkByTaskUserAndType(Long taskId, Long userId, String type);

    /**
     * As findIdentityLinkByTaskUserAndType, only the links not made by a delegation.
     */
    List<IdentityLinkEntity> findUnDelegateIdentityLinkByTaskUserAndType(Long taskId, Long userId, String type);

    /**
     * Links a delegation made for the given owner on a task.
     */
    List<IdentityLinkEntity> findDelegateIdentityLinkByTaskOwnerAndType(Long taskId, Long ownerId, String type);

    /**
     * Links a user to a process instance with the given type, once: an existing link is returned.
     */
    IdentityLinkEntity involveUser(ExecutionEntity processInstance, Long userId, String type);

    /**
     * Removes every link of the task, one link at a time.
     */
    void deleteIdentityLinksByTask(TaskEntity task);

    /**
     * fireDeleteEvent is passed through to the base delete; deleteIdentityLinksByTask always
     * passes true.
     */
    void deleteIdentityLink(IdentityLinkEntity identityLink, boolean fireDeleteEvent);

    /**
     * Same as findIdentityLinkByTaskUserAndType with no user, so it returns the links of that type
     * for every user of the task.
     */
    List<IdentityLinkEntity> findIdentityLinkByTaskIdAndType(Long taskId, String type);

    /**
     * Removes every link of the process instance in one step, without loading the links first.
     */
    void deleteIdentityLinksByProcessInstanceId(Long processInstanceId);

    /**
     * Links the filters find; with checkCache, also the links this command holds whose fields equal
     * the values of paramMap.
     */
    List<IdentityLinkEntity> findIdentityLinksByFilters(QFilter[] filters, Map<String, Object> paramMap,
            boolean checkCache);
}
