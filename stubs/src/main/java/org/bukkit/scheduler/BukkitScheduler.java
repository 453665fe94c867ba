// Stand-in for Bukkit's BukkitScheduler (no registry here serves the API): the main thread runs
// the due tasks once a tick; scheduling and cancelling are safe from any thread.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 1, -1);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    /** A delay below one tick runs the task in the next tick, as the real scheduler does. */
    private synchronized BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        BukkitTask task = new BukkitTask(plugin, runnable, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    public synchronized void cancelTasks(Plugin plugin) {
        tasks.stream().filter(task -> task.owner == plugin).forEach(BukkitTask::cancel);
    }

    /** Runs one tick: every task that is due, in the order it was scheduled. Main thread only. */
    public void tick() {
        List<BukkitTask> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            tasks.removeIf(BukkitTask::isCancelled);
            for (BukkitTask task : tasks) if (task.nextRun <= currentTick) due.add(task);
        }
        for (BukkitTask task : due) {
            if (task.isCancelled()) continue;
            if (task.period < 0) task.cancel();
            else task.nextRun += task.period;
            try {
                task.runnable.run();
            } catch (Throwable throwable) {
                Bukkit.getServer().getLogger().log(Level.WARNING, "Task of " + task.owner.getName() + " generated an exception", throwable);
            }
        }
    }
}
