/*
 * Adds bill data on top of the common event data of KDBizEvent. The entity number, the business
 * keys as strings and the operation are filled in by setters after construction and stay null
 * until then. The key list is stored as given, not copied.
 */
package kd.bos.bec.model;

import java.util.List;

/**
 * An event raised by an operation on bills: the entity, the bills' keys and the operation.
 */
public class EntityEvent extends KDBizEvent {
    private static final long serialVersionUID = 1L;
    private String entityNumber;
    private List<String> businesskeys;
    private String operation;

    public EntityEvent(String source) {
        super(source);
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<String> getBusinesskeys() {
        return businesskeys;
    }

    public void setBusinesskeys(List<String> businesskeys) {
        this.businesskeys = businesskeys;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }
}
