/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.validate;

/** How grave a validation message is; a higher value is graver. */
public enum ErrorLevel {
    Warning(1), Error(2), FatalError(3);

    private final int value;

    ErrorLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
