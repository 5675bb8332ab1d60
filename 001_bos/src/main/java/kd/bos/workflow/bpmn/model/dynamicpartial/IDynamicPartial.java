/*
 * Only the type string is required; implementers add their own data.
 */
package kd.bos.workflow.bpmn.model.dynamicpartial;

/** A model setting a dynamic configuration may replace in part; the type names the part. */
public interface IDynamicPartial {

    String getPartialType();
}
