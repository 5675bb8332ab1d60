/*
 * Read-write access to one process definition info record: the owning process definition id, the
 * bill entity number and its localized name, the operation, the activity id and an info JSON id.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * What a process definition is mounted on: entity, operation and node.
 */
public interface ProcessDefinitionInfoEntity extends Entity {

    Long getProcessDefinitionId();

    void setProcessDefinitionId(Long processDefinitionId);

    String getOperation();

    void setOperation(String operation);

    String getActId();

    void setActId(String actId);

    String getEntityNumber();

    void setEntityNumber(String entityNumber);

    Long getInfoJsonId();

    void setInfoJsonId(Long infoJsonId);

    /**
     * The entity name is an ILocaleString, while the entity number beside it is a plain string.
     */
    ILocaleString getEntityName();

    void setEntityName(ILocaleString entityName);
}
