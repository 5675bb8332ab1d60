/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;

/** An edit control bound to the field of the same key. */
public class FieldEdit extends Control {
    public String getFieldKey() {
        return key;
    }

    private String entryKey;

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public void setCaption(LocaleString caption) {
        view.setCaption(key, caption == null ? null : caption.getLocaleValue());
    }

    /** The edit's button: a click on the edit reaches these listeners. */
    public void addButtonClickListener(ClickListener listener) {
        addClickListener(listener);
    }

    public void setMustInput(boolean mustInput) {
        view.setCaption(key + ".mustInput", String.valueOf(mustInput));
    }

    public void setEnable(String entryKey, boolean enable, int rowIndex) {
        view.setEnable(enable, rowIndex, key);
    }
}
