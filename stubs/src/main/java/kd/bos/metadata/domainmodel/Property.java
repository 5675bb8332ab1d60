/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.metadata.domainmodel;

import java.util.Map;

/** A property of a designer element type: its name, group, caption, when it hides and its editor. */
public class Property {
    private final String propertyName;
    private final String groupId;
    private final String name;
    private final Map<String, Object> hide;
    private final Map<String, Object> editor;

    public Property(String propertyName, String groupId, String name, Map<String, Object> hide, Map<String, Object> editor) {
        this.propertyName = propertyName;
        this.groupId = groupId;
        this.name = name;
        this.hide = hide;
        this.editor = editor;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getHide() {
        return hide;
    }

    public Map<String, Object> getEditor() {
        return editor;
    }
}
