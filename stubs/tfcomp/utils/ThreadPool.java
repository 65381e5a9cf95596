/*
 * Stand-in for the maker's tfcomp library (tfcomp.utils.ThreadPool), which no registry serves.
 */
package tfcomp.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs each request on a worker thread of its own, so that no request waits behind another.
 */
public class ThreadPool {

    private static final ThreadPool s_instance = new ThreadPool();
    private final ExecutorService m_executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "tfcomp-worker");
        t.setDaemon(true);
        return t;
    });

    public static ThreadPool instance() {
        return s_instance;
    }

    public void addRequest(Runnable request) {
        m_executor.execute(request);
    }
}
