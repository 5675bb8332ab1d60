/*
 * Collects the result of comparing sensitive fields: a flag saying whether any changed, one entry
 * per change, the same changes as log text, and a parameter map that carries them on. The class
 * only gets and sets these values and computes nothing. Whoever fills it must keep the flag
 * consistent with the entries.
 */
package kd.bos.workflow.bpmn.model;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;

public class SensitiveFieldInfo extends BaseElement {

    /**
     * The getter is getIsSensitiveChange rather than isSensitiveChange, so bean-style tools name
     * this property isSensitiveChange.
     */
    protected boolean isSensitiveChange;

    public boolean getIsSensitiveChange() {
        return isSensitiveChange;
    }

    public void setIsSensitiveChange(boolean isSensitiveChange) {
        this.isSensitiveChange = isSensitiveChange;
    }

    /** One entry per changed sensitive field: its key, name, value before and value now. */
    protected List<Map<String, Object>> sensitiveChangeMsg;

    public List<Map<String, Object>> getSensitiveChangeMsg() {
        return sensitiveChangeMsg;
    }

    public void setSensitiveChangeMsg(List<Map<String, Object>> sensitiveChangeMsg) {
        this.sensitiveChangeMsg = sensitiveChangeMsg;
    }

    /** The changes as one text per language, for the operation log. */
    protected ILocaleString sensitiveChangeLog;

    public ILocaleString getSensitiveChangeLog() {
        return sensitiveChangeLog;
    }

    public void setSensitiveChangeLog(ILocaleString sensitiveChangeLog) {
        this.sensitiveChangeLog = sensitiveChangeLog;
    }

    /** "changkey": the variable the changes travel under to the task's completion. */
    protected Map<String, Object> params;

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
