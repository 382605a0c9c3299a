package de.galvevel.workbench.gui.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import jakarta.annotation.PreDestroy;

import org.springframework.stereotype.Component;

/**
 * Application wide pool for background work and timers. All threads are daemons, so they never keep the JVM
 * alive after the window is closed.
 */
@Component
public class ThreadPool implements Executor {
    private static final Logger LOGGER = Logger.getLogger(ThreadPool.class.getName());

    private final ExecutorService executor = Executors.newCachedThreadPool(daemonFactory("workbench-worker-"));
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2, daemonFactory("workbench-timer-"));

    private static ThreadFactory daemonFactory(String prefix) {
        AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, prefix + count.incrementAndGet());
            thread.setDaemon(true);
            thread.setUncaughtExceptionHandler((t, e) -> LOGGER.log(Level.SEVERE, "Uncaught exception in " + t.getName(), e));
            return thread;
        };
    }

    /**
     * Runs the task in the background.
     *
     * @param task task to run
     */
    @Override
    public void execute(Runnable task) {
        executor.execute(task);
    }

    /**
     * Runs the task in the background.
     *
     * @param task task to run
     * @param <T> result type
     * @return future of the task's result
     */
    public <T> Future<T> execute(Callable<T> task) {
        return executor.submit(task);
    }

    /**
     * Runs the task once after the delay.
     *
     * @param task task to run
     * @param delayMs delay in milliseconds
     * @return future to cancel the task
     */
    public ScheduledFuture<?> schedule(Runnable task, long delayMs) {
        return scheduler.schedule(task, delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs the task repeatedly, first after one period.
     *
     * @param task task to run
     * @param periodMs period in milliseconds
     * @return future to cancel the task
     */
    public ScheduledFuture<?> schedulePeriodically(Runnable task, long periodMs) {
        return scheduler.scheduleAtFixedRate(task, periodMs, periodMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Stops all running and waiting tasks.
     */
    @PreDestroy
    public void shutdown() {
        scheduler.shutdownNow();
        executor.shutdownNow();
    }
}
