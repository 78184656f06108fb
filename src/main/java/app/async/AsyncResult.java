/*
 * Wraps a Future created by TaskExecutor so callers can poll for completion or block for the value
 * without handling checked exceptions.
 */
package app.async;

import com.badlogic.gdx.utils.GdxRuntimeException;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class AsyncResult<T> {
    private final Future<T> future;

    AsyncResult(Future<T> future) {
        this.future = future;
    }

    /**
     * Blocks until done; interruption yields null, and an exception thrown by the task comes back
     * wrapped in a GdxRuntimeException.
     */
    public T get() {
        try {
            return future.get();
        } catch (InterruptedException e) {
            return null;
        } catch (ExecutionException e) {
            throw new GdxRuntimeException(e.getCause());
        }
    }

    public boolean isDone() {
        return future.isDone();
    }
}
