/*
 * Engine exception tagged EXCEPTION_TYPE_BILLCALC. Both constructors set the type after super, so
 * handlers can pick these failures out by type.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

public class WFBillCalcException extends WFEngineException {

    private static final long serialVersionUID = 1L;

    public WFBillCalcException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
        this.type = EXCEPTION_TYPE_BILLCALC;
    }

    public WFBillCalcException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
        this.type = EXCEPTION_TYPE_BILLCALC;
    }
}
