/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.container.Container;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

/** A toolbar or menu: fires its item click listeners when an item is clicked. */
public class Toolbar extends Container {
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        if (!itemClickListeners.contains(listener)) {
            itemClickListeners.add(listener);
        }
    }

    /** The user clicks one of its items. */
    public void itemClick(String itemKey, String operationKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener listener : new ArrayList<>(itemClickListeners)) {
            listener.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        ItemClickEvent evt = new ItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener listener : new ArrayList<>(itemClickListeners)) {
            listener.itemClick(evt);
        }
    }
}
