/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModelChangeListener;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A form's data in memory: one data object with the head values by field name and the rows of each
 * entry under the entry's name. A field set with a row index belongs to the entry it was first set in
 * (the one last touched), unless declared (an entry's declared fields are the columns of its rows); on a
 * form without entries a row index is ignored, as for a head field.
 */
public class FormDataModel implements IBillModel {
    private String entityName;
    private DynamicObject head = new DynamicObject();
    private final Set<String> entries = new LinkedHashSet<>();
    private final Map<String, String> fieldEntry = new LinkedHashMap<>();
    private final Map<String, Class<?>> fieldTypes = new LinkedHashMap<>();
    private final Map<String, String> references = new LinkedHashMap<>();
    private final Map<String, Integer> currentRows = new LinkedHashMap<>();
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();
    private String lastEntry;
    private int initLevel;
    private boolean dataChanged;

    /** Declares that a field belongs to an entry. */
    public void declareEntryField(String entryName, String fieldName) {
        rows(entryName);
        fieldEntry.put(fieldName, entryName);
    }

    /**
     * Declares a field's property, as the form's metadata would: a plain text field holds a String,
     * a base data field (with its base entity) the referenced object.
     */
    public void declareField(String fieldName, IDataEntityProperty property) {
        fieldTypes.put(fieldName, property instanceof DynamicCollectionProperty ? DynamicObjectCollection.class : property.getPropertyType());
        if (property instanceof BasedataProp && ((BasedataProp) property).getBaseEntityId() != null) {
            references.put(fieldName, ((BasedataProp) property).getBaseEntityId());
        }
    }

    /**
     * The value as the field holds it: a text field keeps its text, a multi-language text its text
     * object (as the ORM reads it), a base data field the object its id refers to.
     */
    private Object typed(String name, Object value) {
        if (fieldTypes.get(name) == ILocaleString.class && value instanceof String) {
            return new OrmLocaleValue((String) value);
        }
        if (references.containsKey(name) && value != null && !(value instanceof DynamicObject)) {
            return BusinessDataServiceHelper.loadSingle(value, references.get(name));
        }
        if (fieldTypes.get(name) != String.class || value == null || value instanceof String) {
            return value;
        }
        return value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value.toString();
    }

    public boolean isEntry(String name) {
        return entries.contains(name);
    }

    private DynamicObjectCollection rows(String entryName) {
        lastEntry = entryName;
        entries.add(entryName);
        DynamicObjectCollection rows = head.getDynamicObjectCollection(entryName);
        // the entry's declared fields are the columns of its rows, as the form's metadata gives them
        fieldEntry.forEach((field, entry) -> {
            if (entry.equals(entryName) && !rows.getDynamicObjectType().getProperties().containsKey(field)) {
                rows.getDynamicObjectType().registerSimpleProperty(new DynamicSimpleProperty(field, Object.class, null));
            }
        });
        return rows;
    }

    private DynamicObject row(String field, int rowIndex) {
        String entry = fieldEntry.get(field);
        if (entry == null) {
            entry = lastEntry;
            if (entry == null) {
                throw new IllegalArgumentException("field " + field + " belongs to no entry");
            }
            fieldEntry.put(field, entry);
        }
        DynamicObjectCollection rows = rows(entry);
        if (rowIndex < 0 || rowIndex >= rows.size()) {
            throw new IndexOutOfBoundsException("entry " + entry + " has no row " + rowIndex);
        }
        return rows.get(rowIndex);
    }

    @Override
    public Object getValue(String name) {
        // an entry's field is read in the entry's current row, as it is set there
        if (fieldEntry.containsKey(name)) {
            int row = getEntryCurrentRowIndex(fieldEntry.get(name));
            return row < 0 ? null : getValue(name, row);
        }
        // a field of several values (attachments, several base data) holds an empty collection until it is given rows
        if (head.get(name) == null && fieldTypes.get(name) == DynamicObjectCollection.class) {
            return head.getDynamicObjectCollection(name);
        }
        // an unset check box is unchecked
        if (head.get(name) == null && fieldTypes.get(name) == Boolean.class) {
            return Boolean.FALSE;
        }
        return head.get(name);
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        if ((rowIndex < 0 || lastEntry == null) && !fieldEntry.containsKey(name)) {
            return head.get(name);
        }
        return row(name, rowIndex).get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        value = typed(name, value);
        if (fieldEntry.containsKey(name)) {
            String entry = fieldEntry.get(name);
            setValue(name, value, getEntryCurrentRowIndex(entry));
            return;
        }
        Object old = head.get(name);
        head.set(name, value);
        changed(name, -1, old, value);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        if ((rowIndex < 0 || lastEntry == null) && !fieldEntry.containsKey(name)) {
            setValue(name, value);
            return;
        }
        DynamicObject row = row(name, rowIndex);
        value = typed(name, value);
        Object old = row.get(name);
        row.set(name, value);
        changed(name, rowIndex, old, value);
    }

    private void changed(String name, int rowIndex, Object old, Object value) {
        if (initLevel > 0 || Objects.equals(old, value)) {
            return;
        }
        dataChanged = true;
        IDataEntityProperty property = new DynamicProperty(name, Object.class);
        PropertyChangedArgs args = new PropertyChangedArgs(property,
                new ChangeData[] {new ChangeData(rowIndex, old, value)});
        for (IDataModelChangeListener listener : new ArrayList<>(listeners)) {
            listener.propertyChanged(args);
        }
    }

    @Override
    public int getEntryRowCount(String entryName) {
        return rows(entryName).size();
    }

    @Override
    public int createNewEntryRow(String entryName) {
        return batchCreateNewEntryRow(entryName, 1)[0];
    }

    /** Adds rows at the end of the entry; the last one becomes current; listeners hear of them. */
    @Override
    public int[] batchCreateNewEntryRow(String entryName, int rowCount) {
        DynamicObjectCollection rows = rows(entryName);
        int[] created = new int[rowCount];
        RowDataEntity[] added = new RowDataEntity[rowCount];
        for (int i = 0; i < rowCount; i++) {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            rows.add(row);
            created[i] = rows.size() - 1;
            added[i] = new RowDataEntity(created[i], row);
        }
        if (rowCount > 0) {
            currentRows.put(entryName, created[rowCount - 1]);
        }
        if (initLevel == 0 && rowCount > 0) {
            AfterAddRowEventArgs args = new AfterAddRowEventArgs(new DynamicProperty(entryName, Object.class), added);
            new ArrayList<>(listeners).forEach(l -> l.afterAddRow(args));
        }
        return created;
    }

    @Override
    public void deleteEntryRow(String entryName, int rowIndex) {
        deleteEntryRows(entryName, new int[] {rowIndex});
    }

    @Override
    public void deleteEntryRows(String entryName, int[] rowIndexes) {
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        DynamicObjectCollection rows = rows(entryName);
        for (int i = sorted.length - 1; i >= 0; i--) {
            rows.remove(sorted[i]);
        }
        Integer current = currentRows.get(entryName);
        if (current != null && current >= rows.size()) {
            currentRows.put(entryName, rows.size() - 1);
        }
        if (initLevel == 0 && sorted.length > 0) {
            AfterDeleteRowEventArgs args = new AfterDeleteRowEventArgs(new DynamicProperty(entryName, Object.class), sorted);
            new ArrayList<>(listeners).forEach(l -> l.afterDeleteRow(args));
        }
    }

    @Override
    public void deleteEntryData(String entryName) {
        rows(entryName).clear();
        currentRows.remove(entryName);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryName) {
        Integer row = currentRows.get(entryName);
        return row == null ? (rows(entryName).isEmpty() ? -1 : 0) : row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryName, int rowIndex) {
        currentRows.put(entryName, rowIndex);
    }

    @Override
    public void createNewData() {
        head = new DynamicObject();
        currentRows.clear();
        dataChanged = false;
    }

    /** Shows a stored data object: its values and entry rows become the form's data. */
    public void loadData(DynamicObject data) {
        head = data;
        currentRows.clear();
        dataChanged = false;
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        if (initLevel > 0) {
            initLevel--;
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return head;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return head;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryName) {
        return rows(entryName);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryName, int rowIndex) {
        return rows(entryName).get(rowIndex);
    }

    @Override
    public boolean isDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        listeners.add(listener);
    }

    /** The entity the form edits (its form number). */
    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return EntityMetadataCache.getDataEntityType(entityName);
    }

    /** Reads the row of this key of a referenced entity, or null. */
    @Override
    public DynamicObject loadReferenceData(MainEntityType type, Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, type);
    }

    /** Reads the rows of these keys of a referenced base data entity, by key. */
    @Override
    public Map<Object, DynamicObject> loadReferenceDataBatch(BasedataEntityType type, Object[] pks) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(pks, type)) {
            rows.put(row.getPkValue(), row);
        }
        return rows;
    }

    /** The key of the data the form edits. */
    @Override
    public Object getPKValue() {
        return head.getPkValue();
    }

    /** The rows of an entry from start on, at most count of them. */
    @Override
    public DynamicObject[] getEntryEntity(String entryName, int start, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        int end = Math.min(rows.size(), start + count);
        return rows.subList(Math.min(start, end), end).toArray(new DynamicObject[0]);
    }
}
