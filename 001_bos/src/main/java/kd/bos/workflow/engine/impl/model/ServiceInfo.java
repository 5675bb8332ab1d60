/*
 * Mutable bean: a default constructor and a getter and setter per field, so every field stays null
 * until set. The entity is recorded three ways, by id, name and number, all as strings.
 */
package kd.bos.workflow.engine.impl.model;

import java.io.Serializable;

/**
 * One external service of an automatic node: the service value (extItf) and the entity it runs on.
 */
public class ServiceInfo implements Serializable {

    /**
     * Pinned so serialized copies stay readable while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    private String entityId;
    private String entityName;
    private String entityNumber;
    private String extItf;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getExtItf() {
        return extItf;
    }

    public void setExtItf(String extItf) {
        this.extItf = extItf;
    }
}
