/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.property;

/** A date and time field. */
public class DateTimeProp extends FieldProp {
    public DateTimeProp() {
        this(null);
    }

    public DateTimeProp(String name) {
        super(name, java.util.Date.class);
    }

    private String relateOrg;

    /** The organisation field whose time zone the value follows, or null. */
    public String getRelateOrg() {
        return relateOrg;
    }

    public void setRelateOrg(String relateOrg) {
        this.relateOrg = relateOrg;
    }
}
