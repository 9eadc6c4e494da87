/*
 * Tests the plugin's inventory menus, namely the star manager, random spawning settings and event
 * manager. An op player clicks slots and answers chat prompts, and each test checks both the
 * rendered inventory text and the YAML the menus saved. Each test gets a fresh server with Steve
 * joined and opped. Every command's output is collected in out, and teardown fails the test if any
 * of it contains " took " or "Exception". steps chains throttled clicks, unthrottled navigation
 * clicks and chat answers, and yml reads saved values by dotted path.
 */
package net.zenvanor.fallingstars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

class GuiTest {

    @TempDir
    File root;

    TestServer server;
    /**
     * Collects the output of every run call in the test, for the teardown checks.
     */
    final StringBuilder out = new StringBuilder();

    @BeforeEach
    void start() {
        server = new TestServer(root);
        // Commands and menus are run as Steve, so he must be an op.
        run("join Steve", "op Steve");
    }

    @AfterEach
    void noClickTookAnItem() {
        server.close();
        // Checks the whole test's output at once, including clicks made inside steps.
        assertFalse(out.toString().contains(" took "), out.toString());
        assertFalse(out.toString().contains("Exception"), out.toString());
    }

    @Test
    void starManagerPagesCreatesEditsAndDeletesStars() throws Exception {
        StringBuilder many = new StringBuilder();
        // Twenty STONE stars in one file; with the three shipped stars, the manager lists 23.
        for (int i = 1; i <= 20; i++) many.append("- Id: s").append(i).append("\n  Material: STONE\n");
        server.write("plugins/VortexFallingStars/Stars/many.yml", many.toString());
        // Restarts so the plugin loads the file written after startup.
        server.restart();
        run("join Steve", "op Steve", "as Steve fallingstar stars");
        String inv = inv();
        // Page 1 offers Next Page but no Previous Page.
        assertTrue(inv.startsWith("Star Manager (23) (Page 1)") && inv.contains("slot 50: PAPER \"Next Page\"") && !inv.contains("Previous"), inv);
        inv = steps("~50");
        assertTrue(inv.contains("(Page 2)") && inv.contains("slot 11: STONE \"Star: s20\"") && inv.contains("slot 48: PAPER \"Previous Page\""), inv);
        assertTrue(steps("~48").contains("slot 12: NETHER_STAR \"Star: mystic\""));

        // Slot 8 creates a star, and the chat answer becomes its id. The editor opens, and
        // Stars/comet.yml is written at once.
        inv = steps("8", "chat comet");
        assertTrue(inv.startsWith("Edit Star: comet"), inv);
        assertEquals("comet", yml("Stars/comet.yml", "Id"));
        // Clicks followed by chat answer prompts. Clicks 24, 25 and 31 have no prompt and step
        // through particle, impact effect and reward method.
        inv = steps("19", "chat <red>Comet", "21", "chat diamond_block", "22", "chat http://textures.minecraft.net/texture/abc",
                "24", "25", "29", "chat 42", "31");
        for (String shown : new String[]{"Current: Comet |", "Current: DIAMOND_BLOCK", "➤ SPIRAL", "➤ SOUL_DANCE", "Current: 42.0", "➤ PICK_ONE"}) {
            assertTrue(inv.contains(shown), shown + "\n" + inv);
        }
        String file = server.read("Stars/comet.yml");
        // The file keeps the raw <red> tag, while the editor shows the name without it.
        for (String saved : new String[]{"Custom Name: <red>Comet", "Material: DIAMOND_BLOCK", "Skin URL: http://textures.minecraft.net/texture/abc",
                "Particle: SPIRAL", "Impact Effect: SOUL_DANCE", "Sound Radius: 42.0", "Reward Collection Method: PICK_ONE"}) {
            assertTrue(file.contains(saved), saved + "\n" + file);
        }

        assertTrue(steps("36").startsWith("Star Manager (24)"));
        assertTrue(steps("11").startsWith("Edit Star: golden"));
        // Slot 44 deletes golden from Stars/default.yml, a file of several entries, so mystic must
        // remain there.
        inv = steps("44");
        assertTrue(inv.startsWith("Star Manager (23)") && !inv.contains("golden"), inv);
        String defaults = server.read("Stars/default.yml");
        assertTrue(!defaults.contains("Id: golden") && defaults.contains("Id: mystic"), defaults);
        // The unthrottled slot 0 closes the manager instead of opening another menu.
        assertFalse(steps("~0").contains("Star Manager"));
    }

    @Test
    void randomSpawningSettingsPoolAndBossBarAreSavedToConfig() throws Exception {
        run("as Steve fallingstar randomspawn");
        assertTrue(inv().startsWith("Random Spawning Settings"));
        // In order, these set Enabled, Detection.Move, Radius Chunks, Chance, Spawn Method, Player
        // Cooldown, Internal Cooldown Seconds and Spawn Amount Per Trigger, as the asserts below
        // confirm.
        String inv = steps("11", "12", "13", "chat 7", "14", "chat 2.5", "19", "20", "chat 10m", "21", "chat 9", "22", "chat 2-4");
        assertTrue(inv.contains("Enabled: No") && inv.contains("Current: 2.5%") && inv.contains("Current: 2-4"), inv);
        String r = "Falling Star.Random Spawning.";
        assertEquals(false, yml("config.yml", r + "Enabled"));
        assertEquals(false, yml("config.yml", r + "Detection.Move"));
        assertEquals(7, yml("config.yml", r + "Radius Chunks"));
        assertEquals(2.5, yml("config.yml", r + "Chance"));
        assertEquals("PICK_ONE", yml("config.yml", r + "Spawn Method"));
        assertEquals("10m", yml("config.yml", r + "Player Cooldown"));
        assertEquals(9, yml("config.yml", r + "Internal Cooldown Seconds"));
        assertEquals("2-4", yml("config.yml", r + "Spawn Amount Per Trigger"));

        assertTrue(steps("24").startsWith("Random Spawning Stars"));
        assertTrue(steps("8").startsWith("Add Star Type"));
        // Slot 11 adds golden, and the two answers set its chance and then its amount.
        inv = steps("11", "chat 50", "chat 1-3");
        assertTrue(inv.contains("slot 10: GOLD_BLOCK \"golden\" |  | Chance: 50.0% | Amount: 1-3 | Star Max Spawns: Unlimited"), inv);
        // On a star entry, left sets chance, right sets amount, shift_left sets Max Spawns, and
        // shift_right (below) removes it.
        inv = steps("10 left", "chat 75", "10 right", "chat 2", "10 shift_left", "chat 5");
        assertTrue(inv.contains("Chance: 75.0% | Amount: 2 | Star Max Spawns: 5"), inv);
        // Map.equals compares value types too, so Chance must be saved as a double, Amount as a
        // string and Max Spawns as an int.
        assertEquals(Map.of("Chance", 75.0, "Amount", "2", "Max Spawns", 5), yml("config.yml", r + "Stars.golden"));
        assertFalse(steps("10 shift_right").contains("golden"));
        assertEquals(Map.of(), yml("config.yml", r + "Stars"));

        assertTrue(steps("~0").startsWith("Random Spawning Settings"));
        assertTrue(steps("32").startsWith("Random Spawn BossBar"));
        // Slots 10, 12 and 13 step through enabled, colour and style, while ~11 and ~14 prompt for
        // title and time format.
        inv = steps("10", "~11", "chat <red>Stars!", "12", "13", "~14", "chat ss");
        assertTrue(inv.contains("Enabled: Yes") && inv.contains("Title: Stars!") && inv.contains("Color: PURPLE")
                && inv.contains("Style: SEGMENTED_6") && inv.contains("Time Format: ss"), inv);
        assertEquals(Map.of("Enabled", true, "Title", "<red>Stars!", "Color", "PURPLE", "Style", "SEGMENTED_6", "Time Format", "ss"),
                yml("config.yml", r + "BossBar"));
        assertTrue(steps("~0").startsWith("Random Spawning Settings"));
        assertFalse(steps("~36").contains("Random Spawning"));
    }

    @Test
    void eventManagerCreatesEditsEveryButtonAndDeletesEvents() throws Exception {
        run("as Steve fallingstar events");
        assertTrue(inv().startsWith("Event Manager (1)"));
        // A new event is created as CENTER, and the validator at once reports no stars and no
        // center.
        String inv = steps("8", "chat meteor");
        assertTrue(inv.startsWith("Editing: meteor") && inv.contains("✖ Configuration has issues: | • No stars are configured for this event. | • Center Location is not set."), inv);
        assertEquals("CENTER", yml("Events/meteor.yml", "Type"));

        // Slots 11, 15, 22 and 24 step through values, while 23 and 30 prompt. 32 left and right
        // set the interval's min and max delay.
        inv = steps("11", "15", "22", "23", "chat 30", "24", "30", "chat 2-3", "32 left", "chat 10s", "32 right", "chat 20s");
        assertTrue(inv.contains("Enabled: No") && inv.contains("Remove On End: Yes") && inv.contains("Current value: 30") && inv.contains("Current: 10s - 20s"), inv);
        assertEquals("20s", yml("Events/meteor.yml", "Interval.Max Delay"));
        // Answering none removes Max Delay, leaving only Min Delay in Interval.
        assertTrue(steps("32 right", "chat none").contains("Current: 10s |"));
        Map<?, ?> e = (Map<?, ?>) yml("Events/meteor.yml", "");
        assertEquals(List.of(false, true, "PICK_ONE", 30, "EVENLY", "2-3", Map.of("Min Delay", "10s")), List.of(e.get("Enabled"), e.get("Remove On End"),
                e.get("Spawn Method"), e.get("Total Max Spawns"), e.get("Spawn Mode"), e.get("Spawn Amount Per Trigger"), e.get("Interval")));

        assertTrue(steps("39").startsWith("CENTER Settings"));
        // Slot 10 stores Steve's position, world,0,65,0, as the center; 11 and 12 prompt for
        // radius and window.
        inv = steps("10", "11", "chat 15", "12", "chat 1m");
        assertTrue(inv.contains("world,0,65,0") && inv.contains("Radius: 15.0") && inv.contains("Spawn Window: 1m"), inv);
        assertFalse(steps("~0").contains("Center Location is not set"));
        // Slot 13 steps the type to REGION; 39 reopens its settings, where 10 and 11 set region
        // and world.
        steps("13", "39", "10", "chat arena", "11", "chat world");
        e = (Map<?, ?>) yml("Events/meteor.yml", "");
        assertEquals(List.of("REGION", "arena", "world"), List.of(e.get("Type"), e.get("WorldGuard Region"), e.get("World")));
        // The next type is PLAYER, whose settings set random pick, chance, cooldown, max triggers
        // and daily limit.
        steps("~0", "13", "39", "10", "11", "chat 25", "12", "chat 2h", "13", "chat 4", "14", "chat 2");
        e = (Map<?, ?>) yml("Events/meteor.yml", "");
        assertEquals(List.of("PLAYER", true, 25.0, "2h", 4, 2), List.of(e.get("Type"), e.get("Random Player Pick"), e.get("Chance Per Player"),
                e.get("Cooldown"), e.get("Max Triggers"), e.get("Daily Limit")));
        // The type is now TIMER. Answering none removes the region key from the file.
        inv = steps("~0", "13", "39", "13", "chat none", "14", "chat world_nether");
        assertTrue(inv.startsWith("TIMER Settings") && inv.contains("WorldGuard Region\" | Not set"), inv);
        assertNull(yml("Events/meteor.yml", "WorldGuard Region"));
        assertEquals("world_nether", yml("Events/meteor.yml", "World"));

        // Stars menu, add golden with chance 40 and amount 1-2, then edit it by click type as in
        // the random spawning pool.
        steps("~0", "21", "8", "11", "chat 40", "chat 1-2");
        inv = steps("10 left", "chat 60", "10 right", "chat 3", "10 shift_left", "chat 7");
        assertTrue(inv.startsWith("Stars for: meteor") && inv.contains("\"golden\" |  | Chance: 60.0% | Amount: 3 | Star Max Spawns: 7"), inv);
        assertEquals(Map.of("Chance", 60.0, "Amount", "3", "Max Spawns", 7), yml("Events/meteor.yml", "Stars.golden"));
        assertFalse(steps("10 shift_right").contains("golden"));
        assertEquals(Map.of(), yml("Events/meteor.yml", "Stars"));

        // The title and time-format slots prompt and are clicked unthrottled. The other three step
        // through values, giving the saved map below.
        steps("~0", "41", "10", "~11", "chat <end> left", "12", "13", "~14", "chat HH:mm");
        assertEquals(Map.of("Enabled", false, "Title", "<end> left", "Color", "PURPLE", "Style", "SEGMENTED_6", "Time Format", "HH:mm"),
                yml("Events/meteor.yml", "BossBar"));
        assertTrue(steps("~0").startsWith("Editing: meteor"));
        assertTrue(steps("~0").startsWith("Event Manager (2)"));
        assertTrue(steps("11").startsWith("Editing: meteor"));
        // Slot 53 deletes the open event, and its file is removed too.
        inv = steps("53");
        assertTrue(inv.startsWith("Event Manager (1)") && !inv.contains("meteor"), inv);
        assertFalse(server.data("Events/meteor.yml").exists());
        assertFalse(steps("~0").contains("Event Manager"));
    }

    @Test
    void promptsAnswerCancelAndInvalidInputAndReopenTheirMenu() throws Exception {
        run("as Steve fallingstar stars");
        String said = run("wait 0.3", "click Steve 8", "chat Steve cancel");
        assertTrue(said.contains("Creation cancelled.") && inv().startsWith("Star Manager (3)"), said);
        // An id that is not usable as a file name is refused, and no file is made (checked below).
        assertTrue(run("wait 0.3", "click Steve 8", "chat Steve ../evil").contains("That ID cannot be used as a file name."));
        // DEFAULT clashes with the existing default star despite the case difference.
        assertTrue(run("wait 0.3", "click Steve 8", "chat Steve DEFAULT").contains("A star with that ID already exists."));
        assertTrue(inv().startsWith("Star Manager (3)"));
        assertFalse(server.data("evil.yml").exists() || server.data("Stars/DEFAULT.yml").exists());

        // Slot 12 opens mystic, which is stored in Stars/default.yml.
        steps("12");
        assertTrue(run("wait 0.3", "click Steve 21", "chat Steve FOOBAR").contains("Invalid material name!"));
        assertTrue(run("wait 0.3", "click Steve 29", "chat Steve abc").contains("Invalid number!"));
        // A cancelled prompt leaves the name as it was and reopens the editor.
        assertTrue(steps("19", "chat cancel").contains("Current: Mystic Star"));
        String star = server.read("Stars/default.yml");
        assertTrue(star.contains("Material: NETHER_STAR") && star.contains("Sound Radius: 32.0") && !star.contains("FOOBAR"), star);

        run("as Steve fallingstar events");
        assertTrue(run("wait 0.3", "click Steve 8", "chat Steve default").contains("An event with that ID already exists."));
        assertTrue(steps("10", "23", "chat cancel").startsWith("Editing: default"));
        assertTrue(steps("39", "11", "chat cancel").startsWith("PLAYER Settings"));
        assertTrue(run("wait 0.3", "click Steve 11", "chat Steve lots").contains("Invalid number!"));
        assertTrue(inv().startsWith("PLAYER Settings"));
        assertTrue(steps("~0", "41", "~11", "chat cancel").startsWith("BossBar: default"));
        steps("~0", "21", "8");
        assertTrue(run("wait 0.3", "click Steve 10", "chat Steve much").contains("Invalid chance!"));
        assertTrue(steps("10", "chat 50", "chat cancel").startsWith("Add Star Type"));

        run("as Steve fallingstar randomspawn");
        assertTrue(run("wait 0.3", "click Steve 21", "chat Steve soon").contains("Invalid number!"));
        assertTrue(steps("14", "chat cancel").startsWith("Random Spawning Settings"));
        // The invalid and cancelled answers left both saved values unchanged.
        assertEquals(0.1, yml("config.yml", "Falling Star.Random Spawning.Chance"));
        assertEquals(5, yml("config.yml", "Falling Star.Random Spawning.Internal Cooldown Seconds"));
    }

    private String run(String... lines) {
        String printed = server.run(lines);
        out.append(printed);
        return printed;
    }

    private String inv() {
        return run("inv Steve");
    }

    /**
     * Clicks ("SLOT [type]", 0.3 s after the last one for the click throttle; "~SLOT" for the unthrottled navigation
     * buttons) and chat answers ("chat TEXT"); returns the open inventory.
     */
    private String steps(String... steps) {
        for (String step : steps) {
            // Each throttled click waits 0.3 s first, so long chains stay slow but never hit the
            // throttle.
            if (step.startsWith("chat ")) run("chat Steve " + step.substring(5));
            else if (step.startsWith("~")) run("click Steve " + step.substring(1));
            else run("wait 0.3", "click Steve " + step);
        }
        return inv();
    }

    /** The value at a dotted path of a saved YAML file (the first entry of a directory file; "" for the entry itself). */
    private Object yml(String file, String path) throws IOException {
        // Directory files hold a list of entries, so only the first is used; config.yml loads as a
        // map.
        Object node = new Yaml().load(server.read(file));
        if (node instanceof List<?> list) node = list.get(0);
        // An empty path returns the whole entry, and a missing last key gives null.
        for (String key : path.isEmpty() ? new String[0] : path.split("\\.")) node = ((Map<?, ?>) node).get(key);
        return node;
    }
}
