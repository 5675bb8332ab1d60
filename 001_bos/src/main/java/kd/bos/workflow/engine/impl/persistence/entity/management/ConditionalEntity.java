/*
 * Read-only view of one condition-rule entry row, with every value a string and no setters.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

/**
 * One row of a condition rule: a parameter, how it is compared, the value, and the logic joining
 * it to the next row.
 */
public interface ConditionalEntity {

    String getParamnumber();

    String getOperation();

    String getValue();

    String getValuetype();

    String getLogic();
}
