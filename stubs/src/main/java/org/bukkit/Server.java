/* Stand-in of the Bukkit server API (see README): only what FogToolsPlugin calls, written from its calls. */
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

    /** For example "1.21.4-R0.1-SNAPSHOT". */
    String getBukkitVersion();

    /** For example "git-Bukkit-1 (MC: 1.21.4)". */
    String getVersion();

    Messenger getMessenger();

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    Collection<? extends Player> getOnlinePlayers();

    /** The online player with this name, in any letter case, or null. */
    Player getPlayerExact(String name);
}
