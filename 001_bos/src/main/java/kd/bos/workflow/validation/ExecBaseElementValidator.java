/*
 * Contract for checking one flow element of its process: it returns the element's errors and
 * receives the caller's list of collected validation data.
 */
package kd.bos.workflow.validation;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Process;

public interface ExecBaseElementValidator {

    List<ValidationError> validate(Process process, FlowElement element, List<ValidationData> validationDatas,
            Map<String, Object> keyMap);
}
