package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.List;

public interface ConditionalRuleEntity {

    List<ConditionalEntity> getEntryentity();
}
