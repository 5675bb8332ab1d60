/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

/** A control that holds others (a panel, tab, toolbar or grid's columns). */
public class Container extends Control {
    private final List<Control> items = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }

    public void addControls(List<Control> controls) {
        for (Control control : controls) {
            control.setView(view);
            items.add(control);
        }
    }

    public void setCollapse(boolean collapse) {
        view.setCaption(key + ".collapse", String.valueOf(collapse));
    }
}
