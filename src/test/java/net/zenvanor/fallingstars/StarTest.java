/*
 * Drives the star life cycle on the in-process server: summoning, falling, impact and glow
 * effects, per-star options, claiming by use or hit, the random pool, cooldowns, AFK and vanish
 * checks, and what survives a restart. Config text is either placed before start-up with before()
 * or written and then applied with "fallingstar reload". Any restart that changes files replaces
 * the running server inside the same TestServer, so the try block still closes it. step() moves
 * Steve one block further along x on every call, so each call is a move that can trigger random
 * stars. "entities" lists one line per entity, and "effects" returns what played since it was last
 * called.
 */
package net.zenvanor.fallingstars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StarTest {

    private static final String DATA = "plugins/VortexFallingStars/";
    /**
     * Only turns random spawning off, so the tests see just the stars they summon.
     */
    private static final String NO_RANDOM = "Falling Star:\n  Random Spawning:\n    Enabled: false\n";

    @TempDir
    File root;

    /** Random spawning that always triggers (Chance 100, no cooldowns) with the given pool and method. */
    private static String randomConfig(String method, String perTrigger, String stars) {
        // Pool entries must come from pool() so they sit at six spaces under Stars. The
        // per-trigger value is quoted so that a range such as "1-2" stays a string.
        return "Falling Star:\n  Random Spawning:\n    Chance: 100.0\n    Player Cooldown: 0s\n    Internal Cooldown Seconds: 0\n"
                + "    Spawn Method: " + method + "\n    Spawn Amount Per Trigger: '" + perTrigger + "'\n    Stars:\n" + stars;
    }

    private static String pool(String id, int chance, String amount) {
        // For example, pool("golden", 100, "2") gives a "golden:" key followed by "Chance: 100"
        // and "Amount: '2'", each on its own indented line.
        return "      " + id + ":\n        Chance: " + chance + "\n        Amount: '" + amount + "'\n";
    }

    private static int count(String text, String part) {
        // A limit of -1 keeps trailing empty pieces, so a match at the very end still counts. For
        // example, count("a b a", "a") splits into "", " b ", "" and returns 3 - 1 = 2. The part
        // is quoted so it is matched literally.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    private static String firstId(String entities) {
        // Takes the first 36 characters of the listing, which is the first entity's id as the use
        // and hit commands expect it.
        return entities.substring(0, 36);
    }

    /**
     * Starts at 0 for each test, so the first step goes to x 101.
     */
    private int moved;

    /** Moves the player one block (a real move), then returns the stars around. */
    private String step(TestServer server) {
        moved++;
        server.run("tp Steve " + (100 + moved) + " 65 100");
        return server.run("entities");
    }

    @Test
    void summonDropsTheStarFromFallHeightOntoTheGroundWhereItKeepsGlowing() throws Exception {
        before("config.yml", NO_RANDOM);
        try (TestServer server = new TestServer(root)) {
            // The opening effects call empties the log, so the later checks see only what the star
            // plays.
            server.run("join Steve", "op Steve", "join Alex", "tp Alex 40 65 -20", "effects");
            assertEquals("[Steve] Summoned a default falling star at Alex.\n", server.run("as Steve fallingstar summon default Alex"));
            String spawned = server.run("entities");
            // Alex at 40, 65, -20 gives a star centred at 40.50, -19.50 and 18.3 blocks above him,
            // at 83.30.
            assertTrue(spawned.contains(" ARMOR_STAND world 40.50 83.30 -19.50 name=\"Falling Star\" helmet=PLAYER_HEAD data={vortexfallingstars:falling_star=default,"), spawned);

            server.tick(25);
            // The star falls 20 blocks (83.30 to 63.30) in 50 ticks, so after 25 ticks it is at
            // 73.30.
            assertTrue(server.run("entities").contains(" 40.50 73.30 -19.50 "), "half way down after half of the 2.5 s");
            // 25 flames, one for each tick of the fall so far.
            assertEquals("particle FLAME x25\n", server.run("effects"));

            // 51 ticks in total, one past the landing, so the impact effects have played.
            server.tick(26);
            String impact = server.run("effects");
            assertTrue(impact.startsWith("particle BLOCK x1\nparticle EXPLOSION_EMITTER x1\n"), impact);
            assertTrue(impact.endsWith("sound BLOCK_AMETHYST_BLOCK_CHIME x1\nsound ENTITY_GENERIC_EXPLODE x1\n"), impact);
            server.tick(4);
            // Empties the log so that the check below covers only the glow that follows.
            server.run("effects");
            assertTrue(server.run("entities").contains(" 40.50 63.30 -19.50 name=\"Falling Star\" helmet=PLAYER_HEAD data={vortexfallingstars:falling_star=default, vortexfallingstars:impact_strategy=GOLDEN_GLOW,"));
            server.tick(20);
            // 20 ticks is one second, which gives four END_ROD bursts at one every 250 ms.
            assertEquals("particle END_ROD x4\nparticle WAX_OFF x1\n", server.run("effects"), "GOLDEN_GLOW every 250 ms");

            // Stopping saves the entities to world/entities.yml, which is read right after.
            server.run("stop");
            String saved = Files.readString(new File(root, "world/entities.yml").toPath());
            assertTrue(saved.contains("visible: false"), saved);
            assertTrue(saved.contains("skin: http://textures.minecraft.net/texture/b0458d58c030"), saved);
        }
    }

    @Test
    void starOptionsNameMaterialOffsetsOwnImpactListAndARandomEffectThatIsKept() throws Exception {
        // Because a Stars/ file replaces the shipped stars, rock is the only star type in this
        // test.
        before("Stars/test.yml", "- Id: rock\n  Custom Name Enabled: false\n  Material: COBBLESTONE\n  Impact Effect: RANDOM\n"
                + "  Impact Particles: [HEART]\n  Impact Sounds: [ENTITY_FIREWORK_ROCKET_BLAST, entity.player.levelup]\n"
                + "  Offset: {X: 0.25, Y: 1.0, Z: 0.75}\n");
        try (TestServer server = new TestServer(root)) {
            server.run("join Steve", "op Steve", "as Steve fallingstar summon rock", "effects");
            // The X and Z offsets take the place of the 0.5 centring (0.25 instead of 0.50), and Y
            // adds to the fall height (84.30 instead of 83.30).
            assertTrue(server.run("entities").contains(" 0.25 84.30 0.75 name=\"\" helmet=COBBLESTONE "));
            server.tick(60);
            String impact = server.run("effects");
            assertTrue(impact.contains("particle HEART x1\n") && impact.contains("particle EXPLOSION_EMITTER x1\n"), impact);
            // A sound given in key form, entity.player.levelup, plays as ENTITY_PLAYER_LEVELUP,
            // and the star's own list replaces the generic explosion sound.
            assertTrue(impact.contains("sound ENTITY_FIREWORK_ROCKET_BLAST x1\nsound ENTITY_PLAYER_LEVELUP x1\n"), impact);
            assertFalse(impact.contains("ENTITY_GENERIC_EXPLODE"), impact);

            Matcher picked = Pattern.compile("impact_strategy=(\\w+)").matcher(server.run("entities"));
            assertTrue(picked.find());
            String effect = picked.group(1);
            // RANDOM is settled into one concrete strategy that is stored on the entity.
            assertFalse(effect.equals("RANDOM") || effect.equals("DISABLED"), effect);
            server.tick(40);
            assertTrue(server.run("entities").contains("impact_strategy=" + effect + ","));
            server.restart();
            // The stored strategy is kept 40 ticks later and again after a restart.
            assertTrue(server.run("entities").contains(" 0.25 64.30 0.75 name=\"\" helmet=COBBLESTONE data={vortexfallingstars:falling_star=rock, vortexfallingstars:impact_strategy=" + effect + ","));
        }
    }

    @Test
    void usingOrHittingAStarClaimsItsRewardsAndCountsIt() throws Exception {
        try (TestServer server = new TestServer(root)) {
            server.run("join Steve", "op Steve", "join Alex", "as Steve fallingstar summon mystic");
            // 60 ticks lets the star land before it is used.
            server.tick(60);
            String claim = server.run("use Steve " + firstId(server.run("entities")));
            assertEquals("[server] ran: xp add Steve 100\n[Steve] Mystic energy flows into you (+100 XP).\n", claim);
            assertEquals("(no entities)\n", server.run("entities"));
            assertEquals("[Steve] You have collected 1 falling stars.\n", server.run("as Steve fallingstar stats"));

            server.run("as Steve fallingstar summon mystic");
            server.tick(10);
            // After only 10 ticks the star is still falling, yet hitting it already claims the
            // reward.
            assertTrue(server.run("hit Alex " + firstId(server.run("entities"))).contains("[server] ran: xp add Alex 100\n"), "a falling star can be hit too");
            assertEquals("(no entities)\n", server.run("entities"));
            server.run("as Steve fallingstar summon mystic");
            // Steve claims this star without any ticks passing, raising his mystic count to 2
            // against Alex's 1.
            server.run("hit Steve " + firstId(server.run("entities")));
            assertEquals("[console] Top mystic collectors\n[console] #1 Steve - 2\n[console] #2 Alex - 1\n[console] ------------------------------\n",
                    server.run("fallingstar top mystic"));
            // Golden stars were never collected, so the top list for them is empty.
            assertEquals("[console] No falling stars have been collected yet.\n", server.run("fallingstar top golden"));
        }
    }

    @Test
    void aMovingPlayerGetsStarsFromThePoolAroundHimOncePerPlayerCooldown() throws Exception {
        try (TestServer server = new TestServer(root)) {
            server.write(DATA + "config.yml", randomConfig("ROLL_EACH", "1", pool("golden", 100, "2"))
                    .replace("Player Cooldown: 0s", "Player Cooldown: 1h").replace("Spawn Method", "Radius Chunks: 1\n    Spawn Method"));
            server.run("fallingstar reload", "join Steve");
            assertEquals("(no entities)\n", server.run("entities"), "no move yet");
            String stars = step(server);
            assertEquals(2, count(stars, " name=\"Golden Star\" helmet=GOLD_BLOCK "), stars);
            Matcher at = Pattern.compile("ARMOR_STAND world (\\S+) 83\\.30 (\\S+) ").matcher(stars);
            while (at.find()) {
                double x = Double.parseDouble(at.group(1)), z = Double.parseDouble(at.group(2));
                // The first step puts Steve at x 101, z 100, in chunk 6, 6. A radius of 1 allows
                // chunks 5 to 7, which is blocks 80 to 127.
                assertTrue(x >= 80 && x < 128 && z >= 80 && z < 128, stars);
            }
            server.tick(60);
            assertEquals(2, count(server.run("entities"), " 63.30 "), "landed on the ground");
            // The one-hour cooldown blocks the second move, so the count stays at the two stars
            // from before.
            assertEquals(2, count(step(server), "ARMOR_STAND"), "Player Cooldown");
        }
    }

    @Test
    void onRestartStarsOfRemovedTypesGoAndTheOthersKeepTheirEffectUnlessOldStarsAreRemoved() throws Exception {
        try (TestServer server = new TestServer(root)) {
            server.run("join Steve", "op Steve", "as Steve fallingstar summon golden", "as Steve fallingstar summon mystic");
            server.tick(60);
            server.run("stop");
            // Renaming the mystic id leaves the saved mystic star with a type that no longer
            // exists.
            server.write(DATA + "Stars/default.yml", server.read("Stars/default.yml").replace("Id: mystic", "Id: cosmic"));
            // A new server starts on the same root, so it loads the saved entities together with
            // the edited star file.
            server.server = standin.StandInServer.start(root);
            String left = server.run("entities");
            assertEquals(1, count(left, "ARMOR_STAND"), left);
            assertTrue(left.contains(" 0.50 63.30 0.50 name=\"Golden Star\" helmet=GOLD_BLOCK data={vortexfallingstars:falling_star=golden,"), left);
            server.run("effects");
            server.tick(20);
            // The golden star kept its effect across the restart.
            assertTrue(server.run("effects").contains("particle FLAME x"), "FLAME_RING still plays");

            server.run("stop");
            server.write(DATA + "settings.yml", server.read("settings.yml").replace("Remove Old Stars On Startup: false", "Remove Old Stars On Startup: true"));
            server.server = standin.StandInServer.start(root);
            assertEquals("(no entities)\n", server.run("entities"));
            server.run("join Steve", "op Steve", "as Steve fallingstar summon golden");
            server.tick(60);
            server.restart();
            // Every restart removes old stars, including the ones placed in the session just
            // before it.
            assertEquals("(no entities)\n", server.run("entities"), "every restart is a new session");
        }
    }

    @Test
    void selectionMethodsAndAmountRangesOfRewardsAndOfTheRandomPool() throws Exception {
        // For "each", a and c roll 100 and b rolls 0, so a and c run in order. For "one", a weighs
        // 0 against b's 3, so b is always picked.
        before("Stars/test.yml", "- Id: each\n  Reward Collection Method: ROLL_EACH\n  Rewards:\n"
                + "    a: {Chance: 100.0, Commands: [give %player% a]}\n    b: {Chance: 0.0, Commands: [give %player% b]}\n    c: {Chance: 100.0, Commands: [give %player% c]}\n"
                + "- Id: one\n  Reward Collection Method: PICK_ONE\n  Rewards:\n"
                + "    a: {Chance: 0.0, Commands: [give %player% a]}\n    b: {Chance: 3.0, Commands: [give %player% b]}\n");
        try (TestServer server = new TestServer(root)) {
            server.run("join Steve", "op Steve", "as Steve fallingstar summon each");
            assertEquals("[server] ran: give Steve a\n[server] ran: give Steve c\n", server.run("use Steve " + firstId(server.run("entities"))));
            server.run("as Steve fallingstar summon one");
            assertEquals("[server] ran: give Steve b\n", server.run("use Steve " + firstId(server.run("entities"))), "weights");

            // ROLL_EACH pool: each star rolls its chance Amount times; Spawn Amount Per Trigger is not used
            server.write(DATA + "config.yml", randomConfig("ROLL_EACH", "9", pool("each", 100, "2-3") + pool("one", 0, "5")));
            server.run("fallingstar reload");
            Set<Integer> amounts = new TreeSet<>();
            // 20 rounds of stars for the 2-3 Amount. The set must contain both 2 and 3, or the
            // assertion fails.
            for (int i = 0; i < 20; i++) {
                server.run("fallingstar clear");
                String stars = step(server);
                amounts.add(count(stars, "falling_star=each"));
                assertFalse(stars.contains("falling_star=one"), stars);
            }
            assertEquals("[2, 3]", amounts.toString(), "both ends of 2-3");
            // PICK_ONE pool: Spawn Amount Per Trigger picks, each spawning the picked star's Amount
            server.write(DATA + "config.yml", randomConfig("PICK_ONE", "3", pool("each", 0, "1") + pool("one", 100, "2")));
            server.run("fallingstar reload", "fallingstar clear");
            // 3 picks, and each pick lands on "one" with Amount 2, so 3 × 2 = 6 stars.
            assertEquals(6, count(step(server), "falling_star=one"));
            server.write(DATA + "config.yml", randomConfig("PICK_ONE", "1-2", pool("one", 100, "1")));
            server.run("fallingstar reload");
            amounts.clear();
            for (int i = 0; i < 20; i++) {
                server.run("fallingstar clear");
                amounts.add(count(step(server), "falling_star=one"));
            }
            // With Amount 1, each trigger gives 1 or 2 stars, and both must turn up within 20
            // rounds.
            assertEquals("[1, 2]", amounts.toString(), "both ends of 1-2");
        }
    }

    @Test
    void noRandomStarsWhileCoolingDownAfkVanishedOrSwitchedOff() throws Exception {
        try (TestServer server = new TestServer(root)) {
            String config = randomConfig("ROLL_EACH", "1", pool("golden", 100, "1"));
            // Stars are not cleared in this part, so the counts below add up: 1, still 1 during
            // the cooldown, then 2 once 1.05 s has passed.
            server.write(DATA + "config.yml", config.replace("Player Cooldown: 0s", "Player Cooldown: 1s"));
            server.run("fallingstar reload", "join Steve");
            assertEquals(1, count(step(server), "ARMOR_STAND"));
            assertEquals(1, count(step(server), "ARMOR_STAND"), "Player Cooldown");
            Thread.sleep(1050);
            assertEquals(2, count(step(server), "ARMOR_STAND"));

            server.write(DATA + "config.yml", config.replace("Internal Cooldown Seconds: 0", "Internal Cooldown Seconds: 1"));
            server.run("fallingstar reload", "fallingstar clear");
            // The first move right after the reload already finds the one-second internal cooldown
            // running.
            assertEquals("(no entities)\n", step(server), "Internal Cooldown Seconds since the last check");
            Thread.sleep(1050);
            assertEquals(1, count(step(server), "ARMOR_STAND"));

            server.write(DATA + "config.yml", config);
            server.run("fallingstar reload", "fallingstar clear", "vanish Steve");
            assertEquals("(no entities)\n", step(server), "vanished");
            server.run("vanish Steve");
            assertEquals(1, count(step(server), "ARMOR_STAND"));

            // After 1 s without a counted activity Steve is AFK, and the Move and Look switches
            // decide which actions count as activity.
            String afk = "Settings:\n  AFK:\n    Time: 1s\n    Detection:\n      Move: %s\n      Look: %s\n";
            server.write(DATA + "config.yml", config + String.format(afk, false, true));
            server.run("fallingstar reload", "fallingstar clear");
            Thread.sleep(1050);
            // With Move off, sleeping past the AFK time leaves Steve AFK even though he keeps
            // moving.
            assertEquals("(no entities)\n", step(server), "AFK: moving is no activity");
            server.run("look Steve 90 0");
            assertEquals(1, count(step(server), "ARMOR_STAND"), "looking around is");
            server.write(DATA + "config.yml", config + String.format(afk, true, false));
            server.run("fallingstar reload", "fallingstar clear");
            Thread.sleep(1050);
            // With Move on, this move wakes Steve. Its own result is ignored, and the next move
            // must bring at least one star.
            step(server);
            assertTrue(count(step(server), "ARMOR_STAND") >= 1, "moving is");

            for (String off : new String[]{"Chance: 0.0", "Enabled: false", "Detection:\n      Move: false"}) {
                // Chance 0.0 replaces the chance line. The other two settings are inserted after
                // it at four spaces, under Random Spawning.
                server.write(DATA + "config.yml", config.replace("Chance: 100.0", off.startsWith("Chance") ? off : "Chance: 100.0\n    " + off));
                server.run("fallingstar reload", "fallingstar clear");
                assertEquals("(no entities)\n", step(server), off);
            }

            server.write(DATA + "config.yml", config);
            server.run("stop");
            // The world entries in settings.yml become world_nether, so the world Steve stands in
            // is no longer listed.
            server.write(DATA + "settings.yml", server.read("settings.yml").replace("  - world", "  - world_nether"));
            server.server = standin.StandInServer.start(root);
            server.run("join Steve");
            assertEquals("(no entities)\n", step(server), "not an Enabled World");
        }
    }

    /** Writes a file of the plugin's folder before the plugin starts (a Stars/ file replaces the default stars). */
    private void before(String path, String text) throws Exception {
        File file = new File(root, DATA + path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }
}
