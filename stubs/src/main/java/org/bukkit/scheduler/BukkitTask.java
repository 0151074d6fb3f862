// Stand-in for the Bukkit API: a scheduled task, which can be cancelled.
package org.bukkit.scheduler;

import java.util.concurrent.Future;

public class BukkitTask {
    private final Future<?> future;

    BukkitTask(Future<?> future) {
        this.future = future;
    }

    boolean isDone() {
        return future.isDone();
    }

    public void cancel() {
        future.cancel(false);
    }
}
