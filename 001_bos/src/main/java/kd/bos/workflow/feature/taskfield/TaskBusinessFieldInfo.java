/*
 * Holder for one business field result: the raw value plus a JSON format object. Both are plain
 * mutable fields that stay null until they are set.
 */
package kd.bos.workflow.feature.taskfield;

import com.alibaba.fastjson.JSONObject;

public class TaskBusinessFieldInfo {

    private Object value;

    public Object getValue() {
        return value;
    }

    private JSONObject format;

    public JSONObject getFormat() {
        return format;
    }

    public void setFormat(JSONObject format) {
        this.format = format;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
