/*
 * Implements the category entity as a thin view over the inherited dynamicObject. Each getter and
 * setter reads or writes one key from ProcTemplateCategoryEntityConstants, so the dynamic object
 * holds all state and this class keeps no fields of its own. Getters marked with
 * SimplePropertyAttribute name the property they expose. getPersistentState puts name, number and
 * parent id into a map and leaves the creator and modifier ids out.
 */
package kd.bos.workflow.engine.impl.persistence.entity.proctpl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class ProcTemplateCategoryEntityImpl extends AbstractEntity implements ProcTemplateCategoryEntity {
    public ProcTemplateCategoryEntityImpl() {
    }

    public ProcTemplateCategoryEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    @SimplePropertyAttribute(name = ProcTemplateCategoryEntityConstants.NAME)
    public ILocaleString getName() {
        return this.dynamicObject.getLocaleString(ProcTemplateCategoryEntityConstants.NAME);
    }

    @Override
    public String getCategoryName() {
        // Reads the same name key as getName, but through getString rather than getLocaleString,
        // so callers get a String instead of an ILocaleString.
        return this.dynamicObject.getString(ProcTemplateCategoryEntityConstants.NAME);
    }

    @Override
    public void setName(ILocaleString name) {
        this.dynamicObject.set(ProcTemplateCategoryEntityConstants.NAME, name);
    }

    @Override
    @SimplePropertyAttribute(name = ProcTemplateCategoryEntityConstants.NUMBER)
    public String getNumber() {
        return this.dynamicObject.getString(ProcTemplateCategoryEntityConstants.NUMBER);
    }

    @Override
    public void setNumber(String number) {
        this.dynamicObject.set(ProcTemplateCategoryEntityConstants.NUMBER, number);
    }

    @Override
    @SimplePropertyAttribute(name = "parent")
    public Long getParentId() {
        // The parent key may hold a loaded DynamicObject, whose id is returned, or a raw Long
        // written by setParentId. Any other value, null included, fails both instanceof tests and
        // yields null rather than an exception.
        Object parent = this.dynamicObject.get(ProcTemplateCategoryEntityConstants.PARENT);
        if (parent instanceof DynamicObject)
            return ((DynamicObject) parent).getLong("id");
        if (parent instanceof Long)
            return (Long) parent;
        return null;
    }

    @Override
    public void setParentId(Long parentId) {
        // Stores the raw id; getParentId accepts either a raw id or a loaded object under the same key.
        this.dynamicObject.set(ProcTemplateCategoryEntityConstants.PARENT, parentId);
    }

    @Override
    @SimplePropertyAttribute(name = ProcTemplateCategoryEntityConstants.CREATORID)
    public Long getCreatorId() {
        return this.dynamicObject.getLong(ProcTemplateCategoryEntityConstants.CREATORID);
    }

    @Override
    public void setCreatorId(Long creatorId) {
        this.dynamicObject.set(ProcTemplateCategoryEntityConstants.CREATORID, creatorId);
    }

    @Override
    @SimplePropertyAttribute(name = ProcTemplateCategoryEntityConstants.MODIFIERID)
    public Long getModifierId() {
        return this.dynamicObject.getLong(ProcTemplateCategoryEntityConstants.MODIFIERID);
    }

    @Override
    public void setModifierId(Long modifierId) {
        this.dynamicObject.set(ProcTemplateCategoryEntityConstants.MODIFIERID, modifierId);
    }

    @Override
    public Object getPersistentState() {
        // A capacity of 16 leaves room for the three entries without a resize.
        Map<String, Object> persistentState = new HashMap<>(16);
        persistentState.put(ProcTemplateCategoryEntityConstants.NAME, getName());
        persistentState.put(ProcTemplateCategoryEntityConstants.NUMBER, getNumber());
        // The parent goes in as the Long that getParentId resolves, so a loaded parent object and
        // a raw id with the same value give equal map entries.
        persistentState.put(ProcTemplateCategoryEntityConstants.PARENT, getParentId());
        return persistentState;
    }
}
