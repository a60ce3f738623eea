/* Stand-in of the Bukkit server API (see README): only what FogToolsPlugin calls, written from its calls. */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Runs tasks on the server's tick thread. */
public interface BukkitScheduler {

    /** Runs the task once, delay ticks from now. */
    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    /** Runs the task delay ticks from now, then every period ticks. */
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
}
