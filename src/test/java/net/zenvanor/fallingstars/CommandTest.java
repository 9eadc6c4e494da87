/*
 * Integration tests that start a TestServer in the temporary folder and feed it console lines,
 * player commands ('as <name> ...') and tab requests. They compare the text it returns, in which
 * each line is prefixed by the bracketed name of the sender who received it. Together they pin
 * down the dispatcher's argument rules, permission and sender checks, persistence across restart
 * and reload, and the database export and import. Each test opens its own server in
 * try-with-resources, so the server is closed even when an assertion fails.
 */
package net.zenvanor.fallingstars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The /fallingstar and /vortexfallingstars commands, run from the console and by players. */
class CommandTest {

    /**
     * Header, footer and empty-result lines of the top listing as the console receives them; tests
     * place the ranked lines between TOP and FOOTER.
     */
    private static final String TOP = "[console] Top star collectors\n";
    private static final String FOOTER = "[console] ------------------------------\n";
    private static final String NO_DATA = "[console] No falling stars have been collected yet.\n";

    /**
     * JUnit gives each test its own empty directory, so config edits and database rows never carry
     * over between tests.
     */
    @TempDir
    File root;

    /**
     * Counts occurrences of 'falling_star=' in the entity dump. The limit -1 keeps trailing empty
     * pieces, so 'x falling_star=1 falling_star=2' splits into three pieces and gives 2.
     */
    private static int stars(TestServer server) {
        return server.run("entities").split("falling_star=", -1).length - 1;
    }

    @Test
    void usageForPlayersThePlayersOnlyMessageForTheConsoleAndTheEventUsage() {
        try (TestServer server = new TestServer(root)) {
            server.run("join Alex");
            // A player calling the bare label gets the help text, while the console gets the
            // players-only reply, which shows that the base command takes a player sender.
            assertTrue(server.run("as Alex fallingstar").contains("[Alex] /fallingstar top [type] - show the top collectors\n"));
            assertEquals("[console] This command can only be run by players.\n", server.run("fallingstar"));
            // The event subcommand with no further words prints its own help, and the console may
            // run it.
            String event = server.run("fallingstar event");
            assertTrue(event.startsWith("[console] Falling Star Events commands:\n"), event);
            assertTrue(event.contains("[console] /fallingstar event start <event> <from> <to> - schedule an event (yyyy-MM-dd:HH:mm:ss)\n"), event);
        }
    }

    @Test
    void reloadRestartsTheEventTaskWithTheEditedConfigAndKeepsEventYmlEdits() throws Exception {
        try (TestServer server = new TestServer(root)) {
            // Switches the event system off and makes the default event certain, with a one-second
            // delay, so any running task would fire within the 1.5 second waits below.
            server.write("plugins/VortexFallingStars/config.yml", server.read("config.yml")
                    .replace("event system.\n    Enabled: true", "event system.\n    Enabled: false"));
            server.write("plugins/VortexFallingStars/Events/default.yml", server.read("Events/default.yml")
                    .replace("Chance Per Player: 50.0", "Chance Per Player: 100.0").replace("Min Delay: 1m", "Min Delay: 1s"));
            // Restarting makes the edited files load at startup rather than through reload.
            server.restart();
            server.run("join Steve", "fallingstar event start default");
            // Starting the event spawns one star at once; with the system off, no task adds more.
            assertEquals(1, stars(server), "the start spawns once");
            server.run("wait 1.5");
            assertEquals(1, stars(server), "events off: no task");

            // The system is switched back on and event.yml is edited before reload, to show that
            // reload restarts the task and leaves event.yml as written.
            server.write("plugins/VortexFallingStars/config.yml", server.read("config.yml")
                    .replace("event system.\n    Enabled: false", "event system.\n    Enabled: true"));
            server.write("plugins/VortexFallingStars/event.yml", server.read("event.yml").replace("Player Events Enabled: true", "Player Events Enabled: false"));
            // Reload answers with exactly one line.
            assertEquals("[console] Falling Stars reloaded.\n", server.run("fallingstar reload"));
            server.run("wait 1.5");
            assertTrue(stars(server) > 1, "the restarted task triggers the event again");
            assertTrue(server.read("event.yml").contains("Player Events Enabled: false"));
        }
    }

    @Test
    void listAnswersAPlayerWithTheStarIds() {
        try (TestServer server = new TestServer(root)) {
            server.run("join Steve", "op Steve");
            // An op player sees the three shipped star types in this order.
            assertEquals("[Steve] Star types: default, golden, mystic\n", server.run("as Steve fallingstar list"));
        }
    }

    @Test
    void statsOwnOthersAndNoConsole() {
        try (TestServer server = new TestServer(root)) {
            // Stats sum over types, so 2 default plus 3 golden gives 5, both in the player's own
            // view and when the console names him.
            server.run("join Steve", "fallingstar setstars Steve default 2", "fallingstar setstars Steve golden 3");
            assertEquals("[Steve] You have collected 5 falling stars.\n", server.run("as Steve fallingstar stats"));
            assertEquals("[console] Steve has collected 5 falling stars.\n", server.run("fallingstar stats Steve"));
            // Without a name the console gets its own hint rather than the usage, since the player
            // argument is last and may be left out.
            assertEquals("[console] The console must name a player: /fallingstar stats <player>\n", server.run("fallingstar stats"));
        }
    }

    @Test
    void topRanksSummedOrByTypeBetweenHeaderAndFooterAndSaysNoData() {
        try (TestServer server = new TestServer(root)) {
            server.run("join Steve", "join Alex");
            // Top before any data gives the empty message, not a header with no rows.
            assertEquals(NO_DATA, server.run("fallingstar top"));
            server.run("fallingstar setstars Steve default 2", "fallingstar setstars Steve golden 3", "fallingstar setstars Alex golden 4");
            // In the summed ranking Steve has 2+3=5 above Alex's 4; by golden alone the order
            // flips to Alex 4 above Steve 3.
            assertEquals(TOP + "[console] #1 Steve - 5\n[console] #2 Alex - 4\n" + FOOTER, server.run("fallingstar top"));
            assertEquals("[console] Top golden collectors\n[console] #1 Alex - 4\n[console] #2 Steve - 3\n" + FOOTER,
                    server.run("fallingstar top golden"));
            // A known type that nobody collected also gives the empty message.
            assertEquals(NO_DATA, server.run("fallingstar top mystic"));
        }
    }

    @Test
    void setstarsAndResetstarsShowAtOnceAndAfterARestart() {
        try (TestServer server = new TestServer(root)) {
            server.run("join Steve", "join Alex");
            assertEquals("[console] Set Steve's golden stars to 7.\n", server.run("fallingstar setstars Steve golden 7"));
            server.run("fallingstar setstars Steve default 1", "fallingstar setstars Alex default 4");
            // 7 golden plus 1 default gives 8 for Steve.
            assertEquals("[console] Steve has collected 8 falling stars.\n", server.run("fallingstar stats Steve"));
            assertEquals("[console] Reset Steve's golden stars.\n", server.run("fallingstar resetstars Steve golden"));
            // After only his golden stars are reset, Steve keeps his 1 default star and drops
            // below Alex.
            assertEquals(TOP + "[console] #1 Alex - 4\n[console] #2 Steve - 1\n" + FOOTER, server.run("fallingstar top"));
            assertEquals("[console] Reset all collected stars of Alex.\n", server.run("fallingstar resetstars Alex"));

            // After a restart only Steve's single default star remains, so both resets were
            // stored.
            server.restart();
            server.run("join Steve");
            assertEquals(TOP + "[console] #1 Steve - 1\n" + FOOTER, server.run("fallingstar top"));
            assertEquals("[console] Steve has collected 1 falling stars.\n", server.run("fallingstar stats Steve"));
        }
    }

    @Test
    void clearRemovesLandedAndFallingStars() {
        try (TestServer server = new TestServer(root)) {
            server.run("join Steve", "op Steve", "as Steve fallingstar summon default");
            // The first star gets 80 ticks to come down; the other two are summoned later, partly
            // at another spot, so the clear below has stars in different states to remove.
            server.tick(80);
            server.run("as Steve fallingstar summon golden", "tp Steve 40 65 40", "as Steve fallingstar summon mystic");
            server.tick(5);
            assertEquals(3, stars(server));
            assertEquals("[console] Removed all falling stars.\n", server.run("fallingstar clear"));
            assertEquals("(no entities)\n", server.run("entities"));
            // No star reappears after a restart.
            server.restart();
            assertEquals("(no entities)\n", server.run("entities"));
        }
    }

    @Test
    void resetdatabaseAsksAPlayerToConfirmAndTheConsoleResetsAtOnce() {
        try (TestServer server = new TestServer(root)) {
            server.run("join Steve", "op Steve", "fallingstar setstars Steve default 3");
            String confirm = "[Steve] This deletes every player's collected stars. Run /fallingstar resetdatabase confirm within 15 seconds to confirm.\n";
            // Confirming with no pending request only repeats the prompt, and the prompt itself
            // deletes nothing, as the top list still shows Steve with 3.
            assertEquals(confirm, server.run("as Steve fallingstar resetdatabase confirm"), "no request yet");
            assertEquals(confirm, server.run("as Steve fallingstar resetdatabase"));
            assertTrue(server.run("fallingstar top").contains("#1 Steve - 3"));
            // Confirming right after the request, well within the 15 seconds, deletes every row.
            assertEquals("[Steve] All collected stars have been deleted.\n", server.run("as Steve fallingstar resetdatabase confirm"));
            assertEquals(NO_DATA, server.run("fallingstar top"));

            server.run("fallingstar setstars Steve default 3");
            // The console skips the confirmation step.
            assertEquals("[console] All collected stars have been deleted.\n", server.run("fallingstar resetdatabase"));
            assertEquals(NO_DATA, server.run("fallingstar top"));
        }
    }

    @Test
    void tabCompletesStarIdsPlayersEventIdsAndDurations() {
        try (TestServer server = new TestServer(root)) {
            server.run("join Steve", "join Alex", "op Steve");
            // A trailing space leaves the last word empty, so every completion for that slot is
            // listed.
            assertEquals("[default, golden, mystic]\n", server.run("tab Steve fallingstar summon "));
            // The partial 'G' matches 'golden' regardless of case.
            assertEquals("[golden]\n", server.run("tab Steve fallingstar top G"));
            // The player slot lists online players in the order they joined.
            assertEquals("[Steve, Alex]\n", server.run("tab Steve fallingstar setstars "));
            assertEquals("[default]\n", server.run("tab Steve fallingstar event stop "));
            // After the event id, the next slot offers durations and a date pattern.
            assertEquals("[1d, 1h, 1m, 1s, yyyy-MM-dd]\n", server.run("tab Steve fallingstar event start default "));
            // Alex is not op, so routes guarded by a permission are filtered out and only stats
            // and top remain.
            assertEquals("[stats, top]\n", server.run("tab Alex fallingstar "), "only what Alex may run");
        }
    }

    @Test
    void coreCommandShowsItsInfoAndExportsAndImportsTheDatabase() throws Exception {
        try (TestServer server = new TestServer(root)) {
            String info = server.run("vortexfallingstars");
            assertTrue(info.startsWith("[console] VortexFallingStars v1.0.0\n"), info);
            assertTrue(info.contains("/vortexfallingstars database export") && info.contains("/vortexfallingstars database import"), info);

            server.run("join Steve", "fallingstar setstars Steve golden 6");
            // Export writes database-export.db into the plugin data folder and names the path in
            // its reply.
            String export = server.run("vortexfallingstars database export");
            assertTrue(export.startsWith("[console] Database exported to ") && export.contains("database-export.db"), export);
            assertTrue(server.data("database-export.db").isFile());

            // After the reset, import restores Steve's 6 golden stars from the exported file.
            server.run("fallingstar resetdatabase");
            assertEquals(NO_DATA, server.run("fallingstar top"));
            assertTrue(server.run("vortexfallingstars database import").startsWith("[console] Database imported from "));
            assertEquals(TOP + "[console] #1 Steve - 6\n" + FOOTER, server.run("fallingstar top"));

            // Steve is moved to 9, then the exported file gets an extra column in
            // player_event_data so that its layout no longer matches.
            server.run("fallingstar setstars Steve golden 9");
            try (Connection exported = DriverManager.getConnection("jdbc:sqlite:" + server.data("database-export.db"))) {
                exported.createStatement().execute("ALTER TABLE player_event_data ADD COLUMN extra INTEGER");
            }
            assertTrue(server.run("vortexfallingstars database import").contains("[console] Database import failed: "));
            // Steve stays at 9, so import replaces the tables all or nothing.
            assertEquals(TOP + "[console] #1 Steve - 9\n" + FOOTER, server.run("fallingstar top"), "a failed import changes no table");
        }
    }

    @Test
    void errorsAnswerWithAMessageAndNoStackTrace() {
        try (TestServer server = new TestServer(root)) {
            server.run("join Alex");
            // Eight commands, each failing in its own way and each answering with one red line:
            // two permission denials, two unknown star types, two unknown players and two
            // console-only commands.
            String out = server.run("as Alex fallingstar reload", "as Alex vortexfallingstars database export",
                    "fallingstar setstars Alex nosuch 1", "fallingstar top nosuch", "fallingstar stats Bob",
                    "fallingstar resetstars Bob", "fallingstar summon default", "fallingstar stars");
            assertEquals("[Alex] You don't have permission to do that.\n".repeat(2)
                    + "[console] Invalid type: nosuch\n".repeat(2)
                    + "[console] Player not found: Bob\n".repeat(2)
                    + "[console] This command can only be run by players.\n".repeat(2), out);
            // The denied export never created a file.
            assertFalse(server.data("database-export.db").exists());
        }
    }

    @Test
    void argumentRules() {
        try (TestServer server = new TestServer(root)) {
            server.run("join Steve", "op Steve");
            // the last argument may be left out; an earlier one, or an int, may not
            assertEquals("[Steve] Summoned a mystic falling star at Steve.\n", server.run("as Steve fallingstar summon mystic"));
            // The type argument is not the last token, so leaving it out gives the usage built
            // from the route's tokens.
            assertEquals("[Steve] Usage: /fallingstar summon {type} {player}\n", server.run("as Steve fallingstar summon"));
            // The amount argument is last but an int, which cannot be null, so the usage is sent.
            assertEquals("[console] Usage: /fallingstar setstars {player} {type} {amount}\n", server.run("fallingstar setstars Steve golden"));
            // A non-numeric int argument is reported together with the text that failed to parse.
            assertEquals("[console] Invalid number: x\n", server.run("fallingstar setstars Steve golden x"));
            // {event_type=null}: left out or the text "null" both mean all events
            String all = "[console] Reset all event cooldowns of Steve.\n";
            assertEquals(all, server.run("fallingstar event reset-cooldowns Steve"));
            // The typed word null counts as no value because the default is null.
            assertEquals(all, server.run("fallingstar event reset-cooldowns Steve null"));
            assertEquals("[console] Reset the cooldowns of Steve for the event default.\n", server.run("fallingstar event reset-cooldowns Steve default"));
            // the two event start forms, told apart by the argument count
            assertTrue(server.run("fallingstar event start default").contains("[console] Started the player event default for infinite.\n"));
            // With four arguments the shorter start route matches by exact length; the
            // five-argument call below fits only the route with from and to.
            assertTrue(server.run("fallingstar event start default 2m").contains("[console] Started the player event default for 2m.\n"));
            assertEquals("[console] Scheduled the event default from 2030-01-01:00:00:00 to 2030-01-02:00:00:00.\n",
                    server.run("fallingstar event start default 2030-01-01:00:00:00 2030-01-02:00:00:00"));
            // the longest literal path wins over a shorter one; literals match in any case; extra words are refused
            assertEquals("[console] Events: default\n", server.run("fallingstar EVENT List"));
            // The literal path 'event clear' is its own route and stops every running event.
            assertEquals("[console] Stopped all events.\n", server.run("fallingstar event clear"));
            // An extra word after list fits no route, so the unknown-subcommand error is followed
            // by the base command, which refuses the console.
            assertEquals("[console] Unknown subcommand. Use /fallingstar for help.\n[console] This command can only be run by players.\n",
                    server.run("fallingstar list extra"));
        }
    }
}
