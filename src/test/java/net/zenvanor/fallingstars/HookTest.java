/*
 * Checks the plugin's hooks into other plugins on an in-process test server: placeholder
 * expansion, metrics start-up, vanished players and WorldGuard region rules for random, player,
 * region and timer stars. Each test starts a server in a fresh temporary folder. configure()
 * rewrites the untouched config.yml so random spawning always fires, writes the WorldGuard region
 * file and reloads the plugin. starsAfterMove() then counts the armor stands that one teleport
 * produced. Each region covers whole chunks, so a player's block position alone decides which
 * region he and his star are in.
 */
package net.zenvanor.fallingstars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.flags.StateFlag;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HookTest {

    /** One region per chunk (ground y 64, stars land at 65), and a small arena for the region events. */
    private static final String REGIONS = """
            regions:
              afk: { world: world, min: [96, 0, 96], max: [111, 255, 111] }
              spawn: { world: world, min: [32, 0, 32], max: [47, 255, 47] }
              nostars: { world: world, min: [64, 0, 64], max: [79, 255, 79], flags: { falling-stars: deny } }
              other: { world: world, min: [160, 0, 160], max: [175, 255, 175] }
              arena: { world: world, min: [200, 0, 200], max: [203, 255, 203] }
            """;

    /** A player event that picks every player at once. */
    private static final String SHOWER = """
            - Id: shower
              Type: PLAYER
              Stars: {default: {Chance: 100.0, Amount: '1'}}
              Chance Per Player: 100.0
              Interval: {Min Delay: 1m}
            """;

    /**
     * JUnit makes a new directory for each test, and it serves as the server root, so no files or
     * stars carry over between tests.
     */
    @TempDir
    File root;

    /**
     * Read only on the first configure call of a test, so every later call edits the shipped text
     * again and earlier edits never pile up.
     */
    private String original;

    /** Writes a file of the plugin's folder before the server starts. */
    private void before(String path, String text) throws Exception {
        // Must run before the TestServer is built so that the plugin finds the file when it
        // starts; mkdirs creates subfolders such as Events.
        File file = new File(root, "plugins/VortexFallingStars/" + path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    /**
     * Random spawning made certain (chance 100, no cooldowns, one default star in the player's own chunk), the
     * WorldGuard switch and the world's rules edited as "from=to" pairs, then `fallingstar reload`.
     */
    private void configure(TestServer server, boolean worldGuard, String... edits) throws Exception {
        if (original == null) original = server.read("config.yml");
        // A replace whose text is missing changes nothing and fails nowhere, so these defaults
        // depend on the exact shipped layout, including the comment line above the WorldGuard
        // Enabled key.
        String config = original
                .replace("Chance: 0.1", "Chance: 100.0").replace("Player Cooldown: 1h", "Player Cooldown: 0s")
                .replace("Internal Cooldown Seconds: 5", "Internal Cooldown Seconds: 0").replace("Radius Chunks: 2", "Radius Chunks: 0")
                .replace("Stars: {}", "Stars: {default: {Chance: 100.0, Amount: '1'}}")
                .replace("WorldGuard:\n  # Set to true to enable WorldGuard region checks.\n  Enabled: false",
                        "WorldGuard:\n  # Set to true to enable WorldGuard region checks.\n  Enabled: " + worldGuard);
        for (String edit : edits) {
            // A limit of 2 keeps any later "=" inside the replacement, e.g. "Mode: BLACKLIST=Mode:
            // WHITELIST" gives the pair "Mode: BLACKLIST" and "Mode: WHITELIST".
            String[] pair = edit.split("=", 2);
            // Fails with the searched text as the message, so an edit that no longer matches
            // breaks the test instead of quietly being ignored.
            assertTrue(config.contains(pair[0]), pair[0]);
            config = config.replace(pair[0], pair[1]);
        }
        server.write("plugins/VortexFallingStars/config.yml", config);
        // The region file is rewritten on every call, next to the config, before the reload picks
        // both up.
        server.write("plugins/WorldGuard/regions.yml", REGIONS);
        // Only checks that the reload answered on the console.
        assertTrue(server.run("fallingstar reload").contains("[console] "));
    }

    private static String[] stars(TestServer server) {
        // Entity lines are split on spaces elsewhere. In "<id> ARMOR_STAND world 40.50 83.30
        // -19.50 ...", index 3 is x, 4 is y and 5 is z.
        return Arrays.stream(server.run("entities").split("\n")).filter(line -> line.contains(" ARMOR_STAND ")).toArray(String[]::new);
    }

    /** Clears the stars, moves Steve to x 65 z and returns how many stars fell for the move. */
    private static int starsAfterMove(TestServer server, int x, int z) {
        // Clearing first means the count covers only the stars that this move produced.
        server.run("fallingstar clear");
        // y 65 stands on the ground at 64.
        server.run("tp Steve " + x + " 65 " + z);
        server.tick(5);
        return stars(server).length;
    }

    @Test
    void placeholdersGiveThePlayersRealFigures() {
        try (TestServer server = new TestServer(root)) {
            server.run("join Steve", "join Alex", "fallingstar setstars Steve default 3", "fallingstar setstars Steve golden 2",
                    "fallingstar setstars Alex default 7");
            // Steve holds default 3 and golden 2, so all three totals give 5, default gives 3,
            // mystic gives 0 because he has none, and type_golden gives 2.
            assertEquals("5 5 5 3 0 2\n", server.run("papi Steve %fallingstars_collected% %fallingstars_total_collected% "
                    + "%fallingstars_collected_total% %fallingstars_collected_default% %fallingstars_collected_mystic% "
                    + "%fallingstars_collected_type_golden%"));
            assertEquals("7\n", server.run("papi Alex %fallingstars_collected%"));
            String active = "papi Steve %fallingstars_event_active_default% %fallingstars_is_event_active_default% %fallingstars_event_active_nope%";
            // An unknown event id such as "nope" reads false both before and after the start.
            assertEquals("false false false\n", server.run(active));
            server.run("fallingstar event start default 5m");
            assertEquals("true true false\n", server.run(active));
            // The top list is sorted by count, so Alex's 7 comes before Steve's 5. The empty third
            // place reads "N/A" and 0.
            assertEquals("Alex 7 Steve 5 N/A 0\n", server.run("papi Steve %fallingstars_top_name_1% %fallingstars_top_collected_1% "
                    + "%fallingstars_top_name_2% %fallingstars_top_collected_2% %fallingstars_top_name_3% %fallingstars_top_collected_3%"));
        }
    }

    @Test
    void bStatsGetsThePluginIdAndSendsNothing() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes each print reach the buffer at once. The plugin's start-up inside the
        // constructor below is what prints the line being checked.
        System.setOut(new PrintStream(printed, true));
        try (TestServer server = new TestServer(root)) {
            assertTrue(printed.toString().contains("[bStats] Metrics for plugin id 29104 (stand-in: nothing is sent)"), printed.toString());
        } finally {
            // Restored even when the assertion fails, so later tests still print to the console.
            System.setOut(out);
        }
    }

    @Test
    void vanishedPlayersGetNoRandomStarsAndNoEventStars() throws Exception {
        before("Events/shower.yml", SHOWER);
        try (TestServer server = new TestServer(root)) {
            configure(server, false);
            server.run("join Steve", "vanish Steve");
            // Steve was vanished before the move, so no random star falls.
            assertEquals(0, starsAfterMove(server, 5, 5));
            server.run("fallingstar event start shower 5m");
            server.tick(5);
            // Steve is the only player and is vanished, so the player event finds nobody to pick.
            assertEquals(0, stars(server).length);
            // A second vanish command makes Steve visible again, and the next move brings one
            // star.
            server.run("vanish Steve");
            assertEquals(1, starsAfterMove(server, 6, 6));
        }
    }

    @Test
    void excludedRegionKeepsRandomStarsAndPlayerEventsAwayWhileWorldGuardIsOn() throws Exception {
        before("Events/shower.yml", SHOWER);
        try (TestServer server = new TestServer(root)) {
            // The flag is already registered as a StateFlag while the config still has WorldGuard
            // off.
            assertInstanceOf(StateFlag.class, WorldGuard.getInstance().getFlagRegistry().get("falling-stars"));
            configure(server, true);
            server.run("join Steve", "join Alex", "tp Steve 100 65 100");
            // Positions 100 and 101 both lie in the afk region, which spans 96 to 111.
            assertEquals(0, starsAfterMove(server, 101, 101), "Steve stands in the afk region");
            server.run("tp Alex 5 65 5");
            server.tick(5);
            // Alex's teleport may itself have dropped a random star, so the clear comes before the
            // event starts and only event stars are counted.
            server.run("fallingstar clear", "fallingstar event start shower 5m");
            server.tick(5);
            String[] stars = stars(server);
            assertEquals(1, stars.length, String.join("\n", stars));
            String[] star = stars[0].split(" ");
            // Alex stands at 5, 5, so his star must have x and z below 16. Steve, in the afk
            // region, gets none.
            assertTrue(Double.parseDouble(star[3]) < 16 && Double.parseDouble(star[5]) < 16, "in Alex's chunk: " + stars[0]);

            // Reconfiguring from the untouched text turns WorldGuard off while keeping the same
            // region file.
            configure(server, false);
            assertEquals(1, starsAfterMove(server, 102, 102), "WorldGuard off: the afk region holds nothing back");
            assertEquals(1, starsAfterMove(server, 40, 40), "blacklisted spawn region");
            assertEquals(1, starsAfterMove(server, 70, 70), "falling-stars: deny");
        }
    }

    @Test
    void regionAndTimerEventsSpawnInsideTheirRegion() throws Exception {
        before("Events/zones.yml", """
                - Id: arena
                  Type: REGION
                  WorldGuard Region: arena
                  Stars: {default: {Chance: 100.0, Amount: '1'}}
                  Spawn Window: 1s
                  Interval: {Min Delay: 1m}
                  Spawn Amount Per Trigger: '4'
                - Id: clock
                  Type: TIMER
                  WorldGuard Region: arena
                  Radius: 0.0
                  Stars: {default: {Chance: 100.0, Amount: '4'}}
                  Spawn Window: 1s
                  Interval: {Min Delay: 1m}
                """);
        try (TestServer server = new TestServer(root)) {
            // No player joins, so both events spawn from their region alone.
            configure(server, true);
            for (String event : new String[]{"arena", "clock"}) {
                server.run("fallingstar clear", "fallingstar event start " + event + " 5m");
                // 30 ticks is longer than the one-second Spawn Window at 20 ticks per second.
                server.tick(30);
                String[] stars = stars(server);
                // The arena event draws 4 through Spawn Amount Per Trigger, and the clock event
                // draws 4 through its star's Amount.
                assertEquals(4, stars.length, event + ": " + String.join("\n", stars));
                for (String line : stars) {
                    String[] star = line.split(" ");
                    double x = Double.parseDouble(star[3]);
                    double z = Double.parseDouble(star[5]);
                    assertTrue(x > 200 && x < 204 && z > 200 && z < 204, event + " outside the arena: " + line);
                }
                // The event is stopped so that it cannot add stars to the next loop's count.
                server.run("fallingstar event stop " + event);
            }
        }
    }

    @Test
    void regionRulesDecideWhereRandomStarsLand() throws Exception {
        try (TestServer server = new TestServer(root)) {
            server.run("join Steve");
            configure(server, true);
            // The shipped config is in BLACKLIST mode and lists spawn, the region at 32 to 47.
            assertEquals(0, starsAfterMove(server, 40, 40), "BLACKLIST: the listed spawn region");
            assertEquals(1, starsAfterMove(server, 165, 165), "BLACKLIST: a region not listed");
            assertEquals(0, starsAfterMove(server, 70, 70), "falling-stars: deny");
            assertEquals(1, starsAfterMove(server, 5, 5), "outside the regions");

            // The second edit appends nostars under the listed spawn, yet the deny flag at 70, 70
            // still stops the star.
            configure(server, true, "Mode: BLACKLIST=Mode: WHITELIST", "- spawn=- spawn\n        - nostars");
            assertEquals(1, starsAfterMove(server, 40, 40), "WHITELIST: the listed spawn region");
            assertEquals(0, starsAfterMove(server, 165, 165), "WHITELIST: a region not listed");
            assertEquals(0, starsAfterMove(server, 70, 70), "falling-stars: deny beats the white list");
            assertEquals(1, starsAfterMove(server, 5, 5), "outside the regions");

            // Each call starts from the untouched text, so nostars is no longer listed and only
            // the mode and the outside switch change.
            configure(server, true, "Mode: BLACKLIST=Mode: WHITELIST", "Allow Spawning Outside Regions: true=Allow Spawning Outside Regions: false");
            assertEquals(0, starsAfterMove(server, 6, 6), "outside off");
            assertEquals(1, starsAfterMove(server, 41, 41), "outside off, the white-listed region still takes stars");

            // The mode is BLACKLIST again here. The unlisted region other still gets nothing
            // because spawning inside regions is off.
            configure(server, true, "Allow Spawning Inside Regions: true=Allow Spawning Inside Regions: false");
            assertEquals(0, starsAfterMove(server, 166, 166), "inside off");
            assertEquals(1, starsAfterMove(server, 7, 7), "inside off, outside still takes stars");
        }
    }
}
