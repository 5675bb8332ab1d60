/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

/** The design of a control on a form: what it is, where it sits, how it looks. Builds the control. */
public abstract class ControlAp<T extends Control> {
    private String id;
    private String key;
    private LocaleString name;
    private String parentId;
    private boolean hidden;
    private String visible;
    private String lock;
    private LocaleString width;
    private LocaleString height;
    private Style style;
    private String foreColor;
    private String backColor;
    private boolean fireUpdEvt;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /** The states (new, edit, view...) the control shows in, comma separated. */
    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public String getLock() {
        return lock;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    public LocaleString getWidth() {
        return width;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public LocaleString getHeight() {
        return height;
    }

    public void setHeight(LocaleString height) {
        this.height = height;
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public String getForeColor() {
        return foreColor;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public String getBackColor() {
        return backColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public boolean isFireUpdEvt() {
        return fireUpdEvt;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    /** The type name the client knows the control by. */
    protected String getType() {
        String name = getClass().getSimpleName();
        return name.endsWith("Ap") ? name.substring(0, name.length() - 2) : name;
    }

    /** The control's metadata as the client gets it. */
    public Map<String, Object> createControl() {
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("type", getType());
        put(meta, "id", id);
        put(meta, "key", key);
        put(meta, "name", name == null ? null : name.getLocaleValue());
        put(meta, "parentId", parentId);
        put(meta, "visible", visible);
        put(meta, "lock", lock);
        put(meta, "w", width == null ? null : width.getLocaleValue());
        put(meta, "h", height == null ? null : height.getLocaleValue());
        put(meta, "fc", foreColor);
        put(meta, "bc", backColor);
        if (hidden) {
            meta.put("hidden", true);
        }
        if (fireUpdEvt) {
            meta.put("fireupdevt", true);
        }
        if (style != null) {
            meta.put("s", style.toMap());
        }
        return meta;
    }

    protected static void put(Map<String, Object> meta, String name, Object value) {
        if (value != null) {
            meta.put(name, value);
        }
    }

    /** A new control the running form uses for this design. */
    public abstract T buildRuntimeControl();

    protected <C extends Control> C keyed(C control) {
        control.setKey(key);
        return control;
    }
}
