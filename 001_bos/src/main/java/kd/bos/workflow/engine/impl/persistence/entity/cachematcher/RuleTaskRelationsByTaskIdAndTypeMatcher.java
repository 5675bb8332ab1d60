package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntity;

/**
 * Relations of a task of one rule type, for the given users (taskid, ruletype, userid list).
 */
public class RuleTaskRelationsByTaskIdAndTypeMatcher extends MapParamsMatcher<RuleTaskRelationEntity> {
}
