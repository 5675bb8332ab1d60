/*
 * Holds a node template as a flat serializable bean. Every value, including the ids, version,
 * status and enable flag, is a plain String, and the preset properties stay as unparsed JSON text.
 * Nothing is checked or defaulted here, so an unset field is null and any validation rests with
 * whoever consumes the template, such as IWorkflowService.addNodeTemplate.
 */
package kd.bos.workflow.api;

import java.io.Serializable;

/**
 * A node template a business application adds to the process designer: the stencil it builds on,
 * its number and name, the application and the preset properties (JSON).
 */
public class NodeTemplate implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Names the stencil the template builds on; nothing here ties it to a known stencil.
     */
    private String stencilType;
    private String name;
    private String number;
    private String appId;
    private String cloudId;
    /**
     * Kept as raw JSON text and never parsed in this class, so malformed JSON passes through it
     * unnoticed.
     */
    private String properties;
    private String bizIdentification;
    private String processType;
    private String version;
    private String status;
    /**
     * A String rather than a boolean, so which values count as enabled is decided by the consumer,
     * not here.
     */
    private String enable;
    private String groupId;
    private String entityId;

    public String getStencilType() {
        return stencilType;
    }

    public void setStencilType(String stencilType) {
        this.stencilType = stencilType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getProperties() {
        return properties;
    }

    public void setProperties(String properties) {
        this.properties = properties;
    }

    public String getBizIdentification() {
        return bizIdentification;
    }

    public void setBizIdentification(String bizIdentification) {
        this.bizIdentification = bizIdentification;
    }

    public String getProcessType() {
        return processType;
    }

    public void setProcessType(String processType) {
        this.processType = processType;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }
}
