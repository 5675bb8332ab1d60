/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.threads;

import java.util.concurrent.ExecutorService;

import kd.bos.context.RequestContext;

/** A pool of named threads; a task runs with the request context of the caller. */
public class ThreadPool {
    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public void execute(Runnable task) {
        RequestContext rc = RequestContext.get();
        executor.execute(() -> {
            RequestContext.set(rc);
            task.run();
        });
    }
}
