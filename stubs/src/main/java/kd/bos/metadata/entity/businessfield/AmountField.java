/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;

/** An amount: its precision follows the currency in its control field. */
public class AmountField extends DecimalField {
    private Field<?> controlField;

    public Field<?> getControlField() {
        return controlField;
    }

    public void setControlField(Field<?> controlField) {
        this.controlField = controlField;
    }
}
