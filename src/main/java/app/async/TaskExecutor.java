/*
 * Runs Task objects on a fixed pool of daemon threads and returns each pending result as an
 * AsyncResult; dispose stops taking new work and waits for queued tasks to finish.
 */
package app.async;

import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class TaskExecutor implements Disposable {
    private final ExecutorService executor;

    public TaskExecutor(int numThreads, String threadName) {
        // Every pool thread gets the same name, and as daemon threads they do not keep the JVM
        // running at exit.
        ThreadFactory threadFactory = new ThreadFactory() {
            @Override
            public Thread newThread(final Runnable r) {
                Thread thread = new Thread(r, threadName);
                thread.setDaemon(true);
                return thread;
            }
        };
        executor = Executors.newFixedThreadPool(numThreads, threadFactory);
    }

    @Override
    public void dispose() {
        executor.shutdown();
        try {
            // Long.MAX_VALUE seconds makes the wait practically unbounded, so dispose blocks until
            // every submitted task has returned.
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new GdxRuntimeException("Couldn't shutdown loading thread", e);
        }
    }

    public <T> AsyncResult<T> submit(final Task<T> task) {
        if (executor.isShutdown())
            throw new GdxRuntimeException("Cannot run tasks on an executor that has been shutdown (disposed)");
        // The Callable wrapper runs Task.call on the pool; anything it throws surfaces later
        // through AsyncResult.get.
        return new AsyncResult<T>(executor.submit(new Callable<T>() {
            @Override
            public T call() throws Exception {
                return task.call();
            }
        }));
    }
}
