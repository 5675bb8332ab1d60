/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.control.events;

import java.util.EventObject;

/** A toolbar or menu item was clicked. */
public class ItemClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String itemKey;
    private final String operationKey;

    public ItemClickEvent(Object source, String itemKey, String operationKey) {
        super(source);
        this.itemKey = itemKey;
        this.operationKey = operationKey;
    }

    public String getItemKey() {
        return itemKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
