/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty, Cloneable {
    private String name;
    private String alias;
    private Class<?> propertyType;
    private LocaleString displayName;
    private IDataEntityType parent;
    private boolean dbIgnore;

    public DynamicProperty() {
    }

    public DynamicProperty(String name, Class<?> propertyType) {
        this.name = name;
        this.propertyType = propertyType;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType == null ? Object.class : propertyType;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, value);
    }

    @Override
    public void setValueFast(Object dataEntity, Object value) {
        setValue(dataEntity, value);
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    /** True for a property that has no column. */
    @Override
    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    /** A copy of the property that no type owns yet. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicProperty copy = (DynamicProperty) super.clone();
        copy.parent = null;
        return copy;
    }

    @Override
    public String toString() {
        return name;
    }
}
