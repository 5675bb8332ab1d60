/*
 * Immutable field-and-value pair. Because the class is Serializable, a condition serializes only
 * when the value it holds is serializable too.
 */
package kd.bos.workflow.engine.msg;

import java.io.Serializable;

/**
 * One condition of an archive route lookup: the indexed field (e.g. "fbusinessKey", "ftaskid") and
 * the value the archived rows carry in it.
 */
public class ArchiveRouteIndexCondition implements Serializable {
    private static final long serialVersionUID = 1L;
    private String fieldName;
    private Object value;

    public ArchiveRouteIndexCondition(String fieldName, Object value) {
        this.fieldName = fieldName;
        this.value = value;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        // For example, ("ftaskid", 42) prints as ftaskid=42.
        return fieldName + "=" + value;
    }
}
