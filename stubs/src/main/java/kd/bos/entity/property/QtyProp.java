/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.property;

/** A quantity: a decimal whose scale comes from the unit named by getControlPropName(). */
public class QtyProp extends DecimalProp {
    private String controlPropName;

    public String getControlPropName() {
        return controlPropName;
    }

    public void setControlPropName(String controlPropName) {
        this.controlPropName = controlPropName;
    }
}
