/*
 * Composite that runs data validators in the order they were added, after element data has been
 * gathered into the collator, and returns one combined error list.
 */
package kd.bos.workflow.validation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.validation.validator.DataValidatorImpl;

/** Runs every data validator of its set on the collected data. */
public class ExecDataValidatorImpl implements ExecDataValidator {

    private final List<DataValidatorImpl> validators = new ArrayList<>();

    public void addValidatorSet(List<DataValidatorImpl> validatorSet) {
        validators.addAll(validatorSet);
    }

    @Override
    public List<ValidationError> validate(ValidationDataCollator validationDataCollator) {
        List<ValidationError> errors = new ArrayList<>();
        for (DataValidatorImpl validator : validators) {
            // All validators append to the same list, so a later validator can see the errors
            // earlier ones added, and the result keeps that run order.
            validator.validate(validationDataCollator, errors);
        }
        return errors;
    }
}
