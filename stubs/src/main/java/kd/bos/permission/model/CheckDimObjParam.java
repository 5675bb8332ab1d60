/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.permission.model;

/** One object to check a permission for: its id, entity and the organisations it belongs to. */
public class CheckDimObjParam {
    private Object id;
    private String number;
    private long dimensionOrg;
    private long assistDimensionOrg;

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public long getDimensionOrg() {
        return dimensionOrg;
    }

    public void setDimensionOrg(long dimensionOrg) {
        this.dimensionOrg = dimensionOrg;
    }

    public long getAssistDimensionOrg() {
        return assistDimensionOrg;
    }

    public void setAssistDimensionOrg(long assistDimensionOrg) {
        this.assistDimensionOrg = assistDimensionOrg;
    }
}
