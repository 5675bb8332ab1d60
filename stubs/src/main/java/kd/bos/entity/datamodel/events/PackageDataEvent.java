/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

/** A list cell is being filled (the source is its column): the row and the value shown, which a plugin may change. */
public class PackageDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final DynamicObject rowData;
    private Object formatValue;

    public PackageDataEvent(Object source, DynamicObject rowData, Object formatValue) {
        super(source);
        this.rowData = rowData;
        this.formatValue = formatValue;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
    }
}
