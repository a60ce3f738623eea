/* Stand-in of the Bukkit server API (see README): only what FogToolsPlugin calls, written from its calls. */
package org.bukkit.plugin.messaging;

import org.bukkit.plugin.Plugin;

public interface Messenger {

    void registerOutgoingPluginChannel(Plugin plugin, String channel);

    /** Unregisters every outgoing channel of the plug-in. */
    void unregisterOutgoingPluginChannel(Plugin plugin);

    boolean isOutgoingChannelRegistered(Plugin plugin, String channel);
}
