/*
 * Builds the localized task subject of one bill from its subject models, given the bill's business
 * key, its entity number and a variable scope.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.bpmn.model.BillSubjectModel;
import kd.bos.workflow.engine.delegate.VariableScope;

/** Works out the subject a bill's task shows. */
public interface BillSubjectCalculator {

    ILocaleString getSubjectByBillSubjectModel(List<BillSubjectModel> billSubjectModels, String businessKey,
            String entityNumber, VariableScope scope);
}
