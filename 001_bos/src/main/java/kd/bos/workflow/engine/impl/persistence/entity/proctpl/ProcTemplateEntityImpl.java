/*
 * Implements the process template entity as a view over the inherited dynamicObject, with each
 * accessor mapped to a key in ProcTemplateEntityConstants. The parent, category and org fields may
 * hold either a loaded DynamicObject or a raw Long; their getters reduce both forms to an id, and
 * their setters write the raw Long. The linked entity works the other way. setEntityNumber loads
 * the entity object and stores the whole object, and getEntityNumber and getEntityId read values
 * back out of it. getPersistentState collects the fields into a map, turning references into ids
 * and the linked entity into its dentityid value. Creator and modifier ids are left out of that
 * map.
 */
package kd.bos.workflow.engine.impl.persistence.entity.proctpl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class ProcTemplateEntityImpl extends AbstractEntity implements ProcTemplateEntity {
    public ProcTemplateEntityImpl() {
    }

    public ProcTemplateEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    @SimplePropertyAttribute(name = ProcTemplateEntityConstants.NAME)
    public ILocaleString getName() {
        return this.dynamicObject.getLocaleString(ProcTemplateEntityConstants.NAME);
    }

    @Override
    public void setName(ILocaleString name) {
        this.dynamicObject.set(ProcTemplateEntityConstants.NAME, name);
    }

    @Override
    @SimplePropertyAttribute(name = ProcTemplateEntityConstants.NUMBER)
    public String getNumber() {
        return this.dynamicObject.getString(ProcTemplateEntityConstants.NUMBER);
    }

    @Override
    public void setNumber(String number) {
        this.dynamicObject.set(ProcTemplateEntityConstants.NUMBER, number);
    }

    @Override
    @SimplePropertyAttribute(name = ProcTemplateEntityConstants.IDENTIFICATION)
    public String getIdentification() {
        return this.dynamicObject.getString(ProcTemplateEntityConstants.IDENTIFICATION);
    }

    @Override
    public void setIdentification(String identification) {
        this.dynamicObject.set(ProcTemplateEntityConstants.IDENTIFICATION, identification);
    }

    @Override
    @SimplePropertyAttribute(name = ProcTemplateEntityConstants.ENTITY)
    public DynamicObject getEntity() {
        // getEntityNumber and getEntityId both go through this getter and null-check its result.
        return this.dynamicObject.getDynamicObject(ProcTemplateEntityConstants.ENTITY);
    }

    @Override
    public String getEntityNumber() {
        DynamicObject entityObject = getEntity();
        // The entity object's id serves as the entity number, the same key that setEntityNumber
        // loads by; with no entity linked, the result is null.
        if (entityObject != null)
            return entityObject.getString("id");
        return null;
    }

    @Override
    public void setEntityNumber(String entityNumber) {
        // Looks up the bos_entityobject record keyed by entityNumber through the cache helper. It
        // stores the whole object under "entity", not the string, so getEntity returns that object
        // directly.
        DynamicObject entityObject = BusinessDataServiceHelper.loadSingleFromCache(entityNumber, "bos_entityobject");
        this.dynamicObject.set(ProcTemplateEntityConstants.ENTITY, entityObject);
    }

    @Override
    @SimplePropertyAttribute(name = ProcTemplateEntityConstants.DESCRIPTION)
    public ILocaleString getDescription() {
        return this.dynamicObject.getLocaleString(ProcTemplateEntityConstants.DESCRIPTION);
    }

    @Override
    public void setDescription(ILocaleString description) {
        this.dynamicObject.set(ProcTemplateEntityConstants.DESCRIPTION, description);
    }

    @Override
    @SimplePropertyAttribute(name = ProcTemplateEntityConstants.LEVEL)
    public String getLevel() {
        return this.dynamicObject.getString(ProcTemplateEntityConstants.LEVEL);
    }

    @Override
    public void setLevel(String level) {
        this.dynamicObject.set(ProcTemplateEntityConstants.LEVEL, level);
    }

    @Override
    @SimplePropertyAttribute(name = ProcTemplateEntityConstants.PARENTID)
    public Long getParentId() {
        Object parent = this.dynamicObject.get(ProcTemplateEntityConstants.PARENTID);
        // A loaded parent object yields its id. A Long, or null, passes the cast unchanged. Any
        // other stored type fails the cast with ClassCastException.
        if (parent instanceof DynamicObject)
            return ((DynamicObject) parent).getLong("id");
        return (Long) parent;
    }

    @Override
    public void setParentId(Long parentId) {
        // Stores the raw id, which getParentId accepts directly.
        this.dynamicObject.set(ProcTemplateEntityConstants.PARENTID, parentId);
    }

    @Override
    @SimplePropertyAttribute(name = ProcTemplateEntityConstants.RESOURCEID)
    public Long getResourceId() {
        return this.dynamicObject.getLong(ProcTemplateEntityConstants.RESOURCEID);
    }

    @Override
    public void setResourceId(Long resourceId) {
        this.dynamicObject.set(ProcTemplateEntityConstants.RESOURCEID, resourceId);
    }

    @Override
    @SimplePropertyAttribute(name = ProcTemplateEntityConstants.CATEGORY)
    public Long getCategoryId() {
        Object category = this.dynamicObject.get(ProcTemplateEntityConstants.CATEGORY);
        // Uses the same reduction as getParentId: a loaded category object yields its id, and a
        // Long or null is returned as is.
        if (category instanceof DynamicObject)
            return ((DynamicObject) category).getLong("id");
        return (Long) category;
    }

    @Override
    public void setCategoryId(Long categoryId) {
        // Stores the raw id, which getCategoryId accepts directly.
        this.dynamicObject.set(ProcTemplateEntityConstants.CATEGORY, categoryId);
    }

    @Override
    @SimplePropertyAttribute(name = ProcTemplateEntityConstants.ORG)
    public Long getOrgId() {
        // the org field holds either a loaded object or a raw id
        Object orgObject = this.dynamicObject.get(ProcTemplateEntityConstants.ORG);
        // Null also takes this branch and is returned as null. A value that is neither a Long nor
        // a DynamicObject fails the cast with ClassCastException.
        if (!(orgObject instanceof DynamicObject)) {
            return (Long) orgObject;
        }
        return ((DynamicObject) orgObject).getLong("id");
    }

    @Override
    public void setOrgId(Long orgId) {
        // Writes the raw id, which getOrgId returns through its non-object branch.
        this.dynamicObject.set(ProcTemplateEntityConstants.ORG, orgId);
    }

    @Override
    @SimplePropertyAttribute(name = ProcTemplateEntityConstants.CREATORID)
    public Long getCreatorId() {
        return this.dynamicObject.getLong(ProcTemplateEntityConstants.CREATORID);
    }

    @Override
    public void setCreatorId(Long creatorId) {
        this.dynamicObject.set(ProcTemplateEntityConstants.CREATORID, creatorId);
    }

    @Override
    @SimplePropertyAttribute(name = ProcTemplateEntityConstants.MODIFIERID)
    public Long getModifierId() {
        return this.dynamicObject.getLong(ProcTemplateEntityConstants.MODIFIERID);
    }

    @Override
    public void setModifierId(Long modifierId) {
        this.dynamicObject.set(ProcTemplateEntityConstants.MODIFIERID, modifierId);
    }

    @Override
    @SimplePropertyAttribute(name = ProcTemplateEntityConstants.PUBLISH)
    public boolean isPublish() {
        return this.dynamicObject.getBoolean(ProcTemplateEntityConstants.PUBLISH);
    }

    @Override
    public void setPublish(boolean publish) {
        this.dynamicObject.set(ProcTemplateEntityConstants.PUBLISH, publish);
    }

    @Override
    public String getEntityId() {
        // Reads the linked object's dentityid field, not its id as getEntityNumber does; returns
        // null when no entity is linked.
        DynamicObject entity = getEntity();
        if (entity != null)
            return entity.getString(ProcTemplateEntityConstants.ENTITY_ID);
        return null;
    }

    @Override
    public Object getPersistentState() {
        // Eleven entries stay under the resize threshold of a 16-slot HashMap (16 × 0.75 = 12).
        Map<String, Object> persistentState = new HashMap<>(16);
        persistentState.put(ProcTemplateEntityConstants.NAME, getName());
        persistentState.put(ProcTemplateEntityConstants.NUMBER, getNumber());
        persistentState.put(ProcTemplateEntityConstants.IDENTIFICATION, getIdentification());
        // The entity key receives the linked object's dentityid rather than the object or its id.
        // Two templates linked to objects with the same dentityid therefore give equal entries
        // here.
        persistentState.put(ProcTemplateEntityConstants.ENTITY, getEntityId());
        persistentState.put(ProcTemplateEntityConstants.DESCRIPTION, getDescription());
        persistentState.put(ProcTemplateEntityConstants.LEVEL, getLevel());
        // Parent, category and org enter as Long ids from the reducing getters, so a loaded object
        // and a raw id with the same value give the same state.
        persistentState.put(ProcTemplateEntityConstants.PARENTID, getParentId());
        persistentState.put(ProcTemplateEntityConstants.RESOURCEID, getResourceId());
        persistentState.put(ProcTemplateEntityConstants.CATEGORY, getCategoryId());
        persistentState.put(ProcTemplateEntityConstants.ORG, getOrgId());
        persistentState.put(ProcTemplateEntityConstants.PUBLISH, isPublish());
        return persistentState;
    }
}
