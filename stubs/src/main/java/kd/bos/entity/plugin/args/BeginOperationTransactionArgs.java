/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/** The data entities an operation runs on, as its transaction begins. */
public class BeginOperationTransactionArgs {
    private final DynamicObject[] dataEntities;

    public BeginOperationTransactionArgs(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}
