package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class ResourceEntityImpl extends AbstractEntity implements ResourceEntity {

    private String currentLanguage;

    public ResourceEntityImpl() {
    }

    public ResourceEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    @SimplePropertyAttribute(name = "content")
    public ILocaleString getContent() {
        return dynamicObject.getLocaleString("content");
    }

    @Override
    public void setContent(ILocaleString content) {
        dynamicObject.set("content", content);
    }

    @Override
    public String getData() {
        ILocaleString content = getContent();
        if (content == null) {
            return null;
        }
        return currentLanguage == null ? content.getLocaleValue() : content.getItem(currentLanguage);
    }

    @Override
    public void setData(String data) {
        ILocaleString content = getContent();
        if (content == null) {
            content = new LocaleString();
            setContent(content);
        }
        if (currentLanguage == null) {
            content.setLocaleValue(data);
        } else {
            content.setItem(currentLanguage, data);
        }
    }

    @Override
    public String getCurrentLanguage() {
        return currentLanguage;
    }

    @Override
    public void setCurrentLanguage(String lang) {
        this.currentLanguage = lang;
    }

    @Override
    public void setName(String name) {
        dynamicObject.set("name", name);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_resource";
    }

    private static final long serialVersionUID = 1L;

    @Override
    public void setDeploymentId(Long deploymentId) {
        dynamicObject.set("deploymentid", deploymentId);
    }

    @Override
    public void setGenerated(boolean generated) {
        dynamicObject.set("generated", generated);
    }
}
