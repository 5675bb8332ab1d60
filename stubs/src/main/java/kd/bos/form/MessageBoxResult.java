/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form;

public enum MessageBoxResult {
    None, OK, Cancel, Yes, No, Abort, Retry, Ignore;

    public int getValue() {
        return ordinal();
    }
}
