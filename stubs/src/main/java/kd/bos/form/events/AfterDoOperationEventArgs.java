/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.operate.result.OperationResult;

/** Fired after an operation ran; the source is the operation. */
public class AfterDoOperationEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String operateKey;
    private final OperationResult operationResult;

    public AfterDoOperationEventArgs(Object source, String operateKey, OperationResult operationResult) {
        super(source);
        this.operateKey = operateKey;
        this.operationResult = operationResult;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }
}
