/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.property;

/** A text field. */
public class TextProp extends FieldProp {
    public TextProp() {
        this(null);
    }

    public TextProp(String name) {
        super(name, String.class);
    }
}
