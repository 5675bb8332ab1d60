/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form;

import kd.bos.form.fieldtip.DeleteRule;

/** A tip shown at a field: its kind, level, text, and when it goes away. */
public class FieldTip {
    public enum FieldTipsTypes {
        notNull, others
    }

    public enum FieldTipsLevel {
        Info, Warning, Error
    }

    private String fieldKey;
    private FieldTipsTypes tipsType;
    private FieldTipsLevel level;
    private String tip;
    private boolean success;
    private DeleteRule deleteRule;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setTipsType(FieldTipsTypes tipsType) {
        this.tipsType = tipsType;
    }

    public void setLevel(FieldTipsLevel level) {
        this.level = level;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setDeleteRule(DeleteRule deleteRule) {
        this.deleteRule = deleteRule;
    }

    @Override
    public String toString() {
        return fieldKey + " " + tipsType + " " + level + " " + tip + (success ? " (ok)" : "")
                + (deleteRule == null ? "" : " " + deleteRule);
    }
}
