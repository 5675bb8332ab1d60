/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.util;

/** Thread-local holders of the platform. */
public class ThreadLocals {
    private ThreadLocals() {
    }

    public static <T> ThreadLocal<T> create() {
        return new ThreadLocal<>();
    }
}
