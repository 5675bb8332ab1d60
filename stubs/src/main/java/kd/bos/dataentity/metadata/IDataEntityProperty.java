/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    /** The column that stores the property. */
    String getAlias();

    Class<?> getPropertyType();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    /** Sets the value without change notification (the stand-in has none). */
    void setValueFast(Object dataEntity, Object value);

    kd.bos.dataentity.entity.LocaleString getDisplayName();

    /** The type that owns the property. */
    IDataEntityType getParent();

    boolean isDbIgnore();

    Object clone() throws CloneNotSupportedException;
}
