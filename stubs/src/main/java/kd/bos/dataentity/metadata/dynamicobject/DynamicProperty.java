/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.dataentity.metadata.dynamicobject;

/** A property of an entity type; a db-ignored one has no column. */
public class DynamicProperty {
    private final String name;
    private final boolean dbIgnore;

    public DynamicProperty(String name, boolean dbIgnore) {
        this.name = name;
        this.dbIgnore = dbIgnore;
    }

    public String getName() {
        return name;
    }

    public boolean isDbIgnore() {
        return dbIgnore;
    }
}
