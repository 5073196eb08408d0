// Stand-in of the platform's thread pools: a one-off task runs in the caller's thread.
package kd.bos.threads;

public class ThreadPools {
    public static void executeOnce(String poolName, Runnable task) {
        task.run();
    }
}
