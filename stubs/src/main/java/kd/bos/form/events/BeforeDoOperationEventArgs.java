/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

/** Fired before an operation runs; the source is the operation. A plugin may cancel it. */
public class BeforeDoOperationEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final ListSelectedRowCollection listSelectedData;
    /** Public as the plugins set it directly (args.cancel = true). */
    public boolean cancel;

    public BeforeDoOperationEventArgs(Object source, ListSelectedRowCollection listSelectedData) {
        super(source);
        this.listSelectedData = listSelectedData;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
