/*
 * Carries the values a duplicated model should take: key, locale name, business id, locale
 * description and organization, next to the old key, name, description and business id.
 * BpmnModel.copy reads only the new values and applies them to the main process of a clone.
 */
package kd.bos.workflow.bpmn.model;

import kd.bos.dataentity.entity.ILocaleString;

public class DuplicateModel extends BaseElement {

    /**
     * A null key still overwrites the main process's number in BpmnModel.copy, unlike a null name
     * or description.
     */
    protected String modelKey;

    public void setModelKey(String modelKey) {
        this.modelKey = modelKey;
    }

    /**
     * Locale strings; BpmnModel.copy takes getLocaleValue of each one that is present.
     */
    protected ILocaleString modelName;

    public void setModelName(ILocaleString modelName) {
        this.modelName = modelName;
    }

    protected String modelBusinessId;

    public void setModelBusinessId(String modelBusinessId) {
        this.modelBusinessId = modelBusinessId;
    }

    protected ILocaleString modelDescription;

    public void setModelDescription(ILocaleString modelDescription) {
        this.modelDescription = modelDescription;
    }

    /**
     * Boxed, so null means no organization, and BpmnModel.copy then keeps the cloned one.
     * Otherwise the value is written through String.valueOf.
     */
    protected Long modelOrgunitid;

    public void setModelOrgunitid(Long modelOrgunitid) {
        this.modelOrgunitid = modelOrgunitid;
    }

    public String getModelKey() {
        return modelKey;
    }

    public ILocaleString getModelName() {
        return modelName;
    }

    public String getModelBusinessId() {
        return modelBusinessId;
    }

    public ILocaleString getModelDescription() {
        return modelDescription;
    }

    public Long getModelOrgunitid() {
        return modelOrgunitid;
    }

    protected String modelKeyOld;

    public void setModelKeyOld(String modelKeyOld) {
        this.modelKeyOld = modelKeyOld;
    }

    protected ILocaleString modelNameOld;

    public void setModelNameOld(ILocaleString modelNameOld) {
        this.modelNameOld = modelNameOld;
    }

    protected ILocaleString modelDescriptionOld;

    public void setModelDescriptionOld(ILocaleString modelDescriptionOld) {
        this.modelDescriptionOld = modelDescriptionOld;
    }

    protected String modelBusinessIdOld;

    public void setModelBusinessIdOld(String modelBusinessIdOld) {
        this.modelBusinessIdOld = modelBusinessIdOld;
    }

}
