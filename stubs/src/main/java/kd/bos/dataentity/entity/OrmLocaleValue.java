/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.dataentity.entity;

/** A multi-language text as read from the database: its languages by name. */
public class OrmLocaleValue extends LocaleString {
    private static final long serialVersionUID = 1L;

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String value) {
        super(value);
    }
}
