package kd.bos.workflow.exception;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;

public class WFBizOperationException extends WFEngineException {

    private static final long serialVersionUID = 1L;

    private OperationResult operationResult;

    public WFBizOperationException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
        this.type = EXCEPTION_TYPE_BUSINESS;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }
}
