/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.filter;

/** A field a filter panel offers, with the value it starts with. */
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
