/* Stand-in for the host's service thread pools: runs tasks in order on one pool thread with the caller's request context. */
package kd.bos.svc.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;

public class SvcThreadPools {
    private static final ExecutorService POOL = Executors.newFixedThreadPool(1, r -> {
        Thread t = new Thread(r, "svc-pool");
        t.setDaemon(true);
        return t;
    });

    public static Future<?> execute(Runnable task, SvcTaskType type) {
        RequestContext context = RequestContext.get().copy();
        return POOL.submit(() -> {
            RequestContext.set(context);
            task.run();
        });
    }

    /** Waits until every task submitted before this call has finished. */
    public static void awaitIdle() throws Exception {
        POOL.submit(() -> { }).get(30, TimeUnit.SECONDS);
    }
}
