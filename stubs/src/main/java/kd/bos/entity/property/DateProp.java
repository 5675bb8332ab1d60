/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.property;

/** A date without time. */
public class DateProp extends DateTimeProp {
    public DateProp() {
        setDisplayFormatString("yyyy-MM-dd");
    }
}
