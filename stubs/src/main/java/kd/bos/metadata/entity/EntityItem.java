/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.metadata.entity;

import kd.bos.dataentity.entity.LocaleString;

/** A designed piece of an entity (a field or an entity of rows): its id, key, name and parent. */
public abstract class EntityItem<T> {
    private String id;
    private String key;
    private LocaleString name;
    private String parentId;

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
}
