/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.operate;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;

/** Saves the form's data: the model holds no unsaved change afterwards; the key is its "id" value. */
public class Save extends FormOperate {
    @Override
    public OperationResult invokeOperation() {
        OperationResult result = super.invokeOperation();
        Object id = getView().getModel().getValue("id");
        if (id != null) {
            result.getSuccessPkIds().add(id);
        }
        getView().getModel().setDataChanged(false);
        return result;
    }
}
