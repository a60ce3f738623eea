/* Stand-in of the Bukkit server API (see README): only what FogToolsPlugin calls, written from its calls. */
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {

    /** Registers each @EventHandler method of the listener, for the server to call. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Calls onDisable; the plug-in's commands, tasks and listeners stop. */
    void disablePlugin(Plugin plugin);
}
