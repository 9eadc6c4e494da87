package net.zenvanor.fallingstars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    /**
     * Each test gets its own empty folder, so the plugin always starts with no files of its own.
     */
    @TempDir
    File root;

    @Test
    void startsWritesItsFilesAndKeepsThemOnTheNextStart() throws Exception {
        try (TestServer server = new TestServer(root)) {
            for (String file : new String[]{"config.yml", "event.yml", "settings.yml", "lang.yml", "Stars/default.yml", "Events/default.yml", "database.db"}) {
                assertTrue(server.data(file).isFile(), file);
            }
            assertTrue(server.read("config.yml").contains("# The height from which the star falls above the block where it lands."));
            assertEquals("[console] Star types: default, golden, mystic\n", server.run("fallingstar list"));
            assertTrue(server.run("join Steve", "as Steve fallingstar").contains("[Steve] /fallingstar summon <type> [player]"));

            server.write("plugins/VortexFallingStars/Stars/default.yml", server.read("Stars/default.yml").replace("Id: mystic", "Id: cosmic"));
            String stop = server.run("stop");
            assertTrue(stop.contains("[server] Disabling VortexFallingStars"), stop);
            assertFalse(stop.contains("ERROR") || stop.contains("Exception"), stop);
            // A second server starts on the same folder, and close() then stops this new one.
            server.server = standin.StandInServer.start(root);
            // mystic was renamed only on disk, so this listing shows that the new start read the
            // edited file.
            assertEquals("[console] Star types: default, golden, cosmic\n", server.run("fallingstar list"));
        }
    }

    @Test
    void reloadReadsEditedConfigurationIntoTheRunningPlugin() throws Exception {
        try (TestServer server = new TestServer(root)) {
            server.run("join Steve", "op Steve");
            server.write("plugins/VortexFallingStars/config.yml", server.read("config.yml").replace("Fall Height: 20.0", "Fall Height: 50.0"));
            assertTrue(server.run("fallingstar reload").contains("[console] "));
            server.run("as Steve fallingstar summon mystic");
            // With the old 20.0 the stand would sit at 65 + 20 - 1.7 = 83.30.
            assertTrue(server.run("entities").contains(" 113.30 "), "50 blocks above 65, less the armor stand's 1.7");
            assertFalse(server.read("config.yml").contains("Fall Height: 20.0"));
        }
    }
}
