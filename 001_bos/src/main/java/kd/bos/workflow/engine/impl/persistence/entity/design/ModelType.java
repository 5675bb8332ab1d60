/*
 * Names the two kinds of process model.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

/**
 * The kinds of process models: approval flows and business flows.
 */
public enum ModelType {
    AuditFlow,
    BizFlow
}
