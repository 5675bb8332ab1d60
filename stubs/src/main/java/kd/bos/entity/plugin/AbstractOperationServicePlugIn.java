/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/** An operation plugin a form's metadata names for one of its operations; it hears the operation's transaction begin. */
public abstract class AbstractOperationServicePlugIn {
    /** The operation's transaction begins: the plugin gets the operation's data entities. */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
