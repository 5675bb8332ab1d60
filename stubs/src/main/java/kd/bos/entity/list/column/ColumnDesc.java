/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.list.column;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A column of a list as the list fills it: its key and the property it shows. */
public class ColumnDesc {
    private final String key;
    private final IDataEntityProperty srcFieldProp;

    public ColumnDesc(String key, IDataEntityProperty srcFieldProp) {
        this.key = key;
        this.srcFieldProp = srcFieldProp;
    }

    public String getKey() {
        return key;
    }

    public IDataEntityProperty getSrcFieldProp() {
        return srcFieldProp;
    }
}
