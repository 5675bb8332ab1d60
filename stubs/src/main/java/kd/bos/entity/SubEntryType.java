/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity;

/** The type of the rows of an entry inside an entry row. */
public class SubEntryType extends EntryType {
    public SubEntryType() {
    }

    public SubEntryType(String name) {
        super(name);
    }
}
