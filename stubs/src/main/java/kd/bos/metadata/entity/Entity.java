/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.entity.operation.Operation;

/** A designed entity: its fields and entries are its items; it has operations. */
public abstract class Entity<T> extends EntityItem<T> {
    private final List<EntityItem<?>> items = new ArrayList<>();
    private final List<Operation> operations = new ArrayList<>();

    public List<EntityItem<?>> getItems() {
        return items;
    }

    public List<Operation> getOperations() {
        return operations;
    }
}
