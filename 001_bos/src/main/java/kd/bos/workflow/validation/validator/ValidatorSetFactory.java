/*
 * Builds fresh lists of new validator instances on every call. The lists are typed to fit the
 * addValidatorSet methods of the three composites: main-process validators, data validators, and
 * element validators. Each element kind has its own method returning a one-element list. Because
 * every call creates new objects, composites filled from separate calls share no validator
 * instances.
 */
package kd.bos.workflow.validation.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.validation.validator.impl.AuditTaskValidator;
import kd.bos.workflow.validation.validator.impl.AutoTaskValidator;
import kd.bos.workflow.validation.validator.impl.BasicValidator;
import kd.bos.workflow.validation.validator.impl.BillTaskValidator;
import kd.bos.workflow.validation.validator.impl.BillValidator;
import kd.bos.workflow.validation.validator.impl.BoundaryErrorEventValidator;
import kd.bos.workflow.validation.validator.impl.CallActivityValidator;
import kd.bos.workflow.validation.validator.impl.EndNoneEventValidator;
import kd.bos.workflow.validation.validator.impl.ExtItfValidator;
import kd.bos.workflow.validation.validator.impl.MainProcessValidator;
import kd.bos.workflow.validation.validator.impl.RPATaskValidator;
import kd.bos.workflow.validation.validator.impl.RoleValidator;
import kd.bos.workflow.validation.validator.impl.SSCApproveTaskValidator;
import kd.bos.workflow.validation.validator.impl.SSCImageUploadValidator;
import kd.bos.workflow.validation.validator.impl.SequenceFlowValidator;
import kd.bos.workflow.validation.validator.impl.StartSignalEventValidator;
import kd.bos.workflow.validation.validator.impl.UserTaskValidator;
import kd.bos.workflow.validation.validator.impl.UserValidator;
import kd.bos.workflow.validation.validator.impl.WaitTaskValidator;

/** The validators that make up each check: main process, data, and one per element kind. */
public class ValidatorSetFactory {

    /**
     * Holds only MainProcessValidator; its type matches
     * ExecMainProcessValidatorImpl.addValidatorSet.
     */
    public List<MainProcessValidatorImpl> createMainProcessValidatorSet() {
        List<MainProcessValidatorImpl> set = new ArrayList<>();
        set.add(new MainProcessValidator());
        return set;
    }

    /**
     * The order here is the order ExecDataValidatorImpl runs them, so bill errors come before
     * user, role and external-interface errors in the shared list.
     */
    public List<DataValidatorImpl> createDataValidatorSet() {
        List<DataValidatorImpl> set = new ArrayList<>();
        set.add(new BillValidator());
        set.add(new UserValidator());
        set.add(new RoleValidator());
        set.add(new ExtItfValidator());
        return set;
    }

    /**
     * Element sets fit ExecBaseElementValidatorImpl.addValidatorSet; each holds one validator, so
     * a further check for a kind is added to that kind's list here.
     */
    public List<BaseElementValidatorImpl> createSSCApproveTaskValidatorSet() {
        List<BaseElementValidatorImpl> set = new ArrayList<>();
        set.add(new SSCApproveTaskValidator());
        return set;
    }

    public List<BaseElementValidatorImpl> createStartSignalEventValidatorSet() {
        List<BaseElementValidatorImpl> set = new ArrayList<>();
        set.add(new StartSignalEventValidator());
        return set;
    }

    /**
     * SequenceFlowValidator only requires both ends to be set and does not apply validateBaseInfo.
     */
    public List<BaseElementValidatorImpl> createSequenceFlowValidatorSet() {
        List<BaseElementValidatorImpl> set = new ArrayList<>();
        set.add(new SequenceFlowValidator());
        return set;
    }

    public List<BaseElementValidatorImpl> createUserTaskValidatorSet() {
        List<BaseElementValidatorImpl> set = new ArrayList<>();
        set.add(new UserTaskValidator());
        return set;
    }

    public List<BaseElementValidatorImpl> createWaitTaskValidatorSet() {
        List<BaseElementValidatorImpl> set = new ArrayList<>();
        set.add(new WaitTaskValidator());
        return set;
    }

    /**
     * AutoTaskValidator collects one external-interface entry for each configured interface.
     */
    public List<BaseElementValidatorImpl> createAutoTaskValidatorSet() {
        List<BaseElementValidatorImpl> set = new ArrayList<>();
        set.add(new AutoTaskValidator());
        return set;
    }

    public List<BaseElementValidatorImpl> createAuditTaskValidatorSet() {
        List<BaseElementValidatorImpl> set = new ArrayList<>();
        set.add(new AuditTaskValidator());
        return set;
    }

    /**
     * SSCImageUploadValidator inherits UserTaskValidator unchanged, so image upload nodes get the
     * user task rules.
     */
    public List<BaseElementValidatorImpl> createSSCImageUploadValidatorSet() {
        List<BaseElementValidatorImpl> set = new ArrayList<>();
        set.add(new SSCImageUploadValidator());
        return set;
    }

    /**
     * BoundaryErrorEventValidator does not call validateBaseInfo; it requires an attached node and
     * an outgoing flow only.
     */
    public List<BaseElementValidatorImpl> createBoundaryErrorEventValidatorSet() {
        List<BaseElementValidatorImpl> set = new ArrayList<>();
        set.add(new BoundaryErrorEventValidator());
        return set;
    }

    /**
     * EndNoneEventValidator checks for incoming flows only.
     */
    public List<BaseElementValidatorImpl> createEndNoneEventValidatorSet() {
        List<BaseElementValidatorImpl> set = new ArrayList<>();
        set.add(new EndNoneEventValidator());
        return set;
    }

    /**
     * CallActivityValidator also collects its bill and the data named by its skip condition.
     */
    public List<BaseElementValidatorImpl> createCallActivityValidatorSet() {
        List<BaseElementValidatorImpl> set = new ArrayList<>();
        set.add(new CallActivityValidator());
        return set;
    }

    /**
     * BasicValidator applies validateBaseInfo and collects nothing.
     */
    public List<BaseElementValidatorImpl> createBasicValidatorSet() {
        List<BaseElementValidatorImpl> set = new ArrayList<>();
        set.add(new BasicValidator());
        return set;
    }

    /**
     * BillTaskValidator requires a bill on the node's call activity and collects it.
     */
    public List<BaseElementValidatorImpl> createBillTaskValidatorSet() {
        List<BaseElementValidatorImpl> set = new ArrayList<>();
        set.add(new BillTaskValidator());
        return set;
    }

    /**
     * Returns a one-validator set like the other element methods.
     */
    public List<BaseElementValidatorImpl> createRPATaskValidator() {
        List<BaseElementValidatorImpl> set = new ArrayList<>();
        set.add(new RPATaskValidator());
        return set;
    }
}
