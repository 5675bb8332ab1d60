/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper;

import java.util.concurrent.atomic.AtomicLong;

/** Ids unique in this process, rising with time. */
public class DBServiceHelper {
    private static final AtomicLong LAST = new AtomicLong(System.currentTimeMillis() << 12);

    public static long genGlobalLongId() {
        return LAST.incrementAndGet();
    }
}
