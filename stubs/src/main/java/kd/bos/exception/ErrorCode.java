/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.exception;

import java.io.Serializable;

public class ErrorCode implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String code;
    private final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ErrorCode && String.valueOf(code).equals(String.valueOf(((ErrorCode) o).code));
    }

    @Override
    public int hashCode() {
        return String.valueOf(code).hashCode();
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
