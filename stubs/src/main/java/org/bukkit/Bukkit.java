/* Stand-in of the Bukkit server API (see README): only what FogToolsPlugin calls, written from its calls. */
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

/** Static access to the one running server; each call hands on to it. */
public final class Bukkit {

    private static Server server;

    private Bukkit() {}

    /** Set by the server when it starts; a later server replaces an earlier one. */
    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static Player getPlayerExact(String name) {
        return server.getPlayerExact(name);
    }
}
