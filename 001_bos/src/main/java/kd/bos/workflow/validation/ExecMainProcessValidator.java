/*
 * Contract for checking the process as a whole, returning errors and adding to the caller's data
 * list.
 */
package kd.bos.workflow.validation;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.model.Process;

public interface ExecMainProcessValidator {

    List<ValidationError> validate(Process process, List<ValidationData> validationDatas, Map<String, Object> keyMap);
}
