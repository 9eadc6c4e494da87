/*
 * Drives the plugin's falling-star events end to end on a TestServer rooted in a temporary
 * directory. Each test writes YAML event entries (and sometimes config.yml keys), starts the
 * server, and issues console lines such as event start or stop, join, wait and entities. It then
 * asserts on the printed replies, star counts, boss bars and the active-event placeholder. The
 * helpers build a CENTER event template, count stars in the entities listing, edit config.yml and
 * reload, and check where stars landed. start or startWith must run before any other helper, and
 * close shuts the server after each test.
 */
package net.zenvanor.fallingstars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EventTest {

    /**
     * JUnit gives each test a fresh directory, so event files, config and the database never carry
     * over between tests.
     */
    @TempDir
    File root;

    /**
     * Stays null when a test fails before startWith, which close checks for.
     */
    TestServer server;

    /** A PLAYER event that drops its stars in the chunk of every player it triggers for. */
    static final String PLAYER = "Type: PLAYER\nCenter Location: ''\nChance Per Player: 100.0\nSpawn Radius Chunks: 0\n";
    /** One trigger a minute, its stars spread over a second. */
    static final String ONCE = "Spawn Window: 1s\nInterval: {Min Delay: 1m}\n";

    /** A CENTER event at 100,100 dropping a golden star at once every second, changed by the extra lines. */
    static String event(String id, String extra) {
        // The (?m)^ regex matches at every line start, so each extra line gains two spaces and
        // becomes a key of the same list item. The tests rely on a repeated key such as Type or
        // Stars replacing the template's value. For example, "Radius: 5" becomes "  Radius: 5".
        // The trailing newline lets several entries be joined into one file.
        return "- Id: " + id + "\n  Type: CENTER\n  Center Location: world,100,64,100\n  Radius: 3\n"
                + "  Stars: {golden: {Chance: 100.0, Amount: '1'}}\n  Spawn Window: 0s\n  Interval: {Min Delay: 0s}\n"
                + "  BossBar: {Enabled: false}\n" + extra.replaceAll("(?m)^", "  ") + "\n";
    }

    /** Starts the server on these Events/test.yml entries (and config.yml keys), as an admin writes them. */
    void start(String... events) throws Exception {
        startWith(null, events);
    }

    /**
     * A null config writes no config.yml. Both files are written before the server is built so the
     * plugin reads them when it loads.
     */
    void startWith(String config, String... events) throws Exception {
        File dir = new File(root, "plugins/VortexFallingStars/Events");
        dir.mkdirs();
        Files.writeString(new File(dir, "test.yml").toPath(), String.join("", events));
        if (config != null) Files.writeString(new File(dir.getParentFile(), "config.yml").toPath(), config);
        // Constructing the server starts it, so this must come after the files are on disk.
        server = new TestServer(root);
    }

    @AfterEach
    void close() {
        if (server != null) server.close();
    }

    String run(String... lines) {
        return server.run(lines);
    }

    /** How many stars of that name ("Golden", "Mystic", "Falling") the world holds. */
    int stars(String name) {
        // With limit -1 the split keeps trailing empty pieces, so the piece count minus one is the
        // number of matches, even when a match ends the output. For example, two "Golden Star"
        // names give three pieces, so the count is 2.
        return run("entities").split("name=\"" + name + " Star\"", -1).length - 1;
    }

    /** Replaces text in config.yml and runs the reload command. */
    void config(String from, String to) throws Exception {
        // The replace is literal and changes every match. If from is absent, the file is rewritten
        // unchanged and the reload still runs.
        server.write("plugins/VortexFallingStars/config.yml", server.read("config.yml").replace(from, to));
        run("fallingstar reload");
    }

    String active(String id) {
        // Resolves the placeholder for Steve and trims the reply's trailing newline, leaving
        // "true" or "false".
        return run("papi Steve %fallingstars_event_active_" + id + "%").trim();
    }

    /** Every entity of the world stands within r blocks of x,z (and there is at least one). */
    void allNear(double x, double z, double r) {
        String entities = run("entities");
        // Without this check, an empty world would pass the loop with nothing tested.
        assertFalse(entities.startsWith("(no entities)"));
        for (String line : entities.split("\n")) {
            // Fields 3 and 5 of an entity line are read as x and z, so the check is a square of
            // half-width r, not a circle.
            String[] p = line.split(" ");
            assertTrue(Math.abs(Double.parseDouble(p[3]) - x) <= r && Math.abs(Double.parseDouble(p[5]) - z) <= r, line);
        }
    }

    static String at(int seconds) {
        // The pattern matches the format the start command asks for in its invalid-date reply, and
        // the time is counted from now in whole seconds.
        return LocalDateTime.now().plusSeconds(seconds).format(DateTimeFormatter.ofPattern("yyyy-MM-dd:HH:mm:ss"));
    }

    @Test
    void listNamesEveryEvent() throws Exception {
        start(event("one", ""), event("two", ""));
        assertEquals("[console] Events: one, two\n", run("fallingstar event list"));
    }

    @Test
    void startRunsTheEventForItsDurationAndUnknownIdIsNotFound() throws Exception {
        start(event("ctr", ONCE));
        assertEquals("[console] No event with the id nope.\n", run("fallingstar event start nope 1m"));
        // ONCE gives the event a 1 s spawn window and a minute between triggers, so this test
        // measures the duration alone.
        assertTrue(run("fallingstar event start ctr 1s").contains("[console] Started the center event ctr."));
        assertEquals("true", active("ctr"));
        // A 0.1 s margin past the 1 s duration lets a tick observe the end.
        run("wait 1.1");
        assertEquals("false", active("ctr"));
    }

    @Test
    void scheduledEventIsActiveFromItsStartUntilItsEnd() throws Exception {
        start(event("ctr", "BossBar: {Enabled: true, Title: 'Shower <end>'}"));
        run("join Steve");
        // The three lines run in order, and their replies are concatenated: an unparseable date,
        // an end before the start, and an unknown id.
        assertEquals("[console] Invalid date format. Use yyyy-MM-dd:HH:mm:ss\n[console] End date must be after start date.\n"
                + "[console] No event with the id nope.\n", run("fallingstar event start ctr tomorrow " + at(9),
                "fallingstar event start ctr " + at(9) + " " + at(5), "fallingstar event start nope " + at(2) + " " + at(9)));
        // Sleeps to the next whole second so that at(2) and at(4), which drop milliseconds, lie
        // exactly 2 and 4 s ahead. For example, at .700 it sleeps 300 ms.
        Thread.sleep(1000 - System.currentTimeMillis() % 1000); // at the start of a second: from is 2s, to 4s away
        String from = at(2);
        String to = at(4);
        assertTrue(run("fallingstar event start ctr " + from + " " + to).contains("Scheduled the event ctr from " + from + " to " + to));
        // At about 1.05 s the start is still about a second away, so no bar and no star may appear
        // yet.
        run("wait 1.05");
        assertEquals("false", active("ctr"));
        assertEquals("(no boss bars)\n", run("bossbar"), "no bar before the start");
        assertEquals(0, stars("Golden"));
        // About 3.05 s have passed, which is inside the 2 to 4 s window.
        run("wait 2");
        assertEquals("true", active("ctr"));
        // Under ten seconds remain, so the rendered <end> time begins with 00:0.
        assertTrue(run("bossbar").contains("\"Shower 00:0"));
        // About 4.15 s is past the end. Stars dropped while the event was active stay, because the
        // template does not remove them on end.
        run("wait 1.1");
        assertEquals("false", active("ctr"));
        assertTrue(stars("Golden") > 0);
    }

    @Test
    void stopEndsTheEventAndRemoveOnEndTakesItsStars() throws Exception {
        // keep drops golden stars and leaves them. gone drops mystic stars and removes them on
        // end. late drops three default stars spread over a 2 s window, once a minute.
        start(event("keep", ""), event("gone", "Remove On End: true\nStars: {mystic: {Chance: 100.0}}"),
                event("late", "Remove On End: true\nStars: {default: {Chance: 100.0}}\nSpawn Amount Per Trigger: '3'\nSpawn Window: 2s\nInterval: {Min Delay: 1m}"));
        run("fallingstar event start keep 1m", "fallingstar event start gone 1m", "wait 1.1");
        assertTrue(stars("Mystic") > 0);
        assertEquals("[console] Stopped the event gone.\n", run("fallingstar event stop gone"));
        // The 0.1 s wait gives a tick for the removal of gone's stars to take effect.
        run("fallingstar event stop keep", "wait 0.1");
        assertEquals(0, stars("Mystic"));
        assertTrue(stars("Golden") > 0, "the other event did not remove its stars");
        assertEquals("false", active("gone"));

        // Stopping right after the start and waiting past the 2 s window shows that stars still
        // pending in the window are dropped.
        run("fallingstar event start late 1m", "fallingstar event stop late", "wait 2.1");
        assertEquals(0, stars("Falling"), "no star of its spawn window falls after the stop");
        run("fallingstar event start gone 1s", "wait 0.1");
        assertTrue(stars("Mystic") > 0);
        // Thread.sleep runs no tick, so the placeholder must judge the end time by itself. The
        // star removal only happens at the next wait.
        Thread.sleep(1000); // past its end with no tick run: the placeholder sees the end first
        assertEquals("false", active("gone"));
        run("wait 0.1");
        assertEquals(0, stars("Mystic"));
    }

    @Test
    void clearStopsEveryEvent() throws Exception {
        start(event("one", ""), event("two", ""));
        // one starts with no duration, and two runs for an hour; clear must stop both.
        run("fallingstar event start one", "fallingstar event start two 1h");
        assertEquals("[console] Stopped all events.\n", run("fallingstar event clear"));
        assertEquals("false", active("one"));
        assertEquals("false", active("two"));
        // The restart shows that the cleared state was saved and is not restored as active.
        server.restart();
        assertEquals("false", active("one"));
    }

    @Test
    void setcenterSavesThePlayersPositionAndMakesTheEventCenter() throws Exception {
        // A PLAYER event with an empty center; setcenter must turn it into a CENTER event.
        start(event("pl", "Type: PLAYER\nCenter Location: ''"));
        run("join Steve", "op Steve", "tp Steve 300 65 -300");
        // Steve is an op, so the command runs for him, and replies carry his name.
        assertEquals("[Steve] No event with the id nope.\n", run("as Steve fallingstar event setcenter nope"));
        assertEquals("[Steve] Set the center of pl to world,300,65,-300.\n", run("as Steve fallingstar event setcenter pl"));
        String file = server.read("Events/test.yml");
        assertTrue(file.contains("Type: CENTER") && file.contains("Center Location: world,300,65,-300"), file);
        // Steve is moved away first, so stars near 300,-300 can only come from the saved center.
        run("tp Steve 0 65 0", "fallingstar event start pl 1m", "wait 1.1");
        // A tolerance of 4 covers the template's Radius 3.
        allNear(300, -300, 4);
    }

    @Test
    void resetCooldownsLetsThePlayerTriggerAgain() throws Exception {
        // The template's 0 s Min Delay retries every second, while the 1 h Cooldown blocks Steve
        // after his first star.
        start(event("pp", PLAYER + "Cooldown: 1h"));
        run("join Steve", "fallingstar event start pp 1m", "wait 1.1");
        // One star despite about two tries, because the cooldown held.
        assertEquals(1, stars("Golden"));
        assertEquals("[console] Reset the cooldowns of Steve for the event pp.\n", run("fallingstar event reset-cooldowns Steve pp"));
        run("wait 1.1");
        assertEquals(2, stars("Golden"));
        assertEquals("[console] Reset all event cooldowns of Steve.\n", run("fallingstar event reset-cooldowns Steve"));
        run("wait 1.1");
        assertEquals(3, stars("Golden"));
    }

    @Test
    void centerEventLandsWithinRadiusAndTriggersAgainEveryMinDelay() throws Exception {
        // Triggers at the start and again 2 s later, each giving 2 stars, make 4 by 3.1 s.
        start(event("ctr", "Spawn Amount Per Trigger: '2'\nSpawn Window: 1s\nInterval: {Min Delay: 2s}"));
        run("fallingstar event start ctr 1m", "wait 3.1");
        assertEquals(4, stars("Golden"));
        allNear(100, 100, 4);
    }

    @Test
    void regionEventLandsInsideItsWorldGuardRegion() throws Exception {
        // The region spans x 200 to 203 and z -210 to -207. The file exists before the server
        // starts, so the region is known at load.
        new File(root, "plugins/WorldGuard").mkdirs();
        Files.writeString(new File(root, "plugins/WorldGuard/regions.yml").toPath(),
                "regions:\n  arena:\n    world: world\n    min: [200, 64, -210]\n    max: [203, 70, -207]\n");
        start(event("rgn", "Type: REGION\nCenter Location: ''\nWorldGuard Region: arena\nWorld: world\nStars: {mystic: {Chance: 100.0}}\nSpawn Amount Per Trigger: '5'\n" + ONCE));
        run("fallingstar event start rgn 1m", "wait 1.05");
        assertEquals(5, stars("Mystic"));
        // The centre 202,-208.5 with tolerance 2 covers x 200 to 204 and z -210.5 to -206.5, which
        // holds the whole region.
        allNear(202, -208.5, 2);
    }

    @Test
    void playerEventFallsNearActivePlayersAndSkipsVanishedAndAfkOnes() throws Exception {
        // AFK time is 1 s. Bob is vanished. The 1.1 s wait makes everyone idle, and then Alex's
        // second teleport makes him the only recently moved player.
        startWith("Settings:\n  AFK:\n    Time: 1s\n",
                event("pp", PLAYER + ONCE),
                event("pick", PLAYER + ONCE + "Random Player Pick: true\nRandom Player Count: '2'\n"
                        + "Stars: {mystic: {Chance: 100.0, Amount: '1'}}"),
                event("lost", PLAYER + ONCE + "Center Location: nowhere,0,64,0\nStars: {default: {Chance: 100.0, Amount: '1'}}"));
        run("join Steve", "join Alex", "join Bob", "join Carl", "vanish Bob", "tp Alex 1000 65 1000", "wait 1.1", "tp Alex 1001 65 1000");
        run("fallingstar event start pp 1m", "fallingstar event start pick 1m", "fallingstar event start lost 1m", "wait 0.1");
        // lost's Center Location names a world that is not loaded, yet its one star still falls,
        // and allNear shows it lands near Alex.
        assertEquals(1, stars("Falling"), "a center in no loaded world leaves the players' places");
        assertEquals(1, stars("Golden"), "only Alex moved in the last second");
        // Even with a pick count of 2, a single mystic star falls, because Alex alone qualifies.
        assertEquals(1, stars("Mystic"), "two picked, Alex the only active one");
        // Spawn Radius Chunks 0 keeps stars in Alex's chunk, x and z 992 to 1007, which all lie
        // within 8 of 1000.
        allNear(1000, 1000, 8);
    }

    @Test
    void timerEventSpawnsItsBatchOnceAtTheStart() throws Exception {
        // A TIMER event drops its batch of three once at its start.
        start(event("tmr", "Type: TIMER\nSpawn Method: PICK_ONE\nSpawn Amount Per Trigger: '3'"));
        assertTrue(run("fallingstar event start tmr 1m").contains("Started the timer event tmr for 1m."));
        run("wait 1.1");
        assertEquals(3, stars("Golden"));
        // A second later there are still three, despite the template's 0 s Min Delay.
        run("wait 1");
        assertEquals(3, stars("Golden"));
    }

    @Test
    void evenlySpreadsTotalMaxSpawnsOverTheWindowAndTheCapHolds() throws Exception {
        // EVENLY spreads the Total Max Spawns of 3 over the 3 s window, about one a second. At 1.1
        // s, timing allows either 1 or 2 stars.
        start(event("drip", "Spawn Mode: EVENLY\nSpawn Window: 3s\nTotal Max Spawns: 3"));
        run("fallingstar event start drip 1m", "wait 1.1");
        int early = stars("Golden");
        assertTrue(early >= 1 && early <= 2, "" + early);
        run("wait 1.1");
        // By about 2.2 s all three have fallen, and the last wait shows the cap holds.
        assertEquals(3, stars("Golden"));
        run("wait 1");
        assertEquals(3, stars("Golden"));
    }

    @Test
    void starMaxSpawnsEndTheEventWhenAllAreReached() throws Exception {
        // cap allows golden once and mystic twice. any has an unlimited default star (-1), but a
        // total of 2 and 3 stars per trigger.
        start(event("cap", "Stars: {golden: {Chance: 100.0, Max Spawns: 1}, mystic: {Chance: 100.0, Max Spawns: 2}}"),
                event("any", "Stars: {default: {Chance: 100.0, Max Spawns: -1}}\nTotal Max Spawns: 2\nSpawn Amount Per Trigger: '3'"));
        run("fallingstar event start cap 1m", "fallingstar event start any 1m", "wait 0.1");
        assertEquals("true", active("any"), "Max Spawns -1 is unlimited, not spent");
        // After about 2.2 s of triggers every second, both of cap's star limits are spent.
        run("wait 2.1");
        assertEquals("false", active("cap"));
        assertEquals(1, stars("Golden"), "a star's Max Spawns holds over every trigger");
        assertEquals(2, stars("Mystic"));
        assertEquals(2, stars("Falling"), "Total Max Spawns caps the other one, even within one trigger");
        assertEquals("true", active("any"), "a total cap alone does not end the event");
    }

    @Test
    void activeEventsAndTheirSpawnedCountsSurviveARestart() throws Exception {
        start(event("tot", "Total Max Spawns: 3"));
        // Triggers at 0 and 1 s leave two of the three allowed stars by 1.3 s.
        run("fallingstar event start tot 1m", "wait 1.3");
        assertEquals(2, stars("Golden"));
        // The restart keeps the spawned count, so only one more star falls before the cap of 3.
        server.restart();
        assertEquals("true", active("tot"));
        run("wait 2.1");
        assertEquals(3, stars("Golden"));
        // Scheduled 2 s ahead and then restarted. Over 5.3 s its triggers add three more, because
        // the count restarts from zero with the new run.
        run("fallingstar event start tot " + at(2) + " " + at(60));
        server.restart();
        run("wait 5.3");
        assertEquals(6, stars("Golden"), "started again, it counts from zero after a restart too");
    }

    @Test
    void eventsMasterToggleStopsAndResumesProcessing() throws Exception {
        start(event("ctr", ""));
        run("fallingstar event start ctr 1m", "wait 0.1");
        // The match includes the text before Enabled so that only that section's key flips, and
        // config() then reloads.
        config("event system.\n    Enabled: true", "event system.\n    Enabled: false");
        run("wait 1.1");
        // Only the first trigger's star, since processing stopped before the next second.
        assertEquals(1, stars("Golden"));
        config("event system.\n    Enabled: false", "event system.\n    Enabled: true");
        run("wait 1.1");
        assertTrue(stars("Golden") > 1);
    }

    @Test
    void bossBarShowsTimeLeftToOnlineAndJoiningPlayersUntilNoEventIsActive() throws Exception {
        // ctr shows a red bar with an HH:mm:ss end time; nobar has no bar at all.
        start(event("ctr", "BossBar: {Enabled: true, Title: '&6Shower <end>', Color: RED, Time Format: 'HH:mm:ss'}"), event("nobar", ""));
        run("join Steve", "fallingstar event start nobar 1h", "fallingstar event start ctr 1h", "wait 1.1", "join Alex");
        String bar = run("bossbar");
        // An hour minus about 1.1 s renders as 00:59:58 or 00:59:59. The & colour code does not
        // appear in the title, and Alex, who joined later, also sees the bar.
        assertTrue(bar.matches("bossbar \"Shower 00:59:5[89]\" RED SOLID players=\\[Steve, Alex]\n"), bar);
        run("fallingstar event stop ctr", "wait 1.1");
        // nobar is still active, but it has no bar, so none is shown.
        assertEquals("(no boss bars)\n", run("bossbar"), "the event left has no bar");
    }

    @Test
    void bossBarsRotateIncludeRandomSpawningAndObeyTheMasterToggle() throws Exception {
        // A rolling interval of 1 s rotates bars, and random spawning adds a bar of its own.
        startWith("Settings:\n  BossBar:\n    Rolling:\n      Interval Seconds: 1\n"
                        + "Falling Star:\n  Random Spawning:\n    BossBar: {Enabled: true, Title: 'Random', Color: BLUE}\n",
                event("ctr", "BossBar: {Enabled: true, Title: 'Center'}"));
        run("join Steve", "fallingstar event start ctr 1h", "wait 1.05");
        String first = run("bossbar");
        run("wait 1");
        String second = run("bossbar");
        // Exactly one of the two snapshots a second apart shows Center, which proves the bars
        // rotate.
        assertTrue(first.contains("\"Center\"") != second.contains("\"Center\""), first + second);
        assertTrue((first + second).contains("bossbar \"Random\" BLUE"), first + second);
        config("bossbar system.\n    Enabled: true", "bossbar system.\n    Enabled: false");
        run("wait 1.1");
        assertEquals("(no boss bars)\n", run("bossbar"));
    }

    @Test
    void validatorMessagesShowInTheEditorHeader() throws Exception {
        // bad is written without the template, so it lacks stars and a center, has Radius 0, and
        // uses EVENLY with no total cap. rg has no region, and its 5 s interval is shorter than
        // its 10 s window.
        start("- Id: bad\n  Type: CENTER\n  Radius: 0\n  Spawn Mode: EVENLY\n  Spawn Window: 2s\n",
                event("ok", "Spawn Window: 10s\nInterval: {Min Delay: 1m}"),
                "- Id: rg\n  Type: REGION\n  Stars: {golden: {Chance: 50.0}}\n  Spawn Window: 10s\n  Interval: {Min Delay: 5s}\n");
        // Slot 10 opens the first event in file order. The sixth line of the inventory dump is its
        // slot-4 header book.
        run("join Steve", "op Steve", "as Steve fallingstar events", "click Steve 10");
        String header = run("inv Steve").split("\n")[5];
        assertEquals("slot 4: BOOK \"Event: bad\" |  | ✖ Configuration has issues: | • No stars are configured for this event."
                + " | • Center Location is not set. | • Radius is 0; stars will spawn on the exact point."
                + " | • EVENLY mode requires a positive 'Total Max Spawns' cap."
                + " | • Spawn Window is very short (< 5s); stars will appear almost simultaneously.", header);
        // Slot 0 goes back to the list; each 0.3 s wait clears the click throttle before the next
        // click.
        run("wait 0.3", "click Steve 0", "wait 0.3", "click Steve 11");
        // A valid event's header is a WRITABLE_BOOK, while one with issues is a BOOK.
        assertTrue(run("inv Steve").contains("slot 4: WRITABLE_BOOK \"Event: ok\" |  | ✔ Configuration is valid."));
        run("wait 0.3", "click Steve 0", "wait 0.3", "click Steve 12");
        String region = run("inv Steve");
        assertTrue(region.contains("• WorldGuard Region is not set. | • Warning: Interval is shorter than Spawn Window; may cause overlap."), region);
    }

    @Test
    void starsArePickedByTheirChances() throws Exception {
        // pick uses PICK_ONE and a 0 chance for golden, so all four of its stars are mystic. roll
        // sets no method and gives golden and default three each and mystic none.
        start(event("pick", ONCE + "Spawn Method: PICK_ONE\nSpawn Amount Per Trigger: '4'\n"
                        + "Stars: {golden: {Chance: 0.0}, mystic: {Chance: 100.0}}"),
                event("roll", ONCE + "Spawn Amount Per Trigger: '3'\n"
                        + "Stars: {golden: {Chance: 100.0}, mystic: {Chance: 0.0}, default: {Chance: 100.0}}"));
        run("fallingstar event start pick 1m", "fallingstar event start roll 1m", "wait 1.1");
        assertEquals(4, stars("Mystic"));
        assertEquals(3, stars("Golden"));
        assertEquals(3, stars("Falling"));
    }

    @Test
    void maxTriggersAndDailyLimitPerPlayerAreKeptInTheDatabase() throws Exception {
        // Both events retry every second for Steve: mt allows one trigger ever and dl two a day.
        start(event("mt", PLAYER + "Max Triggers: 1"),
                event("dl", PLAYER + "Daily Limit: 2\nStars: {mystic: {Chance: 100.0, Amount: '1'}}"));
        // 2.1 s gives each event about three chances, but the limits allow 1 and 2 stars.
        run("join Steve", "fallingstar event start mt 1m", "fallingstar event start dl 1m", "wait 2.1");
        assertEquals(1, stars("Golden"));
        assertEquals(2, stars("Mystic"));
        // After the restart, Steve rejoins and the counts stay put, so the limits were read back
        // from the database.
        server.restart();
        run("join Steve", "wait 1.1");
        assertEquals(1, stars("Golden"));
        assertEquals(2, stars("Mystic"));
        // Resetting dl's cooldowns also frees its daily limit, allowing a third mystic star.
        run("fallingstar event reset-cooldowns Steve dl", "wait 1.1");
        assertEquals(3, stars("Mystic"));
    }
}
