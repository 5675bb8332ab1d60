/*
 * Declares the lookups, deletes and helpers for workflow comment entities, addressed by comment,
 * task, process instance or activity id. calculateStep gives the next step number for an instance,
 * and exist reports whether any comment matches the given filters.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * @see {@link CommentEntity}
 */
public interface CommentEntityManager extends EntityManager<CommentEntity> {

	List<CommentEntity> findCommentsByTaskId(Long taskId);

	List<CommentEntity> findCommentsByTaskIdAndType(Long taskId, String type);

	void deleteCommentsByTaskId(Long taskId);

	void deleteCommentsByProcessInstanceId(Long processInstanceId);

	List<CommentEntity> findCommentsByProcessInstanceId(Long processInstanceId);

	public CommentEntity findComment(Long commentId);

	List<CommentEntity> findCommentsByProcessInstanceIdAndActivityId(Long processInstanceId, String activityId);

	int calculateStep(Long processInstanceId);

	boolean exist(QFilter[] filters);
}
