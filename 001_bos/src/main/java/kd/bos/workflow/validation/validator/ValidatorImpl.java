/*
 * Helpers that build ValidationError objects of a common shape and append them to the caller's
 * list; subclasses call them from their rules.
 */
package kd.bos.workflow.validation.validator;

import java.util.List;

import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.validation.ValidationError;

/** Base of every process validator: adds the errors and warnings a rule finds. */
public abstract class ValidatorImpl {

    /** An error of the whole model: the problem key as description, the text as info. */
    protected void addError(List<ValidationError> errors, String problem, String description) {
        // Title and objName stay null, so the problem is tied to no process or element.
        errors.add(problem(problem, description, "error"));
    }

    /** An error of one process, titled with the process. */
    protected void addError(List<ValidationError> errors, String problem, Process process, String description) {
        ValidationError error = problem(problem, description, "error");
        error.setTitle(process.getName());
        // Here objName holds the process id, whereas a warning holds the element id instead.
        error.setObjName(process.getId());
        errors.add(error);
    }

    /** A warning about an element of a process. */
    protected void addWarning(List<ValidationError> errors, String problem, Process process, BaseElement element,
            String description) {
        ValidationError warning = problem(problem, description, "warning");
        warning.setTitle(process.getName());
        warning.setObjName(element.getId());
        errors.add(warning);
    }

    /**
     * Every helper goes through this builder, so the severity always lands in infoType as the
     * literal "error" or "warning".
     */
    private static ValidationError problem(String problem, String description, String infoType) {
        ValidationError error = new ValidationError();
        error.setDefaultDescription(problem);
        error.setInfo(description);
        error.setInfoType(infoType);
        return error;
    }
}
