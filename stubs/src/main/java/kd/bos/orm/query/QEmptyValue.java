/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.orm.query;

/** A filter value that stands for an empty value of the field's type. */
public final class QEmptyValue {
    public static final QEmptyValue value = new QEmptyValue();

    private QEmptyValue() {
    }
}
