package net.zenvanor.fallingstars;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import standin.StandInServer;

/**
 * The stand-in server with the plugin loaded as the server loads it, on a test's own folder; ticks advance only when
 * a test runs lines or ticks.
 */
final class TestServer implements AutoCloseable {

    final File root;
    /**
     * This field is not final because tests put a new server here after running "stop".
     */
    StandInServer server;

    TestServer(File root) {
        this.root = root;
        this.server = StandInServer.start(root);
    }

    /** Runs console lines one after the other and returns all they printed. */
    String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            out.append(server.run(line));
        }
        return out.toString();
    }

    String tick(int ticks) {
        return server.tick(ticks);
    }

    File data(String path) {
        return new File(root, "plugins/VortexFallingStars/" + path);
    }

    String read(String path) throws IOException {
        return Files.readString(data(path).toPath());
    }

    /**
     * The path is taken from the server root, unlike data and read, which add the plugin folder.
     */
    void write(String path, String text) throws IOException {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    /**
     * Starts again on the same folder, so saved files carry over.
     */
    void restart() {
        server.stop();
        server = StandInServer.start(root);
    }

    @Override
    public void close() {
        server.stop();
    }
}
