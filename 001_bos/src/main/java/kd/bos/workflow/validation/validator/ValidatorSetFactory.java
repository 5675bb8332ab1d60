package kd.bos.workflow.validation.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.validation.validator.impl.BillValidator;
import kd.bos.workflow.validation.validator.impl.ExtItfValidator;
import kd.bos.workflow.validation.validator.impl.MainProcessValidator;
import kd.bos.workflow.validation.validator.impl.RoleValidator;
import kd.bos.workflow.validation.validator.impl.SSCApproveTaskValidator;
import kd.bos.workflow.validation.validator.impl.UserValidator;

/** The validators that make up each check: main process, data, and one per element kind. */
public class ValidatorSetFactory {

    public List<MainProcessValidatorImpl> createMainProcessValidatorSet() {
        List<MainProcessValidatorImpl> set = new ArrayList<>();
        set.add(new MainProcessValidator());
        return set;
    }

    public List<DataValidatorImpl> createDataValidatorSet() {
        List<DataValidatorImpl> set = new ArrayList<>();
        set.add(new BillValidator());
        set.add(new UserValidator());
        set.add(new RoleValidator());
        set.add(new ExtItfValidator());
        return set;
    }

    public List<BaseElementValidatorImpl> createSSCApproveTaskValidatorSet() {
        List<BaseElementValidatorImpl> set = new ArrayList<>();
        set.add(new SSCApproveTaskValidator());
        return set;
    }
}
