/*
 * Contract for checking the data gathered from a whole process, returning the errors found.
 */
package kd.bos.workflow.validation;

import java.util.List;

public interface ExecDataValidator {

    List<ValidationError> validate(ValidationDataCollator validationDataCollator);
}
