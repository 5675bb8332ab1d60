/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.filter;

/** A field a list can be filtered by, with its default value. */
public class FilterColumn {
    private String fieldName;
    private Object defaultValue;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }
}
