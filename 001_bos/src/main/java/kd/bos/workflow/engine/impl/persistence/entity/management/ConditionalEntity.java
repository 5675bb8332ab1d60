package kd.bos.workflow.engine.impl.persistence.entity.management;

public interface ConditionalEntity {
}
