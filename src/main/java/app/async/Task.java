/*
 * A value-returning job for TaskExecutor, which adapts it to a Callable.
 */
package app.async;

public interface Task<T> {
    public T call();
}
