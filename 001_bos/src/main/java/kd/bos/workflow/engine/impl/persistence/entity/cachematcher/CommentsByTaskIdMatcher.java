package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;

/**
 * Comments of a task, of the given type (taskId, type).
 */
public class CommentsByTaskIdMatcher extends MapParamsMatcher<CommentEntity> {
}
