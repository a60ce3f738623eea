/* Stand-in of the Bukkit server API (see README): only what FogToolsPlugin calls, written from its calls. */
package org.bukkit.event;

/** Marks a class whose @EventHandler methods the server calls once it is registered. */
public interface Listener {
}
