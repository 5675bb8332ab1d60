/*
 * Resolves a macro for an execution: parseMacro gives the raw value, and getAssigneeNames gives
 * its display form.
 */
package kd.bos.workflow.engine.impl.calculator;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/** Resolves one macro (a named value of a running process) for an execution. */
public interface MacroParser {

    Object parseMacro(ExecutionEntity execution);

    ILocaleString getAssigneeNames(ExecutionEntity execution);
}
