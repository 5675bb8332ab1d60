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

    boolean isDebugEnabled();

    boolean isInfoEnabled();
}
