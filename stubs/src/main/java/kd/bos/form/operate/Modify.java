/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.operate;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.operate.result.OperationResult;

/** Puts the form into edit status. */
public class Modify extends FormOperate {
    @Override
    public OperationResult invokeOperation() {
        getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
        return super.invokeOperation();
    }
}
