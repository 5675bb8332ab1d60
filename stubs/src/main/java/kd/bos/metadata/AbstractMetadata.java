/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.metadata;

import kd.bos.dataentity.entity.LocaleString;

/** A piece of designed metadata: its id, number (key) and name. */
public abstract class AbstractMetadata {
    private String id;
    private String key;
    private LocaleString name;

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
}
