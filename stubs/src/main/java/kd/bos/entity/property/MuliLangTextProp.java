/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.property;

/** A text field in several languages (kept in the table's _l table). */
public class MuliLangTextProp extends FieldProp {
    public MuliLangTextProp() {
        this(null);
    }

    public MuliLangTextProp(String name) {
        super(name, kd.bos.dataentity.entity.ILocaleString.class);
    }
}
