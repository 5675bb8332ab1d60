/*
 * Declares the accessors for a process-template category record: a localized name and a plain-text
 * name, a number, a parent id, and creator and modifier ids, on top of the base Entity contract.
 */
package kd.bos.workflow.engine.impl.persistence.entity.proctpl;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface ProcTemplateCategoryEntity extends Entity {
    ILocaleString getName();

    String getCategoryName();

    void setName(ILocaleString name);

    String getNumber();

    void setNumber(String number);

    Long getParentId();

    void setParentId(Long parentId);

    Long getCreatorId();

    void setCreatorId(Long creatorId);

    Long getModifierId();

    void setModifierId(Long modifierId);
}
