/*
 * Declares a node template as get/set pairs over one record, covering its group, state, stencil,
 * ownership and audit fields. The name comes two ways: getILocaleStringName gives every language
 * and getName only the current one, while setName replaces the whole localized name from one
 * string. The group is reachable both as an id and as the loaded group row, and the business
 * identification can be set but not read back.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A node template users add to process models.
 */
public interface NodeTemplateEntity extends Entity {

    String getNumber();

    void setNumber(String number);

    ILocaleString getILocaleStringName();

    void setILocaleStringName(ILocaleString iLocaleStringName);

    /**
     * Returns the current-language text of the localized name, or null when there is no name.
     */
    String getName();

    String getGroupId();

    void setGroupId(String groupId);

    /** The template's group (wf_nodetemplategroup) row. */
    DynamicObject getGroup();

    String getEnable();

    void setEnable(String enable);

    String getVersion();

    void setVersion(String version);

    String getStatus();

    void setStatus(String status);

    String getProperties();

    void setProperties(String properties);

    String getProcessType();

    void setProcessType(String processType);

    String getStencilType();

    void setStencilType(String stencilType);

    String getEntityId();

    void setEntityId(String entityId);

    String getDevelopmentType();

    void setDevelopmentType(String developmentType);

    String getCloudId();

    void setCloudId(String cloudId);

    String getAppId();

    void setAppId(String appId);

    boolean isSystemNode();

    void setSystemNode(boolean systemNode);

    boolean isInitialization();

    void setInitialization(boolean initialization);

    boolean isExtend();

    void setExtend(boolean extend);

    Long getCreatorId();

    void setCreatorId(Long creatorId);

    Date getCreateTime();

    void setCreateTime(Date createTime);

    Long getModifierId();

    void setModifierId(Long modifierId);

    Date getModifyTime();

    void setModifyTime(Date modifyTime);

    void setName(String name);

    void setBizIdentification(String bizIdentification);
}
