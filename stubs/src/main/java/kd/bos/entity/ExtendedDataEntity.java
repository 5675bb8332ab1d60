/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/** A data object (a bill or one of its rows) with its place: the bill's index and the row's index. */
public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final int dataEntityIndex;
    private final int rowIndex;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    /** The value of the object's property. */
    public Object getValue(String key) {
        return dataEntity.get(key);
    }
}
