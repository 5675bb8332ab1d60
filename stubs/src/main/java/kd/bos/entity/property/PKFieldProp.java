/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.property;

/** A primary key field. */
public class PKFieldProp extends FieldProp {
    public PKFieldProp() {
        super(null, Long.class);
        setPrimaryKey(true);
    }
}
