/*
 * Backs a node template with one wf_nodetemplate record, with each accessor reading or writing one
 * field of the inherited dynamicObject, so the entity keeps no state of its own. Three places do
 * more than pass values through. The group is written as an id but read through the reference. The
 * name is kept localized and flattened on demand. The creator and modifier ids go through
 * normalizeId. Boolean flags are stored under is-prefixed keys.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class NodeTemplateEntityImpl extends AbstractEntity implements NodeTemplateEntity {

    public NodeTemplateEntityImpl() {
    }

    public NodeTemplateEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    @SimplePropertyAttribute(name = "number")
    public String getNumber() {
        return dynamicObject.getString("number");
    }

    @Override
    public void setNumber(String number) {
        dynamicObject.set("number", number);
    }

    @Override
    @SimplePropertyAttribute(name = "name")
    public ILocaleString getILocaleStringName() {
        // The localized name is the name field, and getName and setName both go through this
        // getter and its setter.
        return dynamicObject.getLocaleString("name");
    }

    @Override
    public void setILocaleStringName(ILocaleString iLocaleStringName) {
        dynamicObject.set("name", iLocaleStringName);
    }

    @Override
    @SimplePropertyAttribute(name = "groupid")
    public String getGroupId() {
        // Reads the id through the path groupid.id, whereas setGroupId writes the groupid field
        // directly with the given id string.
        return dynamicObject.getString("groupid.id");
    }

    @Override
    public void setGroupId(String groupId) {
        dynamicObject.set("groupid", groupId);
    }

    /** The group row (wf_nodetemplategroup), read when the template holds only its id. */
    @Override
    public DynamicObject getGroup() {
        // The groupid field may hold nothing, a loaded row or a bare id. Only a bare id triggers a
        // cached load, so a row already present costs no lookup.
        Object group = dynamicObject.get("groupid");
        // For example, a DynamicObject in groupid is returned as it is, while any other non-null
        // value is passed as the key to loadSingleFromCache for wf_nodetemplategroup.
        return group == null || group instanceof DynamicObject ? (DynamicObject) group
                : BusinessDataServiceHelper.loadSingleFromCache(group, "wf_nodetemplategroup");
    }

    @Override
    @SimplePropertyAttribute(name = "enable")
    public String getEnable() {
        return dynamicObject.getString("enable");
    }

    @Override
    public void setEnable(String enable) {
        dynamicObject.set("enable", enable);
    }

    @Override
    @SimplePropertyAttribute(name = "version")
    public String getVersion() {
        return dynamicObject.getString("version");
    }

    @Override
    public void setVersion(String version) {
        dynamicObject.set("version", version);
    }

    @Override
    @SimplePropertyAttribute(name = "status")
    public String getStatus() {
        return dynamicObject.getString("status");
    }

    @Override
    public void setStatus(String status) {
        dynamicObject.set("status", status);
    }

    @Override
    @SimplePropertyAttribute(name = "properties")
    public String getProperties() {
        // Properties are kept as one opaque string, which this class neither parses nor checks.
        return dynamicObject.getString("properties");
    }

    @Override
    public void setProperties(String properties) {
        dynamicObject.set("properties", properties);
    }

    @Override
    @SimplePropertyAttribute(name = "processtype")
    public String getProcessType() {
        return dynamicObject.getString("processtype");
    }

    @Override
    public void setProcessType(String processType) {
        dynamicObject.set("processtype", processType);
    }

    @Override
    @SimplePropertyAttribute(name = "stenciltype")
    public String getStencilType() {
        return dynamicObject.getString("stenciltype");
    }

    @Override
    public void setStencilType(String stencilType) {
        dynamicObject.set("stenciltype", stencilType);
    }

    @Override
    @SimplePropertyAttribute(name = "entityid")
    public String getEntityId() {
        return dynamicObject.getString("entityid");
    }

    @Override
    public void setEntityId(String entityId) {
        dynamicObject.set("entityid", entityId);
    }

    @Override
    @SimplePropertyAttribute(name = "developmenttype")
    public String getDevelopmentType() {
        return dynamicObject.getString("developmenttype");
    }

    @Override
    public void setDevelopmentType(String developmentType) {
        dynamicObject.set("developmenttype", developmentType);
    }

    @Override
    @SimplePropertyAttribute(name = "cloudid")
    public String getCloudId() {
        return dynamicObject.getString("cloudid");
    }

    @Override
    public void setCloudId(String cloudId) {
        dynamicObject.set("cloudid", cloudId);
    }

    @Override
    @SimplePropertyAttribute(name = "appid")
    public String getAppId() {
        return dynamicObject.getString("appid");
    }

    @Override
    public void setAppId(String appId) {
        dynamicObject.set("appid", appId);
    }

    @Override
    @SimplePropertyAttribute(name = "issystemnode")
    public boolean isSystemNode() {
        // The flags live under the is-prefixed keys issystemnode, isinitialization and isextend,
        // so filters on them must use those names.
        return dynamicObject.getBoolean("issystemnode");
    }

    @Override
    public void setSystemNode(boolean systemNode) {
        dynamicObject.set("issystemnode", systemNode);
    }

    @Override
    @SimplePropertyAttribute(name = "isinitialization")
    public boolean isInitialization() {
        return dynamicObject.getBoolean("isinitialization");
    }

    @Override
    public void setInitialization(boolean initialization) {
        dynamicObject.set("isinitialization", initialization);
    }

    @Override
    @SimplePropertyAttribute(name = "isextend")
    public boolean isExtend() {
        return dynamicObject.getBoolean("isextend");
    }

    @Override
    public void setExtend(boolean extend) {
        dynamicObject.set("isextend", extend);
    }

    @Override
    @SimplePropertyAttribute(name = "creator")
    public Long getCreatorId() {
        // The creator id lives in the creator field and passes through normalizeId, as the
        // modifier id does.
        return normalizeId(dynamicObject.getLong("creator"));
    }

    @Override
    public void setCreatorId(Long creatorId) {
        dynamicObject.set("creator", creatorId);
    }

    @Override
    @SimplePropertyAttribute(name = "createtime")
    public Date getCreateTime() {
        return dynamicObject.getDate("createtime");
    }

    @Override
    public void setCreateTime(Date createTime) {
        // Creation and modification times are stored as given; nothing in this class sets them
        // automatically, unlike the scheme manager's modifydate.
        dynamicObject.set("createtime", createTime);
    }

    @Override
    @SimplePropertyAttribute(name = "modifier")
    public Long getModifierId() {
        return normalizeId(dynamicObject.getLong("modifier"));
    }

    @Override
    public void setModifierId(Long modifierId) {
        dynamicObject.set("modifier", modifierId);
    }

    @Override
    @SimplePropertyAttribute(name = "modifytime")
    public Date getModifyTime() {
        return dynamicObject.getDate("modifytime");
    }

    @Override
    public void setModifyTime(Date modifyTime) {
        dynamicObject.set("modifytime", modifyTime);
    }

    @Override
    public String getDynObjTypeName() {
        // This is the same name the manager returns as its entity name.
        return "wf_nodetemplate";
    }

    /**
     * The name in the current language.
     */
    @Override
    public String getName() {
        // A null name gives null instead of throwing; otherwise getLocaleValue picks the text for
        // the current language.
        ILocaleString name = getILocaleStringName();
        return name == null ? null : name.getLocaleValue();
    }

    @Override
    public void setName(String name) {
        // Wraps the plain string in a new LocaleString and stores that, so the texts the previous
        // localized name held are not carried over.
        setILocaleStringName(new LocaleString(name));
    }

    @Override
    public void setBizIdentification(String bizIdentification) {
        // Write-only: the interface has no getter, and nothing in this class reads the field.
        dynamicObject.set("bizidentification", bizIdentification);
    }
}
