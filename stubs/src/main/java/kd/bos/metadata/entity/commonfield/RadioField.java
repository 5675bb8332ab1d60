/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.metadata.entity.commonfield;

import java.util.Map;

/** A radio button: the value it stands for and the group it belongs to. */
public class RadioField extends Field<Boolean> {
    private String items;
    private String group;

    public String getItems() {
        return items;
    }

    public void setItems(String items) {
        this.items = items;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    @Override
    public Map<String, Object> createField() {
        Map<String, Object> meta = super.createField();
        meta.put("items", items);
        meta.put("group", group);
        return meta;
    }
}
