/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.threads;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

/** Thread pools of the platform. */
public class ThreadPools {
    private static final ExecutorService SHARED = Executors.newCachedThreadPool(daemon("bos-shared"));
    private static final Set<String> RUNNING = ConcurrentHashMap.newKeySet();

    private ThreadPools() {
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        AtomicInteger n = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + "-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(Executors.newFixedThreadPool(size, daemon(name)));
    }

    /**
     * Runs the task in the background with the caller's request context, unless a task under the
     * same key is still running (then it is dropped); true if it was started.
     */
    public static boolean executeOnceIncludeRequestContext(String key, Runnable task) {
        if (!RUNNING.add(key)) {
            return false;
        }
        RequestContext rc = RequestContext.get();
        SHARED.execute(() -> {
            try {
                RequestContext.set(rc);
                task.run();
            } finally {
                RUNNING.remove(key);
            }
        });
        return true;
    }
}
