/*
 * Declares the accessors of a process start configuration, keyed by process definition id. Enable
 * and allow-next-person have setters but no getters here, while allow-start is both set and read
 * through isAllowStart. Modify date can only be read, because ProcessConfigEntityManagerImpl
 * stamps it on each insert and update.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.Date;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * How and when a deployed process starts: its start condition, start type and the operations
 * or event that start it.
 */
public interface ProcessConfigEntity extends Entity {

    Long getProcDefId();

    void setProcDefId(Long procDefId);

    void setOperation(String operation);

    void setAllowStart(boolean allowStart);

    void setBatchNumber(String batchNumber);

    void setBatchNumName(String batchNumName);

    String getStartCondition();

    void setStartCondition(String startCondition);

    Long getCondRuleId();

    void setCondRuleId(Long condRuleId);

    void setStartType(String startType);

    void setEventNumber(String eventNumber);

    void setEnable(boolean enable);

    void setAllowNextPerson(boolean allowNextPerson);

    String getProcessType();

    void setProcessType(String processType);

    Date getModifyDate();

    String getEntityNumber();

    void setEntityNumber(String entityNumber);

    String getOperation();

    boolean isAllowStart();

    String getBatchNumber();

    String getBatchNumName();

    String getStartType();

    String getEventNumber();
}
