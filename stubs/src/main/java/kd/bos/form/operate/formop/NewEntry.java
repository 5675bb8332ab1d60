/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.operate.formop;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;

/** The operation that adds a row to an entry (the form's main entry, "entryentity", unless set). */
public class NewEntry extends FormOperate {
    private String entryKey = "entryentity";

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    @Override
    public OperationResult invokeOperation() {
        getView().getModel().createNewEntryRow(entryKey);
        return super.invokeOperation();
    }
}
