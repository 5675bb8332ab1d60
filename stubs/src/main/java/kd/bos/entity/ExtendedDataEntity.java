/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/** A data object (a bill or one of its entry rows) read by property name. */
public class ExtendedDataEntity {
    private final DynamicObject dataEntity;

    public ExtendedDataEntity(DynamicObject dataEntity, int rowIndex) {
        this(dataEntity, 0, rowIndex);
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getValue(String propertyName) {
        return dataEntity.get(propertyName);
    }

    private final int dataEntityIndex;

    private final int rowIndex;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

}
