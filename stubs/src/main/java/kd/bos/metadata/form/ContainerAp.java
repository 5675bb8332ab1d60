/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;

/** The design of a control that holds others. */
public abstract class ContainerAp<T extends Container> extends ControlAp<T> {
    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> meta = super.createControl();
        List<Map<String, Object>> children = new ArrayList<>();
        for (ControlAp<?> item : items) {
            children.add(item.createControl());
        }
        meta.put("items", children);
        return meta;
    }

    /** The container with the runtime controls of its items. */
    protected T withItems(T container) {
        container.setKey(getKey());
        List<Control> controls = new ArrayList<>();
        for (ControlAp<?> item : items) {
            controls.add(item.buildRuntimeControl());
        }
        container.getItems().addAll(controls);
        return container;
    }
}
