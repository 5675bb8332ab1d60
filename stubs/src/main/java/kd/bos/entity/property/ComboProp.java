/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

/** A field with a fixed list of choices (value and shown name). */
public class ComboProp extends FieldProp {
    private List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp() {
        super(null, String.class);
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }
}
