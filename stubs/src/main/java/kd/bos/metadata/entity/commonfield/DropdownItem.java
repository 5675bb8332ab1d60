/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/** An item of a button's drop-down: its key and title. */
public class DropdownItem {
    private String key;
    private LocaleString title;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getTitle() {
        return title;
    }

    public void setTitle(LocaleString title) {
        this.title = title;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("key", key);
        map.put("title", title == null ? null : title.getLocaleValue());
        return map;
    }
}
