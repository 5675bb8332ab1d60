/*
 * Declares the field accessors of one model change log row; the manager fills them from a change
 * description and sets its other columns directly.
 */
package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * One change of a process model: the changed element and property, the new value (content) and
 * the old value.
 */
public interface ModelModifyLogEntity extends Entity {

    String getElementId();

    void setElementId(String elementId);

    String getElementName();

    void setElementName(String elementName);

    String getGroupName();

    void setGroupName(String groupName);

    String getPropertyName();

    void setPropertyName(String propertyName);

    String getContent();

    void setContent(String content);

    /**
     * The manager stores the old value's toString() here, so values of any type end up as text, as
     * with the content.
     */
    String getOldval();

    void setOldval(String oldval);
}
