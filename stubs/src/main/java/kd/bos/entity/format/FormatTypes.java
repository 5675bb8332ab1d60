/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.format;

public enum FormatTypes {
    Date, Time, Number, Currency
}
