/*
 * Holds where one bill stands: its id, entity number, business key and current node id, plus a
 * flag for whether it has children. getKey joins three of these into one string and leaves out the
 * id and the flag.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.io.Serializable;

public class BillExecutionState implements Serializable
{

    private Long   id;

    private String entityNumber;

    private String businessKey;

    private String curNodeId;

    /**
     * The constructor does not set this, so it starts false until setExistChild is called.
     */
    private boolean existChild;

    public BillExecutionState(final Long id, final String entityNumber, final String businessKey,
        final String curNodeId)
    {
        this.id = id;
        this.entityNumber = entityNumber;
        this.businessKey = businessKey;
        this.curNodeId = curNodeId;
    }

    public Long getId()
    {
        return id;
    }

    public void setId(final Long id)
    {
        this.id = id;
    }

    public String getEntityNumber()
    {
        return entityNumber;
    }

    public void setEntityNumber(final String entityNumber)
    {
        this.entityNumber = entityNumber;
    }

    public String getBusinessKey()
    {
        return businessKey;
    }

    public void setBusinessKey(final String businessKey)
    {
        this.businessKey = businessKey;
    }

    public String getCurNodeId()
    {
        return curNodeId;
    }

    public void setCurNodeId(final String curNodeId)
    {
        this.curNodeId = curNodeId;
    }

    public void setExistChild(boolean existChild) {
    	this.existChild = existChild;
    }
    
    public boolean isExistChild() {
    	return this.existChild;
    }
    
    public String getKey()
    {
        // No separator is added, so entityNumber "bill", businessKey "12" and curNodeId "n3" give
        // "bill12n3", and a null part appears as the text "null".
        return String.format("%s%s%s", entityNumber, businessKey, curNodeId);
    }
}
