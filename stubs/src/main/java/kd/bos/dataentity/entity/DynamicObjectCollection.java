/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** A list of data objects of one type. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private transient DynamicObjectType type;
    private transient Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent, Collection<DynamicObject> items) {
        this(type, parent);
        addAll(items);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    /** A row's parent is the object that holds the collection (the collection itself where none does). */
    @Override
    public boolean add(DynamicObject obj) {
        obj.setParent(parent instanceof DynamicObject ? parent : this);
        return super.add(obj);
    }

    @Override
    public void add(int index, DynamicObject obj) {
        obj.setParent(parent instanceof DynamicObject ? parent : this);
        super.add(index, obj);
    }

    /** The rows added that are not stored yet. */
    public java.util.List<DynamicObject> getInsertRows() {
        java.util.List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject obj : this) {
            if (!obj.getDataEntityState().getFromDatabase()) {
                rows.add(obj);
            }
        }
        return rows;
    }

    /** Adds and returns a new object of the collection's type. */
    public DynamicObject addNew() {
        DynamicObject obj = new DynamicObject(type == null ? new DynamicObjectType() : type);
        add(obj);
        return obj;
    }
}
