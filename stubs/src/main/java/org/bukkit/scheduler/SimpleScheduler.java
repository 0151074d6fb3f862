// Stand-in for the server's scheduler: one main thread for sync tasks, a pool for async ones, 50 ms a tick.
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public class SimpleScheduler implements BukkitScheduler {
    private static final long MILLIS_PER_TICK = 50;

    private final Server server;
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(task -> thread(task, "Server thread"));
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(4, task -> thread(task, "Scheduler async"));
    private final ConcurrentHashMap<Plugin, List<BukkitTask>> tasks = new ConcurrentHashMap<>();

    public SimpleScheduler(Server server) {
        this.server = server;
    }

    private static Thread thread(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        return thread;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        // The delay is wall-clock time at 50 ms a tick, not a count of server ticks, so a delay of
        // 0 runs as soon as the main thread is free; Bukkit runs such a task on the next tick.
        return track(plugin, main.schedule(guard(plugin, task), delay * MILLIS_PER_TICK, TimeUnit.MILLISECONDS));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return track(plugin, async.submit(guard(plugin, task)));
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return track(plugin, async.scheduleAtFixedRate(guard(plugin, task),
                delay * MILLIS_PER_TICK, period * MILLIS_PER_TICK, TimeUnit.MILLISECONDS));
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        List<BukkitTask> owned = tasks.remove(plugin);
        if (owned != null) {
            owned.forEach(BukkitTask::cancel);
        }
    }

    /** Runs the work on the main thread and waits until it, and all that was queued before it, has run. */
    public void runOnMain(Runnable work) throws InterruptedException, ExecutionException {
        main.submit(work).get();
    }

    public void shutdown() {
        main.shutdownNow();
        async.shutdownNow();
    }

    private BukkitTask track(Plugin plugin, Future<?> future) {
        BukkitTask task = new BukkitTask(future);
        List<BukkitTask> owned = tasks.computeIfAbsent(plugin, key -> new CopyOnWriteArrayList<>());
        owned.removeIf(BukkitTask::isDone);
        owned.add(task);
        return task;
    }

    private Runnable guard(Plugin plugin, Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Throwable t) {
                server.print("[WARNING] A task of " + plugin.getDescription().getName() + " generated an exception: " + t);
            }
        };
    }
}
