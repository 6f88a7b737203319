package dev.telleria.woodycut;

import dev.telleria.standin.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The stand-in server in a folder of its own, with WoodyCut loaded from its plugin.yml and enabled,
 * as start.sh runs it; ticks pass only on "wait" lines, at once.
 */
final class TestServer {
    final StandInServer server;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /** Starts in the folder; config, when given, is written as plugins/WoodyCut/config.yml first. */
    TestServer(Path folder, String config) throws IOException, ReflectiveOperationException {
        if (config != null) {
            Files.createDirectories(folder.resolve("plugins/WoodyCut"));
            Files.writeString(folder.resolve("plugins/WoodyCut/config.yml"), config);
        }
        server = new StandInServer(folder, new PrintStream(out, true, StandardCharsets.UTF_8), 0);
        server.load(Path.of("target", "classes"));
    }

    /** Runs the console lines and returns what they printed. */
    String run(String... lines) {
        out.reset();
        for (String line : lines) {
            server.execute(line);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /** A player holding the item, in the world. */
    static String[] player(String name, String world, String item) {
        return new String[] {"join " + name + " " + world, "give " + name + " " + item};
    }

    /** A six-log trunk from y 64 at x, z, with 97 natural leaves around its top (y 67 to 70). */
    static String[] tree(String world, int x, int z, String log, String leaves) {
        return new String[] {
            "fill " + world + " " + (x - 2) + " 67 " + (z - 2) + " " + (x + 2) + " 70 " + (z + 2) + " " + leaves,
            "fill " + world + " " + x + " 64 " + z + " " + x + " 69 " + z + " " + log,
        };
    }

    static String[] oak(int x, int z) {
        return tree("world", x, z, "OAK_LOG", "OAK_LEAVES");
    }

    /** What the box around the tree at x, z holds, and all that was dropped. */
    static String count(int x, int z) {
        return "count world " + (x - 2) + " 64 " + (z - 2) + " " + (x + 2) + " 70 " + (z + 2);
    }
}
