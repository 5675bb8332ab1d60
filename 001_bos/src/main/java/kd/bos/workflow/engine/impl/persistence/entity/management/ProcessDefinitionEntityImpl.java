/*
 * Implements the process definition as a thin wrapper over a DynamicObject: each getter reads one
 * property by name, each setter writes it, and nothing is cached. Id getters pass the stored long
 * through normalizeId. Text is read with getString, multilingual fields with getLocaleString and
 * dates with getDate. Two members are derived rather than stored: getEntityNumber forwards to the
 * bill number, and isSuspended compares the enable text. getDynObjTypeName gives the dynamic
 * object type the wrapper is bound to.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Also implements ProcessDefinition, so the same object serves as the engine's definition view and
 * as the stored row.
 */
public class ProcessDefinitionEntityImpl extends AbstractEntity implements ProcessDefinitionEntity {

    public ProcessDefinitionEntityImpl() {
    }

    /**
     * Builds the wrapper over the given DynamicObject through AbstractEntity; all accessors then
     * work on the inherited dynamicObject field.
     */
    public ProcessDefinitionEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    @SimplePropertyAttribute(name = "businessid")
    public String getBusinessId() {
        return dynamicObject.getString("businessid");
    }

    @Override
    public void setBusinessId(String businessId) {
        dynamicObject.set("businessid", businessId);
    }

    @Override
    @SimplePropertyAttribute(name = "key")
    public String getKey() {
        return dynamicObject.getString("key");
    }

    @Override
    public void setKey(String key) {
        dynamicObject.set("key", key);
    }

    @Override
    @SimplePropertyAttribute(name = "entrabillname")
    public ILocaleString getEntraBillName() {
        // Multilingual values are read with getLocaleString, and setters store the ILocaleString
        // object as given.
        return dynamicObject.getLocaleString("entrabillname");
    }

    @Override
    public void setEntraBillName(ILocaleString entraBillName) {
        dynamicObject.set("entrabillname", entraBillName);
    }

    @Override
    @SimplePropertyAttribute(name = "category")
    public String getCategory() {
        return dynamicObject.getString("category");
    }

    @Override
    public void setCategory(String category) {
        dynamicObject.set("category", category);
    }

    @Override
    @SimplePropertyAttribute(name = "deploymentid")
    public Long getDeploymentId() {
        // Like every id getter in this class, the stored long goes through
        // AbstractEntity.normalizeId before it is returned, while the setter stores the Long
        // unchanged.
        return normalizeId(dynamicObject.getLong("deploymentid"));
    }

    @Override
    public void setDeploymentId(Long deploymentId) {
        dynamicObject.set("deploymentid", deploymentId);
    }

    @Override
    @SimplePropertyAttribute(name = "resourceid")
    public Long getResourceId() {
        return normalizeId(dynamicObject.getLong("resourceid"));
    }

    @Override
    public void setResourceId(Long resourceId) {
        dynamicObject.set("resourceid", resourceId);
    }

    @Override
    @SimplePropertyAttribute(name = "graphname")
    public String getGraphName() {
        return dynamicObject.getString("graphname");
    }

    @Override
    public void setGraphName(String graphName) {
        dynamicObject.set("graphname", graphName);
    }

    @Override
    @SimplePropertyAttribute(name = "enable")
    public String getEnable() {
        // Returns the raw text. isSuspended treats "disable" in any letter case as suspended and
        // every other value, null included, as not suspended.
        return dynamicObject.getString("enable");
    }

    @Override
    public void setEnable(String enable) {
        // Stores the text as given. Only a value equal to "disable" ignoring case makes
        // isSuspended return true: "DISABLE" does, while "0" or "false" do not.
        dynamicObject.set("enable", enable);
    }

    @Override
    @SimplePropertyAttribute(name = "entrabill")
    public String getEntraBill() {
        // getEntityNumber returns this value, so the bill number doubles as the entity number.
        return dynamicObject.getString("entrabill");
    }

    @Override
    public void setEntraBill(String entraBill) {
        dynamicObject.set("entrabill", entraBill);
    }

    @Override
    @SimplePropertyAttribute(name = "entrabillid")
    public String getEntraBillId() {
        return dynamicObject.getString("entrabillid");
    }

    @Override
    public void setEntraBillId(String entraBillId) {
        dynamicObject.set("entrabillid", entraBillId);
    }

    @Override
    @SimplePropertyAttribute(name = "orgunitid")
    public Long getOrgUnitId() {
        return normalizeId(dynamicObject.getLong("orgunitid"));
    }

    @Override
    public void setOrgUnitId(Long orgUnitId) {
        dynamicObject.set("orgunitid", orgUnitId);
    }

    @Override
    @SimplePropertyAttribute(name = "creatorid")
    public Long getCreatorId() {
        return normalizeId(dynamicObject.getLong("creatorid"));
    }

    @Override
    public void setCreatorId(Long creatorId) {
        dynamicObject.set("creatorid", creatorId);
    }

    @Override
    @SimplePropertyAttribute(name = "createdate")
    public Date getCreateDate() {
        // Dates are stored as whatever Date the caller passes; nothing in this class stamps
        // createdate or modifydate, unlike the start configuration manager.
        return dynamicObject.getDate("createdate");
    }

    @Override
    public void setCreateDate(Date createDate) {
        dynamicObject.set("createdate", createDate);
    }

    @Override
    @SimplePropertyAttribute(name = "modifierid")
    public Long getModifierId() {
        return normalizeId(dynamicObject.getLong("modifierid"));
    }

    @Override
    public void setModifierId(Long modifierId) {
        dynamicObject.set("modifierid", modifierId);
    }

    @Override
    @SimplePropertyAttribute(name = "template")
    public String getTemplate() {
        return dynamicObject.getString("template");
    }

    @Override
    public void setTemplate(String template) {
        dynamicObject.set("template", template);
    }

    @Override
    @SimplePropertyAttribute(name = "engineversion")
    public String getEngineVersion() {
        return dynamicObject.getString("engineversion");
    }

    @Override
    public void setEngineVersion(String engineVersion) {
        dynamicObject.set("engineversion", engineVersion);
    }

    @Override
    @SimplePropertyAttribute(name = "modifydate")
    public Date getModifyDate() {
        return dynamicObject.getDate("modifydate");
    }

    @Override
    public void setModifyDate(Date modifyDate) {
        dynamicObject.set("modifydate", modifyDate);
    }

    @Override
    @SimplePropertyAttribute(name = "name")
    public ILocaleString getName() {
        return dynamicObject.getLocaleString("name");
    }

    @Override
    public void setName(ILocaleString name) {
        dynamicObject.set("name", name);
    }

    @Override
    @SimplePropertyAttribute(name = "description")
    public ILocaleString getDescription() {
        return dynamicObject.getLocaleString("description");
    }

    @Override
    public void setDescription(ILocaleString description) {
        dynamicObject.set("description", description);
    }

    @Override
    @SimplePropertyAttribute(name = "categoryid")
    public Long getCategoryId() {
        return normalizeId(dynamicObject.getLong("categoryid"));
    }

    @Override
    public void setCategoryId(Long categoryId) {
        dynamicObject.set("categoryid", categoryId);
    }

    @Override
    @SimplePropertyAttribute(name = "categoryname")
    public ILocaleString getCategoryName() {
        return dynamicObject.getLocaleString("categoryname");
    }

    @Override
    public void setCategoryName(ILocaleString categoryName) {
        dynamicObject.set("categoryname", categoryName);
    }

    @Override
    @SimplePropertyAttribute(name = "operation")
    public String getOperation() {
        return dynamicObject.getString("operation");
    }

    @Override
    public void setOperation(String operation) {
        dynamicObject.set("operation", operation);
    }

    @Override
    @SimplePropertyAttribute(name = "version")
    public String getVersion() {
        // Version is kept as text, so any ordering of versions is left to callers.
        return dynamicObject.getString("version");
    }

    @Override
    public void setVersion(String version) {
        dynamicObject.set("version", version);
    }

    @Override
    @SimplePropertyAttribute(name = "graphicaldefined")
    public boolean isGraphicalDefined() {
        return dynamicObject.getBoolean("graphicaldefined");
    }

    @Override
    public void setGraphicalDefined(boolean graphicalDefined) {
        dynamicObject.set("graphicaldefined", graphicalDefined);
    }

    @Override
    @SimplePropertyAttribute(name = "parentprocid")
    public Long getParentProcId() {
        // Parent process id is stored as a long like the other ids and is normalized the same way
        // on read.
        return normalizeId(dynamicObject.getLong("parentprocid"));
    }

    @Override
    public void setParentProcId(Long parentProcId) {
        dynamicObject.set("parentprocid", parentProcId);
    }

    @Override
    @SimplePropertyAttribute(name = "type")
    public String getType() {
        return dynamicObject.getString("type");
    }

    @Override
    public void setType(String type) {
        dynamicObject.set("type", type);
    }

    @Override
    @SimplePropertyAttribute(name = "modelid")
    public Long getModelId() {
        // Links the definition to its model; the manager looks up definitions by this id, either
        // the latest one or together with a version.
        return normalizeId(dynamicObject.getLong("modelid"));
    }

    @Override
    public void setModelId(Long modelId) {
        dynamicObject.set("modelid", modelId);
    }

    @Override
    @SimplePropertyAttribute(name = "versiondesc")
    public ILocaleString getVersionDesc() {
        return dynamicObject.getLocaleString("versiondesc");
    }

    @Override
    public void setVersionDesc(ILocaleString versionDesc) {
        dynamicObject.set("versiondesc", versionDesc);
    }

    @Override
    @SimplePropertyAttribute(name = "versionstate")
    public String getVersionState() {
        // Version state is free text, and nothing in this class checks or limits its values.
        return dynamicObject.getString("versionstate");
    }

    @Override
    public void setVersionState(String versionState) {
        dynamicObject.set("versionstate", versionState);
    }

    @Override
    @SimplePropertyAttribute(name = "publishname")
    public ILocaleString getPublishName() {
        return dynamicObject.getLocaleString("publishname");
    }

    @Override
    public void setPublishName(ILocaleString publishName) {
        dynamicObject.set("publishname", publishName);
    }

    @Override
    @SimplePropertyAttribute(name = "applicationid")
    public String getApplicationId() {
        return dynamicObject.getString("applicationid");
    }

    @Override
    public void setApplicationId(String applicationId) {
        dynamicObject.set("applicationid", applicationId);
    }

    @Override
    @SimplePropertyAttribute(name = "orgviewid")
    public Long getOrgViewId() {
        return normalizeId(dynamicObject.getLong("orgviewid"));
    }

    @Override
    public void setOrgViewId(Long orgViewId) {
        dynamicObject.set("orgviewid", orgViewId);
    }

    @Override
    public String getDynObjTypeName() {
        // Reports the dynamic object type this wrapper stands for.
        return "wf_processdefinition";
    }

    /**
     * The entity number is the bill the process runs on.
     */
    @Override
    public String getEntityNumber() {
        // Reads through getEntraBill, so setEntraBill changes this value as well.
        return getEntraBill();
    }

    @Override
    public boolean isSuspended() {
        // The constant on the left keeps a null enable from throwing. For example "disable" or
        // "Disable" gives true, while "enable", "" or null gives false.
        return "disable".equalsIgnoreCase(getEnable());
    }
}
