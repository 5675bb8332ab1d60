/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.dataentity.metadata.clr;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;

/** The entity type of a plain Java class: its objects are instances of the class. */
public class DataEntityType implements IDataEntityType {
    private final Class<?> type;

    public DataEntityType(Class<?> type) {
        this.type = type;
    }

    public Class<?> getJavaType() {
        return type;
    }

    @Override
    public String getName() {
        return type.getSimpleName();
    }

    @Override
    public String getAlias() {
        return null;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        // A new empty list each call here; the platform reads this type's properties from the
        // class's annotated members.
        return new DataEntityPropertyCollection();
    }

    @Override
    public ISimpleProperty getPrimaryKey() {
        return null;
    }

    @Override
    public Object createInstance() {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + type.getName(), e);
        }
    }
}
