/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.datamodel;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    Object getValue(String name);

    Object getValue(String name, int rowIndex);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int rowIndex);

    int getEntryRowCount(String entryName);

    int createNewEntryRow(String entryName);

    int[] batchCreateNewEntryRow(String entryName, int rowCount);

    void deleteEntryRow(String entryName, int rowIndex);

    void deleteEntryRows(String entryName, int[] rowIndexes);

    void deleteEntryData(String entryName);

    int getEntryCurrentRowIndex(String entryName);

    void setEntryCurrentRowIndex(String entryName, int rowIndex);

    void createNewData();

    void beginInit();

    void endInit();

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    DynamicObjectCollection getEntryEntity(String entryName);

    DynamicObject getEntryRowEntity(String entryName, int rowIndex);

    boolean isDataChanged();

    void setDataChanged(boolean changed);

    void addDataModelChangeListener(IDataModelChangeListener listener);

    MainEntityType getDataEntityType();

    DynamicObject loadReferenceData(MainEntityType type, Object pk);

    Map<Object, DynamicObject> loadReferenceDataBatch(BasedataEntityType type, Object[] pks);

    DynamicObject[] getEntryEntity(String entryName, int start, int count);
}
