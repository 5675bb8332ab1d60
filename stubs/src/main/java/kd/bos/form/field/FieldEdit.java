/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.field;

import kd.bos.form.control.Control;

/** An edit control bound to the field of the same key. */
public class FieldEdit extends Control {
    public String getFieldKey() {
        return key;
    }

    public void setMustInput(boolean mustInput) {
        view.setCaption(key + ".mustInput", String.valueOf(mustInput));
    }

    public void setEnable(String entryKey, boolean enable, int rowIndex) {
        view.setEnable(enable, rowIndex, key);
    }
}
