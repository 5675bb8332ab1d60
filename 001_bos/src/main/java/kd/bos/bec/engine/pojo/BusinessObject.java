/*
 * Serializable, mutable pair of an entity number and a business key, set through the constructor
 * and changed through setters.
 */
package kd.bos.bec.engine.pojo;

import java.io.Serializable;

public class BusinessObject implements Serializable {

    /**
     * Keeping this value fixed keeps already serialized instances readable after the class
     * changes.
     */
    private static final long serialVersionUID = 3536161786713189632L;
    private String entityNumber;

    private String businessKey;

    public BusinessObject(String entityNumber, String businessKey) {
        this.entityNumber = entityNumber;
        this.businessKey = businessKey;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }
}
