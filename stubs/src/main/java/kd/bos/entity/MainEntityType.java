/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.form.FormMetadataCache;

/** The type of a main entity (a bill or base data). */
public class MainEntityType extends EntityType {
    private LocaleString displayName;
    private String appId;
    private String mainOrg;
    private PermissionControlType permissionControlType;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /** The name set, else the caption of the entity's form where the host registered one, else the number. */
    @Override
    public LocaleString getDisplayName() {
        if (displayName == null && FormMetadataCache.getFormNumbers().contains(getName())
                && FormMetadataCache.getFormConfig(getName()).getCaption() != null) {
            return FormMetadataCache.getFormConfig(getName()).getCaption();
        }
        return displayName == null ? new LocaleString(getName()) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public IDataEntityProperty findProperty(String name) {
        return getProperty(name);
    }

    /** The properties by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            fields.put(p.getName(), p);
        }
        return fields;
    }

    /** The fields by name (the same as getAllFields). */
    public Map<String, IDataEntityProperty> getFields() {
        return getAllFields();
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** The name of the main organisation field, or null if the entity has none. */
    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    /**
     * Bills and base data are controlled by function; by organisation (the main organisation
     * field) when the entity has one.
     */
    public PermissionControlType getPermissionControlType() {
        if (permissionControlType == null) {
            PermissionControlType type = new PermissionControlType();
            type.setControlFunction(this instanceof BillEntityType || this instanceof BasedataEntityType);
            if (mainOrg != null) {
                type.setDimension("DIM_ORG");
                type.setDataDimensionField(mainOrg);
            }
            permissionControlType = type;
        }
        return permissionControlType;
    }

    /** The entity types of this entity by name: itself and the row types of its entries. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        entities.put(getName(), this);
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof DynamicCollectionProperty
                    && ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType() instanceof EntityType) {
                entities.put(p.getName(), (EntityType) ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType());
            }
        }
        return entities;
    }
}
