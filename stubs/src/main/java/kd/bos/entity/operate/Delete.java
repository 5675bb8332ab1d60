/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.operate;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * Deletes the stored rows of the list's selected keys (an error if none) or the form's own "id"
 * from their entity: their keys are the result's keys; a list then reads its rows again. A delete of type donothing
 * deletes nothing and keeps the selection: the form's plugins delete.
 */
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
            if (!isDoNothing()) {
                list.clearSelection();
            }
        } else if (getView().getModel().getValue("id") != null) {
            result.getSuccessPkIds().add(getView().getModel().getValue("id"));
        }
        String entity = getView() instanceof IListView ? ((IListView) getView()).getBillFormId() : getView().getEntityId();
        if (entity != null && !result.getSuccessPkIds().isEmpty() && !isDoNothing()) {
            DeleteServiceHelper.delete(entity, result.getSuccessPkIds().toArray());
            if (getView() instanceof IListView) {
                ((IListView) getView()).refresh();
            }
        }
        return result;
    }
}
