package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntity;

/**
 * The relation with the given type, task, mark, user and rule.
 */
public class RuleTaskRelationsByFieldTypeMatcher extends MapParamsMatcher<RuleTaskRelationEntity> {
}
