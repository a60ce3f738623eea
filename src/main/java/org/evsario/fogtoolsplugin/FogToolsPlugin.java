/*
 * Bukkit plugin that pushes fog settings to player clients over custom plugin-message channels and
 * keeps per-biome fog configs through BiomeFogManager. onEnable reads the server version,
 * registers the outgoing channels, wires the command and tab completer, then builds the manager,
 * loads saved biome configs and starts its check task. onDisable saves those configs again. The
 * direct set and gradient commands parse and clamp their arguments, serialise them with
 * DataOutputStream into a fixed binary layout and send the bytes to each resolved player. The
 * clear command and every biome subcommand hand their work to the manager instead. Player
 * selectors go through Bukkit.selectEntities when reflection finds it, and otherwise through a
 * small built-in fallback.
 */
package org.evsario.fogtoolsplugin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One instance serves as plugin main class, command executor, tab completer and event listener, so
 * `this` is passed to setExecutor, setTabCompleter and registerEvents.
 */
public class FogToolsPlugin extends JavaPlugin implements TabExecutor, Listener {

    /**
     * Outgoing channel identifiers in namespace:path form; all three are registered in onEnable
     * before any sendPluginMessage call can use them.
     */
    private static final String CHANNEL_FOG_SET = "fogtools:fog_set";
    private static final String CHANNEL_FOG_GRADIENT_SET = "fogtools:fog_gradient_set";
    private static final String CHANNEL_FOG_CLEAR = "fogtools:fog_clear";

    private BiomeFogManager biomeFogManager;
    /**
     * Stays 20 until onEnable overwrites it from the server version string; it is passed to the
     * BiomeFogManager constructor, so it must be set before that call.
     */
    private int minorVersion = 20;

    @Override
    public void onEnable() {
        // The whole startup sits in one try block, so any exception ends in disablePlugin rather
        // than leaving the plugin half-initialised with some channels or tasks active.
        try {
            getLogger().info("====== FogToolsPlugin Initialization ======");

            // Verify server version
            String bukkitVersion = getServer().getBukkitVersion();
            // The getVersion text carries an "MC: x.y.z" part, which both extractMinorVersion and
            // isSupportedVersion pull out with the same regex.
            String mcVersion = getServer().getVersion();
            getLogger().info("Server version: Bukkit=" + bukkitVersion + ", MC=" + mcVersion);

            // Extract minor version (e.g., "1.21.1" -> 21)
            minorVersion = extractMinorVersion(mcVersion);
            getLogger().info("Detected minor version: 1." + minorVersion + ".x");

            // Check version compatibility
            if (!isSupportedVersion(mcVersion)) {
                // This is only a warning: startup continues on versions outside the range
                // isSupportedVersion accepts.
                getLogger().warning("⚠ WARNING: Plugin designed for Minecraft 1.20.1 to 1.21.11. This version may not work correctly: " + mcVersion);
            }

            // Register channels
            getLogger().info("Registering plugin messaging channels...");
            // Bukkit refuses plugin messages on outgoing channels that were not registered, so
            // these calls must run before any command can send a packet.
            getServer().getMessenger().registerOutgoingPluginChannel(this, CHANNEL_FOG_SET);
            getServer().getMessenger().registerOutgoingPluginChannel(this, CHANNEL_FOG_GRADIENT_SET);
            getServer().getMessenger().registerOutgoingPluginChannel(this, CHANNEL_FOG_CLEAR);
            getLogger().info("✓ Channels registered: " + CHANNEL_FOG_SET + ", " + CHANNEL_FOG_GRADIENT_SET + ", " + CHANNEL_FOG_CLEAR);

            // Register commands
            getLogger().info("Registering commands...");
            // getCommand returns null when plugin.yml does not declare the command; the plugin
            // then stays enabled but has no command entry point.
            PluginCommand cmd = getCommand("fogtoolsplugin");
            if (cmd != null) {
                cmd.setExecutor(this);
                cmd.setTabCompleter(this);
                getLogger().info("✓ Command '/fogtoolsplugin' registered");
            } else {
                getLogger().warning("✗ Command '/fogtoolsplugin' not found in plugin.yml");
            }

            // Initialize manager
            getLogger().info("Initializing biome fog manager...");
            // Created only after minorVersion has been read, because the constructor takes it.
            biomeFogManager = new BiomeFogManager(this, minorVersion);
            getLogger().info("✓ BiomeFogManager created");

            // Load saved biome fogs
            getLogger().info("Loading biome fog configurations...");
            // Loading comes before startBiomeCheckTask, so the first check already sees the saved
            // biome configs.
            biomeFogManager.loadBiomeFogs();
            getLogger().info("✓ Biome fogs loaded");

            // Start biome check task
            getLogger().info("Starting biome check task...");
            biomeFogManager.startBiomeCheckTask();
            getLogger().info("✓ Biome check task started (every 5 ticks)");

            // Register listeners
            getLogger().info("Registering event listeners...");
            // Registered last, so by the time onPlayerQuit can fire, biomeFogManager has already
            // been assigned.
            getServer().getPluginManager().registerEvents(this, this);
            getLogger().info("✓ Event listeners registered");

            getLogger().info("====== FogToolsPlugin ENABLED ======");
            getLogger().info("Plugin is ready. Use /fogtoolsplugin for commands.");

        } catch (Exception e) {
            getLogger().severe("✗ FATAL ERROR during plugin initialization:");
            e.printStackTrace();
            // Disabling the plugin runs onDisable, whose null check covers failures that happen
            // before the manager is created.
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    /**
     * Extracts minor version from MC version string
     * Examples: "1.21.1" -> 21, "1.20.4" -> 20
     */
    private int extractMinorVersion(String mcVersion) {
        // For a string such as "... (MC: 1.21.1)", the regex keeps only "1.21.1", the split gives
        // [1, 21, 1] and index 1 yields 21. Without an "MC: " part, replaceAll leaves the whole
        // string unchanged. Then fewer than two dot-separated parts, or a non-numeric second part
        // caught below, both fall back to 20.
        try {
            // Extract version like "1.21.1" from string
            String version = mcVersion.replaceAll(".*MC: ([0-9.]+).*", "$1");
            String[] parts = version.split("\\.");
            if (parts.length < 2) return 20;

            return Integer.parseInt(parts[1]);
        } catch (Exception e) {
            getLogger().warning("Could not extract minor version from: " + mcVersion);
            return 20; // default fallback
        }
    }

    @Override
    public void onDisable() {
        // Null when onEnable failed before the manager was created, in which case there is nothing
        // to save.
        if (biomeFogManager != null) {
            biomeFogManager.saveBiomeFogs();
        }
        // The single-argument form unregisters every outgoing channel this plugin registered, all
        // three included.
        getServer().getMessenger().unregisterOutgoingPluginChannel(this);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Lets the manager drop whatever it holds for the leaving player, keyed by UUID.
        biomeFogManager.removePlayer(event.getPlayer().getUniqueId());
    }

    // ================= Command handling =================

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every path returns true, so Bukkit never prints the plugin.yml usage text; errors go to
        // the sender as §-coloured messages instead.
        if (args.length == 0) {
            sender.sendMessage("§eUsage: /fogtoolsplugin <set|clear|gradient|biome> ...");
            return true;
        }

        // Lowercased so that "SET" and "set" route to the same handler.
        String sub = args[0].toLowerCase();
        switch (sub) {
            case "set":
                return handleSet(sender, args);
            case "clear":
                return handleClear(sender, args);
            case "gradient":
                return handleGradient(sender, args);
            case "biome":
                return handleBiome(sender, args);
            default:
                sender.sendMessage("§cUnknown subcommand. Use: set, clear, gradient, biome");
                return true;
        }
    }

    // ===== /fogtoolsplugin set <@a|player> <radius> <density> <color> <sky> <opacity> <fadeIn> <fadeOut> =====
    private boolean handleSet(CommandSender sender, String[] args) {
        // args[0] is "set", so nine entries means a selector plus seven values; any extra
        // arguments are ignored.
        if (args.length < 9) {
            sender.sendMessage("§cUsage: /fogtoolsplugin set <@a|player> <radius> <density> <color> <sky> <opacity> <fadeIn> <fadeOut>");
            return true;
        }

        // resolveTargets returns an empty list for an unknown name, an offline player or a
        // selector that matches nobody.
        List<Player> targets = resolveTargets(sender, args[1]);
        if (targets.isEmpty()) {
            sender.sendMessage("§cNo players found for selector: " + args[1]);
            return true;
        }

        float radius;
        float density;
        int rgb;
        boolean sky;
        float opacity;
        int fadeIn;
        int fadeOut;

        try {
            // Values out of range are clamped, not rejected. For example, radius 5000 becomes
            // 2048, density -0.5 becomes 0 and fadeIn 3000 becomes 1200.
            radius = clampFloat(Float.parseFloat(args[2]), 1f, 2048f);
            density = clampFloat(Float.parseFloat(args[3]), 0f, 1f);
            rgb = FogColors.parseColor(args[4]);
            // parseBoolean never throws: "true" in any letter case gives true, and anything else,
            // "yes" included, gives false.
            sky = Boolean.parseBoolean(args[5]);
            opacity = clampFloat(Float.parseFloat(args[6]), 0f, 1f);
            fadeIn = clampInt(Integer.parseInt(args[7]), 0, 1200);
            fadeOut = clampInt(Integer.parseInt(args[8]), 0, 1200);
        } catch (NumberFormatException nfe) {
            sender.sendMessage("§cInvalid number: " + nfe.getMessage());
            return true;
        } catch (IllegalArgumentException iae) {
            sender.sendMessage("§c" + iae.getMessage());
            return true;
        }

        // The packet is built once, and the same byte array goes to every target.
        byte[] data = buildFogSetPacket(radius, density, rgb, sky, opacity, fadeIn, fadeOut);
        int sent = sendToTargets(targets, CHANNEL_FOG_SET, data);
        // The reply shows the radius truncated to an int and echoes the colour argument as typed,
        // uppercased, not the parsed rgb value.
        sender.sendMessage("§aFog set for §f" + sent + "§a player(s): §fradius=" + (int) radius +
            " density=" + density +
            " color=" + args[4].toUpperCase() +
            " sky=" + sky +
            " opacity=" + opacity +
            " fadeIn=" + fadeIn + "t fadeOut=" + fadeOut + "t");
        return true;
    }

    // ===== /fogtoolsplugin clear <@a|player> =====
    private boolean handleClear(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /fogtoolsplugin clear <@a|player>");
            return true;
        }

        List<Player> targets = resolveTargets(sender, args[1]);
        if (targets.isEmpty()) {
            sender.sendMessage("§cNo players found for selector: " + args[1]);
            return true;
        }

        int sent = 0;
        // Use BiomeFogManager to clear manual fog and restore biome fog
        for (Player p : targets) {
            biomeFogManager.clearManualFogAndRestoreBiomeFog(p);
            sent++;
        }
        sender.sendMessage("§aFog cleared for §f" + sent + "§a player(s).");
        return true;
    }

    // ===== /fogtoolsplugin gradient set ... =====
    private boolean handleGradient(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /fogtoolsplugin gradient set <@a|player> <direction> <radius> <density> <topColor> <centerColor> <bottomColor> <sky> <opacity> <fadeIn> <fadeOut>");
            return true;
        }

        // Only "set" is accepted as the second word; any other word prints the same usage text as
        // a short command.
        String action = args[1].toLowerCase();
        if (!action.equalsIgnoreCase("set")) {
            sender.sendMessage("§cUsage: /fogtoolsplugin gradient set <@a|player> <direction> <radius> <density> <topColor> <centerColor> <bottomColor> <sky> <opacity> <fadeIn> <fadeOut>");
            return true;
        }

        // Thirteen entries means "gradient", "set", a selector, a direction and nine values.
        if (args.length < 13) {
            sender.sendMessage("§cUsage: /fogtoolsplugin gradient set <@a|player> <direction> <radius> <density> <topColor> <centerColor> <bottomColor> <sky> <opacity> <fadeIn> <fadeOut>");
            return true;
        }

        List<Player> targets = resolveTargets(sender, args[2]);
        if (targets.isEmpty()) {
            sender.sendMessage("§cNo players found for selector: " + args[2]);
            return true;
        }

        // The word maps to the direction byte written first in the gradient packet, 0 for radial
        // and 1 for lineal. Any other word stops the command before any number is parsed.
        String dirInput = args[3].toLowerCase();
        byte direction;
        if (dirInput.equals("radial")) {
            direction = 0;
        } else if (dirInput.equals("lineal")) {
            direction = 1;
        } else {
            sender.sendMessage("§cDirection must be 'radial' or 'lineal'.");
            return true;
        }

        float radius;
        float density;
        int topRgb;
        int centerRgb;
        int bottomRgb;
        boolean sky;
        float opacity;
        int fadeIn;
        int fadeOut;

        // Same ranges as handleSet. The three colours are parsed in the order top, center, bottom,
        // and the first failing argument ends parsing with its message.
        try {
            radius = clampFloat(Float.parseFloat(args[4]), 1f, 2048f);
            density = clampFloat(Float.parseFloat(args[5]), 0f, 1f);
            topRgb = FogColors.parseColor(args[6]);
            centerRgb = FogColors.parseColor(args[7]);
            bottomRgb = FogColors.parseColor(args[8]);
            sky = Boolean.parseBoolean(args[9]);
            opacity = clampFloat(Float.parseFloat(args[10]), 0f, 1f);
            fadeIn = clampInt(Integer.parseInt(args[11]), 0, 1200);
            fadeOut = clampInt(Integer.parseInt(args[12]), 0, 1200);
        } catch (NumberFormatException nfe) {
            sender.sendMessage("§cInvalid number: " + nfe.getMessage());
            return true;
        } catch (IllegalArgumentException iae) {
            sender.sendMessage("§c" + iae.getMessage());
            return true;
        }

        byte[] data = buildGradientPacket(direction, radius, density, topRgb, centerRgb, bottomRgb, sky, opacity, fadeIn, fadeOut);
        int sent = sendToTargets(targets, CHANNEL_FOG_GRADIENT_SET, data);
        sender.sendMessage("§aGradient fog set for §f" + sent + "§a player(s): §f" + dirInput +
            " radius=" + (int) radius +
            " density=" + density +
            " top=" + args[6].toUpperCase() +
            " center=" + args[7].toUpperCase() +
            " bottom=" + args[8].toUpperCase() +
            " sky=" + sky +
            " opacity=" + opacity +
            " fadeIn=" + fadeIn + "t fadeOut=" + fadeOut + "t");
        return true;
    }

    // ===== /fogtoolsplugin biome <set|gradient|clear|list> ... =====
    private boolean handleBiome(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage("§eUsage: /fogtoolsplugin biome <set|gradient|clear|list> ...");
            return true;
        }

        String biomeAction = args[1].toLowerCase();
        switch (biomeAction) {
            case "set":
                return handleBiomeSet(sender, args);
            case "gradient":
                return handleBiomeGradient(sender, args);
            case "clear":
                return handleBiomeClear(sender, args);
            case "list":
                return handleBiomeList(sender);
            default:
                sender.sendMessage("§cUnknown biome action. Use: set, gradient, clear, list");
                return true;
        }
    }

    // ===== /fogtoolsplugin biome set <biome> <radius> <density> <color> <sky> <opacity> <fadeIn> <fadeOut> =====
    private boolean handleBiomeSet(CommandSender sender, String[] args) {
        // Ten entries means "biome", "set", a biome key and seven values.
        if (args.length < 10) {
            sender.sendMessage("§cUsage: /fogtoolsplugin biome set <biome> <radius> <density> <color> <sky> <opacity> <fadeIn> <fadeOut>");
            return true;
        }

        // The key is lowercased so that lookups in clear and list match however it was typed.
        // Nothing here checks it against the vanilla key list used for tab completion.
        String biomeKey = args[2].toLowerCase();
        float radius;
        float density;
        int rgb;
        boolean sky;
        float opacity;
        int fadeIn;
        int fadeOut;

        try {
            radius = clampFloat(Float.parseFloat(args[3]), 1f, 2048f);
            density = clampFloat(Float.parseFloat(args[4]), 0f, 1f);
            rgb = FogColors.parseColor(args[5]);
            sky = Boolean.parseBoolean(args[6]);
            opacity = clampFloat(Float.parseFloat(args[7]), 0f, 1f);
            fadeIn = clampInt(Integer.parseInt(args[8]), 0, 1200);
            fadeOut = clampInt(Integer.parseInt(args[9]), 0, 1200);
        } catch (NumberFormatException nfe) {
            sender.sendMessage("§cInvalid number: " + nfe.getMessage());
            return true;
        } catch (IllegalArgumentException iae) {
            sender.sendMessage("§c" + iae.getMessage());
            return true;
        }

        // Nothing is sent to players from this method; the config is only handed to the manager
        // under the lowercased key.
        BiomeFogConfig config = BiomeFogConfig.createSet(radius, density, rgb, sky, opacity, fadeIn, fadeOut);
        biomeFogManager.setBiomeFog(biomeKey, config);

        sender.sendMessage("§aBiome fog SET for §f" + biomeKey + "§a: radius=" + (int) radius +
            " density=" + density +
            " color=" + args[5].toUpperCase() +
            " sky=" + sky +
            " opacity=" + opacity +
            " fadeIn=" + fadeIn + "t fadeOut=" + fadeOut + "t");
        return true;
    }

    // ===== /fogtoolsplugin biome gradient <biome> <direction> <radius> <density> <topColor> <centerColor> <bottomColor> <sky> <opacity> <fadeIn> <fadeOut> =====
    private boolean handleBiomeGradient(CommandSender sender, String[] args) {
        if (args.length < 13) {
            sender.sendMessage("§cUsage: /fogtoolsplugin biome gradient <biome> <direction> <radius> <density> <topColor> <centerColor> <bottomColor> <sky> <opacity> <fadeIn> <fadeOut>");
            return true;
        }

        // The key is lowercased here as in handleBiomeSet, so a gradient config replaces or
        // matches a set config stored under the same key.
        String biomeKey = args[2].toLowerCase();
        String dirInput = args[3].toLowerCase();
        byte direction;
        if (dirInput.equals("radial")) {
            direction = 0;
        } else if (dirInput.equals("lineal")) {
            direction = 1;
        } else {
            sender.sendMessage("§cDirection must be 'radial' or 'lineal'.");
            return true;
        }

        float radius;
        float density;
        int topRgb;
        int centerRgb;
        int bottomRgb;
        boolean sky;
        float opacity;
        int fadeIn;
        int fadeOut;

        try {
            radius = clampFloat(Float.parseFloat(args[4]), 1f, 2048f);
            density = clampFloat(Float.parseFloat(args[5]), 0f, 1f);
            topRgb = FogColors.parseColor(args[6]);
            centerRgb = FogColors.parseColor(args[7]);
            bottomRgb = FogColors.parseColor(args[8]);
            sky = Boolean.parseBoolean(args[9]);
            opacity = clampFloat(Float.parseFloat(args[10]), 0f, 1f);
            fadeIn = clampInt(Integer.parseInt(args[11]), 0, 1200);
            fadeOut = clampInt(Integer.parseInt(args[12]), 0, 1200);
        } catch (NumberFormatException nfe) {
            sender.sendMessage("§cInvalid number: " + nfe.getMessage());
            return true;
        } catch (IllegalArgumentException iae) {
            sender.sendMessage("§c" + iae.getMessage());
            return true;
        }

        // The direction byte and the three colours go into the config rather than into a packet;
        // the manager receives it through the same setBiomeFog call as the plain form.
        BiomeFogConfig config = BiomeFogConfig.createGradient(direction, radius, density, topRgb, centerRgb, bottomRgb, sky, opacity, fadeIn, fadeOut);
        biomeFogManager.setBiomeFog(biomeKey, config);

        sender.sendMessage("§aBiome gradient fog SET for §f" + biomeKey + "§a: " + dirInput +
            " radius=" + (int) radius +
            " density=" + density +
            " top=" + args[6].toUpperCase() +
            " center=" + args[7].toUpperCase() +
            " bottom=" + args[8].toUpperCase() +
            " sky=" + sky +
            " opacity=" + opacity +
            " fadeIn=" + fadeIn + "t fadeOut=" + fadeOut + "t");
        return true;
    }

    // ===== /fogtoolsplugin biome clear <biome> =====
    private boolean handleBiomeClear(CommandSender sender, String[] args) {
        // Three entries means "biome", "clear" and the biome key.
        if (args.length < 3) {
            sender.sendMessage("§cUsage: /fogtoolsplugin biome clear <biome>");
            return true;
        }

        String biomeKey = args[2].toLowerCase();
        // An unknown key is reported, and nothing is cleared for any player.
        if (!biomeFogManager.hasBiomeFog(biomeKey)) {
            sender.sendMessage("§cNo fog config found for biome: " + biomeKey);
            return true;
        }

        biomeFogManager.clearBiomeFog(biomeKey);

        // Also clear any players currently in this biome
        for (Player p : Bukkit.getOnlinePlayers()) {
            String playerBiome = biomeFogManager.getCurrentBiomeKey(p);
            if (playerBiome.equals(biomeKey)) {
                biomeFogManager.clearPlayerBiomeFog(p);
            }
        }

        sender.sendMessage("§aBiome fog cleared for §f" + biomeKey + "§a.");
        return true;
    }

    // ===== /fogtoolsplugin biome list =====
    private boolean handleBiomeList(CommandSender sender) {
        // The listing follows the iteration order of the set the manager returns.
        Set<String> biomes = biomeFogManager.getConfiguredBiomes();
        if (biomes.isEmpty()) {
            sender.sendMessage("§eNo biome fog configurations set.");
            return true;
        }

        sender.sendMessage("§aBiome fog configurations:");
        for (String biome : biomes) {
            BiomeFogConfig cfg = biomeFogManager.getBiomeFog(biome);
            // Each line shows the key and the lowercased name of the config's type constant, so a
            // gradient entry can be told apart from a plain one.
            sender.sendMessage("§f  - " + biome + " §7(" + cfg.getType().name().toLowerCase() + ")");
        }
        return true;
    }

    /**
     * Layout, in the order written: float radius, float density, int rgb, one boolean byte for
     * sky, float opacity, int fadeIn and int fadeOut. That makes 4+4+4+1+4+4+4 = 25 bytes,
     * big-endian as DataOutputStream writes them. A ByteArrayOutputStream does not fail on write,
     * so the IOException is only rewrapped as unchecked.
     */
    private byte[] buildFogSetPacket(float radius, float density, int rgb, boolean sky, float opacity, int fadeIn, int fadeOut) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            out.writeFloat(radius);
            out.writeFloat(density);
            out.writeInt(rgb);
            out.writeBoolean(sky);
            out.writeFloat(opacity);
            out.writeInt(fadeIn);
            out.writeInt(fadeOut);
            return baos.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same layout as the plain fog packet, but with one leading direction byte and three colours
     * instead of one: 1+4+4+4+4+4+1+4+4+4 = 34 bytes. The direction byte is 0 for radial and 1 for
     * lineal, as set by the gradient handlers.
     */
    private byte[] buildGradientPacket(byte direction, float radius, float density, int topRgb, int centerRgb, int bottomRgb, boolean sky, float opacity, int fadeIn, int fadeOut) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            out.writeByte(direction); // gradientType
            out.writeFloat(radius);
            out.writeFloat(density);
            out.writeInt(topRgb);
            out.writeInt(centerRgb);
            out.writeInt(bottomRgb);
            out.writeBoolean(sky);
            out.writeFloat(opacity);
            out.writeInt(fadeIn);
            out.writeInt(fadeOut);
            return baos.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Counts one per player passed to sendPluginMessage, so the result always equals
     * targets.size(); no per-player delivery result is checked.
     */
    private int sendToTargets(List<Player> targets, String channel, byte[] data) {
        int sent = 0;
        for (Player p : targets) {
            p.sendPluginMessage(this, channel, data);
            sent++;
        }
        return sent;
    }

    /** Resolve @a/@p/@r/@s and player names. Falls back if selectEntities() doesn't exist. */
    private List<Player> resolveTargets(CommandSender sender, String selector) {
        if (selector.startsWith("@")) {
            try {
                // Bukkit.selectEntities(CommandSender, String), looked up reflectively
                Method m = Bukkit.class.getMethod("selectEntities", CommandSender.class, String.class);
                try {
                    @SuppressWarnings("unchecked")
                    List<Entity> entities = (List<Entity>) m.invoke(null, sender, selector);
                    return entities.stream()
                            .filter(e -> e instanceof Player)
                            .map(e -> (Player) e)
                            .collect(Collectors.toList());
                } catch (Exception inner) {
                    // An invocation failure, such as one caused by a selector the server cannot
                    // parse, is logged and then retried through the fallback, which only knows the
                    // four bare selectors.
                    getLogger().warning("selectEntities() invocation failed: " + inner.getMessage());
                    return resolveSelectorFallback(selector);
                }
            } catch (NoSuchMethodException nsme) {
                return resolveSelectorFallback(selector);
            }
        } else {
            // Any argument not starting with "@" is treated as an exact player name. The
            // one-element result comes from List.of and cannot be modified.
            Player p = Bukkit.getPlayerExact(selector);
            return (p != null && p.isOnline()) ? List.of(p) : Collections.emptyList();
        }
    }

    /** Minimal fallback for @a/@p/@r/@s if selectEntities isn't available. */
    private List<Player> resolveSelectorFallback(String selector) {
        // Only the four bare selectors are handled; selectors with arguments such as
        // "@a[distance=..5]" and any unknown form give an empty list.
        return switch (selector) {
            case "@a" -> new ArrayList<>(Bukkit.getOnlinePlayers());
            // The loop keeps the first player in getOnlinePlayers iteration order, so @p and @s
            // here depend neither on the sender's position nor on who the sender is.
            case "@p", "@s" -> {
                Player first = null;
                for (Player p : Bukkit.getOnlinePlayers()) {
                    if (first == null) first = p;
                }
                yield first != null ? List.of(first) : Collections.emptyList();
            }
            case "@r" -> {
                List<Player> pool = new ArrayList<>(Bukkit.getOnlinePlayers());
                // Math.random lies in [0, 1), so the cast index runs from 0 to size-1. With 3
                // players, 0.99 * 3 = 2.97, which truncates to index 2.
                yield pool.isEmpty() ? Collections.emptyList() : List.of(pool.get((int) (Math.random() * pool.size())));
            }
            default -> Collections.emptyList();
        };
    }

    // ================= Tab completion =================

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // args.length counts the word still being typed, so a length of 1 means the first word is
        // being completed.
        if (args.length == 1) {
            return filterStartsWith(List.of("set", "clear", "gradient", "biome"), args[0]);
        }

        String sub = args[0].toLowerCase();

        // Unknown first words complete to an empty list, matching the default branch of onCommand.
        return switch (sub) {
            case "set" -> tabSet(args);
            case "clear" -> tabClear(args);
            case "gradient" -> tabGradient(args);
            case "biome" -> tabBiome(args);
            default -> Collections.emptyList();
        };
    }

    private List<String> tabSet(String[] args) {
        // /fogtoolsplugin set <@a|player> <radius> <density> <color> <sky> <opacity> <fadeIn> <fadeOut>
        return switch (args.length) {
            case 2 -> tabTargets(args[1]);
            case 3 -> filterStartsWith(List.of("200"), args[2]);
            case 4 -> filterStartsWith(List.of("1"), args[3]);
            case 5 -> filterStartsWith(FogColors.getColorNameList(), args[4]);
            case 6 -> filterStartsWith(List.of("true", "false"), args[5]);
            case 7 -> filterStartsWith(List.of("1"), args[6]);
            case 8 -> filterStartsWith(List.of("40"), args[7]);
            case 9 -> filterStartsWith(List.of("40"), args[8]);
            default -> Collections.emptyList();
        };
    }

    private List<String> tabClear(String[] args) {
        // /fogtoolsplugin clear <@a|player>
        if (args.length == 2) return tabTargets(args[1]);
        return Collections.emptyList();
    }

    private List<String> tabGradient(String[] args) {
        // /fogtoolsplugin gradient set <@a|player> <direction> <radius> <density> <top> <center> <bottom> <sky> <opacity> <fadeIn> <fadeOut>
        if (args.length == 2) return filterStartsWith(List.of("set"), args[1]);
        // Gradient only has the "set" action, so any other second word gets no further
        // suggestions.
        if (!args[1].equalsIgnoreCase("set")) return Collections.emptyList();

        return switch (args.length) {
            case 3 -> tabTargets(args[2]);
            case 4 -> filterStartsWith(List.of("radial", "lineal"), args[3]);
            case 5 -> filterStartsWith(List.of("200"), args[4]);
            case 6 -> filterStartsWith(List.of("1"), args[5]);
            case 7 -> filterStartsWith(FogColors.getColorNameList(), args[6]);
            case 8 -> filterStartsWith(FogColors.getColorNameList(), args[7]);
            case 9 -> filterStartsWith(FogColors.getColorNameList(), args[8]);
            case 10 -> filterStartsWith(List.of("true", "false"), args[9]);
            case 11 -> filterStartsWith(List.of("1"), args[10]);
            case 12 -> filterStartsWith(List.of("40"), args[11]);
            case 13 -> filterStartsWith(List.of("40"), args[12]);
            default -> Collections.emptyList();
        };
    }

    private List<String> tabBiome(String[] args) {
        // "list" takes no further arguments, so it falls to the default branch below.
        if (args.length == 2) return filterStartsWith(List.of("set", "gradient", "clear", "list"), args[1]);

        String biomeAction = args[1].toLowerCase();
        return switch (biomeAction) {
            case "set" -> tabBiomeSet(args);
            case "gradient" -> tabBiomeGradient(args);
            case "clear" -> tabBiomeClear(args);
            default -> Collections.emptyList();
        };
    }

    private List<String> tabBiomeSet(String[] args) {
        // /fogtoolsplugin biome set <biome> <radius> <density> <color> <sky> <opacity> <fadeIn> <fadeOut>
        return switch (args.length) {
            // Biome keys come from the manager's static vanilla list, even though handleBiomeSet
            // accepts any key.
            case 3 -> filterStartsWith(BiomeFogManager.getVanillaBiomeKeys(), args[2]);
            case 4 -> filterStartsWith(List.of("200"), args[3]);
            case 5 -> filterStartsWith(List.of("1"), args[4]);
            case 6 -> filterStartsWith(FogColors.getColorNameList(), args[5]);
            case 7 -> filterStartsWith(List.of("true", "false"), args[6]);
            case 8 -> filterStartsWith(List.of("1"), args[7]);
            case 9 -> filterStartsWith(List.of("40"), args[8]);
            case 10 -> filterStartsWith(List.of("40"), args[9]);
            default -> Collections.emptyList();
        };
    }

    private List<String> tabBiomeGradient(String[] args) {
        // /fogtoolsplugin biome gradient <biome> <direction> <radius> <density> <top> <center> <bottom> <sky> <opacity> <fadeIn> <fadeOut>
        return switch (args.length) {
            case 3 -> filterStartsWith(BiomeFogManager.getVanillaBiomeKeys(), args[2]);
            case 4 -> filterStartsWith(List.of("radial", "lineal"), args[3]);
            case 5 -> filterStartsWith(List.of("200"), args[4]);
            case 6 -> filterStartsWith(List.of("1"), args[5]);
            case 7 -> filterStartsWith(FogColors.getColorNameList(), args[6]);
            case 8 -> filterStartsWith(FogColors.getColorNameList(), args[7]);
            case 9 -> filterStartsWith(FogColors.getColorNameList(), args[8]);
            case 10 -> filterStartsWith(List.of("true", "false"), args[9]);
            case 11 -> filterStartsWith(List.of("1"), args[10]);
            case 12 -> filterStartsWith(List.of("40"), args[11]);
            case 13 -> filterStartsWith(List.of("40"), args[12]);
            default -> Collections.emptyList();
        };
    }

    private List<String> tabBiomeClear(String[] args) {
        // Only configured keys can be cleared, so they are offered first. The vanilla list is used
        // only when nothing is configured, and the copy into an ArrayList gives filterStartsWith a
        // List.
        if (args.length == 3) {
            // Suggest currently configured biomes
            List<String> configured = new ArrayList<>(biomeFogManager.getConfiguredBiomes());
            if (configured.isEmpty()) {
                return filterStartsWith(BiomeFogManager.getVanillaBiomeKeys(), args[2]);
            }
            return filterStartsWith(configured, args[2]);
        }
        return Collections.emptyList();
    }

    private List<String> tabTargets(String current) {
        // The four selectors come first, followed by online player names. The list is copied into
        // an ArrayList because List.of cannot be added to.
        List<String> suggestions = new ArrayList<>(List.of("@a", "@p", "@r", "@s"));
        for (Player p : Bukkit.getOnlinePlayers()) suggestions.add(p.getName());
        return filterStartsWith(suggestions, current);
    }

    /**
     * Matching is a case-insensitive prefix test that keeps each option's original casing and
     * order; an empty prefix returns every option.
     */
    private static List<String> filterStartsWith(List<String> options, String prefix) {
        String lower = prefix.toLowerCase();
        return options.stream()
                .filter(s -> s.toLowerCase().startsWith(lower))
                .collect(Collectors.toList());
    }

    /**
     * Math.min caps the value at max and Math.max then lifts it to min. For example, clampInt(-5,
     * 0, 1200) gives min(1200, -5) = -5, then max(0, -5) = 0. Every caller passes min <= max.
     */
    private static float clampFloat(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }
    private static int clampInt(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * Validates if the server version is supported (1.20.1 to 1.21.11)
     */
    private boolean isSupportedVersion(String mcVersion) {
        // Parses the same way as extractMinorVersion, but unreadable input returns false instead
        // of a default value.
        try {
            // Extract version from string like "1.20.4-R0.1-SNAPSHOT (MC: 1.20.4)"
            String version = mcVersion.replaceAll(".*MC: ([0-9.]+).*", "$1");
            String[] parts = version.split("\\.");

            if (parts.length < 2) return false;

            int major = Integer.parseInt(parts[0]);
            int minor = Integer.parseInt(parts[1]);
            // A string without a patch part, such as "1.21", is treated as patch 0.
            int patch = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;

            // Check if within supported range (1.20.1 to 1.21.11)
            if (major != 1) return false;
            // Tracing the checks: 1.20.0 fails the patch test, 1.20.4 and 1.21.11 pass, 1.21.12
            // fails, and 1.19.x or 1.22.x fail on the minor number.
            if (minor < 20 || minor > 21) return false;
            if (minor == 20 && patch < 1) return false;
            if (minor == 21 && patch > 11) return false;

            return true;
        } catch (NumberFormatException e) {
            // A non-numeric major, minor or patch part ends here, so such a version is reported as
            // unsupported.
            return false;
        }
    }
}
