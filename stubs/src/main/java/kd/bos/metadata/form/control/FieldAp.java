/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

/** The design of a field's editor: the field it edits and how it shows it. */
public class FieldAp extends ControlAp<FieldEdit> {
    private Field<?> field;
    private int fieldStyle;
    private boolean noDisplayScaleZero;
    private String displayFormatString;
    private String fieldTextAlign;
    private Integer fontSize;
    private Integer fieldFontSize;
    private boolean showTitle = true;

    public Field<?> getField() {
        return field;
    }

    public void setField(Field<?> field) {
        this.field = field;
    }

    public int getFieldStyle() {
        return fieldStyle;
    }

    public void setFieldStyle(int fieldStyle) {
        this.fieldStyle = fieldStyle;
    }

    public boolean isNoDisplayScaleZero() {
        return noDisplayScaleZero;
    }

    public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
        this.noDisplayScaleZero = noDisplayScaleZero;
    }

    public String getDisplayFormatString() {
        return displayFormatString;
    }

    public void setDisplayFormatString(String displayFormatString) {
        this.displayFormatString = displayFormatString;
    }

    public void setFieldTextAlign(String fieldTextAlign) {
        this.fieldTextAlign = fieldTextAlign;
    }

    public void setFontSize(Integer fontSize) {
        this.fontSize = fontSize;
    }

    public void setFieldFontSize(Integer fieldFontSize) {
        this.fieldFontSize = fieldFontSize;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> meta = super.createControl();
        if (field != null) {
            meta.put("field", field.createField());
        }
        meta.put("fs", fieldStyle);
        put(meta, "fmt", displayFormatString);
        put(meta, "fta", fieldTextAlign);
        put(meta, "fsz", fontSize);
        put(meta, "ffsz", fieldFontSize);
        if (!showTitle) {
            meta.put("showTitle", false);
        }
        if (noDisplayScaleZero) {
            meta.put("nodisplayscalezero", true);
        }
        return meta;
    }

    @Override
    public FieldEdit buildRuntimeControl() {
        return keyed(new FieldEdit());
    }
}
