/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.property;

/** An amount: a decimal whose scale comes from the currency named by getControlPropName(). */
public class AmountProp extends DecimalProp {
    private String controlPropName;

    public String getControlPropName() {
        return controlPropName;
    }

    public void setControlPropName(String controlPropName) {
        this.controlPropName = controlPropName;
    }
}
