/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = new ArrayList<>(comboItems);
        view.setCaption(key + ".items", this.comboItems.toString());
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
