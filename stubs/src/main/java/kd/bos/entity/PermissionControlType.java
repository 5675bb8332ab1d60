/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity;

/**
 * How an entity's permissions are controlled: whether by function at all, the dimension
 * (DIM_ORG by organisation, DIM_NULL none) and the fields that hold the dimension.
 */
public class PermissionControlType {
    private boolean controlFunction;
    private String dimension = "DIM_NULL";
    private String dataDimensionField;
    private String dataAssistDimensionField;

    public boolean isControlFunction() {
        return controlFunction;
    }

    public void setControlFunction(boolean controlFunction) {
        this.controlFunction = controlFunction;
    }

    public String getDimension() {
        return dimension;
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }

    public String getDataDimensionField() {
        return dataDimensionField;
    }

    public void setDataDimensionField(String dataDimensionField) {
        this.dataDimensionField = dataDimensionField;
    }

    public String getDataAssistDimensionField() {
        return dataAssistDimensionField;
    }

    public void setDataAssistDimensionField(String dataAssistDimensionField) {
        this.dataAssistDimensionField = dataAssistDimensionField;
    }
}
