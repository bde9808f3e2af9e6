/*
 * Stand-in for the server API's scheduler. Sync tasks run on the main thread, which calls tick()
 * 20 times a second; a delay or period is counted in those ticks. Async tasks run on worker
 * threads, async timers at 50 ms a tick.
 */
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private static final ThreadFactory DAEMONS = r -> {
        Thread t = new Thread(r, "Scheduler Worker");
        t.setDaemon(true);
        return t;
    };
    private final ExecutorService workers = Executors.newCachedThreadPool(DAEMONS);
    private final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor(DAEMONS);
    private final List<SyncTask> syncTasks = new CopyOnWriteArrayList<>();
    private volatile long currentTick;

    private static final class SyncTask {
        final Runnable task;
        final long period;
        long nextTick;

        SyncTask(Runnable task, long nextTick, long period) {
            this.task = task;
            this.nextTick = nextTick;
            this.period = period;
        }
    }

    public void runTask(Plugin plugin, Runnable task) { runTaskTimer(plugin, task, 0L, -1L); }
    public void runTaskLater(Plugin plugin, Runnable task, long delay) { runTaskTimer(plugin, task, delay, -1L); }

    public void runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        syncTasks.add(new SyncTask(task, currentTick + Math.max(1L, delay), period));
    }

    public void runTaskAsynchronously(Plugin plugin, Runnable task) { workers.execute(() -> run(task)); }

    public void runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        timers.scheduleAtFixedRate(() -> workers.execute(() -> run(task)), delay * 50L, period * 50L, TimeUnit.MILLISECONDS);
    }

    /** Runs the sync tasks that are due; called by the main thread once a tick. */
    public void tick() {
        currentTick++;
        for (SyncTask t : syncTasks) {
            if (t.nextTick > currentTick) continue;
            if (t.period > 0) t.nextTick = currentTick + t.period;
            else syncTasks.remove(t);
            run(t.task);
        }
    }

    /** Drops every task and waits briefly for running async tasks. */
    public void shutdown() {
        syncTasks.clear();
        timers.shutdownNow();
        workers.shutdown();
        try {
            workers.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void run(Runnable task) {
        try {
            task.run();
        } catch (Throwable e) {
            Bukkit.getServer().print("Task threw an exception: " + e);
            e.printStackTrace();
        }
    }
}
