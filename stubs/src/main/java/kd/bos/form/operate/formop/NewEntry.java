/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.operate.formop;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;

/** The operation that adds a row to an entry (the form's main entry, "entryentity"). */
public class NewEntry extends FormOperate {
    private static final String ENTRY_KEY = "entryentity";

    @Override
    public OperationResult invokeOperation() {
        getView().getModel().createNewEntryRow(ENTRY_KEY);
        return super.invokeOperation();
    }
}
