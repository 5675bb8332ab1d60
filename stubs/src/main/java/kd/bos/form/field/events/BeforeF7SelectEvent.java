/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;

/** Fired before a base data field opens its pick list; a plugin may change the list's parameter or cancel. */
public class BeforeF7SelectEvent extends EventObject {
    private List<QFilter> customQFilters = new ArrayList<>();
    private static final long serialVersionUID = 1L;
    private final FormShowParameter formShowParameter;
    private final int row;
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, FormShowParameter formShowParameter, int row) {
        super(source);
        this.formShowParameter = formShowParameter;
        this.row = row;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public int getRow() {
        return row;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /** Filters the plugin adds to the pick list. */
    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void setCustomQFilters(List<QFilter> customQFilters) {
        this.customQFilters = customQFilters == null ? new ArrayList<>() : customQFilters;
    }

    /** The field whose pick list opens. */
    public IDataEntityProperty getProperty() {
        return new DynamicProperty(((Control) getSource()).getKey(), Object.class);
    }
}
