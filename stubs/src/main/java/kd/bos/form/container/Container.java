/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.FieldEdit;

/** A control that holds others (a panel, tab, toolbar or grid's columns). */
public class Container extends Control {
    private final List<Control> items = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }

    /** Adds controls made at run time from their metadata (as a control design gives it) and makes them known to the page. */
    public void addControls(List<Map<String, Object>> metas) {
        List<Control> controls = new ArrayList<>();
        for (Map<String, Object> meta : metas) {
            controls.add(fromMeta(meta));
        }
        items.addAll(controls);
        view.createControlIndex(controls);
    }

    @SuppressWarnings("unchecked")
    private static Control fromMeta(Map<String, Object> meta) {
        String type = String.valueOf(meta.get("type"));
        Control control;
        if (type.endsWith("BarItem") || "Button".equals(type)) {
            control = new Button();
        } else if (type.endsWith("Field")) {
            control = new FieldEdit();
        } else if (type.endsWith("Toolbar")) {
            control = new Toolbar();
        } else if (meta.get("items") instanceof List) {
            Container container = new Container();
            for (Map<String, Object> item : (List<Map<String, Object>>) meta.get("items")) {
                container.items.add(fromMeta(item));
            }
            control = container;
        } else {
            control = new Control();
        }
        control.setKey((String) meta.get("key"));
        return control;
    }

    public void setCollapse(boolean collapse) {
        view.setCaption(key + ".collapse", String.valueOf(collapse));
    }
}
