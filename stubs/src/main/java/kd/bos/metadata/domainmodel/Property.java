/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.metadata.domainmodel;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/**
 * One property of a domain model element type: its name, group, caption, default value, editor
 * settings and hide settings.
 */
public class Property {

    private String propertyName;
    private String groupId;
    private LocaleString name;
    private Object defaultValue;
    private Map<String, Object> editor;
    private Map<String, Object> hide;

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Map<String, Object> getEditor() {
        return editor;
    }

    public void setEditor(Map<String, Object> editor) {
        this.editor = editor;
    }

    public Map<String, Object> getHide() {
        return hide;
    }

    public void setHide(Map<String, Object> hide) {
        this.hide = hide;
    }

    public Property(String propertyName, String groupId, String name, Map<String, Object> hide, Map<String, Object> editor) {
        this.propertyName = propertyName;
        this.groupId = groupId;
        this.name = new LocaleString(name);
        this.hide = hide;
        this.editor = editor;
    }

}
