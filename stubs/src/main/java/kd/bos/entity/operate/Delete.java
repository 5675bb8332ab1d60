/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.operate;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;

/** Deletes the selected rows of a list (an error if none) or the form's own "id": their keys are the result's keys. */
public class Delete extends FormOperate {
    @Override
    public OperationResult invokeOperation() {
        OperationResult result = super.invokeOperation();
        if (getView() instanceof IListView) {
            IListView list = (IListView) getView();
            if (list.getSelectedRows().isEmpty()) {
                result.setSuccess(false);
                result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(ErrorLevel.Error, "no row selected"));
                return result;
            }
            for (Object pk : list.getSelectedRows().getPrimaryKeyValues()) {
                result.getSuccessPkIds().add(pk);
            }
            list.clearSelection();
        } else if (getView().getModel().getValue("id") != null) {
            result.getSuccessPkIds().add(getView().getModel().getValue("id"));
        }
        return result;
    }
}
