/* Stand-in of the Bukkit server API (see README): only what FogToolsPlugin calls, written from its calls. */
package org.bukkit.entity;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public interface Player extends Entity, CommandSender {

    boolean isOnline();

    /**
     * Sends the bytes to the player's client on the channel.
     *
     * @throws IllegalArgumentException if the source plug-in has not registered the channel as outgoing
     */
    void sendPluginMessage(Plugin source, String channel, byte[] message);
}
