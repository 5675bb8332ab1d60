/*
 * Read-only accessors for a stored process instance: its definition, its bill by business key and
 * entity number, its starter, its end time and type, and its super instance id.
 */
package kd.bos.workflow.engine.history;

import java.util.Date;

/**
 * A process instance as kept in the history, running or ended.
 */
public interface HistoricProcessInstance {

    Long getId();

    Long getProcessDefinitionId();

    String getBusinessKey();

    String getEntityNumber();

    Long getStartUserId();

    Date getEndTime();

    String getEndType();

    Long getSuperProcessInstanceId();
}
