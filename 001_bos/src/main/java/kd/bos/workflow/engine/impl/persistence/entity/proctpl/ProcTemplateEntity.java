/*
 * Declares the accessors for a process template, layered on DesignerEntity. It covers a localized
 * name and description, a number, an identification, a level, and a linked entity object exposed
 * both as a DynamicObject and by its number. It also covers ids for parent, category, org, creator
 * and modifier, and a publish flag. Only setResourceId is declared here; getResourceId comes from
 * a supertype.
 */
package kd.bos.workflow.engine.impl.persistence.entity.proctpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.design.DesignerEntity;

public interface ProcTemplateEntity extends DesignerEntity {
    ILocaleString getName();

    void setName(ILocaleString name);

    String getNumber();

    void setNumber(String number);

    String getIdentification();

    void setIdentification(String identification);

    DynamicObject getEntity();

    String getEntityNumber();

    void setEntityNumber(String entityNumber);

    ILocaleString getDescription();

    void setDescription(ILocaleString description);

    String getLevel();

    void setLevel(String level);

    Long getParentId();

    void setParentId(Long parentId);

    void setResourceId(Long resourceId);

    Long getCategoryId();

    void setCategoryId(Long categoryId);

    Long getOrgId();

    void setOrgId(Long orgId);

    Long getCreatorId();

    void setCreatorId(Long creatorId);

    Long getModifierId();

    void setModifierId(Long modifierId);

    boolean isPublish();

    void setPublish(boolean publish);
}
