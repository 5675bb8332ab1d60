/*
 * Exposes the history variable's type name and write access to its text and general value, so a
 * manager can fill the record from the runtime variable through copyValue and then store it.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.impl.variable.ValueFields;

/**
 * The history copy of a variable: it stays after its execution or task has ended.
 */
public interface HistoricVariableInstanceEntity extends ValueFields, Entity {

    String getTypeName();

    void setTextValue(String textValue);

    void setValue(Object value);

    /**
     * Takes name, owners and value of the runtime variable.
     */
    void copyValue(VariableInstanceEntity variable);
}
