/* Stand-in of the Bukkit server API (see README): only what FogToolsPlugin calls, written from its calls. */
package org.bukkit.scheduler;

/** A task the scheduler holds. */
public interface BukkitTask {
}
