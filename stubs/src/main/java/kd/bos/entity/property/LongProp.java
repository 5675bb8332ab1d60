/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.property;

/** A whole-number field (also the usual primary key). */
public class LongProp extends FieldProp {
    public LongProp() {
        this(null);
    }

    public LongProp(String name) {
        super(name, Long.class);
    }
}
