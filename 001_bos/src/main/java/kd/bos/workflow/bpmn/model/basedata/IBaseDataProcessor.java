/*
 * The implementations here cast the record's value and hand the references it holds to
 * BaseDataHelper.
 */
package kd.bos.workflow.bpmn.model.basedata;

/** Records the base data one kind of setting refers to, for a process definition and scheme. */
public interface IBaseDataProcessor {

    void process(BaseDataRecord baseDataRecord, Long procDefId, Long schemeId);
}
