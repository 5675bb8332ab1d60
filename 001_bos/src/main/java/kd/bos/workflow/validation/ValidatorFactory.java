/*
 * Builds a ready validator for one kind of process object. Each create method makes a new
 * validator instance, adds the single validator set that ValidatorSetFactory builds for the same
 * kind, and returns it. The main process gets an ExecMainProcessValidatorImpl and plain data gets
 * an ExecDataValidatorImpl. Every flow element kind gets an ExecBaseElementValidatorImpl that
 * differs only in the set it receives. The factory keeps no state and caches nothing, so each call
 * yields a separate validator and a separate ValidatorSetFactory.
 */
package kd.bos.workflow.validation;

import kd.bos.workflow.validation.validator.ValidatorSetFactory;

/**
 * 校验器工厂
 */
public class ValidatorFactory {

    /**
     * 功能描述:创建主流程对象校验器
     */
    public ExecMainProcessValidator createMainProcessValidator() {
        // The set is added before the validator is handed out; without this call the returned
        // validator would carry no set from this factory.
        ExecMainProcessValidatorImpl validator = new ExecMainProcessValidatorImpl();
        validator.addValidatorSet(new ValidatorSetFactory().createMainProcessValidatorSet());
        return validator;
    }

    /**
     * 功能描述: 开始信号事件的流程元素校验器
     */
    public ExecBaseElementValidator createStartSignalEventValidator() {
        ExecBaseElementValidatorImpl validator = new ExecBaseElementValidatorImpl();
        validator.addValidatorSet(new ValidatorSetFactory().createStartSignalEventValidatorSet());
        return validator;
    }

    /**
     * 功能描述: 连接线的流程元素校验器
     */
    public Object createSequenceFlowValidator() {
        // Declared to return Object although it builds the same ExecBaseElementValidatorImpl as
        // the other element methods, so a caller needing the element validator type must cast the
        // result.
        ExecBaseElementValidatorImpl validator = new ExecBaseElementValidatorImpl();
        validator.addValidatorSet(new ValidatorSetFactory().createSequenceFlowValidatorSet());
        return validator;
    }

    /**
     * 功能描述: 用户节点的流程元素校验器
     */
    public ExecBaseElementValidator createUserTaskValidator() {
        ExecBaseElementValidatorImpl validator = new ExecBaseElementValidatorImpl();
        validator.addValidatorSet(new ValidatorSetFactory().createUserTaskValidatorSet());
        return validator;
    }

    /**
     * 功能描述: 等待节点的流程元素校验器
     */
    public ExecBaseElementValidator createWaitTaskValidator() {
        ExecBaseElementValidatorImpl validator = new ExecBaseElementValidatorImpl();
        validator.addValidatorSet(new ValidatorSetFactory().createWaitTaskValidatorSet());
        return validator;
    }

    /**
     * 功能描述: 自动节点的流程元素校验器
     */
    public ExecBaseElementValidator createAutoTaskValidator() {
        ExecBaseElementValidatorImpl validator = new ExecBaseElementValidatorImpl();
        validator.addValidatorSet(new ValidatorSetFactory().createAutoTaskValidatorSet());
        return validator;
    }

    /**
     * 功能描述: RPA节点的流程元素校验器
     */
    public ExecBaseElementValidator createRPATaskValidator() {
        ExecBaseElementValidatorImpl validator = new ExecBaseElementValidatorImpl();
        validator.addValidatorSet(new ValidatorSetFactory().createRPATaskValidator());
        return validator;
    }

    /**
     * 功能描述: 审批节点的流程元素校验器
     */
    public ExecBaseElementValidator createAuditTaskValidator() {
        // ValidatorRegistCenter sends both the AuditTask and the YunzhijiaTask type strings here,
        // so both kinds are checked with the audit set.
        ExecBaseElementValidatorImpl validator = new ExecBaseElementValidatorImpl();
        validator.addValidatorSet(new ValidatorSetFactory().createAuditTaskValidatorSet());
        return validator;
    }

    /**
     * 功能描述: 共享节点的流程元素校验器
     */
    public ExecBaseElementValidator createSSCApproveTaskValidator() {
        ExecBaseElementValidatorImpl validator = new ExecBaseElementValidatorImpl();
        validator.addValidatorSet(new ValidatorSetFactory().createSSCApproveTaskValidatorSet());
        return validator;
    }

    /**
     * 功能描述: 影像节点的流程元素校验器
     */
    public ExecBaseElementValidator createSSCImageUploadValidator() {
        // ValidatorRegistCenter sends both SSCImageUpload and SSCImageUploadNew here, so the two
        // image-upload kinds share this set.
        ExecBaseElementValidatorImpl validator = new ExecBaseElementValidatorImpl();
        validator.addValidatorSet(new ValidatorSetFactory().createSSCImageUploadValidatorSet());
        return validator;
    }

    /**
     * 功能描述: 边界节点的流程元素校验器
     */
    public ExecBaseElementValidator createBoundaryErrorEventValidator() {
        ExecBaseElementValidatorImpl validator = new ExecBaseElementValidatorImpl();
        validator.addValidatorSet(new ValidatorSetFactory().createBoundaryErrorEventValidatorSet());
        return validator;
    }

    /**
     * 功能描述: 结束节点的流程元素校验器
     */
    public ExecBaseElementValidator createEndNoneEventValidator() {
        ExecBaseElementValidatorImpl validator = new ExecBaseElementValidatorImpl();
        validator.addValidatorSet(new ValidatorSetFactory().createEndNoneEventValidatorSet());
        return validator;
    }

    /**
     * 功能描述: 数据的流程元素校验器
     */
    public ExecDataValidator createDataValidator() {
        // The one method here that builds an ExecDataValidatorImpl, returned as ExecDataValidator;
        // ValidatorRegistCenter reaches it with the type string data.
        ExecDataValidatorImpl validator = new ExecDataValidatorImpl();
        validator.addValidatorSet(new ValidatorSetFactory().createDataValidatorSet());
        return validator;
    }

    /**
     * 功能描述: 子流程的流程元素校验器
     */
    public ExecBaseElementValidator createCallActivityValidator() {
        ExecBaseElementValidatorImpl validator = new ExecBaseElementValidatorImpl();
        validator.addValidatorSet(new ValidatorSetFactory().createCallActivityValidatorSet());
        return validator;
    }

    /**
     * 功能描述: 基本的流程元素校验器
     */
    public ExecBaseElementValidator createBasicValidator() {
        // ValidatorRegistCenter has no type string that leads to this method, so obtaining the
        // basic validator takes a direct call.
        ExecBaseElementValidatorImpl validator = new ExecBaseElementValidatorImpl();
        validator.addValidatorSet(new ValidatorSetFactory().createBasicValidatorSet());
        return validator;
    }

    /**
     * 功能描述: 单据的流程元素校验器
     */
    public ExecBaseElementValidator createBillTaskValidator() {
        ExecBaseElementValidatorImpl validator = new ExecBaseElementValidatorImpl();
        validator.addValidatorSet(new ValidatorSetFactory().createBillTaskValidatorSet());
        return validator;
    }
}
