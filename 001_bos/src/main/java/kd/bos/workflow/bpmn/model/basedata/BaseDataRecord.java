/*
 * An immutable carrier passed to each IBaseDataProcessor. The value's runtime type depends on the
 * setting, and each processor casts it to the type it expects, so a mismatched value fails there
 * with a ClassCastException.
 */
package kd.bos.workflow.bpmn.model.basedata;

import kd.bos.workflow.bpmn.model.FlowElement;

/** One reference to base data: the element, the setting (key) that holds it, and its value. */
public class BaseDataRecord {

    private FlowElement flowElement;

    private String key;

    private Object value;

    public BaseDataRecord(FlowElement flowElement, String key, Object value) {
        this.flowElement = flowElement;
        this.key = key;
        this.value = value;
    }

    public FlowElement getFlowElement() {
        return flowElement;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}
