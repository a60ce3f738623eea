/*
 * Exercises the fog plug-in end to end: each test builds a StandInServer whose console output goes
 * into a byte buffer, loads the plug-in into a temporary plugins folder, then feeds console lines
 * and ticks through run and ticks. Results are read back three ways: the console text run returns,
 * the plugin messages each StandInPlayer recorded in order, and the biome-fogs.yml file the
 * plug-in writes. Message payloads are decoded with DataInputStream in the order the plug-in
 * writes them. Tests that call server.stop and then start again check that fogs saved on disable
 * are loaded on the next enable.
 */
package org.evsario.fogtoolsplugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;
import org.evsario.standin.StandInPlayer;
import org.evsario.standin.StandInPlayer.Message;
import org.evsario.standin.StandInServer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test enables the plug-in through the stand-in server, as a server loads it from plugin.yml,
 * then drives it by console lines and ticks and reads what players and the console received.
 */
class FogToolsPluginTest {

    /**
     * Channel names each test compares received messages against; a message counts only if the
     * plug-in registered its channel as outgoing, since StandInPlayer.sendPluginMessage throws
     * otherwise.
     */
    private static final String SET = "fogtools:fog_set";
    private static final String GRADIENT = "fogtools:fog_gradient_set";
    private static final String CLEAR = "fogtools:fog_clear";
    /**
     * Shared command lines, reused so saved, sent and listed data can be compared across tests;
     * the trailing words are radius, density, colour(s), sky, opacity, fade in and fade out.
     */
    private static final String DESERT_FOG = "fogtoolsplugin biome set minecraft:desert 120 0.5 ORANGE false 0.8 40 40";
    private static final String FOREST_GRADIENT = "fogtoolsplugin biome gradient minecraft:forest lineal 90 0.3 RED GREEN BLUE true 0.7 5 6";

    /**
     * JUnit gives each test a fresh empty folder, so no biome-fogs.yml leaks between tests.
     */
    @TempDir
    File pluginsFolder;
    /**
     * Collects everything the server prints; run resets it before each batch so only that batch's
     * output is returned.
     */
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private StandInServer server;
    private JavaPlugin plugin;

    /**
     * Every test starts on 1.21.4, which the version test expects to raise no warning.
     */
    @BeforeEach
    void start() throws Exception {
        start("1.21.4");
    }

    private void start(String mcVersion) throws Exception {
        // Autoflush is on so each print is already in the buffer when run reads it.
        server = new StandInServer(mcVersion, new PrintStream(console, true, StandardCharsets.UTF_8));
        // A second call replaces both fields; Bukkit.setServer also lets the later server replace
        // the earlier one.
        plugin = server.loadPlugin(getClass().getClassLoader(), pluginsFolder);
    }

    /** Runs console lines and returns what the console printed for them. */
    private String run(String... lines) {
        // Without the reset the returned text would also hold earlier output, and contains checks
        // could pass on stale lines.
        console.reset();
        for (String line : lines) {
            server.handle(line);
        }
        return console.toString(StandardCharsets.UTF_8);
    }

    private void ticks(int count) {
        for (int i = 0; i < count; i++) {
            server.tick();
        }
    }

    /**
     * Looks the player up afresh each time, so after a rejoin this returns the new player's list,
     * which starts empty.
     */
    private List<Message> received(String name) {
        return ((StandInPlayer) server.getPlayerExact(name)).getReceived();
    }

    private static List<String> channels(List<Message> messages) {
        return messages.stream().map(Message::channel).toList();
    }

    private static DataInputStream decode(Message message) {
        return new DataInputStream(new ByteArrayInputStream(message.data()));
    }

    /**
     * The data folder is the plug-in's name under the plugins folder, so this is where the plug-in
     * keeps its biome fogs.
     */
    private File fogFile() {
        return new File(pluginsFolder, "FogToolsPlugin/biome-fogs.yml");
    }

    /** Asserts a fog_set payload field by field. */
    private static void assertFogSet(Message message, float radius, float density, int rgb, boolean sky, float opacity,
                                     int fadeIn, int fadeOut) throws IOException {
        assertEquals(SET, message.channel());
        // 25 bytes is three floats and three ints at four bytes each plus one boolean byte, so any
        // extra or missing field fails here before the field reads.
        assertEquals(25, message.data().length);
        DataInputStream in = decode(message);
        assertEquals(radius, in.readFloat());
        assertEquals(density, in.readFloat());
        assertEquals(rgb, in.readInt());
        assertEquals(sky, in.readBoolean());
        assertEquals(opacity, in.readFloat());
        assertEquals(fadeIn, in.readInt());
        assertEquals(fadeOut, in.readInt());
    }

    @Test
    void enableRegistersAndLoadsSavedFogsAndDisableSavesAndUnregisters() throws Exception {
        for (String channel : List.of(SET, GRADIENT, CLEAR)) {
            assertTrue(server.isOutgoingChannelRegistered(plugin, channel));
        }
        assertTrue(run("/fogtoolsplugin").contains("Usage: /fogtoolsplugin <set|clear|gradient|biome> ..."));
        // Storing a biome fog writes the file at once; deleting it proves that stop writes it
        // again on disable rather than leaving the old copy.
        run(DESERT_FOG);
        Files.delete(fogFile().toPath());

        server.stop();
        assertTrue(Files.readString(fogFile().toPath()).contains("minecraft:desert"));
        assertFalse(server.isOutgoingChannelRegistered(plugin, SET));

        // A new server and plug-in, with the fog now only reachable through the saved file.
        start("1.21.4");
        run("join Alex minecraft:desert");
        // Nothing arrives in the first 19 ticks and the fog arrives on the 20th, so the biome
        // check first runs on tick 20 after enable.
        ticks(19);
        assertTrue(received("Alex").isEmpty());
        ticks(1);
        assertFogSet(received("Alex").get(0), 120, 0.5f, 0xFF8800, false, 0.8f, 40, 40);
    }

    @Test
    void setSendsClampedFogToEveryTarget() throws Exception {
        run("join Alex PLAINS", "join Bob minecraft:desert");
        // Each out-of-range value is clamped: radius 5000 to 2048, density 1.5 to 1, fade in -3 to
        // 0 and fade out 2000 to 1200; TRUE is read as a boolean whatever its case.
        String told = run("fogtoolsplugin set @a 5000 1.5 #00ff80 TRUE 0.25 -3 2000");
        for (String name : List.of("Alex", "Bob")) {
            assertEquals(1, received(name).size());
            assertFogSet(received(name).get(0), 2048, 1, 0x00FF80, true, 0.25f, 0, 1200);
        }
        assertTrue(told.contains("Fog set for 2 player(s): radius=2048 density=1.0 color=#00FF80 sky=true opacity=0.25 fadeIn=0t fadeOut=1200t"));

        // 200.7 is within range and passes through unchanged as a float; the colour name navy
        // gives 0x000055.
        run("fogtoolsplugin set Alex 200.7 0.5 navy false 1 20 20");
        assertFogSet(received("Alex").get(1), 200.7f, 0.5f, 0x000055, false, 1, 20, 20);
    }

    @Test
    void gradientSetSendsDirectionAndThreeColours() throws Exception {
        run("join Alex plains");
        String told = run("fogtoolsplugin gradient set Alex lineal 100 0.5 RED 00FF00 blue false 1 10 20",
                "fogtoolsplugin gradient set Alex RADIAL 100 0.5 RED 00FF00 blue false 1 10 20");
        // The echo shows colours upper-cased as typed, so 00FF00 stays 00FF00 and blue becomes
        // BLUE.
        assertTrue(told.contains("Gradient fog set for 1 player(s): lineal radius=100 density=0.5 top=RED center=00FF00 bottom=BLUE"));
        // The direction byte is 1 for lineal, the first command, and 0 for radial, the second; the
        // post-decrement checks each message against its own value.
        byte direction = 1;
        for (Message message : received("Alex")) {
            assertEquals(GRADIENT, message.channel());
            // 34 bytes is the direction byte, three floats, three colour ints, the sky byte and
            // two fade ints: 1 + 12 + 12 + 1 + 8.
            assertEquals(34, message.data().length);
            DataInputStream in = decode(message);
            assertEquals(direction--, in.readByte());
            assertEquals(100f, in.readFloat());
            assertEquals(0.5f, in.readFloat());
            assertEquals(0xFF0000, in.readInt());
            assertEquals(0x00FF00, in.readInt());
            assertEquals(0x0000FF, in.readInt());
            assertFalse(in.readBoolean());
            assertEquals(1f, in.readFloat());
            assertEquals(10, in.readInt());
            assertEquals(20, in.readInt());
        }
        assertEquals(2, received("Alex").size());
    }

    @Test
    void clearSendsClearThenBiomeFogOneTickLater() throws Exception {
        // DESERT_FOG runs before anyone joins, so it sends nothing then; Alex gets desert fog only
        // through the re-send below.
        run(DESERT_FOG, "join Alex minecraft:desert", "join Bob minecraft:plains");
        String told = run("fogtoolsplugin clear @a");
        assertTrue(told.contains("Fog cleared for 2 player(s)."));
        assertEquals(List.of(CLEAR), channels(received("Alex")));
        assertEquals(List.of(CLEAR), channels(received("Bob")));

        // One tick after a clear, a player standing in a biome with stored fog is sent that fog
        // again; Bob in plains stays cleared.
        ticks(1);
        assertEquals(List.of(CLEAR, SET), channels(received("Alex")));
        assertFogSet(received("Alex").get(1), 120, 0.5f, 0xFF8800, false, 0.8f, 40, 40);
        assertEquals(List.of(CLEAR), channels(received("Bob")));
    }

    @Test
    void biomeSetAndGradientAreStoredSavedAndSentAtOnce() throws Exception {
        run("join Alex minecraft:desert", "join Bob minecraft:forest");
        // The biome key is lower-cased, so MINECRAFT:Desert is stored and reported as
        // minecraft:desert.
        String told = run("fogtoolsplugin biome set MINECRAFT:Desert 120 0.5 ORANGE false 0.8 40 40", FOREST_GRADIENT);
        assertTrue(told.contains("Biome fog SET for minecraft:desert: radius=120"));
        assertTrue(told.contains("Biome gradient fog SET for minecraft:forest: lineal radius=90"));

        assertFogSet(received("Alex").get(0), 120, 0.5f, 0xFF8800, false, 0.8f, 40, 40);
        assertEquals(List.of(GRADIENT), channels(received("Bob")));
        // Biome fog reaches players already in that biome without any tick, and exactly once.
        assertEquals(1, received("Alex").size());
        String file = Files.readString(fogFile().toPath());
        assertTrue(file.contains("biome: minecraft:desert"));
        assertTrue(file.contains("biome: minecraft:forest"));
        assertTrue(file.contains("type: GRADIENT"));
    }

    @Test
    void biomeClearRemovesFromFileAndClearsPlayersInThatBiome() throws Exception {
        run("join Alex minecraft:desert", "join Bob minecraft:plains", DESERT_FOG);
        String told = run("fogtoolsplugin biome clear minecraft:desert");
        assertTrue(told.contains("Biome fog cleared for minecraft:desert."));
        // Alex got the desert fog when it was stored and then a clear when it was removed; Bob, in
        // another biome, gets nothing from either.
        assertEquals(List.of(SET, CLEAR), channels(received("Alex")));
        assertTrue(received("Bob").isEmpty());
        assertFalse(Files.readString(fogFile().toPath()).contains("minecraft:desert"));
    }

    @Test
    void biomeListShowsEachBiomeWithItsType() {
        assertTrue(run("fogtoolsplugin biome list").contains("No biome fog configurations set."));
        run(DESERT_FOG, FOREST_GRADIENT);
        String told = run("fogtoolsplugin biome list");
        assertTrue(told.contains("Biome fog configurations:"));
        assertTrue(told.contains("  - minecraft:desert (set)"));
        assertTrue(told.contains("  - minecraft:forest (gradient)"));
    }

    @Test
    void trackingSendsFogOnEnteringSwitchesWithoutClearAndClearsOnLeaving() throws Exception {
        // Alex starts in plains, which has no fog, so twenty ticks of checks send nothing.
        run(DESERT_FOG, FOREST_GRADIENT, "join Alex minecraft:plains");
        ticks(20);
        assertTrue(received("Alex").isEmpty());

        run("move Alex minecraft:desert");
        ticks(5);
        assertEquals(List.of(SET), channels(received("Alex")));
        // Moving straight from one fogged biome to another sends only the new fog, with no clear
        // in between.
        run("move Alex minecraft:forest");
        ticks(5);
        assertEquals(List.of(SET, GRADIENT), channels(received("Alex")));
        // Leaving for a biome with no fog sends a clear, and it arrives within twenty ticks.
        run("move Alex minecraft:plains");
        ticks(20);
        assertEquals(List.of(SET, GRADIENT, CLEAR), channels(received("Alex")));
    }

    @Test
    void playerWhoQuitsAndRejoinsIsSentTheBiomeFogAgain() {
        run(DESERT_FOG, "join Alex minecraft:desert");
        ticks(20);
        assertEquals(List.of(SET), channels(received("Alex")));

        // The rejoined player shares the name-based UUID of the old one, yet is sent the fog
        // again, so quitting must drop what the plug-in remembered for that UUID.
        run("quit Alex", "join Alex minecraft:desert");
        ticks(5);
        assertEquals(List.of(SET), channels(received("Alex")));
    }

    @Test
    void tabCompletesEachArgument() {
        run("join Alex plains");
        assertEquals("[set, clear, gradient, biome]", run("tab fogtoolsplugin ").trim());
        // Selectors come first, then online player names.
        assertEquals("[@a, @p, @r, @s, Alex]", run("tab fogtoolsplugin set ").trim());
        // Name completion ignores case: al matches Alex.
        assertEquals("[Alex]", run("tab fogtoolsplugin clear al").trim());
        assertEquals("[RED]", run("tab fogtoolsplugin set Alex 200 1 re").trim());
        assertEquals("[radial, lineal]", run("tab fogtoolsplugin gradient set Alex ").trim());
        assertEquals("[minecraft:desert]", run("tab fogtoolsplugin biome set minecraft:de").trim());
        // Before any biome fog is stored, clear completes over all biomes; once one exists it
        // offers only stored biomes.
        assertTrue(run("tab fogtoolsplugin biome clear ").contains("minecraft:plains"));
        run(FOREST_GRADIENT);
        assertEquals("[minecraft:forest]", run("tab fogtoolsplugin biome clear ").trim());
    }

    @Test
    void wrongWordCountsAndUnknownWordsGetUsage() {
        // Each case has too few words or an unknown word, and the answer is the matching usage
        // line rather than a partial run.
        assertTrue(run("fogtoolsplugin set Alex 200").contains("Usage: /fogtoolsplugin set <@a|player> <radius>"));
        assertTrue(run("fogtoolsplugin clear").contains("Usage: /fogtoolsplugin clear <@a|player>"));
        assertTrue(run("fogtoolsplugin gradient fly").contains("Usage: /fogtoolsplugin gradient set"));
        assertTrue(run("fogtoolsplugin biome").contains("Usage: /fogtoolsplugin biome <set|gradient|clear|list> ..."));
        assertTrue(run("fogtoolsplugin biome gradient minecraft:desert radial 1").contains("Usage: /fogtoolsplugin biome gradient <biome>"));
        assertTrue(run("fogtoolsplugin fly").contains("Unknown subcommand. Use: set, clear, gradient, biome"));
        assertTrue(run("fogtoolsplugin biome fly").contains("Unknown biome action. Use: set, gradient, clear, list"));
    }

    @Test
    void invalidValuesAreAnsweredAndNothingIsSent() {
        run("join Alex minecraft:desert");
        assertTrue(run("fogtoolsplugin set Alex abc 1 RED true 1 20 20").contains("Invalid number: For input string: \"abc\""));
        assertTrue(run("fogtoolsplugin set Alex 200 1 MAUVE true 1 20 20").contains("Unknown color 'MAUVE'"));
        assertTrue(run("fogtoolsplugin gradient set Alex up 100 1 RED RED RED true 1 20 20").contains("Direction must be 'radial' or 'lineal'."));
        // 1.5 is not a valid whole number of ticks for fade in, so the whole biome command is
        // refused.
        assertTrue(run("fogtoolsplugin biome set minecraft:desert 120 0.5 ORANGE false 0.8 1.5 40").contains("Invalid number"));
        assertTrue(run("fogtoolsplugin biome gradient minecraft:desert diagonal 90 0.3 RED GREEN BLUE true 0.7 5 6").contains("Direction must be"));
        assertTrue(run("fogtoolsplugin biome clear minecraft:ocean").contains("No fog config found for biome: minecraft:ocean"));
        // Forty ticks give the biome check time to run, proving that no refused command left a fog
        // behind to send.
        ticks(40);
        assertTrue(received("Alex").isEmpty());
        // No command here stored anything, so the file is never created.
        assertFalse(fogFile().exists());
    }

    @Test
    void targetsResolveSelectorsAndExactNamesOnly() {
        assertTrue(run("fogtoolsplugin clear @a").contains("No players found for selector: @a"));
        run("join Alex plains", "join Bob plains");
        // A name must match in full; a prefix resolves to nobody.
        assertTrue(run("fogtoolsplugin clear Ale").contains("No players found for selector: Ale"));
        // A selector with arguments resolves to nobody.
        assertTrue(run("fogtoolsplugin clear @a[distance=..5]").contains("No players found"));

        run("fogtoolsplugin set @r 200 1 RED true 1 20 20");
        // @r picks exactly one of the two online players.
        assertEquals(1, received("Alex").size() + received("Bob").size());
        run("fogtoolsplugin set Bob 200 1 RED true 1 20 20");
        assertEquals(2, received("Alex").size() + received("Bob").size());
    }

    @Test
    void coloursAreNamesInAnyCaseOrSixHexDigits() {
        assertEquals(0xFF0000, FogColors.parseColor("red"));
        assertEquals(0xBBBBBB, FogColors.parseColor("Light_Gray"));
        assertEquals(0xFF5500, FogColors.parseColor("#FF5500"));
        assertEquals(0xABCDEF, FogColors.parseColor("abcdef"));
        // A three-digit code, a doubled '#', non-hex digits and an eight-digit code must all be
        // refused.
        for (String bad : List.of("#FFF", "##FF5500", "GG0000", "FF550011", "")) {
            assertThrows(IllegalArgumentException.class, () -> FogColors.parseColor(bad), bad);
        }
    }

    @Test
    void biomeFogsFileReadsBackAsWrittenAndSkipsBadEntries() throws Exception {
        run("join Alex minecraft:desert", "join Bob minecraft:forest", DESERT_FOG, FOREST_GRADIENT);
        byte[] desert = received("Alex").get(0).data();
        byte[] forest = received("Bob").get(0).data();
        // Stopping saves the file, and both messages are kept so the reloaded fogs can be compared
        // byte for byte.
        server.stop();
        // One entry has an unknown type and the other lacks a radius; each must be skipped on load
        // without losing the two valid ones.
        Files.writeString(fogFile().toPath(), Files.readString(fogFile().toPath()) + String.join("\n",
                "- biome: minecraft:ocean", "  fog: {type: FOGGY, radius: 1.0, density: 1.0, sky: true, opacity: 1.0, fadeIn: 1, fadeOut: 1, rgb: 1}",
                "- biome: minecraft:swamp", "  fog: {type: SET, density: 1.0, sky: true, opacity: 1.0, fadeIn: 1, fadeOut: 1, rgb: 1}", ""));

        start("1.21.4");
        run("join Alex minecraft:desert", "join Bob minecraft:forest");
        ticks(20);
        assertArrayEquals(desert, received("Alex").get(0).data());
        assertArrayEquals(forest, received("Bob").get(0).data());
        String list = run("fogtoolsplugin biome list");
        assertTrue(list.contains("minecraft:desert") && list.contains("minecraft:forest"));
        assertFalse(list.contains("ocean") || list.contains("swamp"));
    }

    @Test
    void versionCheckWarnsOutsideOneTwentyPointOneToOneTwentyOnePointEleven() throws Exception {
        List<String> warnings = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getLevel() == Level.WARNING) {
                    warnings.add(record.getMessage());
                }
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        };
        // The name matches the logger JavaPlugin.init creates for the plug-in; holding this
        // reference keeps the same Logger instance, and so the handler, alive across the restarts.
        Logger logger = Logger.getLogger("FogToolsPlugin");
        logger.addHandler(handler);
        try {
            // 1.21.4 lies inside the supported range; 1.20 is below 1.20.1 and 1.21.12 is above
            // 1.21.11, so only those two must warn.
            for (String version : List.of("1.21.4", "1.20", "1.21.12")) {
                // Cleared per version so each start is judged only on its own warnings.
                warnings.clear();
                start(version);
                boolean warned = warnings.stream().anyMatch(w -> w.contains("This version may not work correctly"));
                assertEquals(!version.equals("1.21.4"), warned, version);
            }
        } finally {
            // Removing the handler keeps it from collecting warnings in later tests.
            logger.removeHandler(handler);
        }
    }
}
