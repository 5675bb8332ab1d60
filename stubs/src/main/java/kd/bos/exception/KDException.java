/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.exception;

import java.io.PrintWriter;
import java.io.StringWriter;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    protected final ErrorCode errorCode;
    private final Object[] args;

    /** An exception with only a message (no error code). */
    public KDException(String message) {
        super(message);
        this.errorCode = null;
        this.args = new Object[0];
    }

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
        this.args = args;
    }

    static String format(ErrorCode errorCode, Object... args) {
        if (errorCode == null) {
            return null;
        }
        String msg = errorCode.getMessage();
        if (msg != null && args != null && args.length > 0) {
            try {
                return String.format(msg, args);
            } catch (RuntimeException e) {
                return msg;
            }
        }
        return msg;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Object[] getArgs() {
        return args;
    }

    /** The exception's stack trace as text. */
    public String getStackTraceMessage() {
        StringWriter out = new StringWriter();
        printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
