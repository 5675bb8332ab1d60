/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Texts of exceptions. */
public class ExceptionUtils {
    private ExceptionUtils() {
    }

    /** The exception's stack trace as text. */
    public static String getExceptionStackTraceMessage(Throwable e) {
        StringWriter out = new StringWriter();
        e.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
