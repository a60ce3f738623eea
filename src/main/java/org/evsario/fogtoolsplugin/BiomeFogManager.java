/*
 * Keeps a table of fog configs keyed by lowercased biome key, saves it to YAML, and pushes fog to
 * players over three plugin message channels. A repeating task calls checkPlayerBiome for each
 * online player. It compares the player's current biome key with the biome last sent to them, held
 * in playerCurrentFogBiome, and sends a set, gradient or clear message only when the two differ.
 * setBiomeFog saves at once and resends to players standing in that biome, while loadBiomeFogs
 * replaces the whole table from disk. The binary payload layout is fixed by the two packet
 * builders.
 */
package org.evsario.fogtoolsplugin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.block.Biome;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Central manager for per-biome fog.
 *
 * Configs are saved to and loaded from biome-fogs.yml in the plugin's data folder.
 */
public class BiomeFogManager {

    /**
     * Each fog message goes on one of these channels; the clear channel always carries an empty
     * payload.
     */
    private static final String CHANNEL_FOG_SET = "fogtools:fog_set";
    private static final String CHANNEL_FOG_GRADIENT_SET = "fogtools:fog_gradient_set";
    private static final String CHANNEL_FOG_CLEAR = "fogtools:fog_clear";

    private final JavaPlugin plugin;
    private final File biomeFogsFile;

    // Biome key -> fog config
    private final Map<String, BiomeFogConfig> biomeConfigs = new ConcurrentHashMap<>();

    // Player -> biome whose fog this plugin most recently sent
    private final Map<UUID, String> playerCurrentFogBiome = new ConcurrentHashMap<>();

    /**
     * Minor server version, e.g. 21 for 1.21.x; the one-argument constructor passes 20.
     */
    private final int minorVersion;

    /**
     * Delegates with 20 as the minor version.
     */
    public BiomeFogManager(JavaPlugin plugin) {
        this(plugin, 20);
    }

    public BiomeFogManager(JavaPlugin plugin, int minorVersion) {
        this.plugin = plugin;
        this.biomeFogsFile = new File(plugin.getDataFolder(), "biome-fogs.yml");
        this.minorVersion = minorVersion;
    }

    // --------------------------
    // Public API
    // --------------------------

    public void setBiomeFog(String biomeKey, BiomeFogConfig config) {
        // Normalizing here makes stored keys match what getBiomeKey returns, e.g.
        // "Minecraft:Plains" is stored as "minecraft:plains".
        String normalizedBiomeKey = normalizeBiomeKey(biomeKey);
        biomeConfigs.put(normalizedBiomeKey, config);
        // Every change is written to disk at once. The refresh then calls restoreBiomeFogIfPresent
        // for matching players, which also records the biome so the periodic check does not send
        // it again.
        saveBiomeFogs();
        refreshPlayersInBiome(normalizedBiomeKey);
    }

    /**
     * Removes the entry and rewrites the file; it sends nothing to players.
     */
    public void clearBiomeFog(String biomeKey) {
        biomeConfigs.remove(normalizeBiomeKey(biomeKey));
        saveBiomeFogs();
    }

    public BiomeFogConfig getBiomeFog(String biomeKey) {
        return biomeConfigs.get(normalizeBiomeKey(biomeKey));
    }

    public boolean hasBiomeFog(String biomeKey) {
        return biomeConfigs.containsKey(normalizeBiomeKey(biomeKey));
    }

    public Set<String> getConfiguredBiomes() {
        // A read-only view of the live key set, so it reflects later additions and removals.
        return Collections.unmodifiableSet(biomeConfigs.keySet());
    }

    public void loadBiomeFogs() {
        // Clearing first means a reload drops biomes that are no longer in the file, and a missing
        // file leaves the table empty.
        biomeConfigs.clear();

        if (!biomeFogsFile.exists()) {
            return;
        }

        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(biomeFogsFile);
        List<Map<?, ?>> entries = yaml.getMapList("biome-fogs");

        int loaded = 0;
        for (Map<?, ?> entry : entries) {
            Object biome = entry.get("biome");
            Object fog = entry.get("fog");

            // Entries lacking a biome, or whose fog is not a map, are skipped with a warning.
            if (biome == null || !(fog instanceof Map<?, ?> fogMap)) {
                plugin.getLogger().warning("Skipping invalid biome fog entry in biome-fogs.yml: " + entry);
                continue;
            }

            try {
                biomeConfigs.put(
                        normalizeBiomeKey(String.valueOf(biome)),
                        BiomeFogConfig.fromMap(fogMap)
                );
                loaded++;
            } catch (IllegalArgumentException | NullPointerException ex) {
                plugin.getLogger().log(Level.WARNING, "Skipping invalid fog config for biome " + biome, ex);
            }
        }

        plugin.getLogger().info("Loaded " + loaded + " biome fog configuration(s) from biome-fogs.yml.");
    }

    public void saveBiomeFogs() {
        // mkdirs runs only when the folder is missing; if it fails, the save is abandoned without
        // writing.
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            plugin.getLogger().warning("Could not create plugin data folder: " + plugin.getDataFolder().getAbsolutePath());
            return;
        }

        List<Map<String, Object>> entries = new ArrayList<>();

        // Sorting keeps the file order alphabetical no matter what order the hash map iterates in.
        List<String> sortedBiomes = new ArrayList<>(biomeConfigs.keySet());
        Collections.sort(sortedBiomes);

        for (String biomeKey : sortedBiomes) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("biome", biomeKey);
            entry.put("fog", biomeConfigs.get(biomeKey).toMap());
            entries.add(entry);
        }

        YamlConfiguration yaml = new YamlConfiguration();
        // The whole file is rewritten as a single "biome-fogs" list, in the same entry shape that
        // loadBiomeFogs reads.
        yaml.set("biome-fogs", entries);

        try {
            yaml.save(biomeFogsFile);
        } catch (IOException ex) {
            plugin.getLogger().log(Level.SEVERE, "Could not save biome fog configs to " + biomeFogsFile.getAbsolutePath(), ex);
        }
    }

    public void removePlayer(UUID playerId) {
        // Drops tracking without sending anything, since the player is leaving.
        playerCurrentFogBiome.remove(playerId);
    }

    public void clearPlayerBiomeFog(Player player) {
        // A clear is sent only if this manager had recorded biome fog for the player.
        String prev = playerCurrentFogBiome.remove(player.getUniqueId());
        if (prev != null) {
            player.sendPluginMessage(plugin, CHANNEL_FOG_CLEAR, new byte[0]);
        }
    }

    public void clearManualFogAndRestoreBiomeFog(Player player) {
        // The clear is always sent. The restore is scheduled one tick later so its set message
        // arrives after the clear.
        player.sendPluginMessage(plugin, CHANNEL_FOG_CLEAR, new byte[0]);

        Bukkit.getScheduler().runTaskLater(plugin, () -> restoreBiomeFogIfPresent(player), 1L);
    }

    public boolean restoreBiomeFogIfPresent(Player player) {
        // Needed because this can run one tick after the call, when the player may have left.
        if (!player.isOnline()) {
            return false;
        }

        String biomeKey = getBiomeKey(player);
        BiomeFogConfig config = biomeConfigs.get(biomeKey);

        // Removing the record lets the next check treat the player as having no biome fog.
        if (config == null) {
            playerCurrentFogBiome.remove(player.getUniqueId());
            return false;
        }

        sendFogToPlayer(player, config);
        playerCurrentFogBiome.put(player.getUniqueId(), biomeKey);
        return true;
    }

    /**
     * Starts after 20 ticks and repeats every 5 ticks, which is four checks per second at 20 ticks
     * per second.
     */
    public void startBiomeCheckTask() {
        new BukkitRunnable() {
            @Override
            public void run() {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    checkPlayerBiome(player);
                }
            }
        }.runTaskTimer(plugin, 20L, 5L);
    }

    private void checkPlayerBiome(Player player) {
        String currentBiome = getBiomeKey(player);
        String previousFogBiome = playerCurrentFogBiome.get(player.getUniqueId());

        boolean currentHasFog = biomeConfigs.containsKey(currentBiome);

        // Nothing is sent when the biome is unchanged. For example, moving from fogged
        // "minecraft:plains" to a desert with no config sends one clear and removes the record. On
        // later checks the record is null and the desert has no fog, so neither branch runs.
        if (Objects.equals(currentBiome, previousFogBiome)) {
            return;
        }

        if (currentHasFog) {
            BiomeFogConfig config = biomeConfigs.get(currentBiome);
            sendFogToPlayer(player, config);
            playerCurrentFogBiome.put(player.getUniqueId(), currentBiome);
        } else if (previousFogBiome != null) {
            player.sendPluginMessage(plugin, CHANNEL_FOG_CLEAR, new byte[0]);
            playerCurrentFogBiome.remove(player.getUniqueId());
        }
    }

    public void sendFogToPlayer(Player player, BiomeFogConfig config) {
        // The config type selects both the packet layout and the channel.
        if (config.getType() == BiomeFogConfig.Type.SET) {
            byte[] data = buildFogSetPacket(config);
            player.sendPluginMessage(plugin, CHANNEL_FOG_SET, data);
        } else {
            byte[] data = buildGradientPacket(config);
            player.sendPluginMessage(plugin, CHANNEL_FOG_GRADIENT_SET, data);
        }
    }

    public BiomeFogConfig getCurrentBiomeFogConfig(Player player) {
        String biomeKey = getBiomeKey(player);
        return biomeConfigs.get(biomeKey);
    }

    public String getCurrentBiomeKey(Player player) {
        return getBiomeKey(player);
    }

    // --------------------------
    // Biome format (reflection-based)
    // --------------------------

    @SuppressWarnings("deprecation")
    private String getBiomeKey(Player player) {
        // Any failure below yields "minecraft:unknown", which matches a config only if that exact
        // key was stored.
        try {
            Biome biome = player.getLocation().getBlock().getBiome();

            if (biome == null) {
                plugin.getLogger().warning("getBiome() returned null for player " + player.getName());
                return "minecraft:unknown";
            }

            // Try getKey() via reflection first
            try {
                // getKey is looked up by reflection; when present, the string form of its result
                // is used as the key.
                Method getKey = Biome.class.getMethod("getKey");
                getKey.setAccessible(true);
                Object keyObj = getKey.invoke(biome);
                if (keyObj != null) {
                    return normalizeBiomeKey(keyObj.toString());
                }
            } catch (NoSuchMethodException ignored) {
                // Fall back to the enum name below
            } catch (Exception ex) {
                plugin.getLogger().warning("getBiomeKey via reflection failed: " + ex.getMessage());
            }

            // Final fallback: use enum name
            String enumName = biome.name();
            if (enumName.equals("CUSTOM")) {
                return "minecraft:custom";
            }

            return normalizeBiomeKey("minecraft:" + enumName.toLowerCase(Locale.ROOT));
        } catch (Exception ex) {
            plugin.getLogger().severe("Error getting biome key: " + ex.getMessage());
            ex.printStackTrace();
            return "minecraft:unknown";
        }
    }

    private String normalizeBiomeKey(String biomeKey) {
        // Locale.ROOT keeps lowercasing independent of the server locale, so keys compare equally
        // on every host.
        return biomeKey.toLowerCase(Locale.ROOT);
    }

    private void refreshPlayersInBiome(String biomeKey) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Both sides are already normalized, so a plain equals is enough here.
            if (getBiomeKey(player).equals(biomeKey)) {
                restoreBiomeFogIfPresent(player);
            }
        }
    }

    // --------------------------
    // Tab completion helpers
    // --------------------------

    /**
     * Returns all vanilla biome keys present in this Bukkit version's enum.
     */
    @SuppressWarnings("deprecation")
    public static List<String> getVanillaBiomeKeys() {
        // Lists the enum constants except CUSTOM, in the same key form as getBiomeKey's fallback;
        // if reading the enum throws, the fixed list below is used instead.
        List<String> keys = new ArrayList<>();
        try {
            Biome[] biomes = Biome.values();
            if (biomes != null) {
                for (Biome biome : biomes) {
                    if (biome != null && !biome.name().equals("CUSTOM")) {
                        keys.add("minecraft:" + biome.name().toLowerCase(Locale.ROOT));
                    }
                }
            }
        } catch (Exception ignored) {
            keys.addAll(List.of(
                    "minecraft:plains", "minecraft:forest", "minecraft:desert",
                    "minecraft:mountains", "minecraft:ocean", "minecraft:jungle",
                    "minecraft:swamp", "minecraft:savanna", "minecraft:taiga"
            ));
        }
        return keys;
    }

    // --------------------------
    // Packet builders
    // --------------------------

    private byte[] buildFogSetPacket(BiomeFogConfig cfg) {
        // Big-endian layout: three 4-byte fields, a 1-byte boolean, then three 4-byte fields, 25
        // bytes in all. The catch only satisfies DataOutputStream's checked signature, because the
        // writes go to memory.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);

            out.writeFloat(cfg.getRadius());
            out.writeFloat(cfg.getDensity());
            out.writeInt(cfg.getRgb());
            out.writeBoolean(cfg.isSky());
            out.writeFloat(cfg.getOpacity());
            out.writeInt(cfg.getFadeIn());
            out.writeInt(cfg.getFadeOut());

            return baos.toByteArray();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Big-endian layout: a direction byte, six 4-byte fields, a 1-byte boolean, then three 4-byte
     * fields, 34 bytes in all.
     */
    private byte[] buildGradientPacket(BiomeFogConfig cfg) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);

            out.writeByte(cfg.getDirection());
            out.writeFloat(cfg.getRadius());
            out.writeFloat(cfg.getDensity());
            out.writeInt(cfg.getTopRgb());
            out.writeInt(cfg.getCenterRgb());
            out.writeInt(cfg.getBottomRgb());
            out.writeBoolean(cfg.isSky());
            out.writeFloat(cfg.getOpacity());
            out.writeInt(cfg.getFadeIn());
            out.writeInt(cfg.getFadeOut());

            return baos.toByteArray();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }
}
