/*
 * Implementers need to expose only one type string; nothing else is required of them.
 */
package kd.bos.workflow.bpmn.model.basedata;

/** A model setting that refers to base data; its type picks the processor that records it. */
public interface IBaseData {

    String getBaseDataType();
}
