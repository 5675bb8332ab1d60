/*
 * Base for validators that run after collection, reading a ValidationDataCollator and appending to
 * an error list shared by the whole data set.
 */
package kd.bos.workflow.validation.validator;

import java.util.List;

import kd.bos.workflow.validation.ValidationDataCollator;
import kd.bos.workflow.validation.ValidationError;

/** A validator of the data the element validators collected (bills, users, roles, ...). */
public abstract class DataValidatorImpl extends ValidatorImpl {

    public abstract void validate(ValidationDataCollator validationDataCollator, List<ValidationError> validationErrors);
}
