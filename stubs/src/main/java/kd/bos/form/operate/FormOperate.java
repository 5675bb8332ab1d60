/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.operate;

import kd.bos.entity.operate.result.OperationResult;

/** An operation with no work of its own beyond the plugins' events: it succeeds. */
public class FormOperate extends AbstractOperate {
    @Override
    public OperationResult invokeOperation() {
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        return result;
    }
}
