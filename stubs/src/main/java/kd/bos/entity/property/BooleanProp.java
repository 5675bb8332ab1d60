/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.property;

/** A check box field. */
public class BooleanProp extends FieldProp {
    public BooleanProp() {
        super(null, Boolean.class);
    }
}
