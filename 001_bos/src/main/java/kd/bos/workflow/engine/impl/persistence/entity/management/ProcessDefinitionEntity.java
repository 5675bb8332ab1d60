/*
 * Declares the stored fields of a process definition on top of the ProcessDefinition view, Entity
 * and IModelModifyLog. Identity fields are the key, version, model, deployment, resource and
 * parent process ids. Other fields cover the bill it runs on (bill number, bill id, bill name and
 * operation), org unit and org view, category, audit data (creator, modifier, create and modify
 * dates), and publishing (enable, version state, version description and publish name). Enable and
 * version state are plain Strings, not booleans or enums, so any check on them is a text
 * comparison.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.operationlog.IModelModifyLog;
import java.util.Date;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.repository.ProcessDefinition;

/**
 * A deployed version of a process.
 */
public interface ProcessDefinitionEntity extends ProcessDefinition, Entity, IModelModifyLog {

    String getBusinessId();

    void setBusinessId(String businessId);

    String getKey();

    void setKey(String key);

    ILocaleString getEntraBillName();

    void setEntraBillName(ILocaleString entraBillName);

    String getCategory();

    void setCategory(String category);

    Long getDeploymentId();

    void setDeploymentId(Long deploymentId);

    Long getResourceId();

    void setResourceId(Long resourceId);

    String getGraphName();

    void setGraphName(String graphName);

    String getEnable();

    void setEnable(String enable);

    String getEntraBill();

    void setEntraBill(String entraBill);

    String getEntraBillId();

    void setEntraBillId(String entraBillId);

    Long getOrgUnitId();

    void setOrgUnitId(Long orgUnitId);

    Long getCreatorId();

    void setCreatorId(Long creatorId);

    Date getCreateDate();

    void setCreateDate(Date createDate);

    Long getModifierId();

    void setModifierId(Long modifierId);

    String getTemplate();

    void setTemplate(String template);

    String getEngineVersion();

    void setEngineVersion(String engineVersion);

    Date getModifyDate();

    void setModifyDate(Date modifyDate);

    ILocaleString getName();

    void setName(ILocaleString name);

    ILocaleString getDescription();

    void setDescription(ILocaleString description);

    Long getCategoryId();

    void setCategoryId(Long categoryId);

    ILocaleString getCategoryName();

    void setCategoryName(ILocaleString categoryName);

    String getOperation();

    void setOperation(String operation);

    /**
     * Version is text, and findProcDefByModelIdAndVersion in the manager takes it as a String.
     */
    String getVersion();

    void setVersion(String version);

    boolean isGraphicalDefined();

    void setGraphicalDefined(boolean graphicalDefined);

    Long getParentProcId();

    void setParentProcId(Long parentProcId);

    String getType();

    void setType(String type);

    Long getModelId();

    void setModelId(Long modelId);

    ILocaleString getVersionDesc();

    void setVersionDesc(ILocaleString versionDesc);

    String getVersionState();

    void setVersionState(String versionState);

    ILocaleString getPublishName();

    void setPublishName(ILocaleString publishName);

    String getApplicationId();

    void setApplicationId(String applicationId);

    Long getOrgViewId();

    void setOrgViewId(Long orgViewId);
}
