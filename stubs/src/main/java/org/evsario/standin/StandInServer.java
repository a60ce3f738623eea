/*
 * Stand-in server (see README): not a game server, only the host's part for one plug-in. It loads the
 * plug-in from its plugin.yml, ticks 20 times a second and takes console lines that command it and
 * let players join, move between biomes and quit.
 */
package org.evsario.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.block.Biome;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, PluginManager, Messenger {

    private record EventHandlerMethod(Plugin plugin, Listener listener, Method method) {}

    private final String mcVersion;
    private final PrintStream console;
    private final TickScheduler scheduler = new TickScheduler();
    // Lower-cased name -> online player
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<Plugin, Set<String>> outgoingChannels = new HashMap<>();
    private final List<EventHandlerMethod> handlers = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final CommandSender consoleSender = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print(message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };
    private JavaPlugin plugin;

    /** Reports mcVersion (for example "1.21.4") and prints to console; becomes the server that Bukkit hands on to. */
    public StandInServer(String mcVersion, PrintStream console) {
        this.mcVersion = mcVersion;
        this.console = console;
        Bukkit.setServer(this);
    }

    /**
     * Starts the stand-in: java -jar bukkit-standin-1.0.jar path/to/plugin.jar. The plug-in's data
     * folder is plugins/NAME under the working directory; -Dstandin.mcVersion=1.20 reports another
     * version.
     */
    public static void main(String[] args) throws Exception {
        // What the plug-in logs goes to standard output too, in order with the rest.
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        root.addHandler(new StreamHandler(System.out, new SimpleFormatter()) {
            @Override
            public synchronized void publish(LogRecord record) {
                super.publish(record);
                flush();
            }
        });
        StandInServer server = new StandInServer(System.getProperty("standin.mcVersion", "1.21.4"), System.out);
        ClassLoader loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, StandInServer.class.getClassLoader());
        // One thread runs the ticks, and everything the plug-in is handed runs on it between ticks.
        ScheduledExecutorService tickThread = new ScheduledThreadPoolExecutor(1);
        tickThread.submit(() -> server.loadPlugin(loader, new File("plugins"))).get();
        tickThread.scheduleAtFixedRate(server::tick, 50, 50, TimeUnit.MILLISECONDS);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            String command = line;
            tickThread.execute(() -> server.handle(command));
        }
        tickThread.submit(server::stop).get();
        tickThread.shutdown();
    }

    /** Reads plugin.yml through the loader, creates the main class, hands it its parts, then enables it. */
    public JavaPlugin loadPlugin(ClassLoader loader, File pluginsFolder) throws ReflectiveOperationException, IOException {
        Map<?, ?> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IOException("No plugin.yml");
            }
            description = new Yaml().load(in);
        }
        String name = String.valueOf(description.get("name"));
        plugin = Class.forName(String.valueOf(description.get("main")), true, loader)
                .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        Map<String, PluginCommand> declared = new HashMap<>();
        if (description.get("commands") instanceof Map<?, ?> declaredCommands) {
            for (Object command : declaredCommands.keySet()) {
                declared.put(String.valueOf(command).toLowerCase(Locale.ROOT), new PluginCommand(plugin));
            }
        }
        commands.putAll(declared);
        plugin.init(this, name, new File(pluginsFolder, name), declared);
        print("Enabling " + name);
        plugin.setEnabled(true);
        return plugin;
    }

    public void tick() {
        scheduler.tick();
    }

    /** Disables the plug-in, as a server does when it stops. */
    public void stop() {
        if (plugin != null) {
            print("Stopping the server");
            disablePlugin(plugin);
        }
    }

    /** Runs one console line; what goes wrong is answered in one line. */
    public void handle(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "" -> { }
                case "tab" -> {
                    // Split with -1 keeps the empty word after a trailing space.
                    String[] typed = line.stripLeading().substring(3).stripLeading().split("\\s+", -1);
                    PluginCommand command = commands.get(label(typed[0]));
                    print(command == null ? "[]" : command.tabComplete(consoleSender, typed[0], Arrays.copyOfRange(typed, 1, typed.length)).toString());
                }
                case "join" -> {
                    players.put(words[1].toLowerCase(Locale.ROOT), new StandInPlayer(this, words[1], biome(words[2])));
                    print(words[1] + " joined the game");
                }
                case "move" -> player(words[1]).biome = biome(words[2]);
                case "quit" -> {
                    StandInPlayer player = player(words[1]);
                    callEvent(new PlayerQuitEvent(player));
                    players.remove(words[1].toLowerCase(Locale.ROOT));
                    player.online = false;
                    print(words[1] + " left the game");
                }
                default -> {
                    PluginCommand command = commands.get(label(words[0]));
                    if (command == null) {
                        print("Unknown command: " + line.trim());
                    } else {
                        command.execute(consoleSender, label(words[0]), Arrays.copyOfRange(words, 1, words.length));
                    }
                }
            }
        } catch (Exception ex) {
            print("Error in '" + line.trim() + "': " + ex);
        }
    }

    private static String label(String word) {
        return (word.startsWith("/") ? word.substring(1) : word).toLowerCase(Locale.ROOT);
    }

    /** Takes minecraft:plains or PLAINS. */
    private static Biome biome(String text) {
        return Biome.valueOf(text.replaceFirst("^minecraft:", "").toUpperCase(Locale.ROOT));
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        if (player == null) {
            throw new IllegalArgumentException("No player online named " + name);
        }
        return player;
    }

    /** Prints to the console, without colour codes. */
    void print(String text) {
        console.println(text.replaceAll("§.", ""));
    }

    private void callEvent(Object event) throws ReflectiveOperationException {
        for (EventHandlerMethod handler : List.copyOf(handlers)) {
            if (handler.method.getParameterTypes()[0].isInstance(event)) {
                // When a handler throws, Bukkit logs the error and goes on with the other
                // handlers, but here the exception, wrapped by invoke, leaves callEvent, and the
                // rest are skipped; handle then answers with an error line.
                handler.method.invoke(handler.listener, event);
            }
        }
    }

    // ================= Server =================

    @Override
    public String getBukkitVersion() {
        return mcVersion + "-R0.1-SNAPSHOT";
    }

    @Override
    public String getVersion() {
        return "git-StandIn-1.0 (MC: " + mcVersion + ")";
    }

    @Override
    public Messenger getMessenger() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public Player getPlayerExact(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    // ================= PluginManager =================

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                // Unlike Bukkit, which calls handlers by their EventPriority and skips cancelled
                // events for handlers marked ignoreCancelled, this stub keeps only registration
                // order and ignores both settings; it also finds only public methods and does not
                // check that the parameter is an event type.
                handlers.add(new EventHandlerMethod(plugin, listener, method));
            }
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(false);
        handlers.removeIf(handler -> handler.plugin == plugin);
        // Bukkit also unregisters the plug-in's messaging channels when disabling it, but this
        // stub leaves its entry in outgoingChannels, so isOutgoingChannelRegistered keeps
        // answering true afterwards.
        scheduler.cancelTasks(plugin);
    }

    // ================= Messenger =================

    @Override
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        // Bukkit's messenger rejects invalid or reserved channel names with an
        // IllegalArgumentException, but this stub accepts any string.
        outgoingChannels.computeIfAbsent(plugin, key -> new HashSet<>()).add(channel);
    }

    @Override
    public void unregisterOutgoingPluginChannel(Plugin plugin) {
        outgoingChannels.remove(plugin);
    }

    @Override
    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        return outgoingChannels.getOrDefault(plugin, Set.of()).contains(channel);
    }
}
