/* Part of the stand-in server (see README): the scheduler that runs plug-in tasks on the server tick. */
package org.evsario.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Runs each task on the tick on which it is due; a delay or period below one tick counts as one. */
final class TickScheduler implements BukkitScheduler {

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    /** A period of 0 runs the task once. */
    private static final class Task implements BukkitTask {
        final Plugin plugin;
        final Runnable runnable;
        final long period;
        long due;

        Task(Plugin plugin, Runnable runnable, long due, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.due = due;
            this.period = period;
        }
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    private BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        Task task = new Task(plugin, runnable, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    /** Advances one tick and runs the tasks due on it, in the order they were scheduled. */
    void tick() {
        currentTick++;
        for (Task task : List.copyOf(tasks)) {
            // A task cancelled by an earlier one on this tick no longer runs.
            if (task.due > currentTick || !tasks.contains(task)) {
                continue;
            }
            if (task.period == 0) {
                tasks.remove(task);
            } else {
                task.due += task.period;
            }
            try {
                task.runnable.run();
            } catch (RuntimeException ex) {
                task.plugin.getLogger().log(Level.SEVERE, "A scheduled task threw", ex);
            }
        }
    }

    void cancelTasks(Plugin plugin) {
        tasks.removeIf(task -> task.plugin == plugin);
    }
}
