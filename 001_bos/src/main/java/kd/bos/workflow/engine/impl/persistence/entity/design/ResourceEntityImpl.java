/*
 * Backs ResourceEntity with a dynamic object of type wf_resource, mapping each accessor to one
 * property key. Content is read as a locale string so each language keeps its own text, while data
 * and currentlanguage are plain strings.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class ResourceEntityImpl extends AbstractEntity implements ResourceEntity {

    public ResourceEntityImpl() {
    }

    public ResourceEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    @SimplePropertyAttribute(name = "content")
    public ILocaleString getContent() {
        // getLocaleString yields the multi-language value, and setContent stores a whole
        // ILocaleString under the same content key.
        return dynamicObject.getLocaleString("content");
    }

    @Override
    public void setContent(ILocaleString content) {
        dynamicObject.set("content", content);
    }

    @Override
    @SimplePropertyAttribute(name = "data")
    public String getData() {
        return dynamicObject.getString("data");
    }

    @Override
    public void setData(String data) {
        dynamicObject.set("data", data);
    }

    @Override
    @SimplePropertyAttribute(name = "currentlanguage")
    public String getCurrentLanguage() {
        return dynamicObject.getString("currentlanguage");
    }

    @Override
    public void setCurrentLanguage(String lang) {
        dynamicObject.set("currentlanguage", lang);
    }

    @Override
    public void setName(String name) {
        dynamicObject.set("name", name);
    }

    /**
     * Must equal ResourceEntityManagerImpl.getEntityName, which also returns wf_resource; if only
     * one of them changes, the entity and its manager name different stored types.
     */
    @Override
    public String getDynObjTypeName() {
        return "wf_resource";
    }

    private static final long serialVersionUID = 1L;

    /**
     * Like name and generated, deploymentid is only written here; this class offers no getter for
     * it.
     */
    @Override
    public void setDeploymentId(Long deploymentId) {
        dynamicObject.set("deploymentid", deploymentId);
    }

    @Override
    public void setGenerated(boolean generated) {
        dynamicObject.set("generated", generated);
    }
}
