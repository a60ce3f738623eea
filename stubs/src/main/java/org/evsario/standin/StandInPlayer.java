/* Part of the stand-in server (see README): an online player, standing in one biome. */
package org.evsario.standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.block.Biome;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Keeps, in order, the plugin messages it received, and prints each as it arrives. */
public final class StandInPlayer implements Player {

    /** One plugin message as the client got it. */
    public record Message(String channel, byte[] data) {}

    private final StandInServer server;
    private final String name;
    private final UUID uniqueId;
    private final List<Message> received = new ArrayList<>();
    Biome biome;
    boolean online = true;

    StandInPlayer(StandInServer server, String name, Biome biome) {
        this.server = server;
        this.name = name;
        // As on a server in offline mode, the UUID comes from the name, so it outlives a rejoin.
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.biome = biome;
    }

    public List<Message> getReceived() {
        return Collections.unmodifiableList(received);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Location getLocation() {
        Biome here = biome;
        return new Location(() -> here);
    }

    @Override
    public void sendMessage(String message) {
        server.print("[to " + name + "] " + message);
    }

    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!server.isOutgoingChannelRegistered(source, channel)) {
            throw new IllegalArgumentException("Plugin has not registered outgoing channel " + channel);
        }
        received.add(new Message(channel, message.clone()));
        server.print(name + " <- " + channel + " (" + message.length + " bytes) " + HexFormat.of().formatHex(message));
    }
}
