/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void info(String msg, Throwable e);

    void debug(String msg);

    void warn(String msg);

    void warn(String msg, Throwable e);

    void error(String msg);

    void error(String msg, Throwable e);

    void error(Throwable e);

    /** Logs the message with each "{}" replaced by the next argument. */
    default void info(String format, Object... args) {
        info(fill(format, args));
    }

    /** Logs the message with each "{}" replaced by the next argument. */
    default void error(String format, Object... args) {
        error(fill(format, args));
    }

    private static String fill(String format, Object... args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = format.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            sb.append(format, from, at).append(arg);
            from = at + 2;
        }
        return sb.append(format.substring(from)).toString();
    }

    boolean isDebugEnabled();

    boolean isInfoEnabled();
}
