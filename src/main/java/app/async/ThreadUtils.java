/*
 * Lets other threads run by giving the scheduler a hint through Thread.yield.
 */
package app.async;

public class ThreadUtils {
    public static void yieldThread() {
        Thread.yield();
    }
}
