/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity;

/** The type of the rows of an entry (a collection property of an entity). */
public class EntryType extends EntityType {
    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
    }
}
