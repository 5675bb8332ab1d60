/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Button;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.form.ControlAp;

/** The design of a toolbar button, with the items of its drop-down. */
public class BarItemAp extends ControlAp<Button> {
    private final List<DropdownItem> dropdownItems = new ArrayList<>();
    private String radius;
    private int buttonStyle;
    private int operationStyle;

    public List<DropdownItem> getDropdownItems() {
        return dropdownItems;
    }

    public void setRadius(String radius) {
        this.radius = radius;
    }

    public void setButtonStyle(int buttonStyle) {
        this.buttonStyle = buttonStyle;
    }

    public void setOperationStyle(int operationStyle) {
        this.operationStyle = operationStyle;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> meta = super.createControl();
        put(meta, "radius", radius);
        meta.put("btnStyle", buttonStyle);
        meta.put("opStyle", operationStyle);
        if (!dropdownItems.isEmpty()) {
            List<Map<String, Object>> items = new ArrayList<>();
            for (DropdownItem item : dropdownItems) {
                items.add(item.toMap());
            }
            meta.put("dropdownItems", items);
        }
        return meta;
    }

    @Override
    public Button buildRuntimeControl() {
        return keyed(new Button());
    }
}
