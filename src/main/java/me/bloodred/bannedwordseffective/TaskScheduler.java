/*
 * Defines scheduling operations for running a plugin's tasks immediately, after a delay,
 * repeatedly, or asynchronously, and cancelling them.
 */
package me.bloodred.bannedwordseffective;

import org.bukkit.plugin.java.JavaPlugin;

public interface TaskScheduler {
    void runTask(JavaPlugin plugin, Runnable task);
    void runTaskLater(JavaPlugin plugin, Runnable task, long delay);
    void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period);
    void runTaskAsynchronously(JavaPlugin plugin, Runnable task);
    void runTaskLaterAsynchronously(JavaPlugin plugin, Runnable task, long delay);
    /**
     * No method returns a task handle, so cancellation can only target every task of a given
     * plugin.
     */
    void cancelTasks(JavaPlugin plugin);
}
