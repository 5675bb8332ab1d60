/*
 * Engine exception given the same EXCEPTION_TYPE_BILLCALC type as WFBillCalcException. The two
 * differ only by class, so catching by class is what separates them.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

public class WFBotpCalcExecption extends WFEngineException {

    private static final long serialVersionUID = 1L;

    public WFBotpCalcExecption(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
        this.type = EXCEPTION_TYPE_BILLCALC;
    }

    public WFBotpCalcExecption(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
        this.type = EXCEPTION_TYPE_BILLCALC;
    }
}
