/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.property;

/** A big whole number. */
public class BigIntProp extends FieldProp {
    public BigIntProp() {
        super(null, Long.class);
    }
}
