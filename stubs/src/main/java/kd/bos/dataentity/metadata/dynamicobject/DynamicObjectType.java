/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;

/** An entity type: its name, the table that stores it and its properties (primary key "id"). */
public class DynamicObjectType implements IDataEntityType, Cloneable {
    private String name;
    private String alias;
    private final String dbRouteKey = "workflow";
    private DynamicPropertyCollection properties = new DynamicPropertyCollection();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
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

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    @Override
    public DynamicPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String propertyName) {
        return (DynamicProperty) properties.get(propertyName);
    }

    public void registerProperty(DynamicProperty property) {
        if (!properties.containsKey(property.getName())) {
            property.setParent(this);
            properties.add(property);
        }
    }

    public void addProperty(DynamicProperty property) {
        registerProperty(property);
    }

    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }

    public DynamicSimpleProperty registerSimpleProperty(DynamicSimpleProperty property) {
        registerProperty(property);
        return property;
    }

    public DynamicComplexProperty registerComplexProperty(DynamicComplexProperty property) {
        registerProperty(property);
        return property;
    }

    /** The stand-in identifies a type by its number. */
    public String getId() {
        return name;
    }

    /** A copy of the type with copies of its properties. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType copy = (DynamicObjectType) super.clone();
        copy.properties = new DynamicPropertyCollection();
        for (IDataEntityProperty p : properties) {
            copy.registerProperty((DynamicProperty) ((DynamicProperty) p).clone());
        }
        return copy;
    }

    @Override
    public ISimpleProperty getPrimaryKey() {
        for (IDataEntityProperty p : properties) {
            if (p instanceof ISimpleProperty && ((ISimpleProperty) p).isPrimaryKey()) {
                return (ISimpleProperty) p;
            }
        }
        IDataEntityProperty p = properties.get("id");
        if (p instanceof ISimpleProperty) {
            return (ISimpleProperty) p;
        }
        DynamicSimpleProperty pk = new DynamicSimpleProperty("id", Long.class, 0L);
        pk.setPrimaryKey(true);
        pk.setAlias("fid");
        if (p == null) {
            pk.setParent(this);
            properties.add(0, pk);
        }
        return pk;
    }

    @Override
    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * The type of the rows that hold the multi-language texts of this type (by language, in the
     * collection property "multilanguagetext"), made on first use.
     */
    public DynamicObjectType getOrCreateLocaleType() {
        DynamicCollectionProperty locale = getLocaleProperty();
        if (locale == null) {
            DynamicObjectType rowType = new DynamicObjectType(name + "_l");
            rowType.registerSimpleProperty(new DynamicSimpleProperty("localeid", String.class, null));
            locale = new DynamicCollectionProperty("multilanguagetext", rowType);
            registerProperty(locale);
        }
        return locale.getDynamicCollectionItemPropertyType();
    }

    /** The collection property of the multi-language texts, or null if the type has none. */
    public DynamicCollectionProperty getLocaleProperty() {
        IDataEntityProperty p = properties.get("multilanguagetext");
        return p instanceof DynamicCollectionProperty ? (DynamicCollectionProperty) p : null;
    }
}
