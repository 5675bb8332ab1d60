/*
 * Maps a type string to a newly built validator: each call creates a fresh ValidatorFactory and
 * returns the result of the matching create method. The result is typed as Object, so callers cast
 * it to the interface they expect. Besides element type strings, it accepts process for the main
 * process and data for data validation.
 */
package kd.bos.workflow.validation.validator;

import kd.bos.workflow.validation.ValidatorFactory;

/**
 * 校验器注册
 */
public class ValidatorRegistCenter {

    public static Object getValidatorByType(String type) {
        Object validator;
        // A switch on a String throws NullPointerException for a null type. Several strings share
        // one validator: AuditTask and YunzhijiaTask both get the audit validator, and
        // SSCImageUpload and SSCImageUploadNew both get the image-upload one.
        switch (type) {
            case "process":
                validator = new ValidatorFactory().createMainProcessValidator();
                break;
            case "StartSignalEvent":
                validator = new ValidatorFactory().createStartSignalEventValidator();
                break;
            case "SequenceFlow":
                validator = new ValidatorFactory().createSequenceFlowValidator();
                break;
            case "UserTask":
                validator = new ValidatorFactory().createUserTaskValidator();
                break;
            case "AutoTask":
                validator = new ValidatorFactory().createAutoTaskValidator();
                break;
            case "RPATask":
                validator = new ValidatorFactory().createRPATaskValidator();
                break;
            case "WaitTask":
                validator = new ValidatorFactory().createWaitTaskValidator();
                break;
            case "AuditTask":
            case "YunzhijiaTask":
                validator = new ValidatorFactory().createAuditTaskValidator();
                break;
            case "SSCApprove":
                validator = new ValidatorFactory().createSSCApproveTaskValidator();
                break;
            case "SSCImageUpload":
            case "SSCImageUploadNew":
                validator = new ValidatorFactory().createSSCImageUploadValidator();
                break;
            case "BoundaryErrorEvent":
                validator = new ValidatorFactory().createBoundaryErrorEventValidator();
                break;
            case "EndNoneEvent":
                validator = new ValidatorFactory().createEndNoneEventValidator();
                break;
            case "data":
                validator = new ValidatorFactory().createDataValidator();
                break;
            case "CallActivity":
                validator = new ValidatorFactory().createCallActivityValidator();
                break;
            case "BillTask":
                validator = new ValidatorFactory().createBillTaskValidator();
                break;
            default:
                // Any other string, such as BoundaryCompensateEvent, returns null instead of
                // throwing, so callers must test the result before use.
                validator = null;
        }

        return validator;
    }
}
