/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.operate;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;

/** An operation of a form, by its key, on the form's view. */
public abstract class AbstractOperate {
    private String operateKey;
    private IFormView view;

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

    /** Does the operation's work on the view and says how it went. */
    public abstract OperationResult invokeOperation();
}
