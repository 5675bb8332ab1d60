/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Button extends Control {
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();
    public void setText(String text) {
        view.setCaption(key, text);
    }

    /** Listeners of the items of the button's drop-down. */
    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    /** The user clicks an item of the button's drop-down. */
    public void itemClick(String itemKey) {
        ItemClickEvent evt = new ItemClickEvent(this, itemKey, null);
        for (ItemClickListener listener : new ArrayList<>(itemClickListeners)) {
            listener.itemClick(evt);
        }
    }
}
