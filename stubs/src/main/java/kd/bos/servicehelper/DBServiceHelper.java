/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper;

import java.util.concurrent.atomic.AtomicLong;

/** Ids unique in this process: growing numbers that start from the clock. */
public class DBServiceHelper {
    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() << 20);

    private DBServiceHelper() {
    }

    public static long genGlobalLongId() {
        return NEXT.incrementAndGet();
    }

    public static String genStringId() {
        return Long.toString(genGlobalLongId());
    }
}
