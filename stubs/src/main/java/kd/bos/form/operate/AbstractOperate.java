/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.operate;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.form.IFormView;

/** An operation of a form, by its key, on the form's view. */
public abstract class AbstractOperate {
    private String operateKey;
    private IFormView view;
    private boolean doNothing;
    private List<String> plugins = List.of();

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getType() {
        return operateKey;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** Whether the form's metadata gives the operation the type donothing: it stores nothing itself, its plugins do. */
    public boolean isDoNothing() {
        return doNothing;
    }

    public void setDoNothing(boolean doNothing) {
        this.doNothing = doNothing;
    }

    /** The operation plugin classes the form's metadata names for the operation. */
    public void setPlugins(List<String> plugins) {
        this.plugins = plugins;
    }

    /** The operation's transaction begins: each operation plugin the form's metadata names gets its data entities. */
    protected void beginOperationTransaction(DynamicObject[] dataEntities) {
        for (String className : plugins) {
            try {
                ((AbstractOperationServicePlugIn) Class.forName(className).getDeclaredConstructor().newInstance())
                        .beginOperationTransaction(new BeginOperationTransactionArgs(dataEntities));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("operation plugin " + className, e);
            }
        }
    }

    /** Does the operation's work on the view and says how it went. */
    public abstract OperationResult invokeOperation();
}
