/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.dataentity.serialization;

/** Options of DataEntitySerializer: whether referenced objects are written whole. */
public class DataEntitySerializerOption {
    private boolean includeComplexProperty;

    public boolean isIncludeComplexProperty() {
        return includeComplexProperty;
    }

    public void setIncludeComplexProperty(boolean includeComplexProperty) {
        this.includeComplexProperty = includeComplexProperty;
    }
}
